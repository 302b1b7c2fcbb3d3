// Stand-in for the game's GPU device (game not available here): makes buffers, textures and command encoders that draw nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;

public interface GpuDevice {
    CommandEncoder createCommandEncoder();

    GpuBuffer createBuffer(Supplier<String> label, int usage, long size);

    GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels);

    GpuTextureView createTextureView(GpuTexture texture);
}
