/*
 * Hooks the head of SoundEngine.play, so every locally played sound passes through
 * ScathaSounds.onPlay first. A true result ends play at once, and the rest of vanilla's method is
 * skipped.
 */
package dev.altevo.skyme.mixin.mining;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.mining.scatha.ScathaSounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Played sounds reach the Scatha worm tracker and the Crystal Hollows mute (which may cancel them). */
@Mixin(SoundEngine.class)
public abstract class ScathaSoundEngineMixin {
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void skyme$scathaSound(SoundInstance sound, CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        try {
            // Returning NOT_STARTED gives callers a valid result while the sound stays silent.
            if (ScathaSounds.onPlay(sound)) cir.setReturnValue(SoundEngine.PlayResult.NOT_STARTED);
        } catch (Exception e) {
            // If ScathaSounds throws, the error is logged and the sound plays normally.
            SkyMe.LOGGER.error("[SkyMe] Scatha sound hook failed", e);
        }
    }
}
