/*
 * Passes armor stands to SlayerEntityHooks each time the client receives an entity data packet for
 * them.
 */
package dev.altevo.skyme.mixin.slayer;

import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.slayer.SlayerEntityHooks;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class SlayerClientPacketListenerMixin {

	/**
	 * At TAIL the packet's values have already been applied, so the hook sees the updated stand.
	 */
	@Inject(method = "handleSetEntityData", at = @At("TAIL"))
	private void skyme$slayerEntityTrackerUpdate(ClientboundSetEntityDataPacket packet, CallbackInfo ci,
	                                             @Local(name = "entity") Entity entity) {
		// The pattern test also rejects a null entity, so only existing armor stands are passed
		// on.
		if (entity instanceof ArmorStand armorStand) {
			SlayerEntityHooks.onArmorStandUpdate(armorStand);
		}
	}
}
