package dev.altevo.skyme.features.misc.profileviewer.modern.fishing;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/** A scroll offset and its scrollbar for one scrolling pane. */
final class FishingScroll {

    /** Horizontal space the bar takes beside the pane. */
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

    FishingScroll(int step) {
        this.step = step;
    }

    /** Records where the pane sits this frame and clamps the offset against the
     *  new content length. Returns the offset to draw with. */
    int update(int x, int y, int width, int height, int content) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.max = Math.max(0, content - height);
        // Re-clamped every frame because the content can shrink between frames.
        this.offset = Math.clamp(this.offset, 0, this.max);
        return this.offset;
    }

    boolean scrollable() {
        return this.max > 0;
    }

    boolean inView(int mouseX, int mouseY) {
        return PvKit.hovered(mouseX, mouseY, this.x, this.y, this.width, this.height);
    }

    /** Scrolls only when the pane overflows and the mouse is over it. */
    boolean wheel(double mouseX, double mouseY, double yDelta) {
        if (this.max <= 0 || !inView((int) mouseX, (int) mouseY)) return false;
        // Wheel up (positive yDelta) lowers the offset. Example: step 10, delta 1.5 moves 15.
        this.offset = Math.clamp(this.offset - Math.round(yDelta * this.step), 0, this.max);
        return true;
    }

    boolean key(int keyCode) {
        if (this.max <= 0) return false;
        int target = switch (keyCode) {
            case GLFW.GLFW_KEY_UP -> this.offset - this.step;
            case GLFW.GLFW_KEY_DOWN -> this.offset + this.step;
            // A page keeps 20 pixels of overlap, and moves at least one step.
            case GLFW.GLFW_KEY_PAGE_UP -> this.offset - Math.max(this.step, this.height - 20);
            case GLFW.GLFW_KEY_PAGE_DOWN -> this.offset + Math.max(this.step, this.height - 20);
            case GLFW.GLFW_KEY_HOME -> 0;
            case GLFW.GLFW_KEY_END -> this.max;
            // Sentinel for keys this pane doesn't handle.
            default -> Integer.MIN_VALUE;
        };
        if (target == Integer.MIN_VALUE) return false;
        this.offset = Math.clamp(target, 0, this.max);
        return true;
    }

    void drawBar(GuiGraphicsExtractor extractor) {
        if (this.max <= 0) return;
        int barX = this.x + this.width - 3;
        SkyMeUi.roundedFill(extractor, barX, this.y, 3, this.height, SkyMeUi.PANEL_BORDER);
        // The thumb is sized by the visible share, at least 12. Example: height 100, max 300 gives
        // 25.
        int thumb = Math.max(12, this.height * this.height / (this.height + this.max));
        // Long math keeps the product from overflowing. max is above 0 here, so the division is
        // safe.
        SkyMeUi.roundedFill(extractor, barX, this.y + (int) ((long) (this.height - thumb) * this.offset / this.max),
                3, thumb, SkyMeUi.ACCENT);
    }
}
