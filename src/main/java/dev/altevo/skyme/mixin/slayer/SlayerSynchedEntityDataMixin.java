/*
 * Watches each synced data entry as it is applied to an entity and gives slayer features a look at
 * the incoming value. The injection point is inside the assignment loop, so both hooks see the
 * entry before assignValue writes it. The beacon highlighter sees every entry but only while the
 * player is in the End, and time to kill sees only health entries of living entities.
 */
package dev.altevo.skyme.mixin.slayer;

import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerTimeToKill;
import dev.altevo.skyme.features.slayer.voidgloom.BeaconHighlighter;

import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SynchedEntityData.class)
public abstract class SlayerSynchedEntityDataMixin {

	/**
	 * The holder that owns this data, used to tell which entity the update belongs to.
	 */
	@Shadow @Final private SyncedDataHolder entity;

	/**
	 * Fires for each entry inside the assignment loop, so the incoming
	 * DATA_HEALTH_ID value can be read directly.
	 */
	@Inject(
		method = "assignValues",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/network/syncher/SynchedEntityData;" +
				"assignValue(Lnet/minecraft/network/syncher/SynchedEntityData$DataItem;" +
				"Lnet/minecraft/network/syncher/SynchedEntityData$DataValue;)V"
		)
	)
	private <T> void skyme$onWriteUpdatedEntries(CallbackInfo ci,
												 @Local(name = "dataItem") SynchedEntityData.DataItem<T> item,
												 @Local(name = "item") SynchedEntityData.DataValue<T> value) {
		// The beacon check runs for every entry, whatever its accessor, but only in the End.
		if (Slayers.isInTheEnd()) {
			Slayers.safe("beacon highlighter", () -> BeaconHighlighter.onThrowBeacon(this.entity, item, value));
		}
		// Accessors are compared by identity, so only the health entry of a living entity with a
		// Float value passes; other entries and holders are skipped.
		if (item.getAccessor() == LivingEntity.DATA_HEALTH_ID
				&& (Object) this.entity instanceof LivingEntity livingEntity
				&& value.value() instanceof Float health) {
			Slayers.safe("slayer time to kill", () -> SlayerTimeToKill.onEntityHealthUpdate(livingEntity, health));
		}
	}
}
