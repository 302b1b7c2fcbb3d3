/*
 * Shared ARGB colors and drawing helpers for panels, header and footer strips and scrollbars,
 * built from plain fills and SkyMeUi rounded fills.
 */
package dev.altevo.skyme.features.helpers.world.gui;

import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class WaypointsStyle {
    private WaypointsStyle() {}

    public static final int WELL = 0xB0091519;
    public static final int CARD = 0x50283646;
    public static final int CARD_HOVER = 0x70344658;
    public static final int STRIP = 0xA0091519;
    public static final int POPUP = 0xF00E141B;

    public static void box(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        // The border color fills the whole rounded area, and the fill covers it inset by one
        // pixel, which leaves a one-pixel border.
        SkyMeUi.roundedFill(g, x, y, w, h, border);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    public static void header(GuiGraphicsExtractor g, int width, int height) {
        g.fill(0, 0, width, height, STRIP);
        SkyMeUi.accentLine(g, 0, height - 1, width, 0xFF55CDFC);
    }

    public static void footer(GuiGraphicsExtractor g, int y, int width, int height) {
        g.fill(0, y, width, y + height, STRIP);
        // Draws a thin translucent accent line along the footer's top edge.
        g.fill(0, y, width, y + 1, 0x6055CDFC);
    }

    public static void scrollbar(GuiGraphicsExtractor g, int x, int trackTop, int width, int trackHeight,
                                 int thumbTop, int thumbHeight) {
        SkyMeUi.roundedFill(g, x + 1, trackTop, width - 2, trackHeight, 0x80000000);
        // Both track and thumb are inset by one pixel on each side, and the thumb is drawn after
        // the track so it sits on top.
        SkyMeUi.roundedFill(g, x + 1, thumbTop, width - 2, thumbHeight, 0xFF2A7FA3);
    }
}
