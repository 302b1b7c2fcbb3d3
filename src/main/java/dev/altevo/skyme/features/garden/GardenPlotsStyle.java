/*
 * Draws the parts of the garden plots screen on top of SkyMeUi primitives: a panel with a title
 * and an accent line, 18×18 slots with a highlight for the selected slot and a conflict marker,
 * and buttons.
 */
package dev.altevo.skyme.features.garden;

import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class GardenPlotsStyle {
    private GardenPlotsStyle() {
    }

    static void background(GuiGraphicsExtractor graphics, Font font, Component title, int width, int height) {
        SkyMeUi.panel(graphics, 0, 0, width, height);
        graphics.text(font, title, 8, 4, SkyMeUi.TEXT, false);
        SkyMeUi.accentLine(graphics, 4, 15, width - 8);
    }

    /**
     * A conflict alone draws nothing extra; the red outline appears only when brush is also true.
     * It is inset one pixel to 16×16 so that it sits inside the selected slot's accent outline
     * instead of covering it.
     */
    static void slot(GuiGraphicsExtractor graphics, int x, int y, boolean selected, boolean brush, boolean conflict) {
        SkyMeUi.inset(graphics, x, y, 18, 18, selected ? SkyMeUi.ACCENT_DIM : SkyMeUi.SLOT);
        if (selected) {
            graphics.outline(x, y, 18, 18, SkyMeUi.ACCENT);
        }
        if (brush && conflict) {
            graphics.outline(x + 1, y + 1, 16, 16, SkyMeUi.BAD);
        }
    }

    /**
     * Always passes true as the last flag to SkyMeUi.control.
     */
    static void button(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean active) {
        SkyMeUi.control(graphics, x, y, width, height, active, true);
    }
}
