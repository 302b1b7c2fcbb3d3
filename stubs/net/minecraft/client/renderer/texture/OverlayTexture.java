// Stand-in for the game's hurt/white overlay coordinates (game not available here): packs an overlay into an int.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    public static int pack(float whiteOverlayProgress, boolean hurt) {
        return pack((int) (whiteOverlayProgress * 15.0F), hurt ? 3 : 10);
    }
}
