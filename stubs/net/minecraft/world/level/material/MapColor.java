// Stand-in for Minecraft's MapColor (game not available here): turns a map pixel (colour id * 4 + shade) into ARGB; the ids get distinct hues of their own, not the game's palette.
package net.minecraft.world.level.material;

import java.awt.Color;

public final class MapColor {
    private static final int COLOR_IDS = 64;
    private static final float[] SHADES = {0.71F, 0.86F, 1.0F, 0.53F};

    private MapColor() {
    }

    public static int getColorFromPackedId(int packedId) {
        int colorId = (packedId >> 2) & (COLOR_IDS - 1);
        if (colorId == 0) return 0;
        float hue = (colorId * 0.618034F) % 1.0F;
        int rgb = Color.HSBtoRGB(hue, 0.6F, SHADES[packedId & 3]);
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }
}
