/*
 * Replaces the group name that yacl's separator entry reads in text(), and only while SkyMe's skin
 * is active. remap is false because the target is a library class, not a game class.
 */
package dev.altevo.skyme.mixin.ui;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.isxander.yacl3.gui.OptionListWidget;
import dev.altevo.skyme.ui.SkyMeSettingsSkin;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Shows yacl group titles through {@link SkyMeSettingsSkin#groupTitle} while the SkyMe settings
 * skin is active; other yacl screens keep their titles.
 */
@Mixin(value = OptionListWidget.GroupSeparatorEntry.class, remap = false)
public class SettingsGroupTitleMixin {
    @ModifyExpressionValue(method = "text", at = @At(value = "INVOKE", target = "Ldev/isxander/yacl3/api/OptionGroup;name()Lnet/minecraft/network/chat/Component;"))
    private Component skyme$groupTitle(Component title) {
        // active() is checked on every call, so the same separator shows the plain name again once
        // the skin is off.
        return SkyMeSettingsSkin.active() ? SkyMeSettingsSkin.groupTitle(title) : title;
    }
}
