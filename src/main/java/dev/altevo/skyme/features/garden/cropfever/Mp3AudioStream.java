/*
 * Decodes an MP3 lazily, one frame at a time, into 16-bit signed little-endian PCM. The
 * constructor decodes the first frame to learn the sample rate and channel count and keeps its
 * bytes as pending. read() drains pending into a buffer of the requested size, decoding further
 * frames as needed. It returns a short or empty buffer once the bitstream has no more frames.
 */
package dev.altevo.skyme.features.garden.cropfever;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

/**
 * Streams an MP3 frame by frame with the javazoom decoder instead of decoding it
 * into memory at once, producing 16-bit little-endian PCM.
 */
final class Mp3AudioStream implements AudioStream {

    private final InputStream input;
    private final Bitstream bitstream;
    private final Decoder decoder = new Decoder();
    private final AudioFormat format;
    /**
     * pending holds the current frame's PCM bytes and pendingAt is the read offset into them;
     * ended latches once no frame header remains.
     */
    private byte[] pending;
    private int pendingAt;
    private boolean ended;

    Mp3AudioStream(InputStream input) throws IOException {
        this.input = new BufferedInputStream(input);
        bitstream = new Bitstream(this.input);
        SampleBuffer first = nextFrame();
        // An input with no decodable frame fails at construction, before any format exists.
        if (first == null) throw new IOException("No MP3 frames");
        // The arguments are sample rate, 16 bits, channels, signed true and bigEndian false,
        // matching the byte order written by bytes().
        format = new AudioFormat(first.getSampleFrequency(), 16, first.getChannelCount(), true, false);
        pending = bytes(first);
    }

    private SampleBuffer nextFrame() throws IOException {
        try {
            Header header = bitstream.readFrame();
            if (header == null) return null;
            SampleBuffer frame = (SampleBuffer) decoder
                .decodeFrame(header, bitstream);
            // Closing the frame lets the next readFrame advance to the following one.
            bitstream.closeFrame();
            return frame;
        } catch (BitstreamException | DecoderException exception) {
            throw new IOException("Bad MP3 frame", exception);
        }
    }

    private static byte[] bytes(SampleBuffer buffer) {
        short[] samples = buffer.getBuffer();
        int count = buffer.getBufferLength();
        byte[] data = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            // The low byte is written first, then the high byte, so sample 0x1234 becomes 0x34,
            // 0x12.
            data[i * 2] = (byte) samples[i];
            data[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        return data;
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(int requestedBytes) throws IOException {
        ByteBuffer output = BufferUtils.createByteBuffer(requestedBytes);
        while (output.hasRemaining()) {
            if (pendingAt >= pending.length) {
                if (ended) break;
                SampleBuffer frame = nextFrame();
                if (frame == null) {
                    ended = true;
                    break;
                }
                pending = bytes(frame);
                pendingAt = 0;
            }
            // Trimming to whole sample frames keeps channels aligned. In stereo (4 bytes per
            // frame), 4098 bytes of space against a longer pending array gives a chunk of 4096. If
            // less than one sample frame of space remains, the chunk becomes 0 and the loop ends
            // with that tail unfilled.
            int chunk = Math.min(output.remaining(), pending.length - pendingAt);
            int frameBytes = format.getChannels() * 2;
            if (chunk < pending.length - pendingAt) chunk -= chunk % frameBytes;
            if (chunk <= 0) break;
            output.put(pending, pendingAt, chunk);
            pendingAt += chunk;
        }
        // Flipping exposes exactly the bytes written; an empty result tells Looping the file has
        // ended.
        output.flip();
        return output;
    }

    @Override
    public void close() throws IOException {
        try {
            bitstream.close();
        } catch (BitstreamException exception) {
            throw new IOException(exception);
        } finally {
            // The input stream is closed even when closing the bitstream throws.
            input.close();
        }
    }
}
