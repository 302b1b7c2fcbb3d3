/*
 * Adaptive binary range coder: one instance either encodes bits into a byte stream or decodes them
 * from a byte array. It keeps a per-context model updated identically on both sides. Each context
 * holds a 16-bit probability of a zero bit and a seen count that picks its learning rate, and mix
 * blends several contexts through stretch/squash tables and trainable weight sets. Decoding must
 * repeat the exact sequence of bit, flag, mix and rawBits calls with the same contexts used when
 * encoding, and encoding ends with finish.
 */
package dev.altevo.skyme.features.waypointer.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * One binary range coder and adaptive model state shared by encoding and decoding.
 */
final class V11Coder {
    private static final long MASK = 0xffff_ffffL;
    /**
     * Renormalization thresholds: a byte is shifted once the top byte of low is settled or range
     * drops below 2^16.
     */
    private static final long TOP = 1L << 24;
    private static final long BOTTOM = 1L << 16;
    private static final int ONE = 1 << 16;
    /**
     * Probabilities stay within 48..65488 of 65536, so neither bit value ever gets an empty
     * sub-range.
     */
    private static final int MIN_P = 48;
    private static final int MAX_P = ONE - MIN_P;
    private static final int MAX_RATE_LIMIT = 120;
    private static final int RATE_LIMIT = 60;
    /**
     * RATE[i] = round(65536/(i+1.5)): a fresh context moves by 43691/65536 of the gap, and one
     * seen 60 times moves by 1066/65536.
     */
    private static final int[] RATE = new int[MAX_RATE_LIMIT + 1];
    static final int MAX_INPUTS = 8;
    private static final int MIX_RATE = 1;
    private static final int INITIAL_WEIGHT = 9_000;
    /**
     * STRETCH maps a 12-bit probability to round(256*ln(p/(1-p))), with the endpoints clamped to
     * 1..4095. SQUASH is its inverse over -2047..2047, so stretch index 2048 gives 0 and squash(0)
     * gives 2048.
     */
    private static final int[] STRETCH = new int[4_096];
    private static final int[] SQUASH = new int[4_095];
    /**
     * Decoding fails with IOException after 2^26 coded bits, which bounds work on hostile input.
     */
    private static final long MAX_DECODE_BITS = 1L << 26;

    static {
        for (int i = 0; i <= MAX_RATE_LIMIT; i++) RATE[i] = (int) Math.round((double) ONE / (i + 1.5));
        for (int i = 0; i < STRETCH.length; i++) {
            double p = Math.clamp(i, 1, 4095) / 4096.0;
            STRETCH[i] = (int) Math.round(256.0 * StrictMath.log(p / (1.0 - p)));
        }
        for (int i = -2047; i <= 2047; i++) {
            SQUASH[i + 2047] = Math.clamp((int) Math.round(4096.0 / (1.0 + StrictMath.exp(-i / 256.0))), 1, 4095);
        }
    }

    private final boolean encoding;
    private final int[] probability;
    private final byte[] seen;
    private final int[] weights;
    private final int[] stretched = new int[MAX_INPUTS];
    private final ByteArrayOutputStream out;
    private final byte[] in;
    private int position;
    private long low;
    private long range = MASK;
    private long code;
    private long bits;
    /** Optional per-{@link #part} bit-cost accounting, collected while encoding. */
    static Map<String, Double> costs;
    String part = "other";

    /**
     * Probabilities start at one half and weights at 9000. A decoder preloads four bytes into
     * code, reading bytes past the end as zero.
     */
    private V11Coder(boolean encoding, int contexts, int weights, byte[] source) {
        this.encoding = encoding;
        this.probability = new int[contexts];
        this.seen = new byte[contexts];
        this.weights = new int[weights * MAX_INPUTS];
        Arrays.fill(probability, ONE / 2);
        Arrays.fill(this.weights, INITIAL_WEIGHT);
        this.out = encoding ? new ByteArrayOutputStream() : null;
        this.in = source;
        if (!encoding) for (int i = 0; i < 4; i++) code = ((code << 8) | nextByte()) & MASK;
    }

    static V11Coder encoder(int contexts, int weights) { return new V11Coder(true, contexts, weights, null); }

    static V11Coder decoder(int contexts, int weights, byte[] source) {
        return new V11Coder(false, contexts, weights, source);
    }

    boolean encoding() { return encoding; }

    int[] probabilities() { return probability; }

    byte[] seen() { return seen; }

    int[] weights() { return weights; }

    /**
     * Only contexts whose seen count is nonzero are copied, with the count capped at rateLimit;
     * weights are copied up to the shorter array.
     */
    void start(int[] probability, byte[] seen, int[] weights, int rateLimit) {
        for (int i = 0; i < this.probability.length && i < probability.length; i++) {
            if (seen[i] != 0) {
                this.probability[i] = probability[i];
                this.seen[i] = (byte) Math.min(seen[i], rateLimit);
            }
        }
        System.arraycopy(weights, 0, this.weights, 0, Math.min(this.weights.length, weights.length));
    }

    /**
     * exactProbability is the chance of a 1 bit, stored inverted, e.g. 0.25 becomes 49152; the
     * count is capped at 60.
     */
    void prior(int context, double exactProbability, int count) {
        int inverse = (int) Math.round((1.0 - exactProbability) * ONE);
        probability[context] = Math.clamp(inverse, MIN_P, MAX_P);
        seen[context] = (byte) Math.min(count, RATE_LIMIT);
    }

    /**
     * Codes with the current estimate, then updates it, in the same order on both sides.
     */
    int bit(int context, int bit) throws IOException {
        int probability = this.probability[context];
        int value = code(probability, bit);
        update(context, value);
        return value;
    }

