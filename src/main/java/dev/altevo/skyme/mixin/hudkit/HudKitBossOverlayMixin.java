/*
 * Cancels the vanilla boss overlay's whole draw at its start whenever HudKitBossBar reports that
 * it replaces vanilla.
 */
package dev.altevo.skyme.mixin.hudkit;

import dev.altevo.skyme.features.hudkit.HudKitBossBar;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the vanilla boss bars while the HUD Kit boss bar replaces them. */
@Mixin(BossHealthOverlay.class)
public abstract class HudKitBossOverlayMixin {
    /**
     * The check runs every frame, so toggling the replacement takes effect on the next frame,
     * while vanilla keeps tracking the bar data regardless.
     */
    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void skyme$hideVanillaBars(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        if (HudKitBossBar.replacesVanilla()) {
            ci.cancel();
        }
    }
}
