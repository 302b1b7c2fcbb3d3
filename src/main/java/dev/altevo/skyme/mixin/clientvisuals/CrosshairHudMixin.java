/*
 * Hooks the HUD's crosshair and render-state extraction. A custom crosshair is added first, and
 * the vanilla crosshair sprite and attack indicator can then be suppressed. Zoom can also hide the
 * HUD while still showing its indicator. The two extractRenderState hooks are arranged so that
 * Zoom.extractIndicator runs exactly once per call, whether or not the HUD is hidden.
 */
package dev.altevo.skyme.mixin.clientvisuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.altevo.skyme.features.clientvisuals.CustomCrosshair;
import dev.altevo.skyme.features.clientvisuals.Zoom;

import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Client-local crosshair + view tweaks:
// - Custom crosshair drawing, optionally replacing the vanilla sprite and hiding the attack indicator.
// - Zoom hide-HUD and the zoom-indicator text.
@Mixin(Hud.class)
public class CrosshairHudMixin {

    /**
     * Runs unconditionally at HEAD, so the custom crosshair is extracted before any vanilla
     * sprite; whether it draws anything is decided inside CustomCrosshair.extract.
     */
    @Inject(method = "extractCrosshair", at = @At("HEAD"))
    private void skyme$customCrosshair(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        CustomCrosshair.extract(graphics);
    }

    @WrapOperation(method = "extractCrosshair", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIII)V"))
    private void skyme$skipVanillaCrosshair(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier sprite,
            int x, int y, int width, int height, Operation<Void> original) {
        // Only the sprite whose path is hud/crosshair is dropped; any other sprite drawn through
        // this blitSprite call in extractCrosshair still draws.
        if (CustomCrosshair.replacesVanilla() && "hud/crosshair".equals(sprite.getPath())) return;
        original.call(graphics, pipeline, sprite, x, y, width, height);
    }

    @WrapOperation(method = "extractCrosshair", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/OptionInstance;get()Ljava/lang/Object;"))
    private Object skyme$attackIndicator(OptionInstance<?> option, Operation<Object> original) {
        // This wrap catches every OptionInstance.get() call in extractCrosshair, so the instanceof
        // check is what picks out the attack-indicator option; other values pass through
        // unchanged.
        Object value = original.call(option);
        if (value instanceof AttackIndicatorStatus && !CustomCrosshair.keepAttackIndicator()) {
            // Returning OFF makes vanilla skip the indicator for this call only, and the stored
            // option is not changed.
            return AttackIndicatorStatus.OFF;
        }
        return value;
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void skyme$zoomHideHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        if (Zoom.hidesHud()) {
            // Marks the HUD as hidden in the game renderer's shared render state, in addition to
            // cancelling this extraction.
            Minecraft.getInstance().gameRenderer.gameRenderState().guiRenderState.isHudHidden = true;
            // HUD-hide cancels before the tail would ever run - the indicator would never draw without
            // this.
            Zoom.extractIndicator(graphics);
            ci.cancel();
        }
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void skyme$zoomIndicator(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Reached only when the HEAD hook did not cancel, so the indicator is extracted after the
        // rest of the HUD for this call.
        Zoom.extractIndicator(graphics);
    }
}
