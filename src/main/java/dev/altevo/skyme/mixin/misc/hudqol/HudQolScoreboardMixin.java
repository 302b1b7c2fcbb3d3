/*
 * Cancels the HUD's scoreboard sidebar drawing at its start whenever CustomScoreboard.hidesVanilla
 * returns true. When it returns false, the vanilla sidebar draws as usual.
 */
package dev.altevo.skyme.mixin.misc.hudqol;

import dev.altevo.skyme.features.misc.hudqol.CustomScoreboard;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class HudQolScoreboardMixin {
    /** Skip the vanilla sidebar whenever the custom scoreboard hides it. */
    @Inject(method = "extractScoreboardSidebar", at = @At("HEAD"), cancellable = true)
    private void skyme$hudQolHideSidebar(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // Checked on every call, so the vanilla sidebar returns on the first frame where
        // hidesVanilla is false.
        if (CustomScoreboard.hidesVanilla()) ci.cancel();
    }
}
