package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Shared row/cell overlay widgets: lists of click-or-hover cells pinned to {@link HudElement} overlays.
 * Cells are driven by small {@link Element} subclasses; rendering runs at the element bounds so the
 * chosen scale applies. The per-screen code keeps only which cells exist and what they do.
 */
public final class ShOverlay {
    /** Text row height in scaled local space. */
    private static final int LINE_HEIGHT = 10;
    /** Gap between adjacent cells. */
    private static final int CELL_SPACING = 3;
    /** Panel inset in local space (4 px on Custom, 0 on Vanilla) - one constant keeps layout and the click mapping in agreement. */
    private static final int PADDING = 4;

    /**
     * One clickable overlay cell. The width is the measured label width, or a fixed slot when one is
     * set (so screens can pin a column layout); the background is an optional ARGB fill (0 = none).
     * Hovering a cell runs {@link #onHover} and, with a tooltip set, shows it as a rendered
     * tooltip while the label keeps its plain colour; clicking runs {@link #onClick}.
     */
    public record Cell(String text, @Nullable List<String> tooltip, @Nullable Runnable onClick,
            @Nullable Runnable onHover, int background, int fixedWidth) {
        /** A plain, non-clickable label cell. */
        public static Cell text(String text) {
            return new Cell(text, null, null, null, 0, 0);
        }

        /** A clickable cell, with a hover tooltip and no background tint. */
        public static Cell clickable(String text, List<String> tooltip, Runnable onClick) {
            return new Cell(text, tooltip, onClick, null, 0, 0);
        }

        /** The cell width: the fixed slot when one is set, otherwise the measured label width. */
        int width(Font font) {
            // Any fixedWidth of 0 or below falls back to the measured label width.
            return fixedWidth > 0 ? fixedWidth : font.width(text);
        }
    }

    /** One row of cells, drawn left to right at a fixed line height. */
    public record Row(List<Cell> cells) {
        /** A row from the given cells. */
        public static Row of(Cell... cells) {
            // List.of rejects null cells and gives an unmodifiable list.
            return new Row(List.of(cells));
        }
    }

    private ShOverlay() {
    }

    /** Total local width of the rows, never below {@code 1}. */
    public static int width(List<Row> rows) {
        Font font = Minecraft.getInstance().font;
        int width = 1;
        for (Row row : rows) {
            int rowWidth = 0;
            for (Cell cell : row.cells()) {
                rowWidth += cell.width(font) + CELL_SPACING;
            }
            // Drops the trailing gap added after the last cell, e.g. cells of 20 and 30 give 20 +
            // 3 + 30 = 53. An empty row gives -3, which the floor of 1 absorbs.
            width = Math.max(width, rowWidth - CELL_SPACING);
        }
        // Add the Custom panel's breathing room so the panel background fully wraps the cell text.
        return width + (SkyMeUi.custom() ? PADDING * 2 : 0);
    }

    /** Total height of the rows at the fixed line height, never below one line. */
    public static int height(List<Row> rows) {
        // Example: three rows are 30 tall on Vanilla and 30 + 7 = 37 on Custom.
        return Math.max(1, rows.size() * LINE_HEIGHT + (SkyMeUi.custom() ? PADDING * 2 - 1 : 0));
    }

    /**
     * Renders the rows at the element bounds, running the hovered cell's hover handler and showing its tooltip.
     * A no-op for empty rows or an element hidden by the player.
     *
     * @param element the overlay the cells render at
     * @param rows    the cells to render - empty draws nothing
     * @param mouseX  cursor x in screen space
     * @param mouseY  cursor y in screen space
     */
    public static void render(GuiGraphicsExtractor graphics, HudElement element, List<Row> rows, int mouseX, int mouseY) {
        if (rows.isEmpty() || HudManager.hiddenByPlayer(element)) {
            return;
        }
        HudManager.Bounds bounds = HudManager.bounds(element, false);
        graphics.pose().pushMatrix();
        graphics.pose().translate(bounds.x(), bounds.y());
        graphics.pose().scale(bounds.scale(), bounds.scale());
        // The cursor is mapped into the scaled local space the cells lay out in.
        Cell hovered = renderLocal(graphics, rows, (mouseX - bounds.x()) / bounds.scale(), (mouseY - bounds.y()) / bounds.scale());
        // The transform is popped before the tooltip is queued, so the tooltip is placed with the
        // unmapped screen-space cursor.
        graphics.pose().popMatrix();
        if (hovered == null) {
            return;
        }
        // Runs on every rendered frame while the cursor stays over the cell, not once per entry.
        if (hovered.onHover() != null) {
            hovered.onHover().run();
        }
        if (hovered.tooltip() != null && !hovered.tooltip().isEmpty()) {
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (String line : hovered.tooltip()) {
                lines.add(Component.literal(line).getVisualOrderText());
            }
            graphics.setTooltipForNextFrame(Minecraft.getInstance().font, lines, DefaultTooltipPositioner.INSTANCE, mouseX, mouseY, true);
        }
    }

