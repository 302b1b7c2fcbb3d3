/*
 * Hooks the start of the HUD's tab list pass so the compact tab list renderer can draw in its
 * place. When the renderer reports that it handled the frame, vanilla tab list drawing is skipped.
 */
package dev.altevo.skyme.mixin.misc.tablist;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.tablist.TabListRenderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class CompactTabListHudMixin {

    @Inject(method = "extractTabList", at = @At("HEAD"), cancellable = true)
    private void skyme$compactTabList(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        try {
            if (TabListRenderer.onExtractTabList(graphics)) {
                ci.cancel();
            }
        } catch (Exception exception) {
            // Any exception from the renderer is logged and swallowed, and because cancel is never
            // reached in that case, the vanilla tab list still draws that frame.
            SkyMe.LOGGER.error("[SkyMe] Compact Tab List failed to draw", exception);
        }
    }
}
