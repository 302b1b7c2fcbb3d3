/*
 * Cancels separator drawing on vanilla's AbstractSelectionList only for YACLSelectionList
 * instances and only while the SkyMe settings skin is active. Every other list still draws its
 * separators.
 */
package dev.altevo.skyme.mixin.ui;

import dev.isxander.yacl3.gui.YACLSelectionList;
import dev.altevo.skyme.ui.SkyMeSettingsSkin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the list separators on yacl lists while the SkyMe settings skin is
 * active.
 */
@Mixin(AbstractSelectionList.class)
public abstract class SettingsListSkinMixin {
    @Inject(method = "extractListSeparators", at = @At("HEAD"), cancellable = true)
    private void skyme$noSeparators(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        // The cast through Object is needed because the compiler doesn't see the mixin class as a
        // possible YACLSelectionList.
        if ((Object) this instanceof YACLSelectionList && SkyMeSettingsSkin.active()) {
            ci.cancel();
        }
    }
}
