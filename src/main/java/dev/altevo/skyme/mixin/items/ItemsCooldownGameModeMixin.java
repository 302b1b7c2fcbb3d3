/*
 * Passes the position of every block the client breaks to the tree-axe cooldown tracker.
 */
package dev.altevo.skyme.mixin.items;

import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.cooldowns.SbaCooldowns;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Starts the tree-axe cooldowns while the broken block is still in the level. */
@Mixin(MultiPlayerGameMode.class)
public abstract class ItemsCooldownGameModeMixin {
	/**
	 * HEAD leaves vanilla's result unchanged. A failure in the tracker is logged through
	 * ItemsErrors and the break goes on.
	 */
	@Inject(method = "destroyBlock", at = @At("HEAD"))
	private void skyme$items$cooldownBlockBreak(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
		try {
			SbaCooldowns.onBlockBreak(pos);
		} catch (Exception error) {
			ItemsErrors.log("Item cooldowns (block break)", error);
		}
	}
}
