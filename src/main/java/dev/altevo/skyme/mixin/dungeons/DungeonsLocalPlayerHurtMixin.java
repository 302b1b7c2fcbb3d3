/*
 * Watches damage events on every LivingEntity and passes those on the local player to
 * DeathRecap.onHurt.
 */
package dev.altevo.skyme.mixin.dungeons;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.recap.DeathRecap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A damage event on the local player is a hit for the death recap. */
@Mixin(LivingEntity.class)
public abstract class DungeonsLocalPlayerHurtMixin {
    @Inject(method = "handleDamageEvent", at = @At("HEAD"))
    private void skyme$onHurt(DamageSource source, CallbackInfo ci) {
        // An identity check against the client's player; with no player it is null and nothing
        // matches. The call runs inside DungeonsUtil.safe under the label "death recap hit".
        if ((Object) this == Minecraft.getInstance().player) DungeonsUtil.safe("death recap hit", () -> DeathRecap.onHurt(source));
    }
}
