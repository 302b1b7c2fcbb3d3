package dev.altevo.skyme.features.misc.profileviewer.modern.mining;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/** Shared scroll viewport for the Mining tab's long grids — offset, wheel + arrow + Page/Home/End keys,
 * and a thin scroll bar, so call sites differ only in content height. */
final class MiningScroll {
    /** Right gutter a scrollable grid reserves for the {@link #drawBar} thumb. */
    static final int BAR_SPACE = 5;
    private static final int STEP = 16;

    private int offset;
    private int max;
    private int x;
    private int y;
    private int width;
    private int height;

    /** Sets the viewport geometry and content height; returns the clamped scroll offset. */
    int update(int x, int y, int width, int height, int contentHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Furthest the content can scroll; 0 when it fits. Example: content 300, height 200 gives
        // max 100.
        max = Math.max(0, contentHeight - height);
        // Re-clamping keeps the offset valid when the content shrinks between frames.
        offset = Math.clamp(offset, 0, max);
        return offset;
    }

    /** Whether the content overflows the viewport — i.e. whether the bar needs room and the wheel accepts input. */
    boolean scrollable() {
        return max > 0;
    }

    boolean inView(int mouseX, int mouseY) {
        return PvKit.hovered(mouseX, mouseY, x, y, width, height);
    }

    boolean wheel(double mouseX, double mouseY, double amount) {
        if (max <= 0 || !inView((int) mouseX, (int) mouseY)) return false;
        // A positive wheel amount moves toward the top; each notch moves 16 px.
        offset = Math.clamp(offset - Math.round(amount * STEP), 0, max);
        return true;
    }

    boolean key(int keyCode) {
        if (max <= 0) return false;
        int target = switch (keyCode) {
            case GLFW.GLFW_KEY_DOWN -> offset + STEP;
            case GLFW.GLFW_KEY_UP -> offset - STEP;
            // A page keeps 20 px of overlap but moves at least STEP. Example: height 200 pages by
            // 180.
            case GLFW.GLFW_KEY_PAGE_UP -> offset - Math.max(STEP, height - 20);
            case GLFW.GLFW_KEY_PAGE_DOWN -> offset + Math.max(STEP, height - 20);
            case GLFW.GLFW_KEY_HOME -> 0;
            case GLFW.GLFW_KEY_END -> max;
            // Sentinel for keys this viewport ignores, so they return false and reach other
            // handlers.
            default -> Integer.MIN_VALUE;
        };
        if (target == Integer.MIN_VALUE) return false;
        offset = Math.clamp(target, 0, max);
        return true;
    }

    /** The thin right-gutter scroll track and thumb. */
    void drawBar(GuiGraphicsExtractor graphics) {
        if (max <= 0) return;
        int barX = x + width - 3;
        SkyMeUi.roundedFill(graphics, barX, y, 3, height, SkyMeUi.PANEL_BORDER);
        // The thumb shows the visible fraction of the content, with a 12 px minimum. Example:
        // height 200, max 100 gives 133.
        int thumbHeight = Math.max(12, height * height / (height + max));
        // The product is done in long so a large height times offset cannot overflow int.
        SkyMeUi.roundedFill(graphics, barX, y + (int) ((long) (height - thumbHeight) * offset / max),
                3, thumbHeight, SkyMeUi.ACCENT);
    }
}
