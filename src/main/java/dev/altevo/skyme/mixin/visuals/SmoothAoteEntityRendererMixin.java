/*
 * Hooks the base EntityRenderer, so it runs for every entity's render state. After the vanilla
 * extraction finishes, it overwrites the local player's x, y and z with the chosen helper's
 * position, but only once the player, camera-type and allowed() guards pass.
 */
package dev.altevo.skyme.mixin.visuals;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.visuals.teleport.PredictiveSmoothAOTE;
import dev.altevo.skyme.features.visuals.teleport.ResponsiveSmoothAOTE;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drags the local player's entity to the interpolated AOTE position during
 * a smooth camera blend, outside first person.
 */
@Mixin(EntityRenderer.class)
public class SmoothAoteEntityRendererMixin {

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void skyme$movePlayerRenderPos(Entity entity, EntityRenderState state, float partialTick, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // When mc.player is null, no rendered entity matches, so the method returns.
        if (entity != mc.player) return;
        if (mc.options.getCameraType().isFirstPerson()) return;
        if (!PredictiveSmoothAOTE.allowed()) return;

        Vec3 pos;
        if (SkyMeConfigManager.get().smoothAote.predictive) {
            pos = PredictiveSmoothAOTE.getInterpolatedPlayerPos();
        } else {
            // Unlike the predictive route, the responsive one is given this frame's partialTick.
            pos = ResponsiveSmoothAOTE.getInterpolatedPlayerPos(partialTick);
        }
        // A null position leaves the vanilla-extracted coordinates in place.
        if (pos != null) {
            state.x = pos.x;
            state.y = pos.y;
            state.z = pos.z;
        }
    }
}
