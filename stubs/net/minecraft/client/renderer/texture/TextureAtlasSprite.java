// Stand-in for the game's atlas sprite (game not available here): a named area of an atlas with its texture coordinates.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final Identifier name;

    public TextureAtlasSprite(Identifier atlasLocation, Identifier name) {
        this.atlasLocation = atlasLocation;
        this.name = name;
    }

    public Identifier atlasLocation() {
        return atlasLocation;
    }

    public Identifier name() {
        return name;
    }

    /**
     * Every sprite covers the whole atlas here, 0 to 1 on both axes, while the game's sprites give
     * the coordinates of their own area.
     */
    public float getU0() {
        return 0.0F;
    }

    public float getU1() {
        return 1.0F;
    }

    public float getV0() {
        return 0.0F;
    }

    public float getV1() {
        return 1.0F;
    }
}
