// Stand-in for the game's atlas manager (game not available here): one atlas per id, made when first asked for.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    /**
     * Never throws here: an unknown id gets a new empty atlas.
     */
    public TextureAtlas getAtlasOrThrow(Identifier id) {
        return atlases.computeIfAbsent(id, TextureAtlas::new);
    }
}
