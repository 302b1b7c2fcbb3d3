/*
 * Draws the profile viewer's shared backgrounds, buttons, tabs, bars and labels in two styles,
 * chosen on each call by custom(). When custom() returns false, each method blits the bundled
 * textures or vanilla sprites at the requested size. When it returns true, the same shapes are
 * built from SkyMeUi panels, insets and fills. Callers pass screen coordinates and sizes, and the
 * container methods derive their size from column and row counts using 18-pixel slots. No state is
 * kept beyond the sprite identifiers and two fixed colors.
 */
package dev.altevo.skyme.features.misc.profileviewer;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.render.GuiHelper;

import java.awt.Color;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Sprites and widgets shared across the profile viewer's pages.
 */
public final class PvStyle {

    public static final Identifier BASE_PLATE = SkyMe.id("textures/gui/profile_viewer/base_plate.png");
    public static final Identifier DATA_WIDGET = SkyMe.id("textures/gui/profile_viewer/icon_data_widget.png");
    public static final Identifier DUNGEONS_HEADER = SkyMe.id("textures/gui/profile_viewer/dungeons_header.png");
    public static final Identifier DUNGEONS_BODY = SkyMe.id("textures/gui/profile_viewer/dungeons_body.png");
    public static final Identifier RUN_ICON = SkyMe.id("textures/gui/profile_viewer/run_icon.png");
    public static final Identifier BUTTON_TOGGLED = SkyMe.id("textures/gui/profile_viewer/button_icon_toggled.png");

    private static final Identifier BUTTON = SkyMe.id("textures/gui/profile_viewer/button_icon.png");
    private static final Identifier BUTTON_TOGGLED_HIGHLIGHTED = SkyMe.id("textures/gui/profile_viewer/button_icon_toggled_highlighted.png");
    private static final Identifier BUTTON_HIGHLIGHTED = SkyMe.id("textures/gui/profile_viewer/button_icon_highlighted.png");

    private static final Identifier BAR_FILL = SkyMe.id("bars/bar_fill");
    private static final Identifier BAR_BACK = SkyMe.id("bars/bar_back");

    /**
     * Vanilla creative-inventory tab sprites, drawn with blitSprite rather than as whole textures.
     */
    private static final Identifier TAB_TOGGLED = Identifier.parse("container/creative_inventory/tab_top_selected_2");
    private static final Identifier TAB = Identifier.parse("container/creative_inventory/tab_top_unselected_2");

    /**
     * The vanilla 256 by 256 chest texture, cut into pieces by container and playerInventory.
     */
    private static final Identifier CONTAINER = Identifier.parse("textures/gui/container/generic_54.png");

    /**
     * Opaque ARGB fills used only in the themed style: the dark strip behind a data box's icon and
     * the empty track of a bar.
     */
    private static final int ICON_WELL = 0xFF2C3038;
    private static final int BAR_TRACK = 0xFF3A3F48;

    private PvStyle() {
    }

    /** Whether the SkyMe theme draws the viewer instead of its textures. */
    public static boolean custom() {
        return SkyMeUi.custom();
    }

    /** The panel everything sits on. */
    public static void plate(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        if (!custom()) {
            // The source region equals the full texture size, so the plate is scaled to width by
            // height rather than tiled.
            g.blit(RenderPipelines.GUI_TEXTURED, BASE_PLATE, x, y, 0, 0, width, height, width, height);
            return;
        }
        SkyMeUi.panel(g, x, y, width, height);
        // Two left-column insets and an accent line stand in for the painted plate.
        SkyMeUi.inset(g, x + 6, y + 6, 84, 112, SkyMeUi.INSET);
        // The lower inset starts at y+118 and runs down to 6 pixels above the bottom; a plate 200
        // tall gives it a height of 76.
        SkyMeUi.inset(g, x + 6, y + 118, 84, height - 124, SkyMeUi.INSET);
        // The accent line starts just right of the 84-wide left column and stops 6 pixels from the
        // right edge.
        SkyMeUi.accentLine(g, x + 92, y + 3, width - 98);
    }

    public static void dataBox(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        if (!custom()) {
            g.blit(RenderPipelines.GUI_TEXTURED, DATA_WIDGET, x, y, 0, 0, width, height, width, height);
            return;
        }
        SkyMeUi.inset(g, x, y, width, height, SkyMeUi.INSET);
        // Icon well: a strip 22 pixels wide inside a 2-pixel margin on the box's left side.
        g.fill(x + 2, y + 2, x + 24, y + height - 2, ICON_WELL);
    }

