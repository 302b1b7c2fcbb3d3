// Stand-in for the game's GPU buffer (game not available here): keeps its size; nothing is on a GPU.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    private final int usage;
    private final long size;
    private boolean closed;

    public GpuBuffer(int usage, long size) {
        this.usage = usage;
        this.size = size;
    }

    public long size() {
        return size;
    }

    public int usage() {
        return usage;
    }

    public boolean isClosed() {
        return closed;
    }

    public GpuBufferSlice slice() {
        return new GpuBufferSlice(this, 0L, size);
    }

    public GpuBufferSlice slice(long offset, long length) {
        if (offset < 0 || length < 0 || offset + length > size) throw new IllegalArgumentException("Slice outside the buffer");
        return new GpuBufferSlice(this, offset, length);
    }

    @Override
    public void close() {
        closed = true;
    }
}
