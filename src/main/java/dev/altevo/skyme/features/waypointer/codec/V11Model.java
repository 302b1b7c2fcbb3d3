/*
 * Stores and restores the adaptive state of the v11 codec: per-context probabilities, a seen byte
 * per context, and mixer weights. load fetches the bundled resource and hands its bytes to read,
 * while write produces the same format. The format is a deflate stream holding a magic number, the
 * context and mixer counts, a sparse list of the contexts whose seen byte is non-zero, and then
 * the weights. read checks the counts against the caller's layout before filling arrays sized from
 * them.
 */
package dev.altevo.skyme.features.waypointer.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/** Adaptive context/mixer state of the v11 codec. */
record V11Model(int[] probabilities, byte[] seen, int[] weights) {
    static final String RESOURCE = "/assets/waypointer/codec/v11-model.bin";
    private static final int MAGIC = 0x57504D31;

    /**
     * Returns null when the resource is not on the classpath. Read failures, including a bad magic
     * or a layout mismatch, surface as IllegalStateException.
     */
    static V11Model load(int contexts, int mixers) {
        try (InputStream stream = V11Model.class.getResourceAsStream(RESOURCE)) {
            return stream == null ? null : read(stream.readAllBytes(), contexts, mixers);
        } catch (IOException error) {
            throw new IllegalStateException("v11 model is unreadable", error);
        }
    }

    static V11Model read(byte[] bytes, int contexts, int mixers) throws IOException {
        try (DataInputStream input = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes)))) {
            if (input.readInt() != MAGIC) {
                throw new IOException("not a v11 model");
            }
            if (input.readInt() != contexts || input.readInt() != mixers) {
                throw new IOException("v11 model does not match the codec's context layout");
            }
            int[] probs = new int[contexts];
            byte[] seenBytes = new byte[contexts];
            int count = input.readInt();
            // Indices are delta-coded: each varint is the gap minus one after the previous index,
            // starting from -1. Stored indices 0 and 3 are sent as gaps 0 and 2.
            for (int n = 0, index = -1; n < count; n++) {
                index += readUvarint(input) + 1;
                // Probabilities are read back as unsigned 16-bit values, 0 to 65535. Contexts that
                // are not listed stay at 0.
                probs[index] = input.readUnsignedShort();
                seenBytes[index] = input.readByte();
            }
            // Eight weights are read per mixer.
            int[] weightValues = new int[mixers * 8];
            for (int n = 0; n < weightValues.length; n++) {
                weightValues[n] = input.readInt();
            }
            return new V11Model(probs, seenBytes, weightValues);
        }
    }

    /**
     * The contexts that are written are those below contexts whose seen byte is non-zero, so seen
     * must hold at least contexts entries.
     */
    byte[] write(int contexts, int mixers) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try (DataOutputStream data = new DataOutputStream(new DeflaterOutputStream(output, deflater))) {
            data.writeInt(MAGIC);
            data.writeInt(contexts);
            data.writeInt(mixers);
            int seenCount = 0;
            for (byte value : seen) {
                if (value != 0) {
                    seenCount++;
                }
            }
            data.writeInt(seenCount);
            int lastIndex = -1;
            for (int index = 0; index < contexts; index++) {
                if (seen[index] == 0) {
                    continue;
                }
                writeUvarint(data, index - lastIndex - 1);
                data.writeShort(probabilities[index]);
                data.writeByte(seen[index]);
                lastIndex = index;
            }
            for (int weight : weights) {
                data.writeInt(weight);
            }
        } finally {
            // A Deflater supplied by the caller is not ended when the stream closes, so its native
            // memory is released here.
            deflater.end();
        }
        // The stream has already been closed at this point, which finishes the deflate data, so
        // the returned bytes are complete.
        return output.toByteArray();
    }

    /**
     * Reads a little-endian base-128 varint with at most five bytes; a continuation bit on the
     * fifth byte is rejected. Bytes 0xAC 0x02 decode to 44 + (2 << 7) = 300.
     */
    private static int readUvarint(DataInputStream input) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int next = input.readUnsignedByte();
            value |= (next & 0x7f) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("invalid v11 model");
    }

    private static void writeUvarint(DataOutputStream output, int value) throws IOException {
        while ((value & ~0x7f) != 0) {
            output.writeByte((value & 0x7f) | 0x80);
            // The unsigned shift means a negative value still ends the loop, after five bytes.
            value >>>= 7;
        }
        output.writeByte(value);
    }
}
