/*
 * Every sound the engine is asked to play has its position checked by the inventory suite, and a
 * true answer stops the sound before it starts.
 */
package dev.altevo.skyme.mixin.inventory;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.shinventory.ShInventory;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Played sounds reach the Tia relay mute (which may cancel them). */
@Mixin(SoundEngine.class)
public abstract class ShInvSoundEngineMixin {
    @Inject(method = "play", at = @At("HEAD"), cancellable = true)
    private void skyme$tiaRelaySound(SoundInstance sound, CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        try {
            if (ShInventory.onPlaySound(new Vec3(sound.getX(), sound.getY(), sound.getZ()))) {
                // Returning NOT_STARTED cancels vanilla's play method, so the sound is not
                // started.
                cir.setReturnValue(SoundEngine.PlayResult.NOT_STARTED);
            }
        } catch (Exception e) {
            // A failure is logged and the sound plays as normal.
            SkyMe.LOGGER.error("[SkyMe] Tia relay sound hook failed", e);
        }
    }
}
