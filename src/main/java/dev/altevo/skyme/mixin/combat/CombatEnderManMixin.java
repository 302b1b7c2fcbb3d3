/*
 * Cancels Enderman teleports on the client while EndermanTeleportHider.shouldCancel() is true.
 */
package dev.altevo.skyme.mixin.combat;

import dev.altevo.skyme.features.combat.mobs.EndermanTeleportHider;

import net.minecraft.world.entity.monster.EnderMan;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderMan.class)
public abstract class CombatEnderManMixin {
    @Inject(method = "teleport(DDD)Z", at = @At("HEAD"), cancellable = true)
    private void skyme$hideTeleport(double x, double y, double z, CallbackInfoReturnable<Boolean> returnable) {
        // The client-side check leaves server teleports alone. Setting a return value at HEAD
        // cancels the method, so the teleport reports failure and its body never runs.
        if (((EnderMan) (Object) this).level().isClientSide() && EndermanTeleportHider.shouldCancel()) returnable.setReturnValue(false);
    }
}
