/*
 * Shows one market item's page: the constructor or forItem fixes the item id, init lays out the
 * buttons and starts the first load, and load fires three asynchronous requests whose callbacks
 * fill quote, points and longPoints. Every frame, extractRenderState reads those fields to draw
 * the headline price, the stats row, the chart and the range-tab percentages. The price side and
 * range chosen by the buttons only change the price and days fields, so each frame picks them up
 * through value, current and change. A request counter makes callbacks from an older load drop
 * their results.
 */
package dev.altevo.skyme.features.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.fliptracker.FlipLedger;
import dev.altevo.skyme.features.fliptracker.FlipUi;
import dev.altevo.skyme.features.fliptracker.Fmt;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.ui.home.FlatButton;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * One item's market page: the current price, a bid/ask or lowest BIN readout, stats for the
 * selected range, and a price history chart with range tabs and a hovered readout.
 */
public class MarketItemScreen extends Screen {
    /**
     * Matches ids of 1 to 80 characters drawn from upper-case letters, digits and _ : + ; -, so
     * any lower-case letter or space sends the query down the name lookup instead.
     */
    private static final Pattern ID = Pattern.compile("[A-Z0-9_:+;-]{1,80}");
    private static final int MARGIN = 12;
    private static final int PAD = 8;
    private static final int H = 16;
    private static final int MAX_WIDTH = 600;
    /**
     * Day counts for the four range tabs; 90 must stay the largest, since load fetches only a
     * 90-day series for the other tabs' percentages.
     */
    private static final int[] RANGES = {1, 7, 30, 90};

    /** Which side of the market the figures show. */
    public enum Price { BUY, SELL, MIDDLE }

    private final @Nullable Screen parent;
    private final String itemId;
    private final String name;
    /**
     * The selected range in days, sent to the history request and used to pick the label and
     * underline of the active tab.
     */
    private int days = 7;
    private Price price = Price.MIDDLE;
    /**
     * The quote object for this item from the last successful quote response, or null when the
     * response had no object under the item id.
     */
    private @Nullable JsonObject quote;
    /**
     * History rows of [timestamp, sell, buy] for the selected range; this stays in place until a
     * newer response replaces it, so a range switch keeps showing the old chart while loading.
     */
    private List<double[]> points = List.of();
    /**
     * The 90-day history, used only for the percentages on range tabs other than the selected one.
     */
    private List<double[]> longPoints = List.of();
    private @Nullable Component status;
    /**
     * Incremented by each load; a callback only writes its result while its captured token still
     * equals this value.
     */
    private int request;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int chartY;
    private int chartH;
    private final Map<Price, FlatButton> priceButtons = new EnumMap<>(Price.class);

    public MarketItemScreen(final @Nullable Screen parent, final String itemId, final String name) {
        super(Component.translatable("skyme.market.title"));
        this.parent = parent;
        this.itemId = itemId;
        // A null or empty display name falls back to the item id, so the header never shows a
        // blank title.
        this.name = name == null || name.isEmpty() ? itemId : name;
    }

    /** Opens a page for an item — an id, or a display name resolved against the item index. */
    public static MarketItemScreen forItem(final @Nullable Screen parent, final String query) {
        // For example "enchanted diamond" fails ID (lower case), so the cleaned name is looked up;
        // if the index has no match, the fallback below turns it into ENCHANTED_DIAMOND.
        final String trimmed = query.trim();
        String id = ID.matcher(trimmed).matches() ? trimmed : SkyblockItemIndex.idOf(FlipLedger.cleanName(trimmed));
        if (id == null) {
            id = trimmed.toUpperCase(Locale.ROOT).replace(' ', '_');
        }
        // The index name is preferred as display name; otherwise the raw trimmed query is shown.
        final String name = SkyblockItemIndex.nameOf(id);
        return new MarketItemScreen(parent, id, name != null ? name : trimmed);
    }

    public String itemIdForTesting() {
        return itemId;
    }

    public @Nullable Component statusForTesting() {
        return status;
    }

    public List<double[]> pointsForTesting() {
        return points;
    }

