// Stand-in for the game's skin downloader (game not available here): no skin is downloaded; legacy-skin processing works on the image given.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class SkinTextureDownloader {
    /**
     * Copies only the top half into a 64 by 64 image and clears alpha in one area here, while the
     * game also copies arm and leg parts into the lower half and clears alpha over more areas.
     */
    private static NativeImage processLegacySkin(NativeImage image, String url) {
        if (image.getHeight() == 32) {
            NativeImage expanded = new NativeImage(64, 64, true);
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 64; x++) expanded.setPixel(x, y, image.getPixel(x, y));
            }
            image.close();
            image = expanded;
        }
        setNoAlpha(image, 0, 0, 32, 16);
        return image;
    }

    private static void setNoAlpha(NativeImage image, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) image.setPixel(x, y, image.getPixel(x, y) | 0xFF000000);
        }
    }
}
