/*
 * Lets the healing melon indicator refresh its health reading each time the local player's health
 * is set through hurtTo.
 */
package dev.altevo.skyme.mixin.slayer;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.vampire.HealingMelonIndicator;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class SlayerLocalPlayerMixin {

	/**
	 * At RETURN, so the new health has already been applied when the indicator reads it.
	 */
	@Inject(method = "hurtTo", at = @At("RETURN"))
	private void skyme$slayerUpdateHealth(CallbackInfo ci) {
		Slayers.safe("healing melon indicator", HealingMelonIndicator::updateHealth);
	}
}
