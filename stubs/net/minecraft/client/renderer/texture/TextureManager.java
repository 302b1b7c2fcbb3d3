// Stand-in for the game's texture manager (game not available here): keeps the textures registered by id; nothing is uploaded.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(Identifier id) {
        // The new SimpleTexture is not loaded here, unlike in the game.
        return byPath.computeIfAbsent(id, SimpleTexture::new);
    }

    public void release(Identifier id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) texture.close();
    }
}
