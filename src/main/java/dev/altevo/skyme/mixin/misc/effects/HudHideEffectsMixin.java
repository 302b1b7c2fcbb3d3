/*
 * Cancels the HUD's status-effect drawing at its start whenever
 * HideEffectsHud.updateRenderEffectsHud returns false, so the vanilla effect icons are drawn only
 * on calls where it returns true.
 */
package dev.altevo.skyme.mixin.misc.effects;

import dev.altevo.skyme.features.misc.effects.HideEffectsHud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class HudHideEffectsMixin {
    @Inject(method = "extractEffects", at = @At("HEAD"), cancellable = true)
    private void skyme$hideEffects(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // The check runs on every call to extractEffects, so the result is decided anew each
        // frame.
        if (!HideEffectsHud.updateRenderEffectsHud()) ci.cancel();
    }
}
