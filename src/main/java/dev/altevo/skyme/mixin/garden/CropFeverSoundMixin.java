/*
 * Intercepts SoundBufferLibrary.getStream at its head. When the requested identifier equals
 * CropFeverSong.STREAM_PATH, vanilla's lookup is cancelled and a future is returned instead. That
 * future opens the stream with CropFeverSong.openStream on Util's non-critical IO pool. Other
 * identifiers return early and reach vanilla untouched.
 */
package dev.altevo.skyme.mixin.garden;

import dev.altevo.skyme.features.garden.cropfever.CropFeverSong;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves our Crop Fever song when the sound system opens a stream for
 * {@link CropFeverSong#STREAM_PATH}.
 */
@Mixin(SoundBufferLibrary.class)
public abstract class CropFeverSoundMixin {

    @Inject(method = "getStream", at = @At("HEAD"), cancellable = true)
    private void skyme$cropFeverSong(
            Identifier location, boolean streaming, CallbackInfoReturnable<CompletableFuture<AudioStream>> cir
    ) {
        if (!CropFeverSong.STREAM_PATH.equals(location)) return;
        // Setting a return value on a cancellable HEAD inject skips the vanilla body, so this path
        // is never looked up in resources. The streaming flag is not used.
        cir.setReturnValue(CompletableFuture.supplyAsync(() -> {
            try {
                AudioStream stream = CropFeverSong.openStream();
                // A null stream and an IOException both complete the future exceptionally with a
                // CompletionException. The null case wraps a FileNotFoundException, so null is
                // never handed to the sound system.
                if (stream == null) throw new CompletionException(new FileNotFoundException("No Crop Fever song file"));
                return stream;
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Util.nonCriticalIoPool()));
    }
}
