/*
 * Draws the flip tracker's two HUD elements from the current profile's flips and the bazaar order
 * book. Stats and Panel both gate on showing(). Each gets its data from drawCached with a supplier
 * that returns fixed sample values when previewing in the HUD editor and live values otherwise.
 * Stats turns the flip list into session and total sums through FlipLedger.summary, using
 * MarketValue::netEach as the pricing function. The panel's build() turns open flips' auction
 * listings, plus either the bazaar order book or the tracked bazaar listings, into PanelRows.
 * width, height and render all read the same data and the same ROW/PAD grid, so the size always
 * matches what is drawn.
 */
package dev.altevo.skyme.features.fliptracker;

import dev.altevo.skyme.features.auction.BazaarOrderAlerts;
import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The flip tracker's HUD: two movable parts, each toggled on its own. The stats block
 * shows time, expected and realised profit for the session and in total; the panel lists
 * the open auction and bazaar flips.
 */
public final class FlipHud {
    /**
     * Height of one text row in pixels, and also the width of the icon slot that indents panel
     * rows (PAD + ROW).
     */
    private static final int ROW = 12;
    /**
     * Margin kept on every side of both panels.
     */
    private static final int PAD = 4;

    private static final int COLOR_ACCENT = -11153924;
    private static final int COLOR_MUTED = -5853252;
    private static final int COLOR_TEXT = -985862;
    private static final int COLOR_WARN = -14249;
    private static final int COLOR_PROFIT = -10755190;
    private static final int COLOR_ERROR = -41876;

    private FlipHud() {
    }

