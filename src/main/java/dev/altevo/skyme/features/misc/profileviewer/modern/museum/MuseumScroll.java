package dev.altevo.skyme.features.misc.profileviewer.modern.museum;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Vertical scroll state with mouse, keys, and a visible indicator. */
final class MuseumScroll {
    /**
     * The indicator sits in the rightmost 5 pixels of the viewport: a 3-pixel track starting 2
     * pixels in.
     */
    static final int BAR_SPACE = 5;

    private final int step;
    private int x;
    private int y;
    private int width;
    private int height;
    private int offset;
    private int max;

    MuseumScroll(int step) {
        this.step = step;
    }

    /** Updates geometry from the measured content and returns the clamped offset. */
    int update(int x, int y, int width, int height, int contentHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // max is 0 when the content fits, which disables scrolling and the indicator.
        this.max = Math.max(0, contentHeight - height);
        // Re-clamping keeps the offset valid after the viewport or content shrinks.
        offset = Math.clamp(offset, 0, max);
        return offset;
    }

    /** Hides the indicator and mouse handling; key scrolling stays available. */
    void hide() {
        // A zero size makes inView always false. key only checks max, so it keeps working.
        width = 0;
        height = 0;
    }

    void reset() {
        offset = 0;
    }

    /** Reveals a top-relative content row, centered in the current viewport. */
    int show(int top, int rowHeight) {
        // For example, top 200, viewport 100 and row 20 gives offset 160.
        offset = Math.clamp(top - (height - rowHeight) / 2, 0, max);
        return offset;
    }

    boolean inView(double mouseX, double mouseY) {
        return PvKit.hovered((int) mouseX, (int) mouseY, x, y, width, height);
    }

    boolean wheel(double mouseX, double mouseY, double verticalAmount) {
        if (max <= 0 || !inView(mouseX, mouseY)) return false;
        // Positive wheel amounts scroll up, with one notch moving step pixels.
        offset = Math.clamp(offset - Math.round(verticalAmount * step), 0, max);
        return true;
    }

    /** GLFW key codes: down, up, page up, page down, home, end. */
    boolean key(int keyCode) {
        if (max <= 0) return false;
        int target = switch (keyCode) {
            case 264 -> offset + step;
            case 265 -> offset - step;
            // A page moves the viewport height minus one step, keeping a step of overlap. For
            // example, height 100 and step 12 moves 88.
            case 266 -> offset - Math.max(step, height - step);
            case 267 -> offset + Math.max(step, height - step);
            case 268 -> 0;
            case 269 -> max;
            // MIN_VALUE marks an unhandled key so it can be passed on.
            default -> Integer.MIN_VALUE;
        };
        if (target == Integer.MIN_VALUE) return false;
        offset = Math.clamp(target, 0, max);
        return true;
    }

    void drawBar(GuiGraphicsExtractor graphics) {
        if (max <= 0) return;
        int trackX = x + width - BAR_SPACE + 2;
        SkyMeUi.roundedFill(graphics, trackX, y, 3, height, SkyMeUi.PANEL_BORDER);
        // Thumb size is proportional to the visible fraction, with a 10-pixel minimum. For
        // example, height 100 and max 300 gives 25.
        int thumbHeight = Math.max(10, height * height / (height + max));
        // The long math avoids int overflow, and max is positive here because of the early return.
        int thumbY = y + (int) ((long) (height - thumbHeight) * offset / max);
        SkyMeUi.roundedFill(graphics, trackX, thumbY, 3, thumbHeight, SkyMeUi.ACCENT);
    }
}
