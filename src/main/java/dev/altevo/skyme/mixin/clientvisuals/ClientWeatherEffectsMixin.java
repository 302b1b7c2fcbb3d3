/*
 * Suppresses two client-side weather visuals by intercepting calls inside ClientLevel. Each hook
 * reads its ClientWeather flag at the moment of the call, so a changed setting takes effect on the
 * next weather tick or flash.
 */
package dev.altevo.skyme.mixin.clientvisuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.altevo.skyme.features.clientvisuals.ClientWeather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Client-level weather effects: hide rain splash particles and the lightning sky flash.
@Mixin(ClientLevel.class)
public class ClientWeatherEffectsMixin {

    /**
     * Only addParticle calls made from tickWeatherEffects are wrapped, so particles spawned
     * elsewhere in ClientLevel are untouched; skipping the call means that splash is never
     * spawned.
     */
    @WrapOperation(method = "tickWeatherEffects", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientLevel;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"))
    private void skyme$hideRainSplashes(ClientLevel level, ParticleOptions options,
            double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
            Operation<Void> original) {
        if (!ClientWeather.hideRain()) {
            original.call(level, options, x, y, z, xSpeed, ySpeed, zSpeed);
        }
    }

    @Inject(method = "setSkyFlashTime", at = @At("HEAD"), cancellable = true)
    private void skyme$hideSkyFlash(CallbackInfo cir) {
        // Cancelling at HEAD stops the method body from running, so no new flash time is stored
        // while hideLightning is true.
        if (ClientWeather.hideLightning()) cir.cancel();
    }
}
