package dev.altevo.skyme.features.helpers.navigation;

import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

/**
 * Custom drawing for navigation screens - menu titles and quick-navigation tabs use the
 * UI library's palette and beveled rounded rectangles.
 */
public final class NavigationStyle {
    private static int tabUnselected() {
        return SkyMeUi.pick(0xFFADB0B6, 0xFF181C23);
    }

    private NavigationStyle() {
    }

    /** Screen title: bright centered text with a short accent underline. */
    public static void screenTitle(GuiGraphicsExtractor graphics, Font font, Component title, int centerX, int y) {
        graphics.centeredText(font, title, centerX, y + 4, 0xFFF0F4FA);
        // The underline runs 20 px past each end of the title and sits 3 px below the text line.
        int width = font.width(title) + 40;
        SkyMeUi.accentLine(graphics, centerX - width / 2, y + 4 + font.lineHeight + 3, width, 0xFF55CDFC);
    }

    /** A category header bar: bordered control fill with an accent line along its bottom. */
    public static void categoryHeader(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        SkyMeUi.control(graphics, x, y, width, height, false, true);
        // The line is inset 3 px from both sides and 3 px above the bottom edge, inside the
        // control's border.
        SkyMeUi.accentLine(graphics, x + 3, y + height - 3, width - 6);
    }

    /** Header text in the accent palette color, centered by width. */
    public static void headerText(GuiGraphicsExtractor graphics, Font font, Component text, int centerX, int y) {
        graphics.text(font, text, centerX - font.width(text) / 2, y, SkyMeUi.ACCENT, false);
    }

    /**
     * One quick-navigation tab - a flat fill inside a rounded border that turns accent-colored on
     * hover, beveled edges, and (when selected) an accent line along the container edge.
     * {@code top} places it above the container; {@code alpha} scales its opacity.
     */
    public static void quickNavTab(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean top, boolean selected, boolean hovered, int alpha) {
        // Drawing order matters. The rounded border goes first, then the fill inset by 1 px so
        // only a 1 px border ring remains. The bevels follow, and last comes the selected overlay,
        // which paints over the bevel and border on the container side.
        int x2 = x + width;
        int y2 = y + height;
        int border = hovered && !selected ? SkyMeUi.ACCENT : SkyMeUi.OUTLINE;
        int fill = selected ? SkyMeUi.PANEL : tabUnselected();
        SkyMeUi.roundedFill(graphics, x, y, width, height, fade(border, alpha));
        graphics.fill(x + 1, y + 1, x2 - 1, y2 - 1, fade(fill, alpha));
        graphics.fill(x + 1, y + 1, x + 3, y2 - 1, fade(SkyMeUi.HIGHLIGHT, alpha)); // light bevel on the left edge
        graphics.fill(x2 - 3, y + 1, x2 - 1, y2 - 1, fade(SkyMeUi.PANEL_BORDER, alpha)); // dark bevel on the right edge
        if (top) {
            graphics.fill(x + 3, y + 1, x2 - 3, y + 3, fade(SkyMeUi.HIGHLIGHT, alpha)); // top-edge bevel
        } else {
            graphics.fill(x + 3, y2 - 3, x2 - 3, y2 - 1, fade(SkyMeUi.PANEL_BORDER, alpha)); // bottom-edge bevel
        }
        if (selected) {
            // Cover the edge facing the container with the tab's fill.
            int shadeY = top ? y2 - 3 : y;
            graphics.fill(x + 1, shadeY, x2 - 1, shadeY + 3, fade(fill, alpha));
            // Accent line on the edge away from the container.
            int accentY = top ? y + 1 : y2 - 2;
            graphics.fill(x + 3, accentY, x2 - 3, accentY + 1, fade(SkyMeUi.ACCENT, alpha));
        }
    }

    /**
     * One side tab - the same flat fill and rounded border as {@link #quickNavTab}, with a light
     * top edge, dark bottom and right edges, and (when selected) an accent line down its right side.
     */
    public static void sideTab(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean selected, boolean hovered, int alpha) {
        int x2 = x + width;
        int y2 = y + height;
        int border = hovered && !selected ? SkyMeUi.ACCENT : SkyMeUi.OUTLINE;
        int fill = selected ? SkyMeUi.PANEL : tabUnselected();
        SkyMeUi.roundedFill(graphics, x, y, width, height, fade(border, alpha));
        graphics.fill(x + 1, y + 1, x2 - 1, y2 - 1, fade(fill, alpha));
        // Light top edge, dark bottom edge.
        graphics.fill(x + 1, y + 1, x2 - 1, y + 3, fade(SkyMeUi.HIGHLIGHT, alpha));
        graphics.fill(x + 1, y2 - 3, x2 - 1, y2 - 1, fade(SkyMeUi.PANEL_BORDER, alpha));
        graphics.fill(x2 - 3, y + 3, x2 - 1, y2 - 3, fade(SkyMeUi.PANEL_BORDER, alpha));
        if (selected) {
            // Accent line on the right edge.
            graphics.fill(x2 - 2, y + 3, x2 - 1, y2 - 3, fade(SkyMeUi.ACCENT, alpha));
        }
    }

    /** Scales a palette color's alpha by {@code alpha}/255. */
    private static int fade(int color, int alpha) {
        // Multiplies before dividing so small alphas do not truncate to zero. A 0xFF color with
        // alpha 128 gives 255 * 128 / 255 = 128, and alpha 255 leaves the color unchanged.
        return ARGB.color(ARGB.alpha(color) * alpha / 255, color);
    }
}
