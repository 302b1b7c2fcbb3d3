// Stand-in for the game's audio stream (game not available here): PCM audio read in pieces.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    ByteBuffer read(int size) throws IOException;
}
