/*
 * Wraps the calculateVolume call inside SoundEngine.play. The raw volume goes through SoundControl
 * first, then vanilla's calculation runs on the adjusted value with the same source.
 */
package dev.altevo.skyme.mixin.sounds;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.sounds.SoundControl;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Hands every starting sound's volume to the sound manager (volumes, mutes, SkyMe sounds, regions). */
@Mixin(SoundEngine.class)
public abstract class SoundsSoundEngineMixin {
    /**
     * The engine's own SoundManager, used to look up the sound event behind an instance's
     * identifier.
     */
    @Shadow
    @Final
    private SoundManager soundManager;

    @WrapOperation(method = "play", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/sounds/SoundEngine;calculateVolume(FLnet/minecraft/sounds/SoundSource;)F"))
    private float skyme$adjustVolume(SoundEngine engine, float volume, SoundSource source, Operation<Float> original,
                                     @Local(argsOnly = true) SoundInstance instance) {
        // SoundControl gets the instance, the volume play would have used and the looked-up event,
        // and returns the volume to use.
        float adjusted = SoundControl.volume(instance, volume, soundManager.getSoundEvent(instance.getIdentifier()));
        // Vanilla's calculation still runs afterwards, so its per-source handling applies on top
        // of the adjusted value.
        return original.call(engine, adjusted, source);
    }
}
