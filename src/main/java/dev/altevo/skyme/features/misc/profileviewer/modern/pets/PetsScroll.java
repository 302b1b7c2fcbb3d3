/*
 * Keeps a vertical scroll offset for a region whose content may be taller, and draws its
 * scrollbar. A caller passes bounds and content height to update, which re-clamps and returns the
 * offset. Wheel, key, reveal and drawBar then work from those stored bounds.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.pets;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A scroll offset and scrollbar for a view whose content can be taller than
 * the space it is drawn in.
 */
final class PetsScroll {
    static final int BAR_SPACE = 5;
    private final int step;
    /**
     * After every change the offset lies in 0 to max, where max is how far the content overflows;
     * zero means it fits and scrolling is off.
     */
    private int offset, max, x, y, width, height;

    PetsScroll(int step) {
        this.step = step;
    }

    /** Re-clamps to the latest bounds and content height; returns the offset. */
    int update(int x, int y, int width, int height, int contentHeight) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Example: content 300 tall in a 100-tall region gives max 200; if the content shrinks to
        // 80, max becomes 0 and the offset drops to 0.
        this.max = Math.max(0, contentHeight - height);
        this.offset = Math.clamp(this.offset, 0, this.max);
        return this.offset;
    }

    boolean inView(double mouseX, double mouseY) {
        return PvKit.hovered((int) mouseX, (int) mouseY, this.x, this.y, this.width, this.height);
    }

    boolean wheel(double mouseX, double mouseY, double scrollY) {
        if (this.max <= 0 || !inView(mouseX, mouseY)) {
            return false;
        }
        this.offset = Math.clamp(this.offset - Math.round(scrollY * this.step), 0, this.max);
        return true;
    }

    /** Line/page key scrolling. Returns whether the key was consumed. */
    boolean key(int keyCode) {
        if (this.max <= 0) {
            return false;
        }
        // Two codes move by one step, two move by a page (height minus 20, at least one step), and
        // two jump to either end; any other code yields the sentinel.
        int target = switch (keyCode) {
            case 265 -> this.offset - this.step;
            case 264 -> this.offset + this.step;
            case 266 -> this.offset - Math.max(this.step, this.height - 20);
            case 267 -> this.offset + Math.max(this.step, this.height - 20);
            case 268 -> 0;
            case 269 -> this.max;
            default -> Integer.MIN_VALUE;
        };
        if (target == Integer.MIN_VALUE) {
            return false;
        }
        this.offset = Math.clamp(target, 0, this.max);
        return true;
    }

    /** Ensure the drawn-space range [top, bottom) is visible. */
    void reveal(int top, int bottom) {
        if (top < this.offset) {
            this.offset = top;
        } else if (bottom > this.offset + this.height) {
            this.offset = bottom - this.height;
        }
        this.offset = Math.clamp(this.offset, 0, this.max);
    }

    void drawBar(GuiGraphicsExtractor g) {
        if (this.max <= 0) {
            return;
        }
        int bx = this.x + this.width - 3;
        SkyMeUi.roundedFill(g, bx, this.y, 3, this.height, SkyMeUi.PANEL_BORDER);
        // Height 100 and max 100 give a 50-long thumb, never shorter than 12, and offset 50 places
        // it 25 down. The long cast keeps the product from overflowing int.
        int thumb = Math.max(12, this.height * this.height / (this.height + this.max));
        int trackRange = this.height - thumb;
        int thumbY = this.y + (int) ((long) trackRange * this.offset / this.max);
        SkyMeUi.roundedFill(g, bx, thumbY, 3, thumb, SkyMeUi.ACCENT);
    }
}
