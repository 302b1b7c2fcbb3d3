/*
 * Lays out the Foraging pages as titled cards, each a stack of Row blocks drawn under a header,
 * flowed into one or two columns inside a clipped, scrolling pane. flow measures every card
 * through layout, measures again at a narrower width when the content overflows, passes the total
 * height to FScroll to get the offset, and then renders only the cards that reach into the pane.
 * Each Row must report through height exactly the space its render uses, because that height
 * positions the next row, sizes the card and feeds the column layout. Hover results bubble up as a
 * tooltip list, and the last non-null one seen wins.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Card layout helpers for the Foraging pages: titled cards made of rows,
 * flowed into one or two columns inside a scrolling pane.
 */
final class FCards {

    // Card header and grid cell metrics.
    static final int HEADER = 14;
    /**
     * Side of one item slot in pixels; grid rows step by 19, which leaves a 1px gap between slots.
     */
    static final int CELL = 18;
    static final int WELL = 0xFF181C23;
    /**
     * ARGB wash drawn over the inside of a dimmed slot, on top of its icon.
     */
    static final int DIM = 0xB0101318;

    private FCards() {
    }

    /** One block of lines inside a card; returns a tooltip if hovered. */
    interface Row {
        /**
         * Receives the card width minus 10 (5px padding per side), the same value Card passes to
         * render as w.
         */
        int height(int innerWidth);

        /**
         * Returns this row's tooltip while the mouse is over it, else null; when hoverable is
         * false the row must report nothing, since the pointer is outside the visible pane.
         */
        @Nullable List<Component> render(final GuiGraphicsExtractor g, final int mx, final int my, final int x, final int y, final int w,
                               final boolean hoverable);
    }

    /** One item slot of a grid row, with its tooltip. */
    record Cell(Supplier<ItemStack> icon, String decoration, int rim, boolean dim, List<Component> tooltip) {
    }

