/*
 * Forwards every raw mouse-wheel event, with its horizontal and vertical amounts, to the tooltip
 * scroll feature at the start of onScroll, whether or not a tooltip is shown. The event is not
 * cancelled, so normal scroll handling continues afterwards.
 */
package dev.altevo.skyme.mixin.items;

import dev.altevo.skyme.features.items.tooltipscroll.TooltipScroll;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class TooltipScrollMouseHandlerMixin {
    @Inject(method = "onScroll", at = @At("HEAD"))
    private void skyme$tooltipScroll$trackWheel(long window, double horizontal, double vertical, CallbackInfo ci) {
        TooltipScroll.onWheel(horizontal, vertical);
    }
}
