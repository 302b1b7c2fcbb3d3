// Stand-in for the game's in-memory image (game not available here): ARGB pixels in a Java array; reads PNGs with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * The zero flag is ignored, because a Java array always starts all zero; the game's image
     * leaves its memory uncleared when the flag is false.
     */
    public NativeImage(int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) throw new IOException("Not an image");
        NativeImage result = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < result.height; y++) {
            for (int x = 0; x < result.width; x++) result.setPixel(x, y, image.getRGB(x, y));
        }
        return result;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The ARGB colour at (x, y). */
    public int getPixel(int x, int y) {
        checkBounds(x, y);
        return pixels[x + y * width];
    }

    public void setPixel(int x, int y, int argb) {
        checkBounds(x, y);
        pixels[x + y * width] = argb;
    }

    public void fillRect(int x, int y, int width, int height, int argb) {
        for (int yy = y; yy < y + height; yy++) {
            for (int xx = x; xx < x + width; xx++) setPixel(xx, yy, argb);
        }
    }

    private void checkBounds(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image (" + width + " x " + height + ")");
        }
    }

    /**
     * Does nothing here, because the pixels live in a Java array; the game's image frees its
     * native memory.
     */
    @Override
    public void close() {
    }
}
