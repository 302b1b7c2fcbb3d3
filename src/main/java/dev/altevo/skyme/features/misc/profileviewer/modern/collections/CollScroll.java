package dev.altevo.skyme.features.misc.profileviewer.modern.collections;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Keyboard/wheel scroll state for one scissored list.
 */
final class CollScroll {

    static final int BAR_SPACE = 5;

    private final int step;
    private int offset, max, x, y, width, height;

    CollScroll(int step) { this.step = step; }

    /**
     * Declares where the list renders this frame and clamps the offset to the
     * content height; returns the clamped offset for the row layout.
     */
    int update(int x, int y, int width, int height, int contentHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // max is the overflow height. Content of 240 in a 100px view gives 140, and it is 0 when
        // everything fits.
        max = Math.max(0, contentHeight - height);
        // The offset is clamped again every frame, because the content or the view may have shrunk
        // since the last scroll.
        offset = Math.clamp(offset, 0, max);
        return offset;
    }

    boolean scrollable() { return max > 0; }

    boolean inView(double mx, double my) { return PvKit.hovered((int) mx, (int) my, x, y, width, height); }

    boolean wheel(double mx, double my, double sy) {
        if (max <= 0 || !inView(mx, my)) return false;
        // A positive sy (wheel up) lowers the offset by step pixels per unit.
        offset = Math.clamp(offset - Math.round(sy * step), 0, max);
        return true;
    }

    /** Arrow keys step a row, page keys a view, Home/End jump to the ends (GLFW key codes). */
    boolean key(int keyCode) {
        if (max <= 0) return false;
        int next;
        next = switch (keyCode) {
            case 265 -> offset - step;
            case 264 -> offset + step;
            // A page moves one view less one row, but never less than one step. With height 100
            // and step 12, that is 88.
            case 266 -> offset - Math.max(step, height - step);
            case 267 -> offset + Math.max(step, height - step);
            case 268 -> 0;
            case 269 -> max;
            default -> Integer.MIN_VALUE;
        };
        // MIN_VALUE marks a key that is not handled, which is reported as not consumed.
        if (next == Integer.MIN_VALUE) return false;
        offset = Math.clamp(next, 0, max);
        return true;
    }

    /** Scrolls just enough that the given content span is inside the viewport. */
    void reveal(int top, int bottom) {
        // This uses the height from the last update call.
        if (top < offset) offset = top;
        else if (bottom > offset + height) offset = bottom - height;
        offset = Math.clamp(offset, 0, Math.max(max, 0));
    }

    void reset() { offset = 0; }

    /** Draws the thin scroll indicator at the list's right edge (no-op if it fits). */
    void drawBar(GuiGraphicsExtractor g) {
        if (max <= 0) return;
        int bx = x + width - 3;
        SkyMeUi.roundedFill(g, bx, y, 3, height, 0xFF2A303A);
        // The thumb is proportional to the visible share, with a minimum of 10. With height 100
        // and max 140, it is 100*100/240 = 41.
        int thumb = Math.max(10, height * height / (height + max));
        // The early return guarantees max > 0, and the product is widened to long before dividing.
        SkyMeUi.roundedFill(g, bx, y + (int) ((long) (height - thumb) * offset / max),
                3, thumb, SkyMeUi.ACCENT);
    }
}
