// Stand-in for the game's Ogg Vorbis stream (game not available here): holds the Ogg data; no decoder is included here, so it reads as silence of the stream's format.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements AudioStream {
    private final InputStream input;
    private final AudioFormat format = new AudioFormat(44100.0F, 16, 2, true, false);

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        // Gives zero bytes for any size, where the game's stream decodes the Vorbis data; the
        // format above is also fixed here, where the game reads it from the Ogg header.
        return ByteBuffer.allocate(0);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