    public static void dataBox(GuiGraphicsExtractor g, int x, int y) {
        // Default data box size of 109 by 26.
        dataBox(g, x, y, 109, 26);
    }

    public static void textBox(GuiGraphicsExtractor g, Identifier sprite, int x, int y, int width, int height) {
        if (!custom()) {
            g.blit(RenderPipelines.GUI_TEXTURED, sprite, x, y, 0, 0, width, height, width, height);
            return;
        }
        SkyMeUi.inset(g, x, y, width, height, SkyMeUi.INSET);
    }

    public static void subPageButton(GuiGraphicsExtractor g, int x, int y, boolean active, boolean hovered) {
        if (!custom()) {
            // Picks one of four sprites from active and hovered; a hovered active button uses the
            // highlighted toggled sprite.
            Identifier sprite = active
                    ? hovered ? BUTTON_TOGGLED_HIGHLIGHTED : BUTTON_TOGGLED
                    : hovered ? BUTTON_HIGHLIGHTED : BUTTON;
            g.blit(RenderPipelines.GUI_TEXTURED, sprite, x, y, 0, 0, 20, 20, 20, 20);
            return;
        }
        // The themed control treats active like hovered, then marks active with a 2-pixel accent
        // stripe near the bottom.
        SkyMeUi.control(g, x, y, 20, 20, hovered || active, true);
        if (active) g.fill(x + 2, y + 16, x + 18, y + 18, SkyMeUi.ACCENT);
    }

    public static void tile(GuiGraphicsExtractor g, int x, int y) {
        if (!custom()) {
            // Reuses the toggled button texture at 22 by 22.
            g.blit(RenderPipelines.GUI_TEXTURED, BUTTON_TOGGLED, x, y, 0, 0, 22, 22, 22, 22);
            return;
        }
        SkyMeUi.inset(g, x, y, 22, 22, SkyMeUi.SLOT);
    }

