// Stand-in for the game's LocalSampleLogger (game not available here): a ring of recent samples (frame times, ping) read by index.
package net.minecraft.util.debugchart;

public class LocalSampleLogger {
    private final long[] samples;
    private int start;
    private int size;

    public LocalSampleLogger(int capacity) {
        this.samples = new long[capacity];
    }

    public void logSample(long sample) {
        samples[(start + size) % samples.length] = sample;
        if (size < samples.length) {
            size++;
        } else {
            start = (start + 1) % samples.length;
        }
    }

    public int capacity() {
        return samples.length;
    }

    public int size() {
        return size;
    }

    /** The sample at the index, 0 being the oldest kept. */
    public long get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index + " out of bounds for length " + size);
        }
        return samples[(start + index) % samples.length];
    }
}
