/*
 * Brackets a container screen's tooltip drawing with FancyTooltips' pending stack, which is set at
 * the start when the hovered slot holds an item and cleared at the end.
 */
package dev.altevo.skyme.mixin.items.fancytooltips;

import dev.altevo.skyme.features.items.fancytooltips.FancyTooltips;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A container's item tooltip carries its hovered stack, so it can become the fancy tooltip. */
@Mixin(AbstractContainerScreen.class)
public abstract class FancyTooltipsContainerScreenMixin {
	/**
	 * This is vanilla's hovered slot, null when the mouse is off every slot.
	 */
	@Shadow
	protected @Nullable Slot hoveredSlot;

	@Inject(method = "extractTooltip", at = @At("HEAD"))
	private void skyme$fancyTooltips$hoveredStart(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
		// An empty or missing slot leaves the pending stack as it was, so nothing new is offered
		// for the tooltip.
		if (hoveredSlot != null && hoveredSlot.hasItem()) FancyTooltips.setPendingStack(hoveredSlot.getItem());
	}

	@Inject(method = "extractTooltip", at = @At("RETURN"))
	private void skyme$fancyTooltips$hoveredEnd(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo ci) {
		// The stack is cleared unconditionally, so it cannot carry into tooltips drawn later
		// outside a container.
		FancyTooltips.setPendingStack(null);
	}
}