    /** Hit-tests the rows at the element bounds, running the clicked cell's handler. */
    public static boolean click(HudElement element, List<Row> rows, double mouseX, double mouseY) {
        if (rows.isEmpty() || HudManager.hiddenByPlayer(element)) {
            return false;
        }
        HudManager.Bounds bounds = HudManager.bounds(element, false);
        // Uses the same screen-to-local mapping as render, so a click hits the cell that was drawn
        // as hovered.
        Cell cell = cellAt(rows, (mouseX - bounds.x()) / bounds.scale(), (mouseY - bounds.y()) / bounds.scale());
        if (cell == null || cell.onClick() == null) {
            return false;
        }
        cell.onClick().run();
        return true;
    }

    /**
     * Renders the rows in scaled local space - under the caller's pushed bounds transform - returning
     * the cell under the (local-space) cursor. Pass a negative cursor to skip hovering. Hover visuals
     * are Custom-skin-only; Vanilla keeps its original rendering.
     */
    public static @Nullable Cell renderLocal(GuiGraphicsExtractor graphics, List<Row> rows, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        boolean custom = SkyMeUi.custom();
        int pad = custom ? PADDING : 0;
        if (custom) {
            // The hit test in cellAt repeats this layout (same pad, cell widths, CELL_SPACING and
            // LINE_HEIGHT), so any layout change here must be made there too or clicks land on the
            // wrong cell.
            SkyMeUi.panel(graphics, 0, 0, width(rows), height(rows));
            // Inset fill just inside the panel edge.
            graphics.fill(1 + PADDING / 2, 1 + PADDING / 2, width(rows) - (1 + PADDING / 2), height(rows) - (1 + PADDING / 2), SkyMeUi.INSET);
        }
        Cell hit = null;
        int y = pad;
        for (Row row : rows) {
            int x = pad;
            for (Cell cell : row.cells()) {
                int width = cell.width(font);
                // A negative cursor never matches because the first cell starts at x = pad, which
                // is never below 0.
                boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + LINE_HEIGHT;
                if (hovered) {
                    hit = cell;
                }
                if (cell.background() != 0) {
                    SkyMeUi.roundedFill(graphics, x - 1, y - 1, width + 2, LINE_HEIGHT, cell.background());
                }
                // Interactive cells get a translucent Custom hover tint.
                if (custom && hovered && (cell.onClick() != null || cell.onHover() != null)) {
                    graphics.fill(x - 1, y - 1, x + width + 1, y + LINE_HEIGHT - 1, SkyMeUi.withAlpha(0xFFF7A8B8, 80));
                }
                // A fixed-width slot centres its label so screens can align cells across rows.
                int textX = cell.fixedWidth() > 0 ? x + (width - font.width(cell.text())) / 2 : x;
                graphics.text(font, cell.text(), textX, y, 0xFFFFFFFF, true);
                x += width + CELL_SPACING;
            }
            y += LINE_HEIGHT;
        }
        return hit;
    }

    /**
     * Mirrors the cell placement in renderLocal without drawing, so clicks map to the same cells
     * the player sees. Cells never overlap, so the first match is the only one.
     */
    private static @Nullable Cell cellAt(List<Row> rows, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        int pad = SkyMeUi.custom() ? PADDING : 0;
        int y = pad;
        for (Row row : rows) {
            int x = pad;
            for (Cell cell : row.cells()) {
                int width = cell.width(font);
                if (mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + LINE_HEIGHT) {
                    return cell;
                }
                x += width + CELL_SPACING;
            }
            y += LINE_HEIGHT;
        }
        return null;
    }

    /**
     * A cell grid at a fixed default screen position, sized by the live {@link #current()} rows or,
     * when those are empty, the {@link #preview()} rows. Subclasses supply labels, tooltips and click
     * handlers; all the placement/measure/render/hit-test mechanics live in {@link ShOverlay}.
     */
    public abstract static class Element extends HudElement {
        private final int defaultX;
        private final int defaultY;

        protected Element(String key, Component label, int defaultX, int defaultY) {
            super(key, label);
            this.defaultX = defaultX;
            this.defaultY = defaultY;
        }

        /** The placeholder cells drawn as the element's preview. */
        protected abstract List<Row> preview();

        /** The overlay's source of truth this frame - empty when the overlay should not draw. */
        protected abstract List<Row> current();

        /** Live rows when available, the placeholder preview otherwise or when a preview is forced. */
        private List<Row> rows(boolean forcePreview) {
            List<Row> live = current();
            // An empty live list also falls back to the preview, so the element keeps a measurable
            // size when nothing is live.
            return forcePreview || live.isEmpty() ? preview() : live;
        }

        @Override
        public boolean shouldRender() {
            return false;
        }

        @Override
        public int width(boolean forcePreview) {
            return ShOverlay.width(rows(forcePreview));
        }

        @Override
        public int height(boolean forcePreview) {
            return ShOverlay.height(rows(forcePreview));
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean editor, float scale) {
            // Preview rendering with no hovered cell.
            ShOverlay.renderLocal(graphics, preview(), -1, -1);
        }

        @Override
        public int defaultX(int screenWidth, int screenHeight, int width) {
            // The position is the same on every screen; the screen size and element width are not
            // used.
            return defaultX;
        }

        @Override
        public int defaultY(int screenWidth, int screenHeight, int width) {
            return defaultY;
        }
    }
}
