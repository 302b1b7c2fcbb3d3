// Stand-in for the game's texture atlas (game not available here): gives a sprite for each id (all cover the whole atlas).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(Identifier location) {
        this.location = location;
        this.missing = new TextureAtlasSprite(location, Identifier.withDefaultNamespace("missingno"));
    }

    /**
     * Any id gets a sprite here, made on first request, while the game's atlas gives the missing
     * sprite for an id it does not hold.
     */
    public TextureAtlasSprite getSprite(Identifier id) {
        return sprites.computeIfAbsent(id, sprite -> new TextureAtlasSprite(location, sprite));
    }

    public TextureAtlasSprite missingSprite() {
        return missing;
    }

    public Identifier location() {
        return location;
    }
}
