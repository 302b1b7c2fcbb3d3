// Stand-in for the game's NbtAccounter (game not available here): caps how many bytes an NBT read may allocate.
package net.minecraft.nbt;

/**
 * Unlike the game's accounter, this keeps no nesting depth; NbtIo caps depth itself.
 */
public final class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public static NbtAccounter defaultQuota() {
        return new NbtAccounter(2097152L);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) {
            throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
        }
    }

    /** Thrown when a read goes past the quota. */
    public static final class NbtException extends RuntimeException {
        NbtException(String message) {
            super(message);
        }
    }
}
