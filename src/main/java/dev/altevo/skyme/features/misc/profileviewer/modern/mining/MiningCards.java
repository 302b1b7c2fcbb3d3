/*
 * Lays out the modern mining panel as cards: each Card has a header strip and a stack of Line
 * rows, and each row can report its height at a given width, draw itself, offer a tooltip and give
 * its plain text. render measures every card at the column width, asks MiningScroll for an offset,
 * and draws only the cards that overlap the clipped viewport. It then draws the scroll bar and, on
 * top, the last tooltip found. Heights must be measured at the same inner width the rows are drawn
 * at, or rows would overlap or leave gaps. texts flattens the same cards to strings.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.mining;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Card, stat-row and grid primitives for the modern mining panel. Rows draw
 * an optional item icon plus text, and can carry a tooltip.
 *
 * Rows report their plain text as well ({@link #texts}).
 */
final class MiningCards {
    /**
     * Spacing between stacked cards and between the two columns.
     */
    static final int GAP = 3;
    /**
     * Header strip height; body rows start one pixel below it.
     */
    private static final int HEADER = 15;
    private static final int PAD = 5;
    /**
     * Grid pitch per cell: each well is CELL - 2 = 18 pixels square, leaving a 2-pixel gap.
     */
    private static final int CELL = 20;
    private static final int WELL = 0xFF181C23;

    private MiningCards() {}

    /**
     * A row inside a card — a stat, a progress bar, a note, or a grid.
     */
    interface Line {
        /**
         * Height in pixels if drawn at the given width.
         */
        default int height(int width) {
            // Fits one line of text; rows with wrapping or bars override this.
            return 11;
        }

        /**
         * Draws the row and returns the tooltip to show if the cursor is on it, otherwise null.
         */
        @Nullable List<Component> draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY, boolean hovered);

