package dev.altevo.skyme.features.misc.spotify;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import dev.altevo.skyme.SkyMe;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The album art. Decoded pixels become a GPU texture that the panel and the
 * toast blit. The texture is created lazily on the first cover and then only
 * updated when the content changes.
 */
public final class SpotifyCover {
    /** Edge of the decoded cover raster, in pixels. */
    public static final int SIZE = 128;

    private static final Identifier ID = SkyMe.id("spotify/cover");

    private static @Nullable DynamicTexture texture;
    private static @Nullable Image uploaded;
    private static boolean shown;

    /** A decoded cover: its version, and 128×128 ARGB pixels. */
    public record Image(int version, int[] argb) {
    }

    private SpotifyCover() {
    }

    /**
     * Largest source edge accepted by {@link #decode}. Larger declared images
     * are rejected before their pixels are read.
     */
    private static final int MAX_SOURCE_SIZE = 2_048;

    /**
     * Square-crop and scale the image bytes into a 128×128 ARGB raster.
     * null when the bytes aren't a usable cover.
     */
    public static int @Nullable [] decode(byte[] png) {
        if (png.length == 0) return null;
        BufferedImage read;
        // Check the declared size from the header before decoding any pixels.
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(png))) {
            if (in == null) return null;
            Iterator<ImageReader> it = ImageIO.getImageReaders(in);
            if (!it.hasNext()) return null;
            ImageReader reader = it.next();
            try {
                // Forward-only with metadata ignored; only the first image (index 0) is used.
                reader.setInput(in, true, true);
                int srcW = reader.getWidth(0);
                int srcH = reader.getHeight(0);
                // Zero, negative or over-2048 edges are rejected from the header alone, before any
                // pixel data is decoded.
                if (srcW <= 0 || srcH <= 0 || srcW > MAX_SOURCE_SIZE || srcH > MAX_SOURCE_SIZE) {
                    return null;
                }
                read = reader.read(0);
            } finally {
                // The reader is disposed even when the image is rejected by size.
                reader.dispose();
            }
        } catch (IOException | RuntimeException exception) {
            // Malformed data can also fail inside the codec with runtime
            // exceptions; either way it isn't a usable cover.
            return null;
        }
        if (read == null) return null;

        // A centre square of the decoded image, halved down toward 128, then
        // scaled once more if it didn't land exactly on it.
        int edge = Math.min(read.getWidth(), read.getHeight());
        // Centre square. Example: 640×480 gives edge 480 at offset (80, 0).
        BufferedImage cropped = read.getSubimage(
                (read.getWidth() - edge) / 2, (read.getHeight() - edge) / 2, edge, edge);
        int size = edge;
        // Repeated halving then one final scale. Example: a 640 edge goes 320, 160, then 160 to
        // 128. A 2048 edge halves exactly to 128 with no final step. Edges under 128, e.g. 64, are
        // scaled up once.
        while (size / 2 >= SIZE) {
            size /= 2;
            cropped = scale(cropped, size);
        }
        if (size != SIZE) cropped = scale(cropped, SIZE);

        // Row-major with a scan width of SIZE, matching the y * SIZE + x indexing in prepare.
        return cropped.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE);
    }

    private static BufferedImage scale(BufferedImage source, int size) {
        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(source, 0, 0, size, size, null);
        } finally {
            g.dispose();
        }
        return scaled;
    }

    /**
     * Upload the cover to the texture. Returns whether there is art to draw.
     * Uploads only when the content changed.
     */
    public static boolean prepare(@Nullable Image current) {
        if (current == null) {
            // Only hides the art; the texture stays registered for the next cover.
            shown = false;
            return false;
        }
        // The comparison is by identity, so a new Image object is re-uploaded even if its pixels
        // are equal. argb is read as SIZE * SIZE entries.
        if (current != uploaded || texture == null) {
            if (texture == null) {
                // Created and registered under ID once; every later cover reuses this texture.
                texture = new DynamicTexture(() -> "SkyMe Spotify cover", SIZE, SIZE, false);
                Minecraft.getInstance().getTextureManager().register(ID, texture);
            }
            NativeImage pixels = texture.getPixels();
            if (pixels == null) return false;
            int[] argb = current.argb();
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    // Forced fully opaque.
                    pixels.setPixel(x, y, argb[y * SIZE + x] | 0xFF000000);
                }
            }
            texture.upload();
            uploaded = current;
        }
        shown = true;
        return true;
    }

    public static void draw(GuiGraphicsExtractor graphics, int x, int y, int size, int border) {
        DynamicTexture texture = SpotifyCover.texture;
        if (!shown || texture == null) return;
        // Linear-filtered, clamped to the edges.
        graphics.blit(texture.getTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR),
                x, y, x + size, y + size, 0f, 1f, 0f, 1f);
        // One pixel in each corner in the border colour.
        graphics.fill(x, y, x + 1, y + 1, border);
        // The remaining three corners use the same single-pixel fill.
        graphics.fill(x + size - 1, y, x + size, y + 1, border);
        graphics.fill(x, y + size - 1, x + 1, y + size, border);
        graphics.fill(x + size - 1, y + size - 1, x + size, y + size, border);
    }

}
