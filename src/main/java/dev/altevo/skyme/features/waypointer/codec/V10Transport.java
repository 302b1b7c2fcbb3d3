/*
 * Wraps a share body in the version 10 and later frame, and reads it back. direct() and deflated()
 * build the six-byte header (wire version, compression code, CRC-32 of the uncompressed body) and
 * Base64 the result. probe() undoes the Base64, checks the version, inflates under a size cap,
 * verifies the checksum and reports the body kind. looksLikeWireVersion() lets callers sort share
 * strings cheaply before a full probe.
 */
package dev.altevo.skyme.features.waypointer.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The text framing of Waypointer shares from version 10 on. A frame is URL-safe Base64 (no
 * padding) of: the wire version byte, a compression byte (0 none, 1 raw deflate, 2 zlib), the
 * CRC-32 of the uncompressed body, then the body. The first body byte tells its kind: the wire
 * version itself for a JSON body, {@code 0x80 | kind} otherwise.
 */
final class V10Transport {
    /**
     * One version byte, one compression byte and a four-byte big-endian CRC-32.
     */
    static final int HEADER = 6;
    /** Uncompressed bodies past this size are refused. */
    static final int MAX_BODY_BYTES = 16 * 1024 * 1024;
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    /**
     * The URL decoder accepts text with or without padding, so the unpadded output of ENCODER
     * reads back.
     */
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

    /** A verified frame: the kind of body and the body itself. */
    record CheckedFrame(int contentKind, byte[] semantic) {}

    /** A frame ready to send; smaller transports order first. */
    record Outbound(String transport) implements Comparable<Outbound> {
        @Override
        public int compareTo(Outbound other) {
            // Shorter text sorts first; equal lengths fall back to string order, so the choice
            // between two candidates is fixed.
            int byLength = Integer.compare(transport.length(), other.transport.length());
            return byLength != 0 ? byLength : transport.compareTo(other.transport);
        }
    }

    private V10Transport() {}

    /** Frames the body uncompressed. Its first byte is the wire version. */
    static Outbound direct(byte[] body) throws IOException {
        // Compression code 0: the payload is the body itself.
        return new Outbound(ENCODER.encodeToString(frame(wireVersion(body), 0, body, body)));
    }

    /** Frames the body deflated: algorithm 0 raw deflate, 1 zlib. */
    static Outbound deflated(byte[] body, int algorithm) throws IOException {
        if (algorithm != 0 && algorithm != 1) throw new IOException("unknown compression " + algorithm);
        // The second argument is nowrap: algorithm 0 gives raw deflate, 1 gives zlib with header
        // and trailer, and the frame records algorithm + 1.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, algorithm == 0);
        try {
            deflater.setInput(body);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
            return new Outbound(ENCODER.encodeToString(frame(wireVersion(body), algorithm + 1, body, out.toByteArray())));
        } finally {
            // end() frees the deflater's native memory whether or not framing succeeded.
            deflater.end();
        }
    }

    /** Cheap check of the wire version from the first Base64 characters only. */
    static boolean looksLikeWireVersion(String transport, int wireVersion) {
        if (transport == null || transport.length() < 4) return false;
        try {
            // Four Base64 characters decode to three bytes, enough to read the version byte; a
            // frame starting with 10 gives head[0] == 10.
            byte[] head = DECODER.decode(transport.substring(0, 4));
            return (head[0] & 0xFF) == wireVersion;
        } catch (IllegalArgumentException ignored) {
            // Text that is not valid Base64 simply isn't this format.
            return false;
        }
    }

    /** Decodes and verifies a frame of the given wire version. */
    static CheckedFrame probe(String transport, int wireVersion) throws IOException {
        // Malformed Base64 throws IllegalArgumentException, not IOException; the callers shown
        // here catch both.
        byte[] frame = DECODER.decode(transport.strip());
        if (frame.length < HEADER) throw new IOException("truncated frame");
        if ((frame[0] & 0xFF) != wireVersion) throw new IOException("wrong wire version");
        int compression = frame[1] & 0xFF;
        // Read in the same big-endian order that frame() writes it.
        int checksum = ByteBuffer.wrap(frame, 2, 4).getInt();
        byte[] payload = Arrays.copyOfRange(frame, HEADER, frame.length);
        byte[] body = switch (compression) {
            case 0 -> payload;
            case 1 -> inflate(payload, true);
            case 2 -> inflate(payload, false);
            default -> throw new IOException("unknown compression " + compression);
        };
        // The CRC covers the uncompressed body, so it also catches a corrupt deflate stream that
        // still inflates.
        if (crc(body) != checksum) throw new IOException("checksum mismatch");
        if (body.length == 0) throw new IOException("empty frame");
        int first = body[0] & 0xFF;
        // A first byte equal to the version gives kind 0 (JSON). With the high bit set, the low
        // seven bits are the kind, so 0x81 gives 1; anything else gives -1.
        int kind = first == wireVersion ? 0 : (first & 0x80) != 0 ? first & 0x7F : -1;
        return new CheckedFrame(kind, body);
    }

    /**
     * Picks the frame's version byte from the body: a JSON body starts with its own version, and a
     * compact body gets V11Codec.WIRE_VERSION.
     */
    private static int wireVersion(byte[] body) throws IOException {
        if (body == null || body.length == 0) throw new IOException("empty body");
        int first = body[0] & 0xFF;
        // A compact body carries its kind, not the version; those are v11 bodies.
        return (first & 0x80) != 0 ? V11Codec.WIRE_VERSION : first;
    }

    private static byte[] frame(int wireVersion, int compression, byte[] body, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(HEADER + payload.length);
        frame.put((byte) wireVersion).put((byte) compression).putInt(crc(body)).put(payload);
        return frame.array();
    }

    private static int crc(byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(body);
        // getValue() is an unsigned 32-bit value held in a long; the int cast keeps all 32 bits,
        // matching getInt() in probe().
        return (int) crc.getValue();
    }

    private static byte[] inflate(byte[] payload, boolean raw) throws IOException {
        Inflater inflater = new Inflater(raw);
        try {
            inflater.setInput(payload);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int read = inflater.inflate(buffer);
                // A zero read while the inflater needs more input or a dictionary would loop
                // forever, so the stream is treated as cut short.
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw new IOException("truncated deflate data");
                out.write(buffer, 0, read);
                // Checked after every chunk, so at most one buffer beyond the 16 MiB cap is held
                // before refusing.
                if (out.size() > MAX_BODY_BYTES) throw new IOException("share is too large");
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException("invalid deflate data", e);
        } finally {
            inflater.end();
        }
    }
}
