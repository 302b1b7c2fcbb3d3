/*
 * Shows the investment book as a screen: stat cards with totals, a chart of invested against worth
 * over time, and a scrollable table for either current holdings or past sales. init fixes the
 * pixel layout once per size and then calls refresh, which rebuilds the immutable row list for the
 * selected tab. Rendering reads the book again on every frame for the cards and chart, but the
 * table draws only the rows refresh last built. rowAt turns a mouse position into a row through
 * the layout fields and scroll, and it is shared by click handling, the hover highlight and the
 * tooltip.
 */
package dev.altevo.skyme.features.fliptracker;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.tools.MarketItemScreen;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.ui.home.FlatButton;
import dev.altevo.skyme.util.CommandLinks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * /skyme investments: everything the chest book is tracking — how much is invested, what it's
 * worth now, the return, sold profit, and invested/worth over time. Two tabs: current holdings,
 * and items sold.
 */
public class InvestmentsScreen extends Screen {
    private static final int MARGIN = 12;
    private static final int PAD = 8;
    private static final int H = 16;
    /**
     * Vertical pitch of one table row in pixels; maxScroll, rowAt and the wheel step all derive
     * from it, and each row's fill stops 2px short to leave a gap.
     */
    private static final int ROW = 18;
    private static final int MAX_WIDTH = 640;

    private final @Nullable Screen parent;
    private boolean soldTab;
    private double scroll;
    /**
     * Replaced as a whole by refresh and never mutated; starting empty keeps maxScroll and rowAt
     * valid before the first refresh.
     */
    private List<Row> rows = List.of();

    /**
     * Layout in screen pixels, all assigned by init; they stay zero until init has run.
     */
    private int panelX, panelY, panelW, panelH;
    private int listX, listY, listW, listH;
    private int chartY, chartH, footerY;
    /** Width of one metric column on the current layout — narrower on a small screen. */
    private int column = 64;

    /** A listing row. {@code tooltip} (possibly empty) is the row's hover text; {@code holding} is null for sales. */
    public record Row(String name, String itemId, List<Component> cells, List<Component> tooltip, Investments.@Nullable Holding holding) {}

