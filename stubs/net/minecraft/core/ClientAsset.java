// Stand-in for Minecraft's ClientAsset (game not available here): a texture asset: one shipped in resources or one downloaded from a URL.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }

    record DownloadedTexture(Identifier texturePath, String url) implements Texture {
        @Override
        public Identifier id() {
            return texturePath;
        }
    }
}
