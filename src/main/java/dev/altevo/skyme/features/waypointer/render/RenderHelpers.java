/*
 * Provides a line-drawing helper for GUI screens that approximates a thick line with filled
 * squares.
 */
package dev.altevo.skyme.features.waypointer.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Drawing helpers for Waypointer's screens. */
public final class RenderHelpers {
    private RenderHelpers() {}

    /**
     * A line between two GUI points, {@code deviceWidth} device pixels thick, drawn as a run of
     * small squares one GUI pixel apart; round caps add a square at each end.
     */
    public static void drawScreenLine(GuiGraphicsExtractor graphics, double x0, double y0, double x1, double y1,
            int argb, double deviceWidth, boolean roundCaps) {
        double guiScale = Math.max(1.0, Minecraft.getInstance().getWindow().getGuiScale());
        // Converts device pixels to GUI pixels. Width 6 at scale 3 gives squares of 2, and the
        // size is never less than 1.
        int size = Math.max(1, (int) Math.round(deviceWidth / guiScale));
        int half = size / 2;
        double dx = x1 - x0;
        double dy = y1 - y0;
        // One step per GUI pixel along the longer axis; even a zero-length line gets one step.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy))));
        int from = roundCaps ? 0 : 1;
        // Without round caps the squares at both endpoints are left out, so a line of one step
        // draws nothing.
        int to = roundCaps ? steps : steps - 1;
        for (int i = from; i <= to; i++) {
            int x = (int) Math.round(x0 + dx * i / steps) - half;
            int y = (int) Math.round(y0 + dy * i / steps) - half;
            graphics.fill(x, y, x + size, y + size, argb);
        }
    }
}
