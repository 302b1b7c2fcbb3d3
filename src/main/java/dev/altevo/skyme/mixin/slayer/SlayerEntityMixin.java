/*
 * Reports entity lifecycle events to SlayerEntityHooks: a successful start of riding, the end of
 * each tick, and removal. Each event carries the entity's UUID, and riding and tick events also
 * carry its type.
 */
package dev.altevo.skyme.mixin.slayer;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.slayer.SlayerEntityHooks;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class SlayerEntityMixin {

	/**
	 * The entity's own type and UUID, read to identify it in each hook.
	 */
	@Shadow @Final private EntityType<?> type;
	@Shadow protected UUID uuid;

	@ModifyReturnValue(method = "startRiding(Lnet/minecraft/world/entity/Entity;ZZ)Z", at = @At("RETURN"))
	private boolean skyme$slayerStartRiding(boolean result, Entity vehicle, boolean force) {
		// Only riding that actually started is reported; a refused mount returns false and is
		// skipped.
		if (result) {
			SlayerEntityHooks.onStartRiding(this.type, this.uuid, vehicle);
		}
		return result;
	}

	/**
	 * At TAIL, after the entity's own tick logic has run.
	 */
	@Inject(method = "tick", at = @At("TAIL"))
	private void skyme$slayerTick(CallbackInfo ci) {
		SlayerEntityHooks.onTick(this.type, this.uuid);
	}

	/**
	 * Removal passes only the UUID, whatever the removal reason.
	 */
	@Inject(method = "onRemoval", at = @At("TAIL"))
	private void skyme$slayerRemove(Entity.RemovalReason reason, CallbackInfo ci) {
		SlayerEntityHooks.onRemove(this.uuid);
	}
}
