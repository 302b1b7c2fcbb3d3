// Stand-in for the game's GPU buffer slice (game not available here): a range of a buffer.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
