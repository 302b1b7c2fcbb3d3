package dev.altevo.skyme.features.misc.profileviewer.modern.rift;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Scroll state for a Rift tab list panel: a clamped pixel offset driven by the mouse wheel
 * and keyboard, with a thin rounded indicator on the right edge.
 */
final class RiftScroll {
    /** Padding to reserve on a panel's right edge when {@link #scrollable} — content right stops
     *  short of the scrollbar so titles never collide with the thumb. */
    static final int BAR_SPACE = 5;

    private static final int STEP = 16;

    private int offset;
    private int max;
    private int x;
    private int y;
    private int width;
    private int height;

    /** Records the viewport, reclamps the offset against the measured content height,
     *  and returns the offset to apply. */
    int update(int x, int y, int width, int height, int contentHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.max = Math.max(0, contentHeight - height);
        // The offset is reclamped on every layout, so content that shrank or a taller viewport
        // pulls a stale offset back into [0, max].
        this.offset = Math.clamp(offset, 0, max);
        return offset;
    }

    boolean scrollable() {
        return max > 0;
    }

    /** True when the point is over the panel last laid out. */
    boolean inView(int mouseX, int mouseY) {
        return PvKit.hovered(mouseX, mouseY, x, y, width, height);
    }

    /** Wheel is consumed only while the panel is scrollable and under the mouse. */
    boolean wheel(double mouseX, double mouseY, double scrollY) {
        if (max <= 0 || !inView((int) mouseX, (int) mouseY)) return false;
        // A positive scrollY (wheel up) lowers the offset. The step is rounded, so a scrollY of
        // 0.4 moves round(6.4) = 6 px.
        offset = Math.clamp(offset - Math.round(scrollY * STEP), 0, max);
        return true;
    }

    /** Arrow/page/home/end keys for the tab's key handler; true when consumed. */
    boolean key(int keyCode) {
        if (max <= 0) return false;
        int next = switch (keyCode) {
            case 265 -> offset - STEP; // up
            case 264 -> offset + STEP; // down
            // A page is the viewport height minus 20 px of overlap, but never less than one step.
            case 266 -> offset - Math.max(STEP, height - 20); // page up
            case 267 -> offset + Math.max(STEP, height - 20); // page down
            case 268 -> 0; // home
            case 269 -> max; // end
            // This sentinel can never be a real target, because every real result is clamped
            // afterwards.
            default -> Integer.MIN_VALUE;
        };
        if (next == Integer.MIN_VALUE) return false;
        offset = Math.clamp(next, 0, max);
        return true;
    }

    /** Subtle scrollbar on the panel's right edge (track + accent thumb). */
    void drawBar(GuiGraphicsExtractor graphics) {
        if (max <= 0) return;
        int barX = x + width - 3;
        SkyMeUi.roundedFill(graphics, barX, y, 3, height, SkyMeUi.PANEL_BORDER);
        // The thumb is proportional to the visible fraction, with a 12 px minimum. For example, a
        // height of 100 with max 100 gives 100*100/200 = 50.
        int thumbHeight = Math.max(12, height * height / (height + max));
        // The multiplication is done in long to avoid int overflow on tall content. At the end,
        // offset equals max and the thumb sits flush with the bottom.
        int thumbY = y + (int) ((long) (height - thumbHeight) * offset / max);
        SkyMeUi.roundedFill(graphics, barX, thumbY, 3, thumbHeight, SkyMeUi.ACCENT);
    }
}