    @Override
    protected void init() {
        // The panel is capped at MAX_WIDTH and centred, while its height fills the screen less
        // both margins.
        panelW = Math.min(MAX_WIDTH, width - 2 * MARGIN);
        panelH = height - 2 * MARGIN;
        panelX = (width - panelW) / 2;
        panelY = MARGIN;
        final int rowY = panelY + 24;
        int x = panelX + PAD; // Back + Refresh on the left
        final Component back = Component.translatable("skyme.market.back");
        addRenderableWidget(new FlatButton(x, rowY, font.width(back) + 14, H, back, this::onClose));
        x += font.width(back) + 16;
        final Component refresh = Component.translatable("skyme.tools.refresh");
        addRenderableWidget(new FlatButton(x, rowY, font.width(refresh) + 14, H, refresh, () -> load(0)));
        int rx = panelX + panelW - PAD; // price selector pinned to the right
        priceButtons.clear();
        // Walks the enum backwards while moving left from the right edge, so the buttons end up in
        // declaration order, BUY, SELL, MIDDLE, from left to right, with 2 px gaps.
        for (int i = Price.values().length - 1; i >= 0; --i) {
            final Price p = Price.values()[i];
            final Component label = Component.translatable("skyme.market.price." + p.name().toLowerCase(Locale.ROOT));
            final int w = font.width(label) + 12;
            rx -= w;
            // The EnumMap keeps each button so the render pass can underline the one for the
            // current price side.
            priceButtons.put(p, addRenderableWidget(new FlatButton(rx, rowY, w, H, label, () -> price = p)));
            rx -= 2;
        }
        final int tabY = panelY + 24 + H + 44; // below the header
        // The 12 subtracted pays for the three 4 px gaps between four tabs; with panelW 600 each
        // tab is (600 - 16 - 12) / 4 = 143 px.
        final int tabW = (panelW - 2 * PAD - 12) / RANGES.length;
        for (int i = 0; i < RANGES.length; ++i) {
            final int range = RANGES[i];
            // Tabs get empty labels because extractRenderState draws each tab's range name and
            // percentage over the button itself.
            addRenderableWidget(new FlatButton(panelX + PAD + i * (tabW + 4), tabY, tabW, H, Component.empty(), () -> {
                days = range;
                load(120);
            }));
        }
        chartY = tabY + H + 30; // room below the tabs for the stats row
        // The chart keeps at least 50 px of height even when the screen is too short to fit it
        // below the tabs.
        chartH = Math.max(50, panelY + panelH - PAD - chartY);
        // init runs again on every resize, so data is fetched only while nothing has arrived yet.
        if (quote == null && points.isEmpty()) {
            load(120);
        }
    }

    private void load(final int coolDown) {
        // Without a tools key no request is made and only the yellow notice is set.
        if (!ToolsKey.isSet()) {
            status = Component.translatable("skyme.market.noKey").withStyle(ChatFormatting.YELLOW);
            return;
        }
        final int token = ++request;
        status = Component.translatable("skyme.tools.loading").withStyle(ChatFormatting.GRAY);
        final var q = ToolsApi.params();
        q.put("ids", itemId);
        // The quote call is passed at least 30 as its cool-down even when refresh asks for 0.
        ToolsApi.get("market/quote", q, Math.max(coolDown, 30), body -> {
            if (token != request) {
                return;
            }
            // The response is an object keyed by item id; anything else clears quote, which sends
            // current and subLine to their fallbacks.
            quote = body.isJsonObject() && body.getAsJsonObject().get(itemId) instanceof JsonObject o ? o : null;
        }, error -> {
            if (token == request) {
                status = Component.literal(error).withStyle(ChatFormatting.RED);
            }
        });
        // Selected range first, then the full 90-day series for every range tab's %.
        final var h = ToolsApi.params();
        h.put("id", itemId);
        h.put("days", String.valueOf(days));
        ToolsApi.get("market/history", h, coolDown, body -> {
            if (token != request) {
                return;
            }
            points = parse(body);
            // Only this callback clears the loading status, so a quote that arrives after it does
            // not bring the loading text back.
            status = points.isEmpty() ? Component.translatable("skyme.market.noHistory").withStyle(ChatFormatting.GRAY) : null;
        }, error -> {
            if (token == request) {
                status = Component.literal(error).withStyle(ChatFormatting.RED);
            }
        });
        final var h90 = ToolsApi.params();
        h90.put("id", itemId);
        h90.put("days", "90");
        // Failures of the 90-day call are ignored, and longPoints keeps its previous contents.
        ToolsApi.get("market/history", h90, Math.max(coolDown, 300), body -> {
            if (token == request) {
                longPoints = parse(body);
            }
        }, error -> {
        });
    }

