// Stand-in for the game's fog (game not available here): the fog colour of a frame (a plain sky blue, darkened as asked); nothing is drawn.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Vector4f;

public class FogRenderer {
    public Vector4f computeFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance, float darkenWorldAmount) {
        float light = 1.0F - darkenWorldAmount;
        // Ignores camera, level and time, unlike the game's fog colour.
        return new Vector4f(0.75F * light, 0.85F * light, 1.0F * light, 1.0F);
    }
}
