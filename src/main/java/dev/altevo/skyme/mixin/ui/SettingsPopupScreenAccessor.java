/*
 * Gives SkyMe code read access to the private backgroundYaclScreen field of yacl's
 * PopupControllerScreen through a generated accessor.
 */
package dev.altevo.skyme.mixin.ui;

import dev.isxander.yacl3.gui.YACLScreen;
import dev.isxander.yacl3.gui.controllers.PopupControllerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = PopupControllerScreen.class, remap = false)
public interface SettingsPopupScreenAccessor {
    // The yacl screen shown behind the popup.
    @Accessor("backgroundYaclScreen")
    YACLScreen skyme$background();
}
