// Stand-in for the game's sky renderer (game not available here): fills the sky state from the level's time; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.level.MoonPhase;

public class SkyRenderer {
    public void extractRenderState(ClientLevel level, float timePartial, Camera camera, SkyRenderState state) {
        state.sunAngle = (level.getDefaultClockTime() % 24000L + timePartial) / 24000.0F * 360.0F;
        state.moonAngle = state.sunAngle;
        state.starAngle = state.sunAngle;
        state.rainBrightness = 1.0F - level.getRainLevel(timePartial);
    }

    /**
     * This and the other render methods below are empty, so no sky is drawn here, unlike the game.
     */
    private void renderSkyDisc(int skyColor) {
    }

    private void renderSunriseAndSunset(PoseStack poseStack, float sunAngle, int sunriseColor) {
    }

    private void renderSun(float brightness, PoseStack poseStack) {
    }

    private void renderMoon(MoonPhase phase, float brightness, PoseStack poseStack) {
    }

    private void renderStars(float brightness, PoseStack poseStack) {
    }

    private void renderSunMoonAndStars(PoseStack poseStack, float celestialAngle, float rainLevel, float starBrightness, MoonPhase moonPhase,
            float cloudHeight, float yRot) {
    }
}
