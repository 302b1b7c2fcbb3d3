/*
 * Hooks the sound engine in two places for Annoyances. Every result of calculateVolume is
 * multiplied by Annoyances.volumeFactor, and Annoyances.onSoundsResumed is called after resume
 * finishes.
 */
package dev.altevo.skyme.mixin.misc.hudqol;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.altevo.skyme.features.misc.hudqol.Annoyances;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SoundEngine.class)
public abstract class HudQolSoundEngineMixin {
    /** Scale every sound's volume by the current volume factor. */
    @WrapMethod(method = "calculateVolume(FLnet/minecraft/sounds/SoundSource;)F")
    private float skyme$hudQolUnfocusedVolume(float volume, SoundSource source, Operation<Float> original) {
        // The vanilla volume is computed first and then scaled. For example, 0.8 with a factor of
        // 0.5 gives 0.4, and a factor of 1 leaves every volume as vanilla computed it.
        return original.call(volume, source) * Annoyances.volumeFactor();
    }

    /** Keep the music paused when sounds are resumed. */
    @Inject(method = "resume", at = @At("TAIL"))
    private void skyme$hudQolKeepMusicPaused(CallbackInfo ci) {
        // Runs at TAIL, so it acts only after the vanilla resume has completed.
        Annoyances.onSoundsResumed();
    }
}
