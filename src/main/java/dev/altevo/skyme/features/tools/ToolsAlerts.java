package dev.altevo.skyme.features.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.AuctionBazaarConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * SkyMe Tools' behaviour while you play: background polling that posts
 * snipes and price alert fills in chat. Everything is gated by key, server
 * and setting.
 */
public final class ToolsAlerts {
    private ToolsAlerts() {
    }

    // Polls are counted in client ticks while a player is present.
    static final int CHECK_TICKS = 1200; // ~60s
    /**
     * The first poll comes after 200 more ticks, about 10 seconds at 20 ticks per second.
     */
    private static int ticks = 1_000; // starts close to the threshold so the first poll comes soon

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Ticks without a player don't advance the counter, so time spent outside a world
            // doesn't count toward a poll.
            if (client.player == null) return;
            // The poll fires on the tick the counter reaches 1200. After that it restarts from 0,
            // giving one poll per 1200 ticks.
            if (++ticks < CHECK_TICKS) return;
            ticks = 0;
            check();
        });
    }

    /** Poll whatever is switched on. Gated by key + server + the toggles. */
    static void check() {
        AuctionBazaarConfig.Tools tools = SkyMeConfigManager.get().auctionBazaar.tools;
        // After a 401 the polling stops until lastStatus is reset, which onKeyChanged does.
        if (!ToolsKey.isSet() || !SkyblockState.isOnSkyblock() || ToolsApi.keyRefused()) return;
        if (tools.snipeAlerts) fetchSnipes(); // posts the chat lines
        // The 50s cache TTL is under the 60s poll interval, so each background cycle normally
        // reaches the server. Failures are still recorded by ToolsApi for the status line.
        if (tools.priceAlertChat) ToolsApi.get("alerts", ToolsApi.params(), 50, ToolsAlerts::alerts, err -> {
        });
    }

    /**
     * One fetch of the deals feed. The UI uses {@link #wantSnipes} instead.
     */
    static void fetchSnipes() {
        AuctionBazaarConfig.Tools tools = SkyMeConfigManager.get().auctionBazaar.tools;
        if (!ToolsKey.isSet() || ToolsApi.keyRefused()) return;
        Map<String, String> params = ToolsApi.params();
        params.put("minProfit", Long.toString(Math.max(0L, tools.snipeMinProfit)));
        // This is stamped before the request, so the one-minute throttle in wantSnipes counts from
        // the attempt, failures included.
        lastFetch = System.currentTimeMillis();
        // Chat alerts render the deals immediately; otherwise just cache them
        // for the overlay (no chat noise).
        ToolsApi.get("market/deals", params, 50, json -> {
            // The toggle is read when the answer arrives, not when the request was made.
            if (SkyMeConfigManager.get().auctionBazaar.tools.snipeAlerts) {
                snipes(json);
            } else {
                remember(json);
            }
        }, err -> {
        });
    }

    /**
     * The overlay's on-demand fetch: at most once a minute.
     */
    static void wantSnipes() {
        // 60_000 ms is one minute.
        if (System.currentTimeMillis() - lastFetch < 60_000) return;
        fetchSnipes();
    }

    /** The last deals fetch, shared by the chat alerts and the overlay. Reading
     *  is free; the network call is {@link #wantSnipes} or a background cycle. */
    public static List<Snipe> currentSnipes() {
        return latest;
    }

    /** One row of the newest deals fetch: enough to find it again cheaply. */
    public record Snipe(String search, double low, @Nullable String seller, @Nullable String auction) {
    }

    public static void setSnipesForTesting(List<Snipe> deals) {
        latest = List.copyOf(deals);
        lastFetch = System.currentTimeMillis();
        generation++;
    }

    /** The chat line for one deal, for the layout regression tests. */
    public static Component snipeLineForTesting(JsonObject d) {
        return snipeLine(d);
    }

    /** The command a deal's search button would run. */
    public static String snipeCommandForTesting(JsonObject d) {
        return snipeCommand(d);
    }


    /** Keep one fetch's rows for the overlay. */
    private static void remember(JsonElement body) {
        List<Snipe> fresh = new ArrayList<>();
        for (JsonObject d : ToolsTabs.objects(body)) {
            double low = ToolsTabs.num(d, "low");
            String search = ToolsTabs.text(d, "search");
            // As a fallback, the display name is used with the " (recombobulated)" suffix
            // stripped. Rows without a search text or a price are dropped.
            if (search.isEmpty()) search = ToolsTabs.text(d, "name").replace(" (recombobulated)", "");
            if (search.isEmpty() || Double.isNaN(low)) continue;
            String seller = ToolsTabs.text(d, "sellerName");
            String auction = ToolsTabs.text(d, "auction");
            // The seller is kept only in the username charset (1 to 16 characters). The auction is
            // kept only as 32 to 36 lowercase hex digits and hyphens. Otherwise each is null.
            fresh.add(new Snipe(search, low,
                    seller.matches("[A-Za-z0-9_]{1,16}") ? seller : null,
                    auction.matches("[0-9a-f-]{32,36}") ? auction : null));
        }
        // The list is swapped out rather than mutated, so a list already returned by currentSnipes
        // does not change under its reader.
        latest = List.copyOf(fresh);
        generation++;
    }

    /** Bumped by each new answer: the overlay rebuilds its rows on change. */
    static int generation() { return generation; }

    /** Deals already seen, keyed by item key and rounded lowest price, dated
     *  so entries expire after {@link #REPEAT_MS}. */
    private static final Map<String, Long> SHOWN = new HashMap<>();
    /** True once the first deals cycle has run: that cycle seeds SHOWN without
     *  posting. */
    private static boolean snipesPrimed = false;
    /** Alert ids already told about. */
    private static final Set<String> FIRED = new HashSet<>();
    private static boolean alertsPrimed = false;
    /** The latest deals fetch, kept whether or not a chat poll produced it, so
     *  the overlay reads it instead of polling on its own. */
    private static List<Snipe> latest = List.of();
    private static int generation = 0;

    /** Cap on how many deals one cycle posts, so a crowded board can't flood
     *  chat. */
    static final int MAX_LINES = 3;
    /**
     * 30 minutes, 1,800,000 ms.
     */
    static final long REPEAT_MS = 30L * 60_000;
    private static long lastFetch = 0;

    /** Tests feed an {@code /api/mod/market/deals} answer straight in. */
    public static int snipes(JsonElement body) {
        // The overlay cache is refreshed first, even when nothing gets posted.
        remember(body);
        long now = System.currentTimeMillis();
        // Entries older than REPEAT_MS are dropped, so an unchanged deal can be posted again after
        // 30 minutes.
        SHOWN.values().removeIf(seen -> now - seen > REPEAT_MS);
        int posted = 0;
        for (JsonObject d : ToolsTabs.objects(body)) {
            String key = ToolsTabs.text(d, "key");
            double low = ToolsTabs.num(d, "low");
            if (key.isEmpty() || Double.isNaN(low)) continue;
            // The same item at a new price is a new deal. For example, key "K" with low 1499.6
            // dedupes as "K@1500".
            String dedupe = key + "@" + Math.round(low);
            if (SHOWN.containsKey(dedupe)) continue;
            SHOWN.put(dedupe, now);
            // The first cycle seeds without posting: pre-existing deals are not
            // news. Later cycles post their first few.
            if (!snipesPrimed || posted >= MAX_LINES) continue;
            posted++;
            SkyMe.message(snipeLine(d));
        }
        // This is set even when the answer held no rows, so an empty first answer ends the silent
        // seeding.
        snipesPrimed = true;
        return posted;
    }

    static Component snipeLine(JsonObject d) {
        String search = ToolsTabs.text(d, "name");
        String cmd = snipeCommand(d);
        double medianVal = ToolsTabs.num(d, "median");
        double secondVal = ToolsTabs.num(d, "second");
        // The runner-up ask gets a hover explaining it; only the search word
        // carries the command.
        MutableComponent runnerUp = Component.literal(Double.isNaN(secondVal) ? "?" : ToolsTabs.coins(secondVal))
                .withStyle(s -> s.withColor(ChatFormatting.GRAY)
                        .withHoverEvent(new HoverEvent.ShowText(
                                Component.translatable("skyme.tools.snipe.lbin.hover"))));
        MutableComponent line = Component.translatable("skyme.tools.snipe.line",
                ToolsTabs.named(search, ToolsTabs.text(d, "tier")),
                ToolsTabs.coinsC(ToolsTabs.num(d, "low")),
                Component.literal(ToolsTabs.coins(medianVal)).withStyle(ChatFormatting.GRAY),
                runnerUp,
                ToolsTabs.profit(ToolsTabs.num(d, "profit"))).withStyle(ChatFormatting.GRAY);
        line.append(" ").append(Component.translatable("skyme.tools.snipe.search").withStyle(s -> s.withColor(ChatFormatting.AQUA)
                .withClickEvent(CommandLinks.click(cmd))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("/" + cmd)))));
        // A seller link only for a name in the Minecraft username charset.
        String seller = ToolsTabs.text(d, "sellerName");
        if (seller.matches("[A-Za-z0-9_]{1,16}")) {
            String visit = "ah " + seller;
            line.append(" ").append(Component.translatable("skyme.tools.snipe.seller").withStyle(s -> s.withColor(ChatFormatting.GOLD)
                    .withClickEvent(CommandLinks.click(visit))
                    .withHoverEvent(new HoverEvent.ShowText(Component.translatable("skyme.tools.snipe.seller.hover", seller, "/" + visit)))));
        }
        return line;
    }

    /** The command a snipe row's search button runs (configurable: search,
     *  the auction itself, or the seller's auctions). The auction and seller
     *  variants fall back to the search when there's no valid id or name. */
    static String snipeCommand(JsonObject d) {
        String search = ToolsTabs.text(d, "search");
        if (search.isEmpty()) search = ToolsTabs.text(d, "name").replace(" (recombobulated)", "");
        String seller = ToolsTabs.text(d, "sellerName");
        String auction = ToolsTabs.text(d, "auction");
        // No default branch, so a new snipeButton constant must get its own case here.
        return switch (SkyMeConfigManager.get().auctionBazaar.tools.snipeButton) {
            case SEARCH -> "ahs " + search;
            case AUCTION -> auction.matches("[0-9a-f-]{32,36}") ? "viewauction " + auction : "ahs " + search;
            case SELLER -> seller.matches("[A-Za-z0-9_]{1,16}") ? "ah " + seller : "ahs " + search;
        };
    }

    /** Tests feed an {@code /api/mod/alerts} answer straight in. */
    public static int alerts(JsonElement body) {
        // A non-object answer posts nothing and leaves the alerts unprimed.
        if (!body.isJsonObject()) return 0;
        // Without quotes the label falls back to the item slug.
        JsonObject quoteMap = body.getAsJsonObject().get("quotes") instanceof JsonObject o ? o : new JsonObject();
        int posted = 0;
        for (JsonObject a : ToolsTabs.objects(body.getAsJsonObject().get("alerts"))) {
            double fired = ToolsTabs.num(a, "fired");
            if (Double.isNaN(fired)) continue;
            // The same alert id with a different fired value counts as a new firing.
            String id = ToolsTabs.text(a, "id") + "@" + Math.round(fired);
            // The id is recorded before the priming check, so the first cycle only seeds FIRED.
            if (!FIRED.add(id)) continue;
            if (!alertsPrimed) continue; // first cycle: already-fired alerts are history
            String slug = ToolsTabs.text(a, "item");
            JsonObject q = quoteMap.get(slug) instanceof JsonObject o ? o : new JsonObject();
            String label = ToolsTabs.text(q, "name");
            if (label.isEmpty()) label = slug;
            String field = ToolsTabs.alertField(ToolsTabs.text(a, "field"));
            String op = ToolsTabs.alertOp(ToolsTabs.text(a, "op"));
            // An unknown field or op is skipped, but its id stays in FIRED, so it is not retried.
            if (field == null || op == null) continue;
            MutableComponent cond = Component.translatable("skyme.tools.alert." + field + "." + op,
                    ToolsTabs.coins(ToolsTabs.num(a, "price")));
            line(Component.literal(label).withStyle(ChatFormatting.WHITE), cond);
            posted++;
        }
        alertsPrimed = true;
        return posted;
    }

    private static void line(MutableComponent item, MutableComponent condition) {
        SkyMe.message(Component.translatable("skyme.tools.alert.line", item, condition).withStyle(ChatFormatting.YELLOW));
    }

    /** Test-only: forget posting history between cases. */
    public static void resetForTesting() {
        SHOWN.clear();
        FIRED.clear();
        snipesPrimed = false;
        alertsPrimed = false;
        latest = List.of();
        lastFetch = 0;
        generation++;
        ticks = 0;
    }
}