    /** Rows of [timestamp, sell, buy]; nulls become NaN. Empty on anything else. */
    static List<double[]> parse(final JsonElement body) {
        final List<double[]> out = new ArrayList<>();
        if (body instanceof JsonArray array) {
            for (final JsonElement e : array) {
                // Rows that are not arrays or have fewer than three entries are skipped, and only
                // the price columns may be null.
                if (e instanceof JsonArray row && row.size() >= 3) {
                    out.add(new double[]{row.get(0).getAsDouble(), number(row.get(1)), number(row.get(2))});
                }
            }
        }
        return out;
    }

    private static double number(final JsonElement e) {
        return e == null || e.isJsonNull() ? Double.NaN : e.getAsDouble();
    }

    /** Middle averages both sides, falling back to whichever one is present. */
    private double value(final double[] point) {
        return switch (price) {
            case BUY -> point[2];
            case SELL -> point[1];
            case MIDDLE -> Double.isNaN(point[1]) ? point[2]
                    : Double.isNaN(point[2]) ? point[1] : (point[1] + point[2]) / 2.0;
        };
    }

    /** Change over the last N days, exact fraction. */
    private double change(final List<double[]> source, final int lastDays) {
        // Returns NaN with fewer than two points, when the base is zero, negative or NaN, or when
        // the last value is NaN.
        if (source.size() < 2) {
            return Double.NaN;
        }
        final double last = value(source.getLast());
        // The window ends at the last row's timestamp in milliseconds; the base is the first row
        // in list order at or after the cutoff.
        final double cutoff = source.getLast()[0] - lastDays * 86_400_000.0;
        for (final double[] p : source) {
            if (p[0] >= cutoff) {
                final double base = value(p);
                // For example a base of 100 and a last value of 110 give 0.10, a fraction that
                // Fmt.pct formats.
                return base > 0 && !Double.isNaN(last) ? (last - base) / base : Double.NaN;
            }
        }
        return Double.NaN;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        SkyMeUi.panel(graphics, panelX, panelY, panelW, panelH);
        graphics.fill(panelX + 3, panelY + 3, panelX + panelW - 3, panelY + 20, SkyMeUi.PANEL_RAISED);
        SkyMeUi.accentLine(graphics, panelX + 3, panelY + 20, panelW - 6);
        graphics.text(font, title, panelX + PAD, panelY + 7, SkyMeUi.TEXT, false);
        if (status != null) {
            FlipUi.rightText(graphics, font, FlipUi.fit(font, status, panelW / 2), panelX + panelW - PAD, panelY + 7, SkyMeUi.TEXT_MUTED);
        }
        // Header: item icon + name + id on the left; the current price big on the right.
        int y = panelY + 24 + H + 6;
        final int left = panelX + PAD;
        final ItemStack stack = SkyblockItemIndex.icon(itemId);
        if (stack != null) {
            graphics.pose().pushMatrix();
            graphics.pose().translate(left, y);
            graphics.pose().scale(1.5F, 1.5F);
            graphics.item(stack, 0, 0);
            graphics.pose().popMatrix();
        }
        graphics.text(font, Component.literal(name).withStyle(ChatFormatting.BOLD), left + 30, y + 2, SkyMeUi.TEXT, false);
        graphics.text(font, Component.literal(itemId), left + 30, y + 13, SkyMeUi.TEXT_MUTED, false);
        final double now = current();
        final Component bigPrice = Component.literal(Double.isNaN(now) ? "?" : Fmt.exact(now)).withStyle(ChatFormatting.GOLD);
        graphics.pose().pushMatrix();
        // The text width is multiplied by 1.5 before translating, so the scaled price ends exactly
        // at the right padding.
        graphics.pose().translate(panelX + panelW - PAD - font.width(bigPrice) * 1.5F, y);
        graphics.pose().scale(1.5F, 1.5F);
        graphics.text(font, bigPrice, 0, 0, SkyMeUi.TEXT, false);
        graphics.pose().popMatrix();
        FlipUi.rightText(graphics, font, subLine(), panelX + panelW - PAD, y + 15, SkyMeUi.TEXT_MUTED);

        // Stats row.
        final int statY = panelY + 24 + H + 44 + H + 8;
        double first = Double.NaN;
        double high = Double.NaN;
        double low = Double.NaN;
        // NaN values are skipped, so first, high and low come from the earliest and extreme
        // present values of the selected side.
        for (final double[] p : points) {
            final double v = value(p);
            if (Double.isNaN(v)) {
                continue;
            }
            if (Double.isNaN(first)) {
                first = v;
            }
            high = Double.isNaN(high) ? v : Math.max(high, v);
            low = Double.isNaN(low) ? v : Math.min(low, v);
        }
        // Unlike first, this takes the last row even if its value is NaN, in which case the change
        // column shows "-".
        final double lastValue = points.isEmpty() ? Double.NaN : value(points.getLast());
        final int col = (panelW - 2 * PAD) / 4;
        stat(graphics, panelX + PAD, statY,
                Component.translatable("skyme.market.change", Component.translatable("skyme.market.range." + days)),
                Double.isNaN(first) || Double.isNaN(lastValue) ? Component.literal("-")
                        : Fmt.profit(lastValue - first).append(Component.literal(" " + Fmt.pct(first > 0 ? (lastValue - first) / first : Double.NaN))
                        .withStyle(ChatFormatting.GRAY)));
        stat(graphics, panelX + PAD + col, statY, Component.translatable("skyme.market.high"), Component.literal(Double.isNaN(high) ? "-" : Fmt.coins(high)));
        stat(graphics, panelX + PAD + 2 * col, statY, Component.translatable("skyme.market.low"), Component.literal(Double.isNaN(low) ? "-" : Fmt.coins(low)));
        stat(graphics, panelX + PAD + 3 * col, statY, Component.translatable("skyme.market.ago", Component.translatable("skyme.market.range." + days)),
                Component.literal(Double.isNaN(first) ? "-" : Fmt.coins(first)));

        // Price chart, or a note when there is too little history.
        List<Component> hoverTip = null;
        // A line needs at least two points; one point or none falls through to the text note.
        if (points.size() >= 2) {
            final long[] at = new long[points.size()];
            final double[] series = new double[points.size()];
            for (int i = 0; i < points.size(); ++i) {
                at[i] = (long) points.get(i)[0];
                series[i] = value(points.get(i));
            }
            final FlipUi.Hover hovered = FlipUi.chart(graphics, font, panelX + PAD, chartY, panelW - 2 * PAD, chartH,
                    at, List.of(new FlipUi.Series(series, SkyMeUi.ACCENT, "price")), mouseX, mouseY);
            if (hovered != null) {
                hoverTip = List.<Component>of(Component.literal(Fmt.ago(hovered.at(), System.currentTimeMillis())).withStyle(ChatFormatting.GRAY),
                        Component.literal(Fmt.exact(hovered.values()[0])).withStyle(ChatFormatting.GOLD));
            }
        } else {
            SkyMeUi.inset(graphics, panelX + PAD, chartY, panelW - 2 * PAD, chartH, SkyMeUi.INSET);
            // The note shows the missing key first; otherwise, with no bazaar price and either
            // some history or a non-bazaar quote, the item is treated as auction-only, and in any
            // other case the chart is still waiting.
            final Component note = Component.translatable(!ToolsKey.isSet() ? "skyme.market.noKeyLong"
                    : PriceService.bazaar(itemId) == null && (!points.isEmpty() || !quoteVenue().equals("bazaar"))
                    ? "skyme.market.auctionNoHistory" : "skyme.market.chartWaiting");
            int ty = chartY + 8;
            for (final var line : font.split(note, panelW - 2 * PAD - 16)) {
                graphics.text(font, line, panelX + PAD + 8, ty, SkyMeUi.TEXT_MUTED, false);
                ty += 10;
            }
        }
        // Widgets are drawn here, so everything after this line is painted over the buttons.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick); // widgets on top
        // % changes drawn on each range tab, after the widgets.
        final int tabW = (panelW - 2 * PAD - 12) / RANGES.length;
        final int tabY = panelY + 24 + H + 44;
        // Falls back to the selected-range points while the 90-day series is empty.
        final List<double[]> long90 = longPoints.isEmpty() ? points : longPoints;
        for (int i = 0; i < RANGES.length; ++i) {
            final int cellX = panelX + PAD + i * (tabW + 4);
            // The selected tab uses its own loaded series whenever it has rows; the other tabs
            // measure their window inside the 90-day series.
            final double pct = change(RANGES[i] == days && !points.isEmpty() ? points : long90, RANGES[i]);
            final Component line = Component.translatable("skyme.market.range." + RANGES[i])
                    .append(Component.literal(" " + Fmt.pct(pct)).withStyle(Double.isNaN(pct) ? ChatFormatting.GRAY
                            : pct >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
            final Component fitted = FlipUi.fit(font, line, tabW - 6);
            graphics.text(font, fitted, cellX + (tabW - font.width(fitted)) / 2, tabY + 4, SkyMeUi.TEXT, false);
            if (RANGES[i] == days) {
                SkyMeUi.accentLine(graphics, cellX + 1, tabY + H, tabW - 2);
            }
        }
        final FlatButton selected = priceButtons.get(price);
        if (selected != null) {
            SkyMeUi.accentLine(graphics, selected.getX() + 1, selected.getY() + H, selected.getWidth() - 2);
        }
        // The tooltip is queued after the tab text so it is not covered by anything drawn later in
        // this frame.
        if (hoverTip != null) {
            graphics.setComponentTooltipForNextFrame(font, hoverTip, mouseX, mouseY);
        }
    }

    private void stat(final GuiGraphicsExtractor graphics, final int x, final int y, final Component label, final Component value) {
        // Each of the four columns is narrowed by 6 px so fitted text leaves a gap before the next
        // column.
        final int width = (panelW - 2 * PAD) / 4 - 6;
        graphics.text(font, FlipUi.fit(font, label, width), x, y, SkyMeUi.TEXT_MUTED, false);
        graphics.text(font, FlipUi.fit(font, value, width), x, y + 10, SkyMeUi.TEXT, false);
    }

    private String quoteVenue() {
        // Returns an empty string for a missing or non-primitive venue, so the equals checks
        // elsewhere are false rather than failing.
        return quote != null && quote.get("venue") != null && quote.get("venue").isJsonPrimitive()
                ? quote.get("venue").getAsString() : "";
    }

    private double quoteNumber(final String field) {
        return quote != null && quote.get(field) != null && quote.get(field).isJsonPrimitive()
                ? quote.get(field).getAsDouble() : Double.NaN;
    }

    /** The headline price for the selected price side. */
    private double current() {
        // Order of sources: the last history value, then the bazaar quote, then the auction
        // quote's lbin, then PriceService instant prices, then PriceService lowest BIN; NaN is
        // drawn as "?".
        if (!points.isEmpty()) {
            final double last = value(points.getLast());
            if (!Double.isNaN(last)) {
                return last;
            }
        }
        if (quoteVenue().equals("bazaar")) {
            // The bid is what the market pays, so it feeds SELL, and the ask feeds BUY, matching
            // the sell and buy columns in value.
            final double bid = quoteNumber("bid"); // sell side
            final double ask = quoteNumber("ask"); // buy side
            return switch (price) {
                case BUY -> ask;
                case SELL -> bid;
                case MIDDLE -> Double.isNaN(bid) ? ask : Double.isNaN(ask) ? bid : (bid + ask) / 2.0;
            };
        }
        if (quoteVenue().equals("auction")) {
            return quoteNumber("lbin");
        }
        final OptionalDouble bin = PriceService.instantBuyPrice(itemId);
        final OptionalDouble sell = PriceService.instantSellPrice(itemId);
        if (bin.isPresent() || sell.isPresent()) {
            return switch (price) {
                case BUY -> bin.orElse(Double.NaN);
                case SELL -> sell.orElse(Double.NaN);
                // With only one of the two instant prices present, MIDDLE shows that one instead
                // of NaN.
                case MIDDLE -> bin.isPresent() && sell.isPresent() ? (bin.getAsDouble() + sell.getAsDouble()) / 2.0
                        : bin.orElse(sell.orElse(Double.NaN));
            };
        }
        return PriceService.lowestBin(itemId).orElse(Double.NaN);
    }

    private Component subLine() {
        if (quoteVenue().equals("auction")) {
            return Component.translatable("skyme.market.auctionLine",
                    Fmt.coins(quoteNumber("lbin")), Fmt.coins(quoteNumber("soldMedian")), (int) (Double.isNaN(quoteNumber("sold24h")) ? 0 : quoteNumber("sold24h")));
        }
        double bid = quoteNumber("bid");
        double ask = quoteNumber("ask");
        // The PriceService instant prices are used only when the quote has neither bid nor ask.
        if (Double.isNaN(bid) && Double.isNaN(ask)) {
            bid = PriceService.instantSellPrice(itemId).orElse(Double.NaN);
            ask = PriceService.instantBuyPrice(itemId).orElse(Double.NaN);
        }
        if (Double.isNaN(bid) && Double.isNaN(ask)) {
            final OptionalDouble bin = PriceService.lowestBin(itemId);
            return bin.isPresent() ? Component.translatable("skyme.market.lowestBin", Fmt.coins(bin.getAsDouble())) : Component.translatable("skyme.market.noPrice");
        }
        // The ask, or buy price, goes first and the bid second; either can still be NaN when only
        // one side is known.
        return Component.translatable("skyme.market.bazaarLine", Fmt.exact(ask), Fmt.exact(bid));
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this page; parent may be null.
        minecraft.gui.setScreen(parent);
    }
}
