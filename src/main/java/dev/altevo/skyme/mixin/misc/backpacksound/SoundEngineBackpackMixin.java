/*
 * Checks each sound before the engine starts it. For sounds the backpack feature flags, it returns
 * NOT_STARTED at once, so the stock play logic never runs.
 */
package dev.altevo.skyme.mixin.misc.backpacksound;

import dev.altevo.skyme.features.misc.backpacksound.BackpackOpeningSound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cancels backpack-opening chest sounds before they are played (see {@link BackpackOpeningSound}).
 */
@Mixin(SoundEngine.class)
public class SoundEngineBackpackMixin {

    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void skyme$muteBackpackChestSound(SoundInstance instance, CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        if (BackpackOpeningSound.shouldCancel(instance)) {
            // Setting a return value on a cancellable callback cancels the method, so play exits
            // here. Unflagged sounds fall through to normal playback.
            cir.setReturnValue(SoundEngine.PlayResult.NOT_STARTED);
        }
    }
}
