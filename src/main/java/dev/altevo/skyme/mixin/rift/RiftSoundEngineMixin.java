/*
 * Reports each played sound's id, volume and pitch to the Mirrorverse from inside
 * SoundEngine.play, at its getVolume call. Failures are logged and never stop the sound.
 */
package dev.altevo.skyme.mixin.rift;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.rift.mirrorverse.RiftMirrorverse;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Played sounds reach the Mirrorverse dance room (its rhythm starts on a note). */
@Mixin(SoundEngine.class)
public abstract class RiftSoundEngineMixin {
    /**
     * Sounds that return from play before the getVolume call are never reported.
     */
    @Inject(method = "play", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/resources/sounds/SoundInstance;getVolume()F"))
    private void skyme$riftSound(SoundInstance sound, CallbackInfoReturnable<SoundEngine.PlayResult> cir) {
        try {
            String name = sound.getIdentifier().toString();
            // Example: minecraft:block.note_block.harp becomes block.note_block.harp. Ids in other
            // namespaces keep their prefix.
            if (name.startsWith("minecraft:")) name = name.substring("minecraft:".length());
            RiftMirrorverse.onPlaySound(name, sound.getVolume(), sound.getPitch());
        } catch (Exception e) {
            // The error is logged, and vanilla's play goes on as usual.
            SkyMe.LOGGER.error("[SkyMe] Rift sound hook failed", e);
        }
    }
}