    /** Draws one slot; dimmed slots sit behind a wash. Returns whether it is hovered. */
    static boolean cell(final GuiGraphicsExtractor g, final Cell c, final int x, final int y, final boolean hot) {
        // The well is drawn first so the icon, wash and outline layer on top of it.
        SkyMeUi.roundedFill(g, x, y, CELL, CELL, WELL);
        final ItemStack icon = c.icon().get();
        // A 16px item sits at a 1px inset inside the 18px slot.
        g.item(PvKit.renderable(icon), x + 1, y + 1);
        if (!c.decoration().isEmpty()) {
            g.itemDecorations(PvKit.font(), icon, x + 1, y + 1, c.decoration());
        }
        // The wash covers only the 16px interior, so the rim or hover outline stays fully visible.
        if (c.dim()) {
            g.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, DIM);
        }
        // The hover outline replaces the cell's own rim; a rim of 0 means no outline at all.
        if (hot) {
            g.outline(x, y, CELL, CELL, SkyMeUi.ACCENT);
        } else if (c.rim() != 0) {
            g.outline(x, y, CELL, CELL, c.rim());
        }
        return hot;
    }

    /** A titled card; rows stack from the top. */
    static final class Card {
        final String title;
        final @Nullable Supplier<ItemStack> icon;
        final List<Row> rows = new ArrayList<>();
        /**
         * An empty string means no right-hand header text and no title width reserved for it.
         */
        String right = "";
        int rightColor = 0xFFA3ACB9;
        @Nullable List<Component> titleTooltip;

        Card(final String title, final @Nullable Supplier<ItemStack> icon) {
            this.title = title;
            this.icon = icon;
        }

        Card right(final String right, final int color) {
            this.right = right;
            this.rightColor = color;
            return this;
        }

        Card titleTooltip(final List<Component> tooltip) {
            this.titleTooltip = tooltip;
            return this;
        }

        Card add(final Row row) {
            this.rows.add(row);
            return this;
        }

        int height(final int width) {
            // A 14px header plus 3px bottom padding, then each row at the inner width; for
            // example, one stat (11) and one bar (22) give 14 + 3 + 11 + 22 = 50.
            int h = HEADER + 3;
            for (final Row r : this.rows) {
                h += r.height(width - 10);
            }
            return h;
        }

        @Nullable
        List<Component> render(final GuiGraphicsExtractor g, final int mx, final int my, final int x, final int y, final int width,
                               final boolean hoverable) {
            // The background is sized from height(width), so it always spans every row drawn
            // below.
            PvKit.card(g, x, y, width, height(width));

            // The title starts 5px in, or at 17px when a 10px icon is drawn at x + 4.
            int tx = x + 5;
            if (this.icon != null) {
                PvKit.icon(g, this.icon.get(), x + 4, y + 2, HEADER - 4);
                tx = x + 17;
            }
            final Font f = PvKit.font();
            final int rw = this.right.isEmpty() ? 0 : f.width(this.right);
            // Title budget is the width left after the title offset, the right text and 9px of
            // margins; for example, width 200 with an icon and 30px of right text leaves 200 − 17
            // − 30 − 9 = 144.
            PvKit.label(g, PvKit.fit(this.title, width - (tx - x) - rw - 9), tx, y + 4, true);
            if (!this.right.isEmpty()) {
                PvKit.textRight(g, this.right, x + width - 5, y + 4, this.rightColor);
            }

            // The header tooltip applies only while the pointer is inside the 14px header strip.
            List<Component> hot = hoverable && this.titleTooltip != null && PvKit.hovered(mx, my, x, y, width, HEADER)
                    ? this.titleTooltip : null;
            int cy = y + HEADER;
            for (final Row r : this.rows) {
                final int rh = r.height(width - 10);
                final List<Component> t = r.render(g, mx, my, x + 5, cy, width - 10, hoverable);
                // A later row's tooltip overrides an earlier one, including the header's.
                if (t != null) {
                    hot = t;
                }
                cy += rh;
            }
            return hot;
        }
    }

    /**
     * Lay cards out in the shortest of two columns (collapsing to one column
     * on a narrow viewer), scrolling the whole thing through {@code scroll}
     * when it overflows.
     */
    static @Nullable List<Component> flow(final GuiGraphicsExtractor g, final List<Card> cards, final FScroll scroll,
                                          final int mx, final int my, final int x, final int y, final int width, final int height) {
        // Two columns from 290px of width up; narrower panes get a single column.
        final int columns = width >= 290 ? 2 : 1;
        int w = width;
        int[] layout = layout(cards, columns, w);
        int content = layout[layout.length - 1];
        // Narrower columns can wrap notes onto more lines, so the layout is measured again rather
        // than reused.
        if (content > height) { // overflowing: leave room for the scrollbar
            w = width - FScroll.BAR_SPACE;
            layout = layout(cards, columns, w);
            content = layout[layout.length - 1];
        }
        // The full width is passed so the scrollbar sits in the rightmost BAR_SPACE pixels that
        // the narrower layout left free.
        final int off = scroll.update(x, y, width, height, content);
        // Hover is switched off while the pointer is outside the pane, so clipped-away parts of
        // cards cannot raise tooltips.
        final boolean hoverable = scroll.inView(mx, my);

        // Same formula as layout, with a 4px gutter; for example, width 300 gives (300 − 4) / 2 =
        // 148.
        final int colWidth = (w - (columns - 1) * 4) / columns;
        List<Component> hot = null;
        g.enableScissor(x, y, x + width, y + height);
        for (int i = 0; i < cards.size(); i++) {
            // Column index times the column stride (width plus gutter) gives the card's left edge.
            final int cx = x + layout[i * 2] * (colWidth + 4);
            final int cy = y + layout[i * 2 + 1] - off;
            final Card card = cards.get(i);
            // Cards lying wholly above or below the pane are skipped; only their positions were
            // needed.
            if (cy + card.height(colWidth) >= y && cy <= y + height) {
                final List<Component> t = card.render(g, mx, my, cx, cy, colWidth, hoverable);
                if (t != null) {
                    hot = t;
                }
            }
        }
        g.disableScissor();
        // The bar is drawn after clipping ends, and only when the content can scroll.
        scroll.drawBar(g);
        return hot;
    }

    // Packed (column, startY) per card followed by the total height.
    private static int[] layout(final List<Card> cards, final int columns, final int width) {
        final int colWidth = (width - (columns - 1) * 4) / columns;
        final int[] tops = new int[columns];
        final int[] out = new int[cards.size() * 2 + 1];
        for (int i = 0; i < cards.size(); i++) {
            int col = 0;
            for (int c = 1; c < columns; c++) {
                if (tops[c] < tops[col]) {
                    col = c;
                }
            }
            out[i * 2] = col;
            out[i * 2 + 1] = tops[col];
            // Each card adds its height plus a 4px gap below it.
            tops[col] += cards.get(i).height(colWidth) + 4;
        }
        int content = 0;
        for (final int t : tops) {
            content = Math.max(content, t);
        }
        // The trailing gap is dropped; an empty list still yields 0 through the max.
        out[out.length - 1] = Math.max(0, content - 4);
        return out;
    }

    /** One line: optional icon, label, value right-aligned. */
    static Row stat(final @Nullable Supplier<ItemStack> icon, final String label, final String value,
                    final int color, final @Nullable List<Component> tooltip) {
        return new Row() {
            @Override
            public int height(final int w) {
                // Fixed 11px line: text at y + 1 and a 1px hover underline at the bottom.
                return 11;
            }

            @Override
            public @Nullable List<Component> render(final GuiGraphicsExtractor g, final int mx, final int my, final int x, final int y, final int w,
                                          final boolean hoverable) {
                final Font f = PvKit.font();
                final int vw = f.width(value);
                int tx = x;
                if (icon != null) {
                    PvKit.icon(g, icon.get(), x, y, 10);
                    tx = x + 13;
                }
                // The label is cut to the width left after the icon offset, the value and a 4px
                // gap, so it never runs into the value.
                g.text(f, PvKit.fit(label, w - (tx - x) - vw - 4), tx, y + 1, 0xFFA3ACB9, false);
                g.text(f, value, x + w - vw, y + 1, color, true);
                final boolean hot = hoverable && PvKit.hovered(mx, my, x, y, w, 11);
                if (hot && tooltip != null) {
                    // A 1px accent underline marks a hovered row, but only when it has a tooltip
                    // to show.
                    g.fill(x - 2, y + 11 - 1, x + w + 2, y + 11, SkyMeUi.withAlpha(SkyMeUi.ACCENT, 0x78));
                }
                return hot ? tooltip : null;
            }
        };
    }

    /** Boxed icon, name, level, progress bar and one right-aligned detail. */
    static Row bar(final Supplier<ItemStack> icon, final String name, final String level, final int levelColor,
                   final double ratio, final int fill, final String detail, final @Nullable List<Component> tooltip) {
        return new Row() {
            @Override
            public int height(final int w) {
                // 22px holds the 16px icon well at y + 1 and the 5px progress bar at y + 13.
                return 22;
            }

            @Override
            public @Nullable List<Component> render(final GuiGraphicsExtractor g, final int mx, final int my, final int x, final int y, final int w,
                                          final boolean hoverable) {
                final Font f = PvKit.font();
                PvKit.iconWell(g, icon.get(), x, y + 1, 16);
                final int tx = x + 23;
                g.text(f, name, tx, y + 2, 0xFFE6EAF0, true);
                g.text(f, level, tx + f.width(name) + 4, y + 2, levelColor, true);
                if (!detail.isEmpty()) {
                    // Detail gets what is left after the icon column, name, level and 12px of
                    // spacing, floored at 0 so fit never receives a negative width.
                    final String d = PvKit.fit(detail, Math.max(0, w - 23 - f.width(name) - f.width(level) - 12));
                    g.text(f, d, x + w - f.width(d), y + 2, 0xFFA3ACB9, false);
                }
                // The bar runs from the text column to the right edge of the row.
                PvKit.bar(g, tx, y + 13, w - 23, 5, ratio, fill);
                return hoverable && PvKit.hovered(mx, my, x, y, w, 22) ? tooltip : null;
            }
        };
    }

    /** Eyebrow: small label with a rule above it. */
    static Row heading(final String text, final String right, final int color) {
        return new Row() {
            @Override
            public int height(final int w) {
                return 12;
            }

            @Override
            public @Nullable List<Component> render(final GuiGraphicsExtractor g, final int mx, final int my, final int x, final int y, final int w,
                                          final boolean hoverable) {
                g.fill(x, y + 1, x + w, y + 2, 0xFF2A303A);
                // Width for the right text is always subtracted; an empty string measures 0, so
                // the label then gets the full width minus 4.
                PvKit.label(g, PvKit.fit(text, w - PvKit.font().width(right) - 4), x, y + 3, true);
                if (!right.isEmpty()) {
                    PvKit.textRight(g, right, x + w, y + 3, color);
                }
                // Headings never supply a tooltip.
                return null;
            }
        };
    }

    /** Wrapped text. */
    static Row note(final String text, final int color) {
        return new Row() {
            @Override
            public int height(final int w) {
                // Splits at the same width render uses (at least 20px), with 10px per line plus
                // 1px of padding, and counts at least one line even when the split returns none.
                return Math.max(1, PvKit.font().split(Component.literal(text), Math.max(20, w)).size()) * 10 + 1;
            }

            @Override
            public @Nullable List<Component> render(final GuiGraphicsExtractor g, final int mx, final int my, final int x, final int y, final int w,
                                          final boolean hoverable) {
                int cy = y + 1;
                for (final FormattedCharSequence line : PvKit.font().split(Component.literal(text), Math.max(20, w))) {
                    g.text(PvKit.font(), line, x, cy, color, false);
                    cy += 10;
                }
                return null;
            }
        };
    }

    /** A wrapping grid of item cells. */
    static Row grid(final List<Cell> cells) {
        return new Row() {
            @Override
            public int height(final int w) {
                // n slots need 19n − 1 pixels, hence (w + 1) / 19; for example, w = 190 gives 10
                // columns, and 23 cells then take 3 rows, 3 × 19 + 1 = 58px. An empty grid takes
                // no space.
                final int columns = Math.max(1, (w + 1) / 19);
                return cells.isEmpty() ? 0 : ((cells.size() + columns - 1) / columns) * 19 + 1;
            }

            @Override
            public @Nullable List<Component> render(final GuiGraphicsExtractor g, final int mx, final int my, final int x, final int y, final int w,
                                          final boolean hoverable) {
                final int columns = Math.max(1, (w + 1) / 19);
                List<Component> hot = null;
                for (int i = 0; i < cells.size(); i++) {
                    final int cx = x + (i % columns) * 19;
                    final int cy = y + (i / columns) * 19;
                    final Cell cell = cells.get(i);
                    // Every cell is drawn; the tooltip of the last hovered cell is returned.
                    if (cell(g, cell, cx, cy, hoverable && PvKit.hovered(mx, my, cx, cy, CELL, CELL))) {
                        hot = cell.tooltip();
                    }
                }
                return hot;
            }
        };
    }

    /**
     * Blank vertical gap of the given height that draws nothing.
     */
    static Row space(final int pixels) {
        return new Row() {
            @Override
            public int height(final int w) {
                return pixels;
            }

            @Override
            public @Nullable List<Component> render(final GuiGraphicsExtractor g, final int mx, final int my, final int x, final int y, final int w,
                                          final boolean hoverable) {
                return null;
            }
        };
    }

    /**
     * Draws a standalone card with the text wrapped to the box width less 16 (at least 40px),
     * centered both horizontally and vertically at 10px per line.
     */
    static void notice(final GuiGraphicsExtractor g, final String text, final int x, final int y, final int w, final int h) {
        PvKit.card(g, x, y, w, h);
        final Font f = PvKit.font();
        final List<FormattedCharSequence> lines = f.split(Component.literal(text), Math.max(40, w - 16));
        int cy = y + (h - lines.size() * 10) / 2;
        for (final FormattedCharSequence line : lines) {
            g.text(f, line, x + (w - f.width(line)) / 2, cy, 0xFFA3ACB9, true);
            cy += 10;
        }
    }

    /**
     * Shorthand for building tooltip lines from plain strings.
     */
    static Component line(final String text) {
        return Component.literal(text);
    }

}
