/*
 * Routes each sky render step through SkyChanger. When extraction finishes, SkyChanger receives
 * the completed state. The disc, sunrise, sun, moon and star draws are then tinted, replaced or
 * skipped according to their flags, and overlays are added after the disc and after the celestial
 * bodies. Three hooks stack on renderSkyDisc: the colour argument is rewritten at HEAD, the dome
 * swap may cancel the call, and the overlay runs at TAIL only if nothing cancelled.
 */
package dev.altevo.skyme.mixin.clientvisuals;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.altevo.skyme.features.clientvisuals.SkyChanger;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.world.level.MoonPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// One mixin for every sky tweak: tint, preset dome/art, and hiding sun, moon, stars and sunrise.
@Mixin(SkyRenderer.class)
public class SkyChangerMixin {

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void skyme$skyState(ClientLevel level, float timePartial, Camera camera,
            SkyRenderState state, CallbackInfo ci) {
        // At TAIL, vanilla has already filled the state, so SkyChanger receives the values vanilla
        // computed for this frame.
        SkyChanger.onExtract(state);
    }

    @ModifyVariable(method = "renderSkyDisc", at = @At("HEAD"), argsOnly = true)
    private int skyme$tintSky(int skyColor) {
        // With argsOnly, the skyColor parameter itself is replaced, so the rest of renderSkyDisc
        // draws with the tweaked colour.
        return SkyChanger.tweakSkyColour(skyColor);
    }

    // The replace swap cancels the disc entirely and draws the dome at alpha 1.0.
    @Inject(method = "renderSkyDisc", at = @At("HEAD"), cancellable = true)
    private void skyme$presetDome(int skyColor, CallbackInfo ci) {
        if (SkyChanger.replaceDome()) {
            SkyChanger.drawDome(1.0F);
            ci.cancel();
        }
    }

    /**
     * This hook is skipped whenever skyme$presetDome cancelled, so the overlay is drawn over the
     * vanilla disc and never over a replaced dome.
     */
    @Inject(method = "renderSkyDisc", at = @At("TAIL"))
    private void skyme$presetDomeOverlay(int skyColor, CallbackInfo ci) {
        SkyChanger.drawDomeOverlay();
    }

    /**
     * Each hide hook cancels its own method at HEAD, so only that element's vanilla draw is
     * skipped while its flag is true, and the other elements keep drawing.
     */
    @Inject(method = "renderSunriseAndSunset", at = @At("HEAD"), cancellable = true)
    private void skyme$hideSunrise(PoseStack poseStack, float sunAngle, int sunRise, CallbackInfo ci) {
        if (SkyChanger.hideSunrise()) ci.cancel();
    }

    @Inject(method = "renderSun", at = @At("HEAD"), cancellable = true)
    private void skyme$hideSun(float brightness, PoseStack poseStack, CallbackInfo ci) {
        if (SkyChanger.hideSun()) ci.cancel();
    }

    @Inject(method = "renderMoon", at = @At("HEAD"), cancellable = true)
    private void skyme$hideMoon(MoonPhase phase, float brightness, PoseStack poseStack, CallbackInfo ci) {
        if (SkyChanger.hideMoon()) ci.cancel();
    }

    @Inject(method = "renderStars", at = @At("HEAD"), cancellable = true)
    private void skyme$hideStars(float brightness, PoseStack poseStack, CallbackInfo ci) {
        if (SkyChanger.hideStars()) ci.cancel();
    }

    // Preset art is drawn after the sun, moon and stars.
    @Inject(method = "renderSunMoonAndStars", at = @At("TAIL"))
    private void skyme$presetArt(PoseStack poseStack, float celestialAngle, float rainLevel,
            float starBrightness, MoonPhase moonPhase, float cloudHeight, float yRot, CallbackInfo ci) {
        SkyChanger.drawOverlays();
    }
}
