/*
 * Before each Channel volume change, lifts the OpenAL source's AL_MAX_GAIN cap so the gain set
 * afterwards by setVolume is not clamped to the default ceiling.
 */
package dev.altevo.skyme.mixin.sounds;

import com.mojang.blaze3d.audio.Channel;

import org.lwjgl.openal.AL10;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Raises the source's max gain so volumes above 1.0 are not clamped by OpenAL.
@Mixin(Channel.class)
public class SoundsChannelGainMixin {
    @Shadow
    @Final
    private int source;

    @Inject(method = "setVolume", at = @At("HEAD"))
    private void skyme$allowGainAboveOne(float volume, CallbackInfo callback) {
        // Math.max keeps the cap at 1.0 or higher: a volume of 0.4 leaves the cap at 1.0, while
        // 1.8 raises it to 1.8 before the gain is applied.
        AL10.alSourcef(this.source, AL10.AL_MAX_GAIN, Math.max(1.0f, volume));
    }
}
