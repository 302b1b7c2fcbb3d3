// Stand-in for the game's texture drawn from pixels in memory (game not available here): keeps its image; upload() does nothing.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.function.Supplier;
import org.jspecify.annotations.Nullable;

public class DynamicTexture extends AbstractTexture {
    private @Nullable NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        this.texture = new GpuTexture(pixels.getWidth(), pixels.getHeight());
        this.textureView = new GpuTextureView(texture);
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean zero) {
        this(label, new NativeImage(width, height, zero));
    }

    /**
     * Does nothing here, while the game's upload copies the pixels into the GPU texture.
     */
    public void upload() {
    }

    public @Nullable NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage pixels) {
        if (this.pixels != null) this.pixels.close();
        this.pixels = pixels;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
