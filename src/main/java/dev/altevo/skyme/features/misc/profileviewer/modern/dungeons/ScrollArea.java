package dev.altevo.skyme.features.misc.profileviewer.modern.dungeons;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.lwjgl.glfw.GLFW;

/**
 * Shared scroll state: an offset that {@link #update} clamps against the
 * current content/viewport, a viewport-relative key map, a wheel hook, and a
 * thin track-plus-thumb indicator.
 */
public final class ScrollArea {

    public static final int BAR_SPACE = 5;

    /** Pixels per wheel notch or arrow key. */
    private static final int STEP = 16;

    private int offset;
    private int max;
    private int x, y, width, height;

    /**
     * Clamp against the latest layout:
     * the viewport rect (also the wheel hit area) and the content's
     * natural height.
     *
     * @return the clamped offset to draw with
     */
    public int update(int x, int y, int width, int height, int contentHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Furthest scroll, e.g. content 300 in a 200 px viewport gives 100; shorter content gives
        // 0.
        max = Math.max(0, contentHeight - height);
        // Re-clamped on every layout because content or viewport may have shrunk.
        offset = Math.clamp(offset, 0, max);
        return offset;
    }

    public boolean scrollable() {
        return max > 0;
    }

    public boolean inView(int mouseX, int mouseY) {
        return PvKit.hovered(mouseX, mouseY, x, y, width, height);
    }

    public boolean wheel(double mouseX, double mouseY, double scrollY) {
        if (max <= 0 || !inView((int) Math.floor(mouseX), (int) Math.floor(mouseY))) return false;
        // Positive scrollY moves toward the top; fractional deltas are rounded, e.g. 0.5 scrolls 8
        // px.
        offset = Math.clamp(offset - Math.round(scrollY * STEP), 0, max);
        return true;
    }

    public boolean key(int keyCode) {
        if (max <= 0) return false;
        int next = switch (keyCode) {
            case GLFW.GLFW_KEY_UP -> offset - STEP;
            case GLFW.GLFW_KEY_DOWN -> offset + STEP;
            // A page is the viewport less 20 px of overlap, never less than STEP.
            case GLFW.GLFW_KEY_PAGE_UP -> offset - Math.max(STEP, height - 20);
            case GLFW.GLFW_KEY_PAGE_DOWN -> offset + Math.max(STEP, height - 20);
            case GLFW.GLFW_KEY_HOME -> 0;
            case GLFW.GLFW_KEY_END -> max;
            // Sentinel for keys this area does not handle.
            default -> Integer.MIN_VALUE;
        };
        if (next == Integer.MIN_VALUE) return false;
        offset = Math.clamp(next, 0, max);
        return true;
    }

    /** The thin track-plus-thumb indicator, drawn only while scrolling is possible.
     *  Read-only: scrolling happens via wheel and keys. */
    public void drawBar(GuiGraphicsExtractor g) {
        if (max <= 0) return;
        int barX = x + width - 3;
        SkyMeUi.roundedFill(g, barX, y, 3, height, SkyMeUi.PANEL_BORDER);
        // Thumb scales as viewport over content height, e.g. 200 of 300 gives 133 px, minimum 12.
        int thumb = Math.max(12, (height * height) / (height + max));
        // Long arithmetic avoids overflow, and max is positive here, so division is defined.
        int thumbY = y + (int) ((long) (height - thumb) * offset / max);
        SkyMeUi.roundedFill(g, barX, thumbY, 3, thumb, SkyMeUi.ACCENT);
    }
}
