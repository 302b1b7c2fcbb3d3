/*
 * Wraps the stack comparison in the hand renderer's tick that decides whether the held item has
 * changed.
 */
package dev.altevo.skyme.mixin.inventory;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.altevo.skyme.features.inventory.InventoryFeatures;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A held item whose components alone changed counts as the same item, so the hand does not re-equip. */
@Mixin(ItemInHandRenderer.class)
public abstract class InvItemInHandRendererMixin {
	/**
	 * Vanilla's answer is kept when it already says the stacks match, and only otherwise is
	 * onlyComponentsUpdated asked. A true answer from it makes the tick treat held and next as the
	 * same item, so no equip animation starts.
	 */
	@WrapOperation(method = "tick", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/world/item/ItemStack;matches(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z"))
	private boolean skyme$ignoreComponentUpdates(ItemStack held, ItemStack next, Operation<Boolean> original) {
		return original.call(held, next) || InventoryFeatures.onlyComponentsUpdated(held, next);
	}
}