    /** Only while the tracker is enabled in flipping mode and SkyBlock features are active. */
    static boolean showing() {
        // All three conditions must hold; the per-element isEnabled flags are checked separately
        // by each element.
        return FlipTracker.config().enabled && FlipTracker.config().flippingMode
                && SkyblockState.skyblockFeaturesActive();
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    // --- stats ------------------------------------------------------------------------------

    public static final class Stats extends HudElement {
        /**
         * Identifier handed to HudElement, alongside the translatable title.
         */
        public static final String ID = "flip_stats_tracker";

        /** Width of each numeric column. */
        private static final int COLUMN = 52;

        public Stats() {
            super(ID, Component.translatable("skyme.flips.hud.stats"));
        }

        @Override
        public boolean isEnabled() {
            return FlipTracker.config().stats;
        }

        @Override
        public boolean shouldRender() {
            return showing();
        }

        private record Numbers(long sessionMs, double sessionExpected, double sessionProfit, long totalMs,
                double totalExpected, double totalProfit, boolean paused) {
        }

        private Numbers numbers(boolean preview) {
            // The preview flag decides between the fixed editor sample and live numbers, so the
            // editor never reads profile data.
            return drawCached(preview, () -> {
                if (preview) {
                    // Sample numbers for the HUD editor.
                    return new Numbers(2_520_000, 3_200_000, 1_150_000, 33_120_000, 41_000_000, 27_500_000, false);
                }
                // With no loaded profile the flip list is empty and the total window starts from
                // 0L instead of statsSince.
                FlipData.Profile data = FlipTracker.profileOrNull();
                List<FlipData.Flip> flips = data == null ? List.of() : data.flips;
                // Session sums start at the timer's session start, and totals start at the
                // profile's statsSince, over the same flip list.
                FlipLedger.Summary session = FlipLedger.summary(flips, FlipTimer.sessionStart(), MarketValue::netEach);
                FlipLedger.Summary total = FlipLedger.summary(flips, data == null ? 0L : data.statsSince,
                        MarketValue::netEach);
                return new Numbers(FlipTimer.sessionMs(), session.expected(), session.profit(),
                        FlipTimer.totalMs(), total.expected(), total.profit(), FlipTimer.paused());
            });
        }

        @Override
        public int width(boolean preview) {
            int label = Math.max(Math.max(font().width(Component.translatable("skyme.flips.hud.expected")),
                    font().width(Component.translatable("skyme.flips.hud.profit"))),
                    font().width(Component.translatable("skyme.flips.hud.title")));
            // Two margins, the widest of the three labels, a 6 px gap, then two numeric columns;
            // with a 40 px label that is 8 + 40 + 6 + 104 = 158 px.
            return 2 * PAD + label + 6 + 2 * COLUMN;
        }

        /**
         * This gives 56 px normally and 68 px while paused, because the paused flag comes from the
         * same numbers that render uses.
         */
        @Override
        public int height(boolean preview) {
            // Title row, a row for the elapsed time, one for each of the two sums, and the paused line when it shows.
            return 2 * PAD + 4 * ROW + (numbers(preview).paused() ? ROW : 0);
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean editing, float partialTick) {
            Numbers n = numbers(editing);
            int w = width(editing);
            // The background is drawn first so that the text lands on top of it.
            SkyMeUi.hudPanel(graphics, 0, 0, w, height(editing));

            // The total column ends at the right margin and the session column ends one COLUMN
            // further left, so both are right-aligned.
            int right = w - PAD;
            int y = 6;
            graphics.text(font(), Component.translatable("skyme.flips.hud.title"), PAD, y,
                    COLOR_ACCENT, false);
            rightText(graphics, Component.translatable("skyme.flips.hud.session"), right - COLUMN, y,
                    COLOR_MUTED);
            rightText(graphics, Component.translatable("skyme.flips.hud.total"), right, y, COLOR_MUTED);
            y += ROW;
            // Each row advances y by ROW, matching the 4 * ROW that height() reserves.
            row(graphics, Component.translatable("skyme.flips.hud.time"), Fmt.duration(n.sessionMs()),
                    Fmt.duration(n.totalMs()), COLOR_TEXT, COLOR_TEXT, right, y);
            y += ROW;
            row(graphics, Component.translatable("skyme.flips.hud.expected"), Fmt.signed(n.sessionExpected()),
                    Fmt.signed(n.totalExpected()), color(n.sessionExpected()), color(n.totalExpected()), right, y);
            y += ROW;
            row(graphics, Component.translatable("skyme.flips.hud.profit"), Fmt.signed(n.sessionProfit()),
                    Fmt.signed(n.totalProfit()), color(n.sessionProfit()), color(n.totalProfit()), right, y);
            // The paused line is drawn only when height() has added its extra ROW for it.
            if (n.paused()) {
                y += ROW;
                graphics.text(font(), Component.translatable("skyme.flips.hud.paused"), PAD, y,
                        COLOR_WARN, false);
            }
        }

        /**
         * The label sits at the left margin, while both values are right-aligned to their column
         * edges in their own colours.
         */
        private static void row(GuiGraphicsExtractor graphics, Component label, String session, String total,
                int sessionColor, int totalColor, int right, int y) {
            graphics.text(font(), label, PAD, y, COLOR_MUTED, false);
            rightText(graphics, Component.literal(session), right - COLUMN, y, sessionColor);
            rightText(graphics, Component.literal(total), right, y, totalColor);
        }

        @Override
        public int defaultX(int screenW, int screenH, int w) {
            // By default the element is anchored to the bottom-right corner, PAD from the right
            // edge.
            return screenW - w - PAD;
        }

        @Override
        public int defaultY(int screenW, int screenH, int h) {
            // It sits 52 px above the bottom edge of the screen.
            return screenH - h - 52;
        }
    }

    // --- panel ------------------------------------------------------------------------------

    /** Rows shown per section before the rest fold into a "more" line. */
    private static final int MAX_ROWS = 8;

    /** One row: the item, where it stands, and the expected profit when it is not yet sold. */
    record PanelRow(String itemId, String name, String state, int stateColor, double profit) {
    }

    /**
     * expected is the summed expected profit of every open flip, shown in the footer.
     */
    record PanelData(List<PanelRow> auctions, List<PanelRow> bazaar, double expected) {
    }

    public static final class Panel extends HudElement {
        public static final String ID = "flip_panel";

        public Panel() {
            super(ID, Component.translatable("skyme.flips.hud.panel"));
        }

        @Override
        public boolean isEnabled() {
            return FlipTracker.config().panel;
        }

        @Override
        public boolean shouldRender() {
            return showing();
        }

        private PanelData data(boolean preview) {
            // Same supplier pattern as Stats: the fixed sample rows in the editor, build()
            // otherwise.
            return drawCached(preview, () -> preview ? preview() : build());
        }

        @Override
        public int width(boolean preview) {
            PanelData d = data(preview);
            // Wide enough for the widest row and the footer.
            int widest = font().width(Component.translatable("skyme.flips.hud.panelTitle"))
                    + 20;
            // Both sections are scanned so the panel fits the widest row of either.
            for (List<PanelRow> section : List.of(d.auctions(), d.bazaar()))
                for (PanelRow row : section)
                    widest = Math.max(widest, rowWidth(row));
            // The footer can be the widest line, so it is measured too before the margins are
            // added.
            return Math.max(widest, font().width(footer(d))) + 2 * PAD;
        }

        private static int rowWidth(PanelRow row) {
            // Mirrors render: icon slot, name capped at NAME_MAX, a 6 px gap, then the state text.
            int w = ROW + Math.min(NAME_MAX, font().width(row.name()))
                    + 6 + font().width(row.state());
            // A NaN profit means the row draws no profit column, so no width is reserved for it.
            if (!Double.isNaN(row.profit()))
                w += 6 + font().width(Fmt.signed(row.profit()));
            return w;
        }

        /**
         * Names wider than this are cut in render; rowWidth caps them at the same value.
         */
        private static final int NAME_MAX = 110;

        @Override
        public int height(boolean preview) {
            PanelData d = data(preview);
            // Panel title, the two sections, and the footer row.
            int rows = 1 + section(d.auctions()) + section(d.bazaar()) + 1;
            return 2 * PAD + rows * ROW;
        }

        /** Header plus body of one section. */
        private static int section(List<PanelRow> rows) {
            // For example, 11 rows show 8 plus a "more" line, so the body is 9 and the section is
            // 10 rows. An empty list has a body of 0, raised to 1 for the "none" line.
            int body = Math.min(rows.size(), MAX_ROWS) + (rows.size() > MAX_ROWS ? 1 : 0);
            return 1 + Math.max(1, body);
        }

        private static Component footer(PanelData d) {
            return Component.translatable("skyme.flips.hud.ifAllSell", Fmt.signed(d.expected()));
        }

        @Override
        public void render(GuiGraphicsExtractor graphics, boolean editing, float partialTick) {
            PanelData d = data(editing);
            int w = width(editing);
            SkyMeUi.hudPanel(graphics, 0, 0, w, height(editing));

            int y = 6;
            graphics.text(font(), Component.translatable("skyme.flips.hud.panelTitle"), PAD, y,
                    COLOR_ACCENT, false);
            // section() returns the next y, so the bazaar section and the footer stack below what
            // was actually drawn.
            y += ROW;
            y = section(graphics, Component.translatable("skyme.flips.hud.auctions", d.auctions().size()),
                    d.auctions(), w, y);
            y = section(graphics, Component.translatable("skyme.flips.hud.bazaar", d.bazaar().size()),
                    d.bazaar(), w, y);
            graphics.text(font(), footer(d), PAD, y, color(d.expected()), false);
        }

        private static int section(GuiGraphicsExtractor graphics, Component title, List<PanelRow> rows, int w,
                int y) {
            graphics.text(font(), title, PAD, y, COLOR_MUTED, false);
            y += ROW;
            // An empty section prints a single "none" line, matching the Math.max(1, body) in the
            // height calculation.
            if (rows.isEmpty()) {
                graphics.text(font(), Component.translatable("skyme.flips.hud.none"), PAD + ROW, y,
                        COLOR_MUTED, false);
                return y + ROW;
            }
            int shown = Math.min(rows.size(), MAX_ROWS);
            for (int i = 0; i < shown; i++) {
                PanelRow row = rows.get(i);
                // No lookup is made for an empty item id, and the lookup itself may return null;
                // in both cases the icon is skipped and the name keeps its indent.
                ItemStack icon = row.itemId().isEmpty() ? null : SkyblockItemIndex.icon(row.itemId());
                if (icon != null) {
                    // Push and pop keep the translate and scale from affecting the text drawn
                    // afterwards.
                    graphics.pose().pushMatrix();
                    graphics.pose().translate(PAD, y - 1);
                    // A standard 16 px item renders at 10 px, which fits inside the 12 px row.
                    graphics.pose().scale(0.625f, 0.625f);
                    graphics.item(icon, 0, 0);
                    graphics.pose().popMatrix();
                }
                String name = row.name();
                if (font().width(name) > NAME_MAX)
                    name = font().plainSubstrByWidth(name, NAME_MAX - 6) + "…";
                graphics.text(font(), Component.literal(name), PAD + ROW, y,
                        COLOR_TEXT, false);
                int right = w - PAD;
                // The profit is drawn first at the right edge, then the state's right edge moves
                // left by the profit's width plus a 6 px gap.
                if (!Double.isNaN(row.profit())) {
                    String profit = Fmt.signed(row.profit());
                    rightText(graphics, Component.literal(profit), right, y, color(row.profit()));
                    right -= font().width(profit) + 6;
                }
                rightText(graphics, Component.literal(row.state()), right, y, row.stateColor());
                y += ROW;
            }
            if (rows.size() > MAX_ROWS) {
                // The count is what was hidden; with 11 rows this reads 3.
                graphics.text(font(), Component.translatable("skyme.flips.hud.more", rows.size() - MAX_ROWS),
                        PAD + ROW, y, COLOR_MUTED, false);
                y += ROW;
            }
            return y;
        }

        @Override
        public int defaultX(int screenW, int screenH, int w) {
            return screenW - w - PAD;
        }

        @Override
        public int defaultY(int screenW, int screenH, int h) {
            // The panel defaults to 40 px below the top of the screen, on the right like the stats
            // block.
            return 40;
        }
    }

    // --- data -------------------------------------------------------------------------------

    private static PanelData preview() {
        // Sample rows for the HUD editor: the cheapest listing, an undercut one,
        // the best bazaar offer and an outbid buy order.
        List<PanelRow> auctions = List.of(
                new PanelRow("HYPERION", "Hyperion",
                        "BIN 905M · " + Component.translatable("skyme.flips.state.cheapest").getString(),
                        COLOR_PROFIT, 82_400_000),
                new PanelRow("JUJU_SHORTBOW", "Juju Shortbow",
                        Component.translatable("skyme.flips.state.undercut", "11.9M").getString(),
                        COLOR_WARN, 1_350_000));
        List<PanelRow> bazaar = List.of(
                new PanelRow("ENCHANTED_DIAMOND", "Enchanted Diamond",
                        "Sell 64x @ 1,805 · " + Component.translatable("skyme.flips.state.best").getString(),
                        COLOR_PROFIT, 11_400),
                new PanelRow("BOOSTER_COOKIE", "Booster Cookie",
                        "Buy 4/10 @ 2.5M · " + Component.translatable("skyme.flips.state.outbid", "2.51M").getString(),
                        COLOR_WARN, Double.NaN));
        return new PanelData(auctions, bazaar, 94_800_000);
    }

    static PanelData build() {
        List<PanelRow> auctions = new ArrayList<>();
        List<PanelRow> bazaar = new ArrayList<>();

        // Auction rows come straight from the open flips' listings.
        double expected = 0;
        List<FlipData.Flip> flips = FlipTracker.openFlips();
        for (FlipData.Flip flip : flips) {
            // Expected profit is summed over every open flip, including flips that have no auction
            // listing.
            FlipLedger.Expectation e = FlipLedger.expected(flip, MarketValue::netEach);
            expected += e.profit();
            for (FlipData.Listing listing : flip.listings)
                if ("Auction".equals(listing.via))
                    auctions.add(auctionRow(flip, listing, e.profit()));
        }

        // Bazaar rows come from the known order book when there is one.
        List<MiscProfileStorage.BazaarOrderData> orders = bazaarOrders();
        // A null or empty order book falls through to the tracked bazaar listings, so one source
        // or the other fills the section, never both.
        if (orders != null && !orders.isEmpty()) {
            for (MiscProfileStorage.BazaarOrderData order : orders)
                bazaar.add(orderRow(order, flips));
        } else {
            // Otherwise fall back to the tracked bazaar listings.
            for (FlipData.Flip flip : flips)
                for (FlipData.Listing listing : flip.listings)
                    if ("Bazaar".equals(listing.via))
                        bazaar.add(offerRow(flip, listing));
        }
        return new PanelData(auctions, bazaar, expected);
    }

    private static @Nullable List<MiscProfileStorage.BazaarOrderData> bazaarOrders() {
        // A list set on BazaarOrderAlerts.ordersForTesting takes precedence over the profile's
        // stored orders.
        if (BazaarOrderAlerts.ordersForTesting != null)
            return BazaarOrderAlerts.ordersForTesting;
        MiscProfileStorage.ProfileData profile = MiscProfileStorage.profileSpecific();
        return profile == null ? null : profile.bazaarOrders;
    }

    private static PanelRow auctionRow(FlipData.Flip flip, FlipData.Listing listing, double profit) {
        // The BIN prefix appears only when the listing's asking price is known and positive.
        String ask = listing.price > 0
                ? "BIN " + Fmt.coins(listing.price) + " · "
                : "";
        String state;
        int color;
        switch (listing.state) {
            case "sold" -> {
                state = Component.translatable("skyme.flips.state.sold").getString();
                color = COLOR_PROFIT;
            }
            case "expired" -> {
                state = Component.translatable("skyme.flips.state.expired").getString();
                color = COLOR_ERROR;
            }
            default -> {
                OptionalDouble low = flip.itemId.isEmpty()
                        ? OptionalDouble.empty() : PriceService.lowestBin(flip.itemId);
                // The asking price is split over the listing's units, with total floored at 1. For
                // example, a 905M ask for one unit gives 905M each.
                double each = listing.price > 0
                        ? listing.price / Math.max(1, listing.total) : -1;
                // Without a lowest BIN or a known price per unit, the listing just reads as
                // listed.
                if (low.isEmpty() || each < 0) {
                    state = Component.translatable("skyme.flips.state.listed").getString();
                    color = COLOR_MUTED;
                } else if (low.getAsDouble() >= each - 0.5) {
                    state = Component.translatable("skyme.flips.state.cheapest").getString();
                    color = COLOR_PROFIT;
                } else {
                    state = Component.translatable("skyme.flips.state.undercut", Fmt.coins(low.getAsDouble())).getString();
                    color = COLOR_WARN;
                }
            }
        }
        // A count prefix is added only for listings of more than one unit.
        String name = listing.total > 1 ? listing.total + "x " + flip.name : flip.name;
        return new PanelRow(flip.itemId, name, ask + state, color, profit);
    }

    private static PanelRow orderRow(MiscProfileStorage.BazaarOrderData order, List<FlipData.Flip> flips) {
        // Partly filled orders show progress such as 4/10; otherwise the full amount shows, as in
        // 10x.
        String units = order.filled > 0 && !order.full
                ? order.filled + "/" + order.amount : order.amount + "x";
        String ask = (order.sell ? "Sell " : "Buy ") + units + " @ " + price(order.price) + " · ";
        String state;
        int color;
        // The order reads as claimable when it is full, or when it has filled its amount and has
        // something to claim.
        if (order.full || (order.claimable() > 0 && order.filled >= order.amount)) {
            state = Component.translatable("skyme.flips.state.claim").getString();
            color = COLOR_PROFIT;
        } else {
            // Compare against the instant price on the same side of the book.
            OptionalDouble mine = order.productId.isEmpty() ? OptionalDouble.empty()
                    : order.sell ? PriceService.instantBuyPrice(order.productId)
                    : PriceService.instantSellPrice(order.productId);
            // A missing or non-positive market price, or a non-positive order price, leaves the
            // state as checking instead of comparing.
            if (mine.isEmpty() || mine.getAsDouble() <= 0 || order.price <= 0) {
                state = Component.translatable("skyme.flips.state.checking").getString();
                color = COLOR_MUTED;
            } else {
                // There is a 0.05 coin tolerance. A buy order at 2.5M against an instant sell
                // price of 2.51M is outbid; a sell order is undercut when the instant buy price
                // falls more than 0.05 below it.
                boolean outbid = order.sell
                        ? mine.getAsDouble() < order.price - 0.05
                        : mine.getAsDouble() > order.price + 0.05;
                if (outbid) {
                    state = Component.translatable(order.sell ? "skyme.flips.state.undercutBz"
                            : "skyme.flips.state.outbid", price(mine.getAsDouble())).getString();
                    color = COLOR_WARN;
                } else {
                    state = Component.translatable("skyme.flips.state.best").getString();
                    color = COLOR_PROFIT;
                }
            }
        }
        // Expected profit, when this order has a flip behind it.
        double profit = Double.NaN;
        // The first open flip whose key matches the order's item supplies the profit; with no
        // match it stays NaN and the row draws no profit.
        String key = FlipLedger.key(order.item);
        for (FlipData.Flip flip : flips)
            if (flip.key.equals(key)) {
                profit = FlipLedger.expected(flip, MarketValue::netEach).profit();
                break;
            }
        return new PanelRow(order.productId, order.item, ask + state, color, profit);
    }

    private static PanelRow offerRow(FlipData.Flip flip, FlipData.Listing listing) {
        // Prefer the known net per unit, else the expected one.
        double each = listing.netEach > 0 ? listing.netEach : listing.expectedEach;
        String units = "Sell " + listing.totalLeft + "x"
                + (each > 0 ? " @ " + price(each) : "") + " · ";
        // Only a filled listing reads as claimable; every other state shows as listed.
        boolean ready = listing.state.equals("filled");
        String state = Component.translatable(ready ? "skyme.flips.state.claim" : "skyme.flips.state.listed").getString();
        return new PanelRow(flip.itemId, flip.name, units + state,
                ready ? COLOR_PROFIT : COLOR_MUTED,
                FlipLedger.expected(flip, MarketValue::netEach).profit());
    }

    /**
     * Bazaar prices use Fmt.precise, while auction prices use Fmt.coins.
     */
    private static String price(double coins) {
        return Fmt.precise(coins);
    }

    static int color(double value) {
        // NaN is muted, and zero counts as profit rather than loss.
        return Double.isNaN(value) ? COLOR_MUTED
                : value >= 0 ? COLOR_PROFIT : COLOR_ERROR;
    }

    private static void rightText(GuiGraphicsExtractor graphics, Component text, int rightX, int y, int color) {
        // Starts the text one text-width left of rightX so that it ends exactly at rightX.
        graphics.text(font(), text, rightX - font().width(text), y, color, false);
    }
}
