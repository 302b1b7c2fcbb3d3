/*
 * Resets tooltip scroll state at the start of any screen's onClose while the feature is active, so
 * scroll offsets are cleared whenever a screen closes through that method.
 */
package dev.altevo.skyme.mixin.items;

import dev.altevo.skyme.features.items.tooltipscroll.TooltipScroll;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class TooltipScrollScreenMixin {
    @Inject(method = "onClose", at = @At("HEAD"))
    private void skyme$tooltipScroll$resetOnClose(CallbackInfo ci) {
        if (TooltipScroll.isActive()) TooltipScroll.reset();
    }
}