    /** Top tabs: creative-inventory sprites, or theme fills. */
    public static void navTab(GuiGraphicsExtractor g, int x, int y, int width, int height, boolean active, boolean hovered) {
        if (!custom()) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, active ? TAB_TOGGLED : TAB, x, y, width, height);
            return;
        }
        // Active takes priority over hovered when choosing the outline color.
        int outline = active ? SkyMeUi.OUTLINE : hovered ? SkyMeUi.ACCENT : SkyMeUi.PANEL_BORDER;
        // The two overlapping fills form an outline with both top corner pixels cut off, which
        // rounds the tab's top.
        g.fill(x + 1, y, x + width - 1, y + height, outline);
        g.fill(x, y + 1, x + width, y + height, outline);
        // The interior leaves a one-pixel border on the left, right and top and none at the
        // bottom, so the tab joins the panel below.
        g.fill(x + 1, y + 1, x + width - 1, y + height,
                active ? SkyMeUi.PANEL : hovered ? SkyMeUi.HOVER : SkyMeUi.PANEL_RAISED);
        // A one-pixel highlight runs down the left inner edge, starting under the top edge line.
        g.fill(x + 1, y + 2, x + 2, y + height, SkyMeUi.HIGHLIGHT);
        // Top edge: accent for the active tab, highlight otherwise.
        if (active) g.fill(x + 2, y + 1, x + width - 2, y + 2, SkyMeUi.ACCENT);
        else g.fill(x + 2, y + 1, x + width - 2, y + 2, SkyMeUi.HIGHLIGHT);
    }

    /** A stat bar: empty track, then the filled part in a color picked from the stat's color. */
    public static void bar(GuiGraphicsExtractor g, int x, int y, int width, int height, double fraction, Color color) {
        // The cast truncates toward zero: width 100 at fraction 0.456 gives 45 filled pixels.
        int fill = (int) (width * fraction);
        if (!custom()) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, BAR_BACK, x, y, width, height);
            // The fill is tinted with the color's packed ARGB value from getRGB.
            GuiHelper.nineSliceColored(g, BAR_FILL, x, y, fill, height, color.getRGB());
            return;
        }
        SkyMeUi.roundedFill(g, x, y, width, height, BAR_TRACK);
        // The theme maps the color to one of three fixed shades: magenta and yellow each get their
        // own, and every other color becomes green.
        int rgba = color.equals(Color.MAGENTA) ? 0xFFD66BFF : color.equals(Color.YELLOW) ? 0xFFFFC857 : 0xFF5BE38A;
        // A non-zero fill narrower than 3 pixels is widened to 3, while a fill of 0 draws nothing
        // over the track.
        if (fill > 0) SkyMeUi.roundedFill(g, x, y, Math.max(fill, 3), height, rgba);
    }

    /** The theme's text color, or dark gray on the vanilla textures. */
    public static int labelColor() {
        // DARK_GRAY packs to opaque 0xFF404040.
        return custom() ? SkyMeUi.TEXT : java.awt.Color.DARK_GRAY.getRGB();
    }

    public static void centeredLabel(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, net.minecraft.util.FormattedCharSequence text, int centerX, int y) {
        if (custom()) {
            // The themed label is centered by hand from the font width and drawn with the last
            // flag false, while the vanilla path uses centeredText.
            g.text(font, text, centerX - font.width(text) / 2, y, labelColor(), false);
        } else {
            g.centeredText(font, text, centerX, y, labelColor());
        }
    }

    /**
     * Same centering as the FormattedCharSequence overload, for plain strings.
     */
    public static void centeredLabel(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font, String text, int centerX, int y) {
        if (custom()) {
            g.text(font, text, centerX - font.width(text) / 2, y, labelColor(), false);
        } else {
            g.centeredText(font, text, centerX, y, labelColor());
        }
    }

    /** Chest-style container background. */
    public static void container(GuiGraphicsExtractor g, int x, int y, int columns, int rows) {
        if (!custom()) {
            // The chest texture is drawn in four pieces: the body with a 7-pixel left border and
            // 17-pixel header, the 7-pixel right border from u=169, the 7-pixel bottom strip from
            // v=215, and the bottom-right corner; 9 columns and 3 rows give 169 by 71 plus
            // borders, 176 by 78 in all.
            g.blit(RenderPipelines.GUI_TEXTURED, CONTAINER, x, y, 0, 0, columns * 18 + 7, rows * 18 + 17, 256, 256);
            g.blit(RenderPipelines.GUI_TEXTURED, CONTAINER, x + columns * 18 + 7, y, 169, 0, 7, rows * 18 + 17, 256, 256);
            g.blit(RenderPipelines.GUI_TEXTURED, CONTAINER, x, y + rows * 18 + 17, 0, 215, columns * 18 + 7, 7, 256, 256);
            g.blit(RenderPipelines.GUI_TEXTURED, CONTAINER, x + columns * 18 + 7, y + rows * 18 + 17, 169, 215, 7, 7, 256, 256);
            return;
        }
        // The themed size is the grid plus 14 across and 24 down, matching the textured total:
        // 162+14 = 176 and 54+24 = 78 for a 9 by 3 grid.
        customContainer(g, x, y, columns * 18 + 14, rows * 18 + 24);
        slots(g, x + 7, y + 17, columns, rows);
    }

    /** Player inventory background, with the hotbar row set apart. */
    public static void playerInventory(GuiGraphicsExtractor g, int x, int y, int columns, int rows) {
        if (!custom()) {
            g.blit(RenderPipelines.GUI_TEXTURED, CONTAINER, x, y + rows + 10, 0, 136, columns * 18 + 7, rows * 18 + 17, 256, 256);
            g.blit(RenderPipelines.GUI_TEXTURED, CONTAINER, x + columns * 18 + 7, y, 169, 0, 7, rows * 18 + 21, 256, 256);
            g.blit(RenderPipelines.GUI_TEXTURED, CONTAINER, x, y, 0, 0, columns * 18 + 7, 14, 256, 256);
            g.blit(RenderPipelines.GUI_TEXTURED, CONTAINER, x + columns * 18 + 7, y + rows * 18 + 21, 169, 215, 7, 7, 256, 256);
            return;
        }
        // Four pixels taller than container to make room for the gap before the hotbar.
        customContainer(g, x, y, columns * 18 + 14, rows * 18 + 28);
        // The last row is drawn 4 pixels lower as its own row; with rows 4, three rows start at
        // y+17 and the hotbar at y+17+58.
        slots(g, x + 7, y + 17, columns, rows - 1);
        slots(g, x + 7, y + 17 + (rows - 1) * 18 + 4, columns, 1);
    }

    private static void customContainer(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        SkyMeUi.panel(g, x, y, width, height);
    }

    /**
     * Each slot is an 18-pixel inset, placed row by row from the grid's top-left; zero rows or
     * columns draw nothing.
     */
    private static void slots(GuiGraphicsExtractor g, int x, int y, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                SkyMeUi.inset(g, x + col * 18, y + row * 18, 18, 18, SkyMeUi.SLOT);
            }
        }
    }
}