        /**
         * The row as plain text.
         */
        default String text() {
            // An empty string makes texts skip the row.
            return "";
        }
    }

    /**
     * A header strip with body rows.
     */
    static final class Card {
        final String title;
        final Supplier<ItemStack> icon;
        final List<Line> lines = new ArrayList<>();
        String right = "";
        int rightColor = -6050631;
        /**
         * While empty, hovering the header gives no tooltip.
         */
        List<Component> tooltip = List.of();

        Card(String title, Supplier<ItemStack> icon) {
            this.title = title;
            this.icon = icon;
        }

        Card right(String right, int color) {
            this.right = right;
            this.rightColor = color;
            return this;
        }

        /**
         * The tooltip shown when hovering anywhere on the card's header strip.
         */
        Card tooltip(List<Component> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        Card add(Line line) {
            lines.add(line);
            return this;
        }

        int height(int width) {
            // Header plus padding, then each row measured at the inner width w - 2 * PAD that draw
            // uses; e.g. two default rows give 19 + 11 + 11 = 41.
            int height = HEADER + 4;
            for (Line line : lines) {
                height += line.height(width - PAD * 2);
            }
            return height;
        }

        @Nullable List<Component> draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY, boolean inView) {
            Font font = PvKit.font();
            int height = height(w);
            PvKit.card(g, x, y, w, height);
            PvKit.icon(g, icon.get(), x + 4, y + 3, 10);
            // The right-hand text may take at most about half the card; the title is then fitted
            // to what is left, e.g. w = 120 and a 30-pixel right text leave the title 64 pixels.
            String right = PvKit.fit(this.right, Math.max(0, w / 2 - 6));
            int rightWidth = font.width(right);
            PvKit.text(g, PvKit.fit(title, w - 4 - 12 - 6 - rightWidth - 4), x + 17, y + 4, -1643792);
            if (!right.isEmpty()) {
                PvKit.textRight(g, right, x + w - PAD, y + 4, rightColor);
            }

            // The header tooltip is only a starting value; any row tooltip found below replaces
            // it.
            List<Component> tip = inView && !tooltip.isEmpty() && PvKit.hovered(mouseX, mouseY, x, y, w, HEADER) ? tooltip : null;
            int rowY = y + HEADER + 1;
            for (Line line : lines) {
                List<Component> lineTip = line.draw(g, x + PAD, rowY, w - PAD * 2, mouseX, mouseY, inView);
                // Later rows win, so the last hovered row with a non-empty tooltip is returned.
                if (lineTip != null && !lineTip.isEmpty()) {
                    tip = lineTip;
                }
                // Advances by the same height that Card.height sums, so the drawn layout matches
                // the measured one.
                rowY += line.height(w - PAD * 2);
            }
            return tip;
        }
    }

    /**
     * A left-labelled, right-valued row with an item icon and a detail tooltip.
     */
    static Line stat(@Nullable Supplier<ItemStack> icon, String label, Supplier<String> value, int color, List<Component> tooltip) {
        return new Line() {
            @Override
            public @Nullable List<Component> draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY, boolean inView) {
                // The value is trimmed to three fifths of the row width, e.g. 66 of 110 pixels.
                String shown = PvKit.fit(value.get(), w * 3 / 5);
                boolean hovered = PvKit.statRow(g, icon == null ? null : icon.get(), label, shown, color, x, y + 1, w, mouseX, mouseY);
                return inView && hovered ? tooltip : null;
            }

            @Override
            public String text() {
                // Reads the supplier on each call, so the text reflects the current value.
                return label + " " + value.get();
            }
        };
    }

    /**
     * Constant-value form; wraps the string in a supplier.
     */
    static Line stat(@Nullable Supplier<ItemStack> icon, String label, String value, int color, List<Component> tooltip) {
        return stat(icon, label, () -> value, color, tooltip);
    }

    /**
     * A label/value row over a progress-bar track, with a tooltip across the whole row.
     */
    static Line bar(String label, String value, double fill, int fillColor, List<Component> tooltip) {
        return new Line() {
            @Override
            public int height(int width) {
                // Text line, then the 3-pixel bar drawn at y + 11, ending at y + 14.
                return 15;
            }

            @Override
            public @Nullable List<Component> draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY, boolean inView) {
                Font font = PvKit.font();
                // The value gets at least half the row, or more when the label is short, because
                // the label's claim is capped at 40; e.g. w = 100 with a 30-pixel label gives 64,
                // with a 70-pixel label gives 54.
                String shown = PvKit.fit(value, Math.max(w / 2, w - Math.min(font.width(label), 40) - 6));
                // The label only gets what the fitted value leaves.
                g.text(font, PvKit.fit(label, w - font.width(shown) - 4), x, y + 1, -6050631, false);
                PvKit.textRight(g, shown, x + w, y + 1, -1643792);
                PvKit.bar(g, x, y + 11, w, 3, fill, fillColor);
                // The hover area covers the whole 15-pixel row, not just the bar.
                return inView && PvKit.hovered(mouseX, mouseY, x, y, w, height(w)) ? tooltip : null;
            }

            @Override
            public String text() {
                return label + " " + value;
            }
        };
    }

    /**
     * Wrapped plain text.
     */
    static Line note(String text, int color) {
        return new Line() {
            @Override
            public int height(int width) {
                // Ten pixels per wrapped line plus one, counting at least one line even for empty
                // text; the split must match the one in draw.
                return Math.max(1, PvKit.font().split(Component.literal(text), width).size()) * 10 + 1;
            }

            @Override
            public @Nullable List<Component> draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY, boolean inView) {
                int rowY = y + 1;
                for (FormattedCharSequence line : PvKit.font().split(Component.literal(text), w)) {
                    g.text(PvKit.font(), line, x, rowY, color, false);
                    rowY += 10;
                }
                // Notes never contribute a tooltip.
                return null;
            }

            @Override
            public String text() {
                return text;
            }
        };
    }

    /**
     * One cell of an item grid — icon in a well, an optional badge, a tooltip.
     */
    record Cell(Supplier<ItemStack> icon, String badge, int badgeColor, boolean lit, List<Component> tooltip) {
    }

    /**
     * Item wells centred on the card, with badges.
     */
    static Line grid(List<Cell> cells) {
        return new Line() {
            @Override
            public int height(int width) {
                int columns = perRow(cells.size(), width);
                // Rows are rounded up; e.g. 7 cells at width 100 give 4 per row, 2 rows, height
                // 41. An empty grid still gets one column and is 1 pixel tall.
                return ((cells.size() + columns - 1) / columns) * CELL + 1;
            }

            @Override
            public @Nullable List<Component> draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY, boolean inView) {
                Font font = PvKit.font();
                int columns = perRow(cells.size(), w);
                // Centres the occupied columns, dropping the trailing 2-pixel gap; e.g. 4 columns
                // in 100 pixels span 78, so they start 11 pixels in.
                int startX = x + Math.max(0, (w - (Math.min(cells.size(), columns) * CELL - 2)) / 2);
                List<Component> tip = null;
                for (int i = 0; i < cells.size(); i++) {
                    Cell cell = cells.get(i);
                    int cellX = startX + (i % columns) * CELL;
                    int cellY = y + 1 + (i / columns) * CELL;
                    SkyMeUi.roundedFill(g, cellX, cellY, CELL - 2, CELL - 2, WELL);
                    if (cell.lit()) {
                        // Lit cells are outlined in the badge colour.
                        g.outline(cellX, cellY, CELL - 2, CELL - 2, cell.badgeColor());
                    }
                    g.item(PvKit.renderable(cell.icon().get()), cellX + 1, cellY + 1);
                    if (!cell.badge().isEmpty()) {
                        // The badge is right-aligned against the cell edge in the lower half and
                        // drawn with a shadow.
                        g.text(font, cell.badge(), cellX + CELL - 1 - font.width(cell.badge()), cellY + 10, cell.badgeColor(), true);
                    }
                    if (inView && PvKit.hovered(mouseX, mouseY, cellX, cellY, CELL - 2, CELL - 2)) {
                        // Wells don't overlap, so at most one cell matches.
                        tip = cell.tooltip();
                    }
                }
                return tip;
            }
        };
    }

    /**
     * Finds how many columns fit (the +2 allows for no gap after the last well), takes the fewest
     * rows that need, then spreads the cells evenly over those rows. For example, 7 cells in width
     * 100 fit 5 columns and need 2 rows, so they are laid out 4 and 3 rather than 5 and 2.
     */
    private static int perRow(int cells, int width) {
        int columns = Math.max(1, (width + 2) / CELL);
        int rows = Math.max(1, (cells + columns - 1) / columns);
        return Math.max(1, (cells + rows - 1) / rows);
    }

    /**
     * Draws the cards into a single- or two-column grid — two columns once the panel is wide enough.
     */
    static void render(
            GuiGraphicsExtractor g,
            List<Card> left,
            List<Card> right,
            MiningScroll scroll,
            int x,
            int y,
            int w,
            int h,
            int mouseX,
            int mouseY) {
        // Without two columns, the right cards are appended below the left ones in a single
        // column.
        boolean twoColumns = !right.isEmpty() && w >= 250;
        List<List<Card>> columns = twoColumns ? List.of(left, right) : List.of(concat(left, right));
        // Two columns share the width with one GAP between them.
        int columnWidth = twoColumns ? (w - GAP) / 2 : w;
        int contentHeight = contentHeight(columns, columnWidth);
        // Narrowing can change wrapped note and grid heights, so the content is measured again at
        // the new width.
        if (contentHeight > h) {
            // Narrow the columns to leave room for the scroll bar.
            columnWidth = twoColumns ? (w - 5 - GAP) / 2 : w - 5;
            contentHeight = contentHeight(columns, columnWidth);
        }
        // The offset returned by scroll.update shifts every card upward.
        int top = y - scroll.update(x, y, w, h, contentHeight);
        // When the cursor is outside the scroll area, no card or row returns a tooltip.
        boolean inView = scroll.inView(mouseX, mouseY);

        List<Component> tip = null;
        // Clips drawing to the viewport so partly visible cards are cut at its edges.
        g.enableScissor(x, y, x + w, y + h);
        for (int column = 0; column < columns.size(); column++) {
            int columnX = x + column * (columnWidth + GAP);
            int cardY = top;
            for (Card card : columns.get(column)) {
                int height = card.height(columnWidth);
                // Only cards that overlap the viewport are drawn, but every card still advances
                // cardY so positions stay correct.
                if (cardY < y + h && cardY + height > y) {
                    List<Component> cardTip = card.draw(g, columnX, cardY, columnWidth, mouseX, mouseY, inView);
                    if (cardTip != null) {
                        tip = cardTip;
                    }
                }
                cardY += height + GAP;
            }
        }
        g.disableScissor();
        // Drawn after the scissor is removed, so the bar is not clipped.
        scroll.drawBar(g);
        if (tip != null) {
            // The tooltip is drawn last so it sits above the cards and the bar.
            PvKit.tooltip(g, tip, mouseX, mouseY);
        }
    }

    /**
     * Returns the tallest column. The trailing GAP is subtracted, and an empty column gives -GAP,
     * which max turns into 0.
     */
    private static int contentHeight(List<List<Card>> columns, int columnWidth) {
        int tall = 0;
        for (List<Card> column : columns) {
            int height = 0;
            for (Card card : column) {
                height += card.height(columnWidth) + GAP;
            }
            tall = Math.max(tall, height - GAP);
        }
        return tall;
    }

    private static List<Card> concat(List<Card> left, List<Card> right) {
        // Builds a new list, so neither input list is changed.
        List<Card> all = new ArrayList<>(left);
        all.addAll(right);
        return all;
    }

    /**
     * The cards as plain text lines.
     */
    static List<String> texts(List<Card> cards) {
        List<String> lines = new ArrayList<>();
        for (Card card : cards) {
            // The header becomes one line: the title, plus the right-hand text when present.
            lines.add(card.right.isEmpty() ? card.title : card.title + " " + card.right);
            for (Line line : card.lines) {
                // Rows with empty text, such as grids, are left out.
                if (!line.text().isEmpty()) {
                    lines.add(line.text());
                }
            }
        }
        return lines;
    }

    static MutableComponent title(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GREEN);
    }

    /**
     * Gray label followed by white value; no separator is inserted between them.
     */
    static MutableComponent pair(String label, String value) {
        return Component.literal(label)
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    static MutableComponent gray(String text) {
        return Component.literal(text).withStyle(ChatFormatting.GRAY);
    }

    static MutableComponent dark(String text) {
        return Component.literal(text).withStyle(ChatFormatting.DARK_GRAY);
    }

    static Component legacy(String text) {
        // Delegates to NeuItemStacks.fromLegacy.
        return NeuItemStacks.fromLegacy(text);
    }
}
