// Stand-in for the game's growing byte buffer (game not available here): the memory a buffer builder writes vertices into.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int initialCapacity;

    public ByteBufferBuilder(int initialCapacity) {
        this.initialCapacity = initialCapacity;
    }

    /**
     * Frees nothing here; the game's buffer releases its native memory on close.
     */
    @Override
    public void close() {
    }
}
