/*
 * Passes every tab-list display name from PlayerTabOverlay.getNameForDisplay through
 * CustomRank.apply with the TAB target.
 */
package dev.altevo.skyme.mixin.chat;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.chat.customrank.CustomRank;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PlayerTabOverlay.class)
public abstract class CustomRankTabListMixin {

    @ModifyReturnValue(method = "getNameForDisplay", at = @At("RETURN"))
    private Component skyme$customRank(Component original) {
        // There is no null or local-player check here, so every listed entry goes through
        // CustomRank.apply.
        return CustomRank.apply(original, CustomRank.Where.TAB);
    }
}
