/*
 * Chooses the look of the customization screens each time a method is called: a custom HUD panel
 * style when SkyMeUi.custom() is true, otherwise the classic textured style. Nothing is cached, so
 * a mode change shows on the next draw.
 */
package dev.altevo.skyme.features.customization.screen;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.render.gui.AbstractPopupScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class CustomizeStyle {
    static final Identifier INNER_SPACE_TEXTURE = SkyMe.id("customization/menu_inner_space");
    /**
     * Colors are ARGB with alpha in the top byte, so this is green at 0x30 alpha.
     */
    static final int CLASSIC_SELECTED = 0x3000FF00;
    static final int CLASSIC_HOVERED = 0x20FFFFFF;
    static final int INNER_FILL = 0xB0091519;
    static final int POPUP_FILL = 0xF00E141B;

    private CustomizeStyle() {
    }

    static void innerSpace(GuiGraphicsExtractor extractor, int x, int y, int width, int height) {
        if (SkyMeUi.custom()) SkyMeUi.hudPanel(extractor, x, y, width, height, INNER_FILL, 0x6055CDFC);
        else extractor.blitSprite(RenderPipelines.GUI_TEXTURED, INNER_SPACE_TEXTURE, x, y, width, height);
    }

    static void popupBackground(GuiGraphicsExtractor extractor, int x, int y, int width, int height) {
        // The custom panel extends 8 px past each side, so a 100x50 area at (20,20) is drawn as
        // 116x66 at (12,12), keeping the content clear of the border.
        if (SkyMeUi.custom()) SkyMeUi.hudPanel(extractor, x - 8, y - 8, width + 16, height + 16, POPUP_FILL, 0xFF2A7FA3);
        else AbstractPopupScreen.extractPopupBackground(extractor, x, y, width, height);
    }

    static int selectedColor() {
        return SkyMeUi.custom() ? SkyMeUi.withAlpha(0xFF55CDFC, 0x50) : CLASSIC_SELECTED;
    }

    static int hoveredColor() {
        return SkyMeUi.custom() ? SkyMeUi.withAlpha(0xFFF7A8B8, 0x30) : CLASSIC_HOVERED;
    }

    /**
     * Draws only in custom mode; classic mode marks selection with the fill color alone.
     */
    static void selectedOutline(GuiGraphicsExtractor extractor, int x, int y, int width, int height) {
        if (SkyMeUi.custom()) extractor.outline(x, y, width, height, 0xFF55CDFC);
    }
}
