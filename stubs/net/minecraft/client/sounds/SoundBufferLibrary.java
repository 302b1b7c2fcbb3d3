// Stand-in for the game's sound file loader (game not available here): opens sound files from the resource manager as audio streams.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;

public class SoundBufferLibrary {
    private final ResourceProvider resourceManager;

    public SoundBufferLibrary(ResourceProvider resourceManager) {
        this.resourceManager = resourceManager;
    }

    public CompletableFuture<AudioStream> getStream(Identifier location, boolean looping) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                InputStream input = resourceManager.open(location);
                // The looping flag is ignored here, where the game wraps a looping request in a
                // stream that starts the file over at its end.
                return new JOrbisAudioStream(input);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
