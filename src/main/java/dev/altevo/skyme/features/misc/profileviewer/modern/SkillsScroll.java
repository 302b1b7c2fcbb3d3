package dev.altevo.skyme.features.misc.profileviewer.modern;

import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

// A vertical scroll: the offset and mouse-wheel handling, plus a slim bar along the right edge
final class SkillsScroll {
    // Space a page should reserve on the right edge while this is scrollable
    static final int BAR_SPACE = 5;

    private static final int STEP = 16;

    private int offset;
    private int max;
    private int x;
    private int y;
    private int width;
    private int height;

    // Call once per frame with the area the content scrolls inside, returning the offset
    int update(int x, int y, int width, int height, int contentHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // For example, content 300 in a 120 px pane gives max 180. Content no taller than the pane
        // gives 0, which is not scrollable.
        this.max = Math.max(0, contentHeight - height);
        this.offset = Math.clamp(offset, 0, max);
        return offset;
    }

    boolean scrollable() {
        return max > 0;
    }

    boolean inView(int mouseX, int mouseY) {
        return PvKit.hovered(mouseX, mouseY, x, y, width, height);
    }

    boolean wheel(double mouseX, double mouseY, double amount) {
        if (max <= 0 || !inView((int) mouseX, (int) mouseY)) {
            return false;
        }
        // A positive wheel amount scrolls up. Each notch moves 16 px, rounded.
        offset = Math.clamp(offset - Math.round(amount * STEP), 0, max);
        return true;
    }

    // Arrows, page and home keys scroll reading panes without a pointer over them
    boolean key(int keyCode) {
        if (max <= 0) {
            return false;
        }
        int target = switch (keyCode) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> offset + STEP;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> offset - STEP;
            // Paging keeps 20 px of overlap, but moves at least one STEP. For example, a 120 px
            // pane pages by 100.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> offset - Math.max(STEP, height - 20);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> offset + Math.max(STEP, height - 20);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> 0;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> max;
            // Sentinel for unhandled keys. It cannot collide with a real target, since handled
            // keys yield values near 0..max.
            default -> Integer.MIN_VALUE;
        };
        if (target == Integer.MIN_VALUE) {
            return false;
        }
        offset = Math.clamp(target, 0, max);
        return true;
    }

    void drawBar(GuiGraphicsExtractor graphics) {
        if (max <= 0) {
            return;
        }
        int barX = x + width - 3;
        SkyMeUi.roundedFill(graphics, barX, y, 3, height, SkyMeUi.PANEL_BORDER);
        // The thumb is sized to the visible fraction, with a 12 px minimum. For example, height
        // 120 and max 180 give 14400 / 300 = 48.
        int thumb = Math.max(12, height * height / (height + max));
        // max > 0 here, so there is no division by zero, and long keeps the product from
        // overflowing. For example, offset 90 gives (120 - 48) × 90 / 180 = 36.
        int thumbY = y + (int) ((long) (height - thumb) * offset / max);
        SkyMeUi.roundedFill(graphics, barX, thumbY, 3, thumb, SkyMeUi.ACCENT);
    }
}
