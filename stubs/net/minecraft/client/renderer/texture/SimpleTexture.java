// Stand-in for the game's texture loaded from a resource (game not available here): keeps its id; nothing is loaded.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class SimpleTexture extends AbstractTexture {
    private final Identifier location;

    /**
     * Nothing is read from the location here.
     */
    public SimpleTexture(Identifier location) {
        this.location = location;
    }
}
