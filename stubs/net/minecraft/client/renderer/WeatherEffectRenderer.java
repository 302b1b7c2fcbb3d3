// Stand-in for the game's rain and snow renderer (game not available here): draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

public class WeatherEffectRenderer {
    /**
     * Draws no rain or snow here, unlike the game.
     */
    public void render(Vec3 cameraPos, WeatherRenderState state) {
    }
}
