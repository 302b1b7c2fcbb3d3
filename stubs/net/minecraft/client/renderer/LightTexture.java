// Stand-in for the game's lightmap (game not available here): takes the brightness (gamma) setting each update and keeps it; nothing is drawn.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

public class LightTexture {
    private final Minecraft minecraft;
    private float gamma;

    public LightTexture(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void updateLightTexture(float partialTick) {
        gamma = minecraft.options.gamma().get().floatValue();
    }
}
