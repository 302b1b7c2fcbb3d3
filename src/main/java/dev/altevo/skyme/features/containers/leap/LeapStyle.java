/*
 * Draws the leap overlay with static helpers: player cards, a title header above the highest card,
 * and a frame drawn behind and over the map. A card is layered as panel, class-coloured bar,
 * bordered head, scissor-clipped name, class pill, then an optional dimming veil and a status pill
 * in its bottom-right corner. Each scaled element is drawn between pushMatrix and popMatrix on the
 * pose stack, so its translate and scale never leak into later drawing. All measurements are GUI
 * pixels, and the scale argument shrinks or grows the head and text but not the card box.
 */
package dev.altevo.skyme.features.containers.leap;

import dev.altevo.skyme.features.dungeons.core.DungeonClass;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.render.GuiHelper;

import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/** Draws leap overlay surfaces in the shared SkyMe visual language. */
final class LeapStyle {
    private static final int ACCENT_BAR = 3;
    private static final int HEAD_SIZE = 24;
    private static final int MAP_FRAME = 4;

    private LeapStyle() {
    }

    static void card(
        GuiGraphicsExtractor graphics,
        Font font,
        int x,
        int y,
        int width,
        int height,
        float scale,
        boolean hovered,
        UUID profile,
        String name,
        DungeonClass dungeonClass,
        @Nullable Component reason,
        boolean criticalReason
    ) {
        SkyMeUi.panel(graphics, x, y, width, height,
            hovered ? SkyMeUi.HOVER : SkyMeUi.PANEL,
            hovered ? SkyMeUi.ACCENT : SkyMeUi.OUTLINE);

        int classColor = classColor(dungeonClass);
        // The class bar is inset 1px from the left edge and 2px from the top and bottom.
        graphics.fill(x + 1, y + 2, x + 1 + ACCENT_BAR, y + height - 2, classColor);

        // The head grows with scale, e.g. 1.5 gives 36px, and is centred vertically in the card.
        int headSize = (int) (HEAD_SIZE * scale);
        int headX = x + 1 + ACCENT_BAR + 6;
        int headY = y + (height - headSize) / 2;
        // A 1px border, accent-coloured while hovered, is drawn behind the head.
        graphics.fill(headX - 1, headY - 1, headX + headSize + 1, headY + headSize + 1,
            hovered ? SkyMeUi.ACCENT : SkyMeUi.PANEL_BORDER);
        GuiHelper.playerHead(graphics, headX, headY, headSize, profile);

        int textX = headX + headSize + 7;
        // The name sits just above the card's midline and the class pill starts 2px below it.
        int nameY = y + height / 2 - (int) (font.lineHeight * scale) - 1;
        int classY = y + height / 2 + 2;
        Matrix3x2fStack matrix = graphics.pose();
        // The name is clipped to the card so long names don't overflow it.
        graphics.enableScissor(x + 1, y + 1, x + width - 3, y + height - 1);
        matrix.pushMatrix();
        matrix.translate(textX, nameY);
        matrix.scale(scale, scale);
        graphics.text(font, Component.literal(name), 0, 0, SkyMeUi.TEXT, false);
        matrix.popMatrix();
        graphics.disableScissor();

        matrix.pushMatrix();
        matrix.translate(textX, classY);
        matrix.scale(scale, scale);
        pill(graphics, font, dungeonClass.displayName(), 0, 0, SkyMeUi.withAlpha(classColor, 80),
            dungeonClass == DungeonClass.UNKNOWN ? SkyMeUi.TEXT_MUTED : SkyMeUi.TEXT);
        matrix.popMatrix();

        // The veil is drawn after the name and class pill so it dims them when a reason is shown.
        if (reason != null) graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, SkyMeUi.withAlpha(SkyMeUi.PANEL, 160));

        int rightEdge = x + width - 5;
        if (reason != null) {
            String statusText = reason.getString();
            int statusColor = criticalReason ? SkyMeUi.BAD : SkyMeUi.TEXT_MUTED;
            int chipWidth = pillWidth(font, statusText);
            matrix.pushMatrix();
            // The pill is measured unscaled, so its width is multiplied by scale to right-align it
            // 5px from the edge. Its 9px height is also scaled, so its bottom stays 5px above the
            // card's bottom.
            matrix.translate(rightEdge - chipWidth * scale, y + height - 5 - 9f * scale);
            matrix.scale(scale, scale);
            pill(graphics, font, statusText, 0, 0, SkyMeUi.withAlpha(statusColor, 72), statusColor);
            matrix.popMatrix();
        }
    }

    static void header(GuiGraphicsExtractor graphics, Font font, int centerX, int highestCardY) {
        MutableComponent title = Component.translatable("skyme.containers.leapOverlay.title");
        MutableComponent clickHint = Component.translatable("skyme.containers.leapOverlay.clickHint");
        int innerPadding = 8;
        int separator = 7;
        // The total is the title width, a 1px divider with 5px before it, the 7px gap after it,
        // the hint width, and 8px padding on each side.
        int contentWidth = font.width(title) + 1 + 5 + separator + font.width(clickHint) + innerPadding * 2;
        int contentHeight = font.lineHeight + 9;
        int x = centerX - contentWidth / 2;
        int y = highestCardY - contentHeight - 10;
        // The header is skipped when the cards sit too high to leave room above them.
        if (y < 2) return;

        SkyMeUi.panel(graphics, x, y, contentWidth, contentHeight);
        SkyMeUi.accentLine(graphics, x + 3, y + contentHeight - 4, contentWidth - 6);
        graphics.text(font, title, x + innerPadding, y + 5, SkyMeUi.TEXT, false);
        int dividerX = x + innerPadding + font.width(title) + 5;
        graphics.fill(dividerX, y + 4, dividerX + 1, y + contentHeight - 5, SkyMeUi.PANEL_BORDER);
        graphics.text(font, clickHint, dividerX + separator, y + 5, SkyMeUi.TEXT_MUTED, false);
    }

    static void mapBackground(GuiGraphicsExtractor graphics, int x, int y, int rendered128) {
        // The panel extends 4px past the map square on every side, with a 1px inset slot just
        // around it.
        SkyMeUi.panel(graphics, x - MAP_FRAME, y - MAP_FRAME, rendered128 + MAP_FRAME * 2, rendered128 + MAP_FRAME * 2);
        SkyMeUi.inset(graphics, x - 1, y - 1, rendered128 + 2, rendered128 + 2, SkyMeUi.SLOT);
    }

    static void mapForeground(GuiGraphicsExtractor graphics, int x, int y, int rendered128) {
        // The accent line is indented by the accent-bar width on both ends, near the frame's top.
        SkyMeUi.accentLine(graphics, x - MAP_FRAME + ACCENT_BAR, y - MAP_FRAME + 2, rendered128 + MAP_FRAME * 2 - ACCENT_BAR * 2);
    }

    private static int classColor(DungeonClass dungeonClass) {
        return dungeonClass == DungeonClass.UNKNOWN ? SkyMeUi.TEXT_MUTED : dungeonClass.color();
    }

    private static int pillWidth(Font font, String text) {
        // The 5px padding places text 3px from the pill's left edge, matching the drawing in pill.
        return font.width(text) + 5;
    }

    private static void pill(GuiGraphicsExtractor graphics, Font font, String text, int x, int y, int background, int foreground) {
        int height = 9;
        SkyMeUi.roundedFill(graphics, x, y, pillWidth(font, text), height, background);
        graphics.text(font, text, x + 3, y + 1, foreground, false);
    }
}