    public InvestmentsScreen(@Nullable Screen parent) {
        super(Component.translatable("skyme.investments.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Panel width is capped at MAX_WIDTH and centred: a 800px-wide window gives min(640, 776)
        // = 640 and panelX = (800 - 640) / 2 = 80.
        panelW = Math.min(MAX_WIDTH, width - MARGIN * 2);
        panelH = height - MARGIN * 2;
        panelX = (width - panelW) / 2;
        panelY = MARGIN;
        listX = panelX + PAD;
        listW = panelW - PAD * 2;
        footerY = panelY + panelH - PAD - H;
        // The offset of 38 clears the title bar and status line, and 44 covers the 38px cards plus
        // a 6px gap; the render code uses the same panelY + 38 for the cards.
        int chartTop = panelY + 38 + 44; // below the stat cards
        // The chart takes a third of the space down to the footer, clamped to 40..80: height 300
        // gives footerY = 264, chartTop = 94, and (264 - 94) / 3 = 56.
        chartH = Math.max(40, Math.min(80, (footerY - chartTop) / 3));
        chartY = chartTop;

        int tabsY = chartY + chartH + 6;
        int x = listX;
        // Each lambda captures its own copy of sold, so one button selects holdings and the other
        // selects sales; switching resets scroll before refresh rebuilds the rows.
        for (boolean sold : new boolean[]{false, true}) {
            Component label = Component.translatable(sold ? "skyme.investments.tab.sold" : "skyme.investments.tab.holdings");
            addRenderableWidget(new FlatButton(x, tabsY, font.width(label) + 14, H, label, () -> {
                soldTab = sold;
                scroll = 0;
                refresh();
            }));
            x += font.width(label) + 16;
        }
        // The 16px gap under the tabs holds the column headers, which render at listY - 11.
        listY = tabsY + H + 16;
        listH = footerY - 6 - listY;
        // At least about 150px stays for the item name and the rest is split across five metric
        // columns, clamped to 34..64: listW = 624 gives (624 - 150) / 5 = 94, which clamps to 64.
        column = Math.clamp((listW - 150) / 5, 34, 64);

        FlatButton done = new FlatButton(0, footerY, font.width(CommonComponents.GUI_DONE) + 16, H, CommonComponents.GUI_DONE, this::onClose);
        // The button is built at x = 0 because its width is only known after construction; it is
        // then right-aligned inside the panel padding.
        done.setX(panelX + panelW - PAD - done.getWidth());
        addRenderableWidget(done);

        int bx = listX;
        for (Investments.Arm arm : new Investments.Arm[]{Investments.Arm.ADD, Investments.Arm.REMOVE}) {
            Component label = Component.translatable(arm == Investments.Arm.ADD ? "skyme.investments.addChest" : "skyme.investments.removeChest");
            addRenderableWidget(new FlatButton(bx, footerY, font.width(label) + 14, H, label,
                    () -> { onClose(); Investments.arm(arm); }));
            bx += font.width(label) + 16;
        }
        Component flips = Component.translatable("skyme.flips.title");
        addRenderableWidget(new FlatButton(bx, footerY, font.width(flips) + 14, H, flips,
                () -> minecraft.gui.setScreen(new FlipHistoryScreen(this, FlipHistoryScreen.Tab.ACTIVE))));

        // refresh runs last because maxScroll needs listH; init runs again on every resize, so
        // rows and scroll are recomputed for the new size.
        refresh();
    }

    private void refresh() {
        Investments.Book book = Investments.bookOrNull();
        List<Row> built = new ArrayList<>();
        long now = FlipTracker.now();
        // With no book the sold branch is taken but adds nothing, so the table shows its empty
        // message; sales are listed newest first.
        if (book == null || soldTab) {
            if (book != null) {
                List<Investments.Sale> sales = new ArrayList<>(book.sales);
                sales.sort(Comparator.comparingLong((Investments.Sale s) -> s.at).reversed());
                for (Investments.Sale sale : sales) {
                    // Sale profit counts only the units with a known cost, pro-rating earnings: 10
                    // units earning 1000 with 2 unknown and cost 600 gives 1000 * 8 / 10 - 600 =
                    // 200. With no costed units it is NaN and the cell shows the needs-price
                    // label.
                    int costedUnits = sale.units - sale.unknown;
                    double profit = costedUnits > 0 ? sale.earned * costedUnits / sale.units - sale.cost : Double.NaN;
                    built.add(new Row(sale.name, sale.itemId, List.of(
                            Component.literal(String.valueOf(sale.units)),
                            Component.literal(Fmt.coins(sale.earned)).withStyle(ChatFormatting.GOLD),
                            Component.literal(costedUnits > 0 ? Fmt.coins(sale.cost) : "?"),
                            Double.isNaN(profit)
                                    ? Component.translatable("skyme.investments.needsPrice").withStyle(ChatFormatting.YELLOW)
                                    : Fmt.profit(profit),
                            Component.literal(Fmt.ago(sale.at, now))), List.of(), null));
                }
            }
        } else {
            // Holdings are sorted by descending current worth; unpriced holdings score 0 and fall
            // to the bottom.
            List<Investments.Holding> holdings = new ArrayList<>(book.holdings.values());
            holdings.sort(Comparator.comparingDouble(h -> -value(h)));
            for (Investments.Holding holding : holdings) {
                // A result of -1 means no market price, which is why every use below tests each >=
                // 0.
                double each = MarketValue.netEach(holding.itemId);
                int units = holding.knownUnits();
                // Average cost and return use known-cost units only; if there are none, or no
                // price, the value is NaN and Fmt.profit renders a grey "?".
                double avg = units > 0 ? holding.knownCost() / units : Double.NaN;
                double profit = each >= 0 && units > 0 ? each * units - holding.knownCost() : Double.NaN;
                // One holding can yield up to two rows, one for the units in the chest and one for
                // units taken out; a holding with only out units gets just the second row.
                if (holding.amount > 0) {
                    List<Component> tip = new ArrayList<>();
                    tip.add(Component.translatable("skyme.investments.tip.inChest", holding.amount, Fmt.ago(holding.since, now))
                            .withStyle(ChatFormatting.GRAY));
                    if (holding.unknown() > 0) tip.add(Component.translatable("skyme.investments.tip.needPrice", holding.unknown())
                            .withStyle(ChatFormatting.YELLOW));
                    if (holding.out > 0) tip.add(Component.translatable("skyme.investments.tip.out", holding.out)
                            .withStyle(ChatFormatting.GRAY));
                    tip.add(Component.translatable("skyme.investments.tip.worthEach").withStyle(ChatFormatting.DARK_GRAY));
                    built.add(new Row(holding.name, holding.itemId, List.of(
                            Component.literal(String.valueOf(holding.amount)),
                            Component.literal(Double.isNaN(avg) ? "?" : Fmt.coins(avg)),
                            Component.literal(each >= 0 ? Fmt.coins(each) : "?"),
                            Component.literal(each >= 0 ? Fmt.coins(each * holding.amount) : "?").withStyle(ChatFormatting.GOLD),
                            Fmt.profit(profit)), tip, holding));
                }
                // The out-of-chest row shows quantity, average cost and price, but puts a label
                // and a blank in the value and return columns, so it shows no worth or profit.
                if (holding.out > 0) {
                    List<Component> tip = List.of(Component.translatable("skyme.investments.tip.outLine",
                            holding.out, Fmt.ago(holding.outSince, now)).withStyle(ChatFormatting.GRAY));
                    built.add(new Row(holding.name, holding.itemId, List.of(
                            Component.literal(String.valueOf(holding.out)).withStyle(ChatFormatting.GRAY),
                            Component.literal(holding.outCost() > 0 ? Fmt.coins(holding.outCost() / holding.out) : "?").withStyle(ChatFormatting.GRAY),
                            Component.literal(each >= 0 ? Fmt.coins(each) : "?").withStyle(ChatFormatting.GRAY),
                            Component.translatable("skyme.investments.outOfChest").withStyle(ChatFormatting.DARK_GRAY),
                            Component.literal("")), tip, holding));
                }
            }
        }
        rows = built;
        // The new row list may be shorter than the old one, so scroll is clamped again to stay
        // within range.
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    /** A holding's current worth — the ranking key for the holdings list. */
    private static double value(Investments.Holding holding) {
        // Ranks by the units still in the chest (amount) only; out units add nothing.
        double each = MarketValue.netEach(holding.itemId);
        return each >= 0 ? each * holding.amount : 0;
    }

    /** The listing rows for the active tab (test seam). */
    public List<Row> rowsForTesting() {
        return rows;
    }

    private double maxScroll() {
        // Scroll range is the content height above the visible list: 20 rows * 18 = 360 with listH
        // 200 gives 160, and zero when everything fits.
        return Math.max(0, rows.size() * ROW - listH);
    }

    private @Nullable Row rowAt(double mouseX, double mouseY) {
        // Points outside the list box, including the partly clipped band above or below it, match
        // no row.
        if (mouseX < listX || mouseX >= listX + listW || mouseY < listY || mouseY >= listY + listH) return null;
        // The row index counts from the scrolled content top: mouseY - listY = 40 with scroll 18
        // gives 58 / 18 = row 3.
        int i = (int) ((mouseY - listY + scroll) / ROW);
        return i >= 0 && i < rows.size() ? rows.get(i) : null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean focused) {
        // Widgets are checked first, so footer and tab buttons take priority over the table.
        if (super.mouseClicked(event, focused)) return true;
        Row row = rowAt(event.x(), event.y());
        if (row == null) return false;
        // A right click (button 1) opens the market view for any row with an item id, whether
        // holding or sale.
        if (event.button() == 1 && !row.itemId().isEmpty()) {
            minecraft.gui.setScreen(new MarketItemScreen(this, row.itemId(), row.name()));
            return true;
        }
        // A left click works only on holding rows, since sale rows carry a null holding; the
        // command ends in a space so the price can be typed straight after it.
        if (event.button() == 0 && row.holding() != null) {
            // Pre-fill that item's /skyme investments price command in chat.
            String command = "/skyme investments price " + row.holding().name + " ";
            onClose();
            CommandLinks.typeInChat(command);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH) {
            // Each wheel notch moves two rows (36px), and a positive scrollY moves the list back
            // toward the top.
            scroll = Mth.clamp(scroll - scrollY * ROW * 2, 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        SkyMeUi.panel(graphics, panelX, panelY, panelW, panelH);
        graphics.fill(panelX + 3, panelY + 3, panelX + panelW - 3, panelY + 20, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(graphics, panelX + 3, panelY + 20, panelW - 6);
        graphics.text(font, title, panelX + PAD, panelY + 7, SkyMeUi.TEXT, false);

        Investments.Book book = Investments.bookOrNull();
        long now = FlipTracker.now();
        // One chest is named by its key; several are summarised by count.
        Component status = book == null || book.chests.isEmpty()
                ? Component.translatable("skyme.investments.noChest")
                : book.chests.size() == 1
                ? Component.translatable("skyme.investments.oneChest", book.chests.keySet().iterator().next())
                : Component.translatable("skyme.investments.chests", book.chests.size());
        graphics.text(font, FlipUi.fit(font, status, listW), listX, panelY + 25, SkyMeUi.TEXT_MUTED, false);

        // -- the stat cards ---------------------------------------------------------------------
        Investments.Totals totals = book == null ? new Investments.Totals(0, 0, 0, 0, 0, 0, 0) : Investments.totals(book);
        int cardsY = panelY + 38, cardH = 38;
        // Four cards share the width, less three 6px gaps (18px).
        int cardW = (listW - 18) / 4;
        FlipUi.card(graphics, font, listX, cardsY, cardW, cardH, Component.translatable("skyme.investments.invested"),
                Component.literal(Fmt.coins(totals.invested())).withStyle(ChatFormatting.GOLD),
                totals.needPrice() > 0 ? Component.translatable("skyme.investments.needPriceCount", totals.needPrice()) : null);
        FlipUi.card(graphics, font, listX + cardW + 6, cardsY, cardW, cardH, Component.translatable("skyme.investments.worth"),
                Component.literal((totals.unpriced() > 0 ? "~" : "") + Fmt.coins(totals.worth())).withStyle(ChatFormatting.GOLD),
                Component.translatable("skyme.investments.worthSub"));
        // With nothing invested the ratio is NaN, which Fmt.pct renders as "?".
        double returnPct = totals.invested() > 0 ? totals.returned() / totals.invested() : Double.NaN;
        FlipUi.card(graphics, font, listX + 2 * (cardW + 6), cardsY, cardW, cardH, Component.translatable("skyme.investments.return"),
                Fmt.profit(totals.returned()), Component.literal(Fmt.pct(returnPct)));
        FlipUi.card(graphics, font, listX + 3 * (cardW + 6), cardsY, cardW, cardH, Component.translatable("skyme.investments.soldProfit"),
                Fmt.profit(totals.realised()),
                Component.translatable("skyme.investments.revenue", Fmt.coins(totals.revenue())));

        // -- the value-over-time chart ----------------------------------------------------------
        List<Component> hover = null;
        List<Investments.Point> history = book == null ? List.of() : book.history;
        // A line needs at least two points; with fewer, a placeholder box and message are drawn
        // instead.
        if (history.size() >= 2) {
            long[] xs = new long[history.size()];
            double[] invested = new double[history.size()];
            double[] worth = new double[history.size()];
            for (int i = 0; i < history.size(); i++) {
                xs[i] = history.get(i).at;
                invested[i] = history.get(i).invested;
                worth[i] = history.get(i).worth;
            }
            FlipUi.Hover hit = FlipUi.chart(graphics, font, listX, chartY, listW, chartH, xs,
                    List.of(new FlipUi.Series(invested, SkyMeUi.TEXT_MUTED, "invested"),
                            new FlipUi.Series(worth, SkyMeUi.ACCENT, "worth")), mouseX, mouseY);
            // values()[0] and [1] follow the series order above: invested, then worth.
            if (hit != null) hover = List.of(
                    Component.literal(Fmt.ago(hit.at(), now)).withStyle(ChatFormatting.GRAY),
                    Component.translatable("skyme.investments.chartInvested", Fmt.coins(hit.values()[0])),
                    Component.translatable("skyme.investments.chartWorth", Fmt.coins(hit.values()[1])));
        } else {
            SkyMeUi.inset(graphics, listX, chartY, listW, chartH, SkyMeUi.INSET);
            graphics.text(font, FlipUi.fit(font, Component.translatable("skyme.investments.chartEmpty"), listW - 16),
                    listX + 8, chartY + 8, SkyMeUi.TEXT_MUTED, false);
        }

        // -- the table --------------------------------------------------------------------------
        String[] cols = soldTab
                ? new String[]{"qty", "soldFor", "paid", "profit", "when"}
                : new String[]{"qty", "paidEach", "worthEach", "value", "return"};
        int headerY = listY - 11;
        graphics.text(font, Component.translatable("skyme.flips.col.item"), listX + 24, headerY, SkyMeUi.TEXT_MUTED, false);
        for (int i = 0; i < cols.length; i++) {
            // Column right edges count back from the list's right edge, one column width apiece;
            // the row cells use the same formula so they line up under their headers.
            int right = listX + listW - 6 - (cols.length - 1 - i) * column;
            FlipUi.rightText(graphics, font, FlipUi.fit(font,
                    Component.translatable("skyme.investments.col." + cols[i]), column - 2), right, headerY, SkyMeUi.TEXT_MUTED);
        }
        Row hovered = rowAt(mouseX, mouseY);
        // The scissor clips rows that are only partly scrolled into view.
        graphics.enableScissor(listX, listY, listX + listW, listY + listH);
        int y = listY - (int) scroll;
        // The name sits after the 16px icon at listX + 22 and must end before the first metric
        // column.
        int nameW = listW - 6 - 22 - cols.length * column;
        for (Row row : rows) {
            // Rows wholly outside the visible band are skipped, but y still advances so later rows
            // stay in place.
            if (y + ROW >= listY && y <= listY + listH) {
                graphics.fill(listX, y, listX + listW - 4, y + ROW - 2, row == hovered ? SkyMeUi.HOVER : SkyMeUi.PANEL_RAISED);
                ItemStack stack = row.itemId().isEmpty() ? null : SkyblockItemIndex.icon(row.itemId());
                if (stack != null) graphics.item(stack, listX + 2, y);
                graphics.text(font, FlipUi.fit(font, Component.literal(row.name()), nameW), listX + 22, y + 4, SkyMeUi.TEXT, false);
                // Bounded by both sizes, so a row with fewer or more cells than the header still
                // draws safely.
                for (int i = 0; i < row.cells().size() && i < cols.length; i++) {
                    int right = listX + listW - 6 - (cols.length - 1 - i) * column;
                    FlipUi.rightText(graphics, font, FlipUi.fit(font, row.cells().get(i), column - 4), right, y + 4, SkyMeUi.TEXT);
                }
            }
            y += ROW;
        }
        graphics.disableScissor();
        if (rows.isEmpty()) {
            Component empty = Component.translatable(soldTab ? "skyme.investments.emptySold" : "skyme.investments.empty");
            int ey = listY + 8;
            for (FormattedCharSequence line : font.split(empty, listW - 16)) {
                graphics.text(font, line, listX + (listW - font.width(line)) / 2, ey, SkyMeUi.TEXT_MUTED, false);
                ey += 10;
            }
        }

        // Widgets draw after the table and before the tooltip; a row tooltip replaces any chart
        // tooltip set earlier in the frame.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (hovered != null) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(hovered.name()).withStyle(ChatFormatting.AQUA));
            lines.addAll(hovered.tooltip());
            if (hovered.holding() != null) lines.add(Component.translatable("skyme.investments.tip.click").withStyle(ChatFormatting.YELLOW));
            if (!hovered.itemId().isEmpty()) lines.add(Component.translatable("skyme.flips.tip.rightClick").withStyle(ChatFormatting.YELLOW));
            hover = lines;
        }
        if (hover != null) graphics.setComponentTooltipForNextFrame(font, hover, mouseX, mouseY);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
