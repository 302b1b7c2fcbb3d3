package dev.altevo.skyme.features.itemlist.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Shared drawing helpers for the item-list cards. */
public final class CardStyle {

    private static final int FILL = 0xFFC6C6C6;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF555555;
    private static final int OUTLINE = 0xFF000000;
    private static final int SLOT_FILL = 0xFF8B8B8B;
    private static final int SLOT_DARK = 0xFF373737;

    /** Default arrow color. */
    public static final int ARROW = 0xFF8B8B8B;

    private CardStyle() {}

    /** Draws a string centered on {@code centerX}. */
    public static void centeredText(GuiGraphicsExtractor graphics, Font font, Component text,
            int centerX, int y, int color) {
        // Integer division, so a text of odd width sits half a pixel left of center.
        graphics.text(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    /** A vanilla beveled panel: light top-left edge, dark bottom-right edge. */
    public static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // These two overlapping outline rects leave the four corner pixels empty, which rounds the
        // corners.
        graphics.fill(x + 1, y, x + width - 1, y + height, OUTLINE);
        graphics.fill(x, y + 1, x + width, y + height - 1, OUTLINE);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, FILL);
        // Two-pixel light bands along the top and left. They stop two pixels short so the shadow
        // owns the far corners.
        graphics.fill(x + 1, y + 1, x + width - 2, y + 3, LIGHT);
        graphics.fill(x + 1, y + 1, x + 3, y + height - 2, LIGHT);
        // Two-pixel shadow bands along the bottom and right, drawn after the light ones so the
        // shadow wins where they meet.
        graphics.fill(x + 2, y + height - 3, x + width - 1, y + height - 1, SHADOW);
        graphics.fill(x + width - 3, y + 2, x + width - 1, y + height - 1, SHADOW);
        graphics.fill(x + 3, y + 3, x + width - 3, y + height - 3, FILL);
    }

    /** A vanilla sunken item slot; the item is then drawn at {@code (x,y)}. */
    public static void slot(GuiGraphicsExtractor graphics, int x, int y) {
        // The dark 18x18 square shows only as a one-pixel top-left edge. The light 17x17 shows
        // only as a one-pixel bottom-right edge once the 16x16 fill covers the rest.
        graphics.fill(x - 1, y - 1, x + 17, y + 17, SLOT_DARK);
        graphics.fill(x, y, x + 17, y + 17, LIGHT);
        graphics.fill(x, y, x + 16, y + 16, SLOT_FILL);
    }

    /** A larger sunken slot with a 4px border around a 16x16 item drawn at {@code (x,y)}. */
    public static void bigSlot(GuiGraphicsExtractor graphics, int x, int y) {
        // Same layering as slot. The fill is 24x24, four pixels around the item, with a one-pixel
        // dark and light rim outside it.
        graphics.fill(x - 5, y - 5, x + 21, y + 21, SLOT_DARK);
        graphics.fill(x - 4, y - 4, x + 21, y + 21, LIGHT);
        graphics.fill(x - 4, y - 4, x + 20, y + 20, SLOT_FILL);
    }

    /** A small vanilla-style button, raised, highlighted when hovered. */
    public static void button(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean hovered) {
        graphics.fill(x, y, x + width, y + height, OUTLINE);
        // The hovered state swaps all three shades for bluish ones. Otherwise the body is slot
        // gray with a lighter top line and a shadow bottom line.
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, hovered ? 0xFF9FA8C6 : SLOT_FILL);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 2, hovered ? 0xFFC8D0F0 : 0xFFAAAAAA);
        graphics.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, hovered ? 0xFF5A6488 : SHADOW);
    }

    /** A solid right-pointing arrow at {@code (x,y)}. */
    public static void arrow(GuiGraphicsExtractor graphics, int x, int y, int color) {
        // The shaft is 14 wide and 5 tall, rows y+5 to y+9.
        graphics.fill(x, y + 5, x + 14, y + 10, color);
        for (int i = 0; i < 8; i++) {
            // Column i of the head spans y+i to y+14-i: 15 pixels tall at i=0, narrowing to 1
            // pixel at i=7 (x+21), centered on row y+7.
            graphics.fill(x + 14 + i, y + i, x + 15 + i, y + 15 - i, color);
        }
    }

    /** A round gray slot with a dark rim, around a 16x16 box at {@code (x,y)}. */
    public static void circle(GuiGraphicsExtractor graphics, int x, int y) {
        // Three overlapping rects (tall, wide, inset square) approximate a circle. The rim is one
        // pixel larger on each side than the fill below.
        graphics.fill(x + 3, y - 1, x + 13, y + 17, SLOT_DARK);
        graphics.fill(x - 1, y + 3, x + 17, y + 13, SLOT_DARK);
        graphics.fill(x + 1, y + 1, x + 15, y + 15, SLOT_DARK);
        // The fill is drawn after the rim, with the same three shapes one pixel smaller.
        graphics.fill(x + 3, y, x + 13, y + 16, SLOT_FILL);
        graphics.fill(x, y + 3, x + 16, y + 13, SLOT_FILL);
        graphics.fill(x + 1, y + 1, x + 15, y + 15, SLOT_FILL);
    }

    // one pixel per character; '.' is left transparent
    private static final String[] SPYGLASS = {
            ".....cc.",
            "....cLlc",
            "...ycLLc",
            "..bbycc.",
            ".bbby...",
            "dbb.....",
            "dd......",
    };

    /** A small spyglass icon drawn from {@code (x+2,y+2)}. */
    public static void spyglass(GuiGraphicsExtractor graphics, int x, int y) {
        for (int row = 0; row < SPYGLASS.length; row++) {
            String line = SPYGLASS[row];
            for (int col = 0; col < line.length(); col++) {
                int color = switch (line.charAt(col)) {
                    case 'd' -> 0xFF6E3A24;  // dark brown
                    case 'b' -> 0xFF9C5A48;  // brown
                    case 'y' -> 0xFFF2D45C;  // yellow band
                    case 'c' -> 0xFFD88C3C;  // copper
                    case 'l' -> 0xFFA8F0F0;  // light glass
                    case 'L' -> 0xFF3A9C9C;  // dark glass
                    default -> 0;
                };
                // A color of 0 means '.' or any unlisted character and draws nothing. Each
                // character is one pixel, offset by 2.
                if (color != 0) graphics.fill(x + 2 + col, y + 2 + row, x + 3 + col, y + 3 + row, color);
            }
        }
    }

    /** A frame {@code width}x{@code height} at {@code (x,y)}; the same panel every card uses. */
    public static void frame(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        panel(graphics, x, y, width, height);
    }
}
