/*
 * Turns the v11 JSON into a compact body and back, using an adaptive binary coder. encode() and
 * decode() both prime a fresh V11Coder in the same way, then run every byte through code() with
 * the two previous bytes as context. The decoder rebuilds the encoder's model only because both
 * see the same bytes in the same order. The header byte and varint length come first, so decode()
 * knows how many bytes to pull from the coded stream.
 */
package dev.altevo.skyme.features.waypointer.codec;

import dev.altevo.skyme.features.waypointer.core.WaypointGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The compact v11 body: the same JSON as the plain body, range-coded byte by byte with an
 * adaptive order-1 and order-2 context mix ({@link V11Coder}). The model starts from the shipped
 * {@link V11Model} when there is one, otherwise from the shared {@link CodecDictionary} text.
 * Layout: {@code 0x80 | KIND_COMPACT}, the JSON length as an unsigned varint, the coded bytes.
 */
final class V11CompactCodec {
    static final int HEADER = 0x80 | V11Codec.KIND_COMPACT;
    static final int ORDER1 = 1 << 16;
    /**
     * The first 65,536 slots are order-1 contexts (previous byte and tree node); the second 65,536
     * are the hashed order-2 contexts.
     */
    static final int CONTEXTS = ORDER1 * 2;
    static final int MIXERS = 256;
    private static final int RATE_LIMIT = 60;
    private static final int MAX_LENGTH = V10Transport.MAX_BODY_BYTES;

    private V11CompactCodec() {}

    static byte[] encode(List<WaypointGroup> groups, String label, List<RouteLibraryMetadata.FolderDefinition> folders)
            throws IOException {
        byte[] json = V11Codec.toJson(groups, label, folders).toString().getBytes(StandardCharsets.UTF_8);
        V11Coder coder = V11Coder.encoder(CONTEXTS, MIXERS);
        prime(coder);
        // Both context bytes start at 0 for the first byte, and decode() has to start the same
        // way.
        int previous = 0;
        int beforePrevious = 0;
        for (byte value : json) {
            code(coder, value & 0xFF, previous, beforePrevious);
            beforePrevious = previous;
            previous = value & 0xFF;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(HEADER);
        // The decoder runs exactly this many bytes, since nothing else in the coded stream marks
        // its end.
        writeUvarint(out, json.length);
        out.write(coder.finish());
        return out.toByteArray();
    }

    static V11Codec.Decoded decode(byte[] body) throws IOException {
        if (body == null || body.length < 2 || (body[0] & 0xFF) != HEADER) throw new IOException("not a compact v11 body");
        int[] position = {1};
        int length = readUvarint(body, position);
        // readUvarint can yield a negative int from a five-byte varint, so both bounds are checked
        // before the array is allocated.
        if (length < 0 || length > MAX_LENGTH) throw new IOException("compact v11 body is too large");
        V11Coder coder = V11Coder.decoder(CONTEXTS, MIXERS, Arrays.copyOfRange(body, position[0], body.length));
        prime(coder);
        byte[] json = new byte[length];
        int previous = 0;
        int beforePrevious = 0;
        for (int i = 0; i < length; i++) {
            // Passing 0 as the value lets the coder supply each bit, and the returned byte feeds
            // the context exactly as in encode().
            int value = code(coder, 0, previous, beforePrevious);
            json[i] = (byte) value;
            beforePrevious = previous;
            previous = value;
        }
        try {
            // Parse and fromJson errors are turned into IOException like every other failure here.
            return V11Codec.fromJson(BoundedJson.parse(new String(json, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (RuntimeException e) {
            throw new IOException("invalid compact v11 routes: " + e.getMessage(), e);
        }
    }

    /** Codes one byte, high bit first, through a binary tree of contexts. Returns the byte (decoded or given). */
    private static int code(V11Coder coder, int value, int previous, int beforePrevious) throws IOException {
        // node walks a binary tree: it starts at 1, and each bit doubles it and adds the bit. Byte
        // 0x41 goes 1, 2, 5, 10, 20, 40, 80, 160, 321, and 321 & 0xFF gives back 0x41.
        int node = 1;
        int[] contexts = new int[2];
        for (int bit = 7; bit >= 0; bit--) {
            // Order-1 context: the previous byte in the high bits and node (1 to 255) in the low
            // eight, so previous 0x61 at node 1 gives 0x6101.
            contexts[0] = (previous << 8) | node;
            // Order-2 context: the two earlier bytes hashed into 256 values, with ORDER1 added to
            // place it in the second half.
            contexts[1] = ORDER1 + ((((beforePrevious * 31) ^ previous) & 0xFF) << 8 | node);
            int coded = coder.mix(contexts, 2, node, (value >>> bit) & 1);
            node = (node << 1) | coded;
        }
        return node & 0xFF;
    }

    /** Starts the coder from the shipped model, or from the dictionary text run through a fresh coder. */
    private static void prime(V11Coder coder) throws IOException {
        // Every encode and decode primes afresh, so each body starts from identical model state.
        V11Model model = V11Model.load(CONTEXTS, MIXERS);
        // Without a shipped model, the dictionary text is coded through a throwaway encoder, and
        // that encoder's learned state becomes the starting model.
        if (model == null) {
            V11Coder warm = V11Coder.encoder(CONTEXTS, MIXERS);
            int previous = 0;
            int beforePrevious = 0;
            for (byte value : CodecDictionary.BYTES) {
                code(warm, value & 0xFF, previous, beforePrevious);
                beforePrevious = previous;
                previous = value & 0xFF;
            }
            model = new V11Model(warm.probabilities(), warm.seen(), warm.weights());
        }
        coder.start(model.probabilities(), model.seen(), model.weights(), RATE_LIMIT);
    }

    private static void writeUvarint(ByteArrayOutputStream out, int value) {
        // Seven bits per byte, low bits first, with the high bit marking that more follow: 300 is
        // written as 0xAC 0x02.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static int readUvarint(byte[] bytes, int[] position) throws IOException {
        int value = 0;
        // At most five bytes are read (shifts 0 to 28); a fifth byte that still flags continuation
        // is an error.
        for (int shift = 0; shift < 35; shift += 7) {
            if (position[0] >= bytes.length) throw new IOException("truncated compact v11 body");
            int next = bytes[position[0]++] & 0xFF;
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
        throw new IOException("invalid compact v11 length");
    }
}
