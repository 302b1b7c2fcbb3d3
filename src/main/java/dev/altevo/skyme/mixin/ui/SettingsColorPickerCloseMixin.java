/*
 * Hooks the start of yacl's removeColorPicker on the colour controller element so that the open
 * picker popup can record its chosen colour before it goes away. The popup exposes this through
 * the ColorPickerQuickAccess interface that SettingsColorPickerMixin adds to ColorPickerWidget.
 */
package dev.altevo.skyme.mixin.ui;

import dev.isxander.yacl3.gui.controllers.ColorController;
import dev.isxander.yacl3.gui.controllers.ColorPickerWidget;
import dev.altevo.skyme.ui.ColorPickerQuickAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When the colour picker popup is removed, lets the picker remember the colour
 * that was picked in it.
 */
@Mixin(value = ColorController.ColorControllerElement.class, remap = false)
public abstract class SettingsColorPickerCloseMixin {
    @Shadow
    private ColorPickerWidget colorPickerWidget;

    @Inject(method = "removeColorPicker", at = @At("HEAD"))
    private void skyme$rememberPick(CallbackInfo ci) {
        // The pattern test skips widgets without that interface, and a null field fails
        // instanceof, so nothing happens when no picker is open.
        if (colorPickerWidget instanceof ColorPickerQuickAccess quickAccess) {
            quickAccess.skyme$rememberPick();
        }
    }
}
