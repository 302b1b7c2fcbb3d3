/*
 * Intercepts yacl's shared button-rectangle drawing for every yacl AbstractWidget. With the SkyMe
 * skin active, SkyMeSettingsSkin.control draws the frame with the same bounds and hover and
 * enabled state, and yacl's drawing is cancelled. Otherwise yacl draws as usual.
 */
package dev.altevo.skyme.mixin.ui;

import dev.isxander.yacl3.gui.AbstractWidget;
import dev.altevo.skyme.ui.SkyMeSettingsSkin;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the SkyMe settings skin is active, draws SkyMe's control frame instead
 * of yacl's button rect.
 */
@Mixin(value = AbstractWidget.class, remap = false)
public abstract class SettingsControlSkinMixin {
    @Inject(method = "drawButtonRect", at = @At("HEAD"), cancellable = true)
    private void skyme$control(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
            boolean hovered, boolean enabled, CallbackInfo ci) {
        // Checked on every call, so the replacement follows the skin being switched on or off.
        if (!SkyMeSettingsSkin.active()) {
            return;
        }
        SkyMeSettingsSkin.control(graphics, x, y, width, height, hovered, enabled);
        ci.cancel();
    }
}
