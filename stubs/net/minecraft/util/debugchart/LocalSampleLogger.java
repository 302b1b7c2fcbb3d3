// Stand-in for the game's LocalSampleLogger (game not available here): recent samples (frame times, ping) read by index; nothing measures them here, so it stays empty.
package net.minecraft.util.debugchart;

public class LocalSampleLogger {
    private final long[] samples;
    private final int size;

    public LocalSampleLogger(int capacity) {
        this.samples = new long[capacity];
        // Never grows, so get always throws; the game's logger fills up.
        this.size = 0;
    }

    public int size() {
        return size;
    }

    /** The sample at the index, 0 being the oldest kept. */
    public long get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index + " out of bounds for length " + size);
        }
        return samples[index];
    }
}
