/*
 * Holds one pane's vertical scroll offset across frames. Each frame the caller passes the pane
 * bounds and content height to update before drawing; wheel, key, inView and drawBar all work from
 * the bounds recorded by the latest update. The offset is kept within 0 to max at every change.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/**
 * Vertical scrolling for the Foraging pages: a clipped pane's offset, a plain
 * bar, and wheel/keyboard scrolling.
 */
final class FScroll {

    /** Width reserved at the right edge for the scrollbar. */
    static final int BAR_SPACE = 5;

    /**
     * Pixels moved per wheel notch or arrow key.
     */
    private final int step;
    private int offset;
    private int max;
    private int x;
    private int y;
    private int width;
    private int height;

    FScroll(final int step) {
        this.step = step;
    }

    /**
     * Records the pane bounds and returns the offset to draw content at,
     * clamping both against the content height measured for this width.
     */
    int update(final int x, final int y, final int width, final int height, final int content) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Scroll range is how far content overflows the pane; for example, content 300 in a 200px
        // pane gives 100, and content that fits gives 0.
        this.max = Math.max(0, content - height);
        // Re-clamped every frame, so shrinking content pulls an old offset back into range.
        this.offset = Math.clamp(this.offset, 0, this.max);
        return this.offset;
    }

    boolean scrollable() {
        return this.max > 0;
    }

    boolean inView(final double mouseX, final double mouseY) {
        return PvKit.hovered((int) mouseX, (int) mouseY, this.x, this.y, this.width, this.height);
    }

    boolean wheel(final double mouseX, final double mouseY, final double amount) {
        // Returns false when nothing can scroll or the pointer is outside the pane, so the caller
        // can pass the event on.
        if (this.max <= 0 || !inView(mouseX, mouseY)) {
            return false;
        }
        // A positive amount scrolls up; for example, step 20 and amount 1.5 move the offset up by
        // 30.
        this.offset = Math.clamp(this.offset - Math.round(amount * this.step), 0, this.max);
        return true;
    }

    boolean key(final int keyCode) {
        if (this.max <= 0) {
            return false;
        }
        final int target = switch (keyCode) {
            case GLFW.GLFW_KEY_UP -> this.offset - this.step;
            case GLFW.GLFW_KEY_DOWN -> this.offset + this.step;
            // A page is the pane height less one step, but never less than one step; a 200px pane
            // with step 20 pages by 180.
            case GLFW.GLFW_KEY_PAGE_UP -> this.offset - Math.max(this.step, this.height - this.step);
            case GLFW.GLFW_KEY_PAGE_DOWN -> this.offset + Math.max(this.step, this.height - this.step);
            case GLFW.GLFW_KEY_HOME -> 0;
            case GLFW.GLFW_KEY_END -> this.max;
            // Integer.MIN_VALUE marks a key that is not handled, which returns false.
            default -> Integer.MIN_VALUE;
        };
        if (target == Integer.MIN_VALUE) {
            return false;
        }
        this.offset = Math.clamp(target, 0, this.max);
        return true;
    }

    void reset() {
        // max is left alone; the next update clamps against the new content.
        this.offset = 0;
    }

    void drawBar(final GuiGraphicsExtractor g) {
        if (this.max <= 0) {
            return;
        }
        // The bar fills the rightmost 3px of the pane, inside the BAR_SPACE that flow reserves.
        final int barX = this.x + this.width - 3;
        SkyMeUi.roundedFill(g, barX, this.y, 3, this.height, 0xFF2A303A);
        // Thumb length is the visible share of the content, at least 10px; height 200 and max 100
        // give 200 × 200 / 300 = 133.
        final int thumb = Math.max(10, this.height * this.height / (this.height + this.max));
        // The long cast keeps the product from overflowing; with offset 50 of max 100 the thumb
        // sits (200 − 133) × 50 / 100 = 33px down.
        final int thumbY = this.y + (int) ((long) (this.height - thumb) * this.offset / this.max);
        SkyMeUi.roundedFill(g, barX, thumbY, 3, thumb, SkyMeUi.ACCENT);
    }
}
