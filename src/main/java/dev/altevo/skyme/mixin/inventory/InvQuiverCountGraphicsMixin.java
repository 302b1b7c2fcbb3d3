/*
 * Rewrites the count text argument of vanilla's item decoration drawing before the method body
 * runs.
 */
package dev.altevo.skyme.mixin.inventory;

import dev.altevo.skyme.features.inventory.InventoryFeatures;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** The quiver's count shows the arrows it holds (the true quiver count). */
@Mixin(GuiGraphicsExtractor.class)
public abstract class InvQuiverCountGraphicsMixin {
	/**
	 * argsOnly at HEAD replaces the String parameter, so the method uses whatever quiverCount
	 * returns. quiverCount receives vanilla's text and the stack, and the other parameters are
	 * only there because the handler's signature requires them.
	 */
	@ModifyVariable(method = "itemDecorations(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;IILjava/lang/String;)V",
			at = @At("HEAD"), argsOnly = true)
	private @Nullable String skyme$trueQuiverCount(@Nullable String countText, Font font, ItemStack stack, int x, int y,
			@Nullable String original) {
		return InventoryFeatures.quiverCount(stack, countText);
	}
}