    boolean flag(int context, boolean value) throws IOException { return bit(context, value ? 1 : 0) == 1; }

    /**
     * Fixed one-half probability with no model update; while decoding, the bit argument is
     * ignored.
     */
    int raw(int bit) throws IOException { return code(ONE / 2, bit); }

    /**
     * Each input's 16-bit probability is cut to 12 bits, stretched and weighted; the sum >>16 is
     * squashed and scaled back <<4. E.g. one input at one half stretches to 0, so the mixed
     * probability is 2048<<4 = 32768. Weights then move by stretch*error>>10, and every input
     * context is updated with the coded bit.
     */
    int mix(int[] contexts, int count, int set, int bit) throws IOException {
        int base = set * MAX_INPUTS;
        long dot = 0;
        for (int i = 0; i < count; i++) {
            stretched[i] = STRETCH[probability[contexts[i]] >>> 4];
            dot += (long) weights[base + i] * stretched[i];
        }
        int probability = squash((int) (dot >> 16));
        int value = code(Math.clamp(probability << 4, MIN_P, MAX_P), bit);
        int error = (((value == 0 ? 4_095 : 0) - probability) * MIX_RATE);
        for (int i = 0; i < count; i++) {
            weights[base + i] += (stretched[i] * error) >> 10;
            update(contexts[i], value);
        }
        return value;
    }

    /**
     * Zero takes [low, low+split) with split = (range>>>16)*probability and one takes the rest;
     * the decoder picks the side by comparing code-low modulo 2^32 with split. The cost is -log2
     * of the coded bit's probability.
     */
    private int code(int probability, int bit) throws IOException {
        if (costs != null && encoding) {
            double p = probability / (double) ONE;
            costs.merge(part, -Math.log((bit & 1) == 0 ? p : 1.0 - p) / Math.log(2.0), Double::sum);
        }
        long split = (range >>> 16) * probability;
        int value;
        if (encoding) {
            value = bit & 1;
            if (value == 0) range = split;
            else {
                low = (low + split) & MASK;
                range = (range - split) & MASK;
            }
        } else {
            if (++bits > MAX_DECODE_BITS) throw new IOException("v11 share is too complex to decode");
            if (((code - low) & MASK) < split) {
                value = 0;
                range = split;
            } else {
                value = 1;
                low = (low + split) & MASK;
                range = (range - split) & MASK;
            }
        }
        renormalize();
        return value;
    }

    /**
     * Moves the zero-probability toward 65536 after a zero or toward 0 after a one, e.g. 32768
     * with seen 0 and bit 0 gains 32768*43691>>16 = 21845, giving 54613. seen saturates at 60.
     */
    private void update(int context, int bit) {
        int before = probability[context];
        int seen = this.seen[context];
        int target = (bit == 0 ? ONE : 0) - before;
        before += (int) ((long) target * RATE[seen] >> 16);
        probability[context] = Math.clamp(before, MIN_P, MAX_P);
        if (seen < RATE_LIMIT) this.seen[context] = (byte) (seen + 1);
    }

    private static int squash(int probability) {
        if (probability > 2_047) return 4_095;
        if (probability < -2_047) return 1;
        return SQUASH[probability + 2_047];
    }

    /**
     * Codes the low count bits of value, most significant first, and returns the bits actually
     * coded.
     */
    long rawBits(int count, long value) throws IOException {
        long decoded = 0;
        for (int i = count - 1; i >= 0; i--) decoded = (decoded << 1) | raw((int) (value >>> i) & 1);
        return decoded;
    }

    private void renormalize() {
        // When range falls below 2^16 without a settled top byte, range is cut to -low mod 2^16
        // and a byte is shifted whatever that value is.
        while (((low ^ (low + range)) < TOP) || (range < BOTTOM && ((range = (-low & (BOTTOM - 1))) != 0 || true))) {
            if (encoding) out.write((int) ((low >>> 24) & 0xFF));
            else code = ((code << 8) | nextByte()) & MASK;
            low = (low << 8) & MASK;
            range = (range << 8) & MASK;
        }
    }

    /**
     * position keeps counting past the end, so reads beyond the data keep yielding zero.
     */
    private int nextByte() {
        int value = position < in.length ? in[position] & 0xFF : 0;
        position++;
        return value;
    }

    /**
     * Looks for the shortest tail: for 0..4 bytes it rounds low up to a multiple of 2^(8*(4-pad))
     * and accepts it if it stays inside [low, low+range). With 0 bytes this works only when low is
     * 0.
     */
    byte[] finish() {
        for (int pad = 0; pad <= 4; pad++) {
            int zeros = 8 * (4 - pad);
            long candidate = zeros == 0 ? low : ((low + ((1L << zeros) - 1)) >>> zeros) << zeros;
            if (((candidate - low) & MASK) < range && candidate <= MASK) {
                for (int i = 0; i < pad; i++) out.write((int) ((candidate >>> (24 - 8 * i)) & 0xFF));
                return trimTrailingZeros(out.toByteArray());
            }
        }
        // Fallback writes all four bytes of low.
        for (int i = 0; i < 4; i++) out.write((int) ((low >>> (24 - 8 * i)) & 0xFF));
        return trimTrailingZeros(out.toByteArray());
    }

    /**
     * Trailing zero bytes can be dropped because the decoder reads missing bytes as zero.
     */
    private static byte[] trimTrailingZeros(byte[] value) {
        int length = value.length;
        while (length > 0 && value[length - 1] == 0) length--;
        return Arrays.copyOf(value, length);
    }
}
