/*
 * Tooltip drawing goes through two overloads. The stack overload sets FancyTooltips' pending stack
 * for its duration, and the line-list overload, when a stack is pending, asks FancyTooltips for a
 * replacement component. A replacement is queued through FancyTooltipsGraphicsInvoker as a
 * one-element list, and vanilla's plain tooltip is cancelled.
 */
package dev.altevo.skyme.mixin.items.fancytooltips;

import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.fancytooltips.FancyTooltips;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Item tooltips pass through here: the item's stack is kept as pending while its lines are queued,
 * and a tooltip of lines with a pending stack becomes the fancy tooltip when that applies.
 */
@Mixin(GuiGraphicsExtractor.class)
public abstract class FancyTooltipsGraphicsMixin {
	/**
	 * The stack is set at HEAD, so anything this overload calls while it runs finds it.
	 */
	@Inject(method = "setTooltipForNextFrame(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;II)V", at = @At("HEAD"))
	private void skyme$fancyTooltips$stackStart(Font font, ItemStack stack, int x, int y, CallbackInfo ci) {
		FancyTooltips.setPendingStack(stack);
	}

	/**
	 * The stack is cleared at RETURN, so later plain-text tooltips are not treated as this item's.
	 */
	@Inject(method = "setTooltipForNextFrame(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;II)V", at = @At("RETURN"))
	private void skyme$fancyTooltips$stackEnd(Font font, ItemStack stack, int x, int y, CallbackInfo ci) {
		FancyTooltips.setPendingStack(null);
	}

	@Inject(
		method = "setTooltipForNextFrame(Lnet/minecraft/client/gui/Font;Ljava/util/List;Ljava/util/Optional;Lnet/minecraft/client/gui/screens/inventory/tooltip/ClientTooltipPositioner;IIZLnet/minecraft/resources/Identifier;)V",
		at = @At("HEAD"),
		cancellable = true
	)
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void skyme$fancyTooltips$replace(Font font, List<Component> lines, Optional<? extends TooltipComponent> image,
											 ClientTooltipPositioner positioner, int x, int y, boolean replaceExisting,
											 @Nullable Identifier background, CallbackInfo ci) {
		// With no pending stack the tooltip is plain text, and vanilla draws it unchanged.
		ItemStack stack = FancyTooltips.pendingStack();
		if (stack == null) return;
		try {
			// The raw Optional cast drops the wildcard so the value fits create's parameter; a
			// null result keeps vanilla's tooltip.
			ClientTooltipComponent fancy = FancyTooltips.create(stack, lines, (Optional) image);
			if (fancy == null) return;
			((FancyTooltipsGraphicsInvoker) this).skyme$fancyTooltips$setTooltip(font, List.of(fancy), x, y, positioner, background, replaceExisting);
			// The cancel comes only after the fancy tooltip is queued with the same font,
			// position, positioner, background and replace flag. If queuing throws, the error is
			// logged and vanilla draws the plain lines.
			ci.cancel();
		} catch (Exception error) {
			ItemsErrors.log("Fancy tooltips", error);
		}
	}
}
