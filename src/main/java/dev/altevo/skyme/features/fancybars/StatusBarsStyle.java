package dev.altevo.skyme.features.fancybars;

import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

// Shared drawing helpers for the status bar editor: popup backdrops with an accent rule
// and the centred hint panel.
final class StatusBarsStyle {
    // Whole-row hover highlight and empty-bar anchor tint, both accent based.
    static final int OPTION_HOVER = SkyMeUi.withAlpha(0xFF55CDFC, 0x30);
    static final int EMPTY_ANCHOR = SkyMeUi.withAlpha(0xFF55CDFC, 0x80);

    private static final int POPUP_FILL = 0xF00E141B;

    private StatusBarsStyle() {
    }

    // The dark panel plus accent rule underneath the title, drawn relative to the popup's
    // own top-left corner.
    static void editPopupBackground(GuiGraphicsExtractor graphics, int width, int height) {
        // The panel reaches 2 px past the content on every side, so a 100 px wide popup gets a 104
        // px panel starting at -2.
        SkyMeUi.hudPanel(graphics, -2, -2, width + 4, height + 4, POPUP_FILL, 0x6055CDFC);
        SkyMeUi.accentLine(graphics, 0, 10, width, 0xFF55CDFC);
    }

    // A wider backdrop around the given area, with an accent rule near its top.
    static void colorPopupBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        SkyMeUi.hudPanel(graphics, x - 10, y - 10, width + 20, height + 20, POPUP_FILL, 0xFF2A7FA3);
        // The rule overhangs the area by 4 px on each side, staying inside the panel's 10 px side
        // margin.
        SkyMeUi.accentLine(graphics, x - 4, y + 13, width + 8, 0xFF55CDFC);
    }

    static void editorHint(GuiGraphicsExtractor graphics, Font font, int width) {
        MutableComponent hint = Component.translatable("skyme.bars.config.hint");
        int hintWidth = font.width(hint);
        // Integer division centres the hint, so width 320 and hint 100 give x 110, and the 6 px
        // padding puts the panel from 104 to 216.
        int hintX = (width - hintWidth) / 2;
        SkyMeUi.panel(graphics, hintX - 6, 4, hintWidth + 12, 15);
        graphics.text(font, hint, hintX, 8, SkyMeUi.TEXT_MUTED, false);
    }
}
