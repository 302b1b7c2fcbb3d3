/*
 * Skips vanilla's status effect icons for a frame whenever HudKitPotions reports that it hides
 * them.
 */
package dev.altevo.skyme.mixin.hudkit;

import dev.altevo.skyme.features.hudkit.HudKitPotions;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides vanilla's effect icons while the HUD Kit potions list replaces them. */
@Mixin(Hud.class)
public abstract class HudKitHudMixin {
    /**
     * Cancelling at HEAD drops the whole method, so every effect icon is hidden together, and the
     * check repeats each frame.
     */
    @Inject(method = "extractEffects", at = @At("HEAD"), cancellable = true)
    private void skyme$hideVanillaEffects(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        if (HudKitPotions.hidesVanilla()) {
            ci.cancel();
        }
    }
}
