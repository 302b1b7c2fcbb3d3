package dev.altevo.skyme.features.misc.profileviewer.modern.bestiary;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The two behaviours every bestiary list shares: a clamped integer offset and the thin track scrollbar.
 * Each list keeps its own instance, so a wheel tick only moves the list under the mouse.
 */
final class BestiaryScroll {

    static final int BAR_SPACE = 5;

    private final int step;
    private int offset;

    private int max;

    private int x;
    private int y;
    private int width;
    private int height;

    BestiaryScroll(int step) {
        this.step = step;
    }

    /** Publishes the viewport and the measured content height; re-clamps the offset to a rebuilt list. */
    int update(int x, int y, int width, int height, int contentHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // max is 0 when the content fits, which turns off wheel, keys and the bar.
        this.max = Math.max(0, contentHeight - height);
        // Clamps a stale offset when the list shrank since the last frame.
        this.offset = Math.clamp(this.offset, 0, this.max);
        return this.offset;
    }

    boolean scrollable() {
        return max > 0;
    }

    boolean inView(double mouseX, double mouseY) {
        return PvKit.hovered((int) mouseX, (int) mouseY, x, y, width, height);
    }

    boolean wheel(double mouseX, double mouseY, double delta) {
        if (max <= 0 || !inView(mouseX, mouseY)) return false;
        // A positive delta (wheel up) lowers the offset. With step 12, one tick moves 12 px.
        offset = Math.clamp(offset - Math.round(delta * step), 0, max);
        return true;
    }

    /** Arrow/page/home/end scrolling — a no-op (returns {@code false}) when the list fits. */
    boolean key(int keyCode) {
        if (max <= 0) return false;
        // GLFW key codes. Integer.MIN_VALUE marks an unhandled key and is never a clamped offset.
        int wanted = switch (keyCode) {
            case 264 -> offset + step;                  // arrow down
            case 265 -> offset - step;                  // arrow up
            // A page keeps one step of overlap, but still moves at least one step on short
            // viewports. Height 100 with step 12 moves 88.
            case 266 -> offset - Math.max(step, height - step);  // page up
            case 267 -> offset + Math.max(step, height - step); // page down
            case 268 -> 0;                              // home
            case 269 -> max;                            // end
            default -> Integer.MIN_VALUE;
        };
        if (wanted == Integer.MIN_VALUE) return false;
        offset = Math.clamp(wanted, 0, max);
        return true;
    }

    /** Pulls a content band into view — keyboard focus walking off the visible window must follow. */
    void reveal(int bandTop, int bandBottom) {
        // A band above the view aligns to the top edge; a band below aligns to the bottom edge.
        if (bandTop < offset) offset = bandTop;
        else if (bandBottom > offset + height) offset = bandBottom - height;
        offset = Math.clamp(offset, 0, Math.max(max, 0));
    }

    void reset() {
        this.offset = 0;
    }

    void drawBar(GuiGraphicsExtractor graphics) {
        if (max <= 0) return;
        int barX = x + width - 3;
        SkyMeUi.roundedFill(graphics, barX, y, 3, height, 0xFF2A303A);
        // The thumb length follows the visible fraction, with a 10 px minimum. Height 100 and max
        // 300 give 100·100/400 = 25.
        int thumb = Math.max(10, height * height / (height + max));
        // The long product avoids int overflow. max > 0 is guaranteed by the early return, and the
        // thumb runs from the top at offset 0 to the bottom at max.
        SkyMeUi.roundedFill(graphics, barX, y + (int) ((long) (height - thumb) * offset / max), 3, thumb, SkyMeUi.ACCENT);
    }
}
