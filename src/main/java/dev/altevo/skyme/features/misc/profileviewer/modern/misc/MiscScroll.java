/*
 * Holds the vertical scroll offset for one viewport and draws its scrollbar. Each frame the caller
 * passes the viewport rectangle and content height to update, which recomputes the largest allowed
 * offset, clamps the stored offset and returns the amount to shift content by. reveal, wheel, key
 * and drawBar all use the rectangle and maximum kept from the latest update, so update must run
 * before them. The input handlers return true only when they consumed the event, which needs
 * content taller than the viewport.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.misc;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Reusable scroll viewport state for the Misc tab.
 */
final class MiscScroll {
    static final int BAR_SPACE = 5;

    /**
     * Pixels moved per wheel notch or arrow-key press.
     */
    private final int step;
    private int offset;
    private int max;
    private int x;
    private int y;
    private int width;
    private int height;

    MiscScroll(int step) {
        this.step = step;
    }

    int update(int viewportX, int viewportY, int viewportWidth, int viewportHeight, int contentHeight) {
        this.x = viewportX;
        this.y = viewportY;
        this.width = viewportWidth;
        this.height = viewportHeight;
        // Content 300 tall in a 120-tall viewport gives a max of 180; content that fits gives 0,
        // which turns off scrolling and the bar.
        this.max = Math.max(0, contentHeight - viewportHeight);
        // Re-clamped each frame because the content can shrink below the current offset between
        // frames.
        this.offset = Math.clamp(this.offset, 0, this.max);
        return this.offset;
    }

    void reset() {
        this.offset = 0;
    }

    /**
     * Scrolls the least distance that brings the span into view; when the span is taller than the
     * viewport its top wins. With offset 0 and height 100, a span of 150 to 170 sets the offset to
     * 70.
     */
    void reveal(int contentTop, int contentBottom) {
        if (contentTop < this.offset) {
            this.offset = contentTop;
        } else if (contentBottom > this.offset + this.height) {
            this.offset = contentBottom - this.height;
        }
        this.offset = Math.clamp(this.offset, 0, this.max);
    }

    boolean scrollable() {
        return this.max > 0;
    }

    boolean inView(int mouseX, int mouseY) {
        return PvKit.hovered(mouseX, mouseY, this.x, this.y, this.width, this.height);
    }

    boolean wheel(double mouseX, double mouseY, double amountY) {
        if (this.max <= 0 || !inView((int) mouseX, (int) mouseY)) {
            return false;
        }
        // A positive amountY (wheel up) lowers the offset; with step 10 one notch up moves 10
        // pixels toward the top.
        this.offset = Math.clamp(this.offset - Math.round(amountY * this.step), 0, this.max);
        return true;
    }

    boolean key(int keyCode) {
        if (this.max <= 0) {
            return false;
        }
        int next = switch (keyCode) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> this.offset - this.step;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> this.offset + this.step;
            // A page is the viewport height less 20 pixels of overlap, but never less than one
            // step.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> this.offset - Math.max(this.step, this.height - 20);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> this.offset + Math.max(this.step, this.height - 20);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> 0;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> this.max;
            // Sentinel for keys this handler ignores, so the caller can pass them on.
            default -> Integer.MIN_VALUE;
        };
        if (next == Integer.MIN_VALUE) {
            return false;
        }
        this.offset = Math.clamp(next, 0, this.max);
        return true;
    }

    void drawBar(GuiGraphicsExtractor g) {
        if (this.max <= 0) {
            return;
        }
        int trackX = this.x + this.width - 3;
        SkyMeUi.roundedFill(g, trackX, this.y, 3, this.height, SkyMeUi.PANEL_BORDER);
        // Thumb size follows the visible share of the content: height 100 and max 300 give
        // 100*100/400 = 25, with a floor of 12 pixels.
        int thumbHeight = Math.max(12, this.height * this.height / (this.height + this.max));
        // The long product avoids int overflow; offset 150 of max 300 places the thumb 37 pixels
        // down the 75-pixel free track.
        int thumbY = this.y + (int) ((long) (this.height - thumbHeight) * this.offset / this.max);
        SkyMeUi.roundedFill(g, trackX, thumbY, 3, thumbHeight, SkyMeUi.ACCENT);
    }
}
