package dev.altevo.skyme.features.misc.profileviewer.modern.crimson;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * One thin scrollbar for a page, with wheel/key scrolling to match. It draws nothing when the
 * content fits, so short pages stay clean.
 */
final class CrimsonScroll {

    static final int BAR_SPACE = 5;

    private static final int STEP = 16;

    private int offset;
    private int max;
    private int x;
    private int y;
    private int width;
    private int height;

    CrimsonScroll() {
    }

    /** Register this frame's viewport; returns the (clamped) scroll offset to translate content by. */
    int update(int x, int y, int width, int height, int contentHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Overflow beyond the viewport; content that fits gives 0, which turns off the wheel, the
        // keys and the bar.
        this.max = Math.max(0, contentHeight - height);
        // Re-clamped every frame so shrinking content or a taller viewport pulls the offset back
        // in range. For example, offset 300 with a new max of 120 becomes 120.
        this.offset = Math.clamp(this.offset, 0, this.max);
        return this.offset;
    }

    boolean scrollable() {
        return this.max > 0;
    }

    void reset() {
        this.offset = 0;
    }

    boolean inView(int mouseX, int mouseY) {
        return PvKit.hovered(mouseX, mouseY, this.x, this.y, this.width, this.height);
    }

    boolean wheel(double mouseX, double mouseY, double scrollY) {
        if (this.max <= 0 || !inView((int) mouseX, (int) mouseY)) {
            return false;
        }
        // Positive scrollY (wheel up) lowers the offset; one notch moves 16px.
        this.offset = Math.clamp(this.offset - Math.round(scrollY * STEP), 0, this.max);
        return true;
    }

    /** Up/Down, PgUp/PgDn, Home/End. */
    boolean key(int keyCode) {
        if (this.max <= 0) {
            return false;
        }
        int next = switch (keyCode) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> this.offset - STEP;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> this.offset + STEP;
            // A page is the viewport height less 20, but never under STEP. For example, height 200
            // pages by 180.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> this.offset - Math.max(STEP, this.height - 20);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> this.offset + Math.max(STEP, this.height - 20);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> 0;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> this.max;
            // Sentinel for unhandled keys; handled cases never produce it since offset is at least
            // 0.
            default -> Integer.MIN_VALUE;
        };
        if (next == Integer.MIN_VALUE) {
            return false;
        }
        this.offset = Math.clamp(next, 0, this.max);
        return true;
    }

    /** Draws the bar against the viewport's right edge. No-op when nothing scrolls. */
    void drawBar(GuiGraphicsExtractor gui) {
        if (this.max <= 0) {
            return;
        }
        int barX = this.x + this.width - 3;
        SkyMeUi.roundedFill(gui, barX, this.y, 3, this.height, SkyMeUi.PANEL_BORDER);
        // Thumb size ∝ viewport/content (floor 12px), position ∝ offset.
        int thumb = Math.max(12, this.height * this.height / (this.height + this.max));
        // The long product avoids int overflow, and max > 0 is guaranteed above, so there is no
        // divide by zero.
        SkyMeUi.roundedFill(gui, barX, this.y + (int) ((long) (this.height - thumb) * this.offset / this.max),
                3, thumb, SkyMeUi.ACCENT);
    }
}
