package dev.altevo.skyme.features.misc.skyhannidata;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.SkyblockState;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Bazaar price cache: fetched from the Hypixel bazaar API every 2 minutes (failures retry sooner and
 * leave the cache unchanged). Listeners run after every successful fetch so those pieces re-evaluate.
 */
public final class MiscBazaar {
    /**
     * Only the JSON fields read by process, orderBooks, summary and isEmptyQuickStatus are used
     * from this response.
     */
    private static final String URL = "https://api.hypixel.net/v2/skyblock/bazaar";
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final AtomicBoolean FETCHING = new AtomicBoolean(false);
    // Each needed piece's condition: at least one true re-arms the fetching.
    private static final List<BooleanSupplier> NEEDED = new ArrayList<>();
    // item id → { buy (insta-buy / buy order, low), sell (insta-sell / sell offer, high) }
    private static volatile Map<String, double[]> prices = Map.of();
    // item id → { buyOffers, sellOffers }, each an array of { amount, pricePerUnit } (best price first)
    private static volatile Map<String, double[][][]> orderBooks = Map.of();
    // Test injections (see setPriceForTesting/setOrderBookForTesting) kept OUTSIDE prices/orderBooks so they
    // survive every periodic fetch. Merged into the view on every fetch.
    private static final Map<String, double[]> TEST_PRICES = new ConcurrentHashMap<>();
    private static final Map<String, double[][][]> TEST_ORDER_BOOKS = new ConcurrentHashMap<>();
    private static volatile long nextFetchTime = 0L;
    private static int failedAttempts = 0;
    private static boolean initialized = false;
    private static int ticks = 0;

    private MiscBazaar() {
    }

    /** Registers a gate ({@code true} = wants bazaar data). Fetches every 2 minutes, but only while someone wants it. */
    public static synchronized void init(BooleanSupplier needed) {
        NEEDED.add(needed);
        if (initialized) return;
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Client ticks run 20 times a second, so the gate, Hypixel and schedule checks below
            // run about once a second.
            if (++ticks % 20 != 0) return; // cheap once-a-second check
            if (!SkyblockState.isOnHypixel() || System.currentTimeMillis() < nextFetchTime) return;
            boolean want = false;
            for (BooleanSupplier needs : NEEDED) want |= needs.getAsBoolean();
            // Nobody's gate is open → do nothing and leave nextFetchTime unchanged, so the fetch happens as
            // soon as something flips on (at most a second after).
            if (!want) return;
            // Runs on the common pool so the blocking HTTP call stays off the client thread.
            // Overlapping starts are dropped by FETCHING in fetch.
            CompletableFuture.runAsync(MiscBazaar::fetch);
        });
    }

    /** The current price (insta-buy = low, insta-sell = high), or null if not known yet. */
    public static @Nullable Double price(String internalName, boolean buy) {
        double[] p = prices.get(internalName);
        return p == null ? null : (buy ? p[0] : p[1]);
    }

    /**
     * The real cost of buying `quantity` of an item, walking the live order book (best price first)
     * instead of the naive lowest-price × quantity that {@link #price} gives. That naive estimate is
     * wrong whenever the cheapest units run out before the quantity does. Returns null if there isn't enough tracked volume in the book to cover `quantity`,
     * so the caller can skip (never guess) the item.
     */
    public static @Nullable Double priceOfAvailableOrders(String internalName, long quantity, boolean buy) {
        double[][][] book = orderBooks.get(internalName);
        if (book == null) return null;
        // Index 0 is built from buy_summary and index 1 from sell_summary, in the order the API
        // lists the levels.
        double[][] levels = book[buy ? 0 : 1];
        long remaining = quantity;
        double cost = 0.0;
        for (double[] level : levels) {
            // Example: levels {100, 5.0}, {50, 6.0} and quantity 120 take 100 × 5.0 + 20 × 6.0 =
            // 620.0. A quantity of 0 returns 0.0, even for an empty book. Fractional amounts are
            // truncated by the cast.
            long take = Math.min((long) level[0], remaining);
            cost += take * level[1];
            remaining -= take;
            if (remaining <= 0) break;
        }
        if (remaining > 0) return null; // not enough tracked volume to buy this many
        return cost;
    }

    /** Test hook: install a discountable order book (one buy + one sell level). */
    public static void setOrderBookForTesting(String internalName, double buyAmount, double buyPricePerUnit,
                                              double sellAmount, double sellPricePerUnit) {
        // Copy, modify, then publish the whole map, so readers of the volatile field see either
        // the old map or the new one, never a partial one.
        Map<String, double[][][]> next = new HashMap<>(orderBooks);
        double[][][] book = new double[][][]{{{buyAmount, buyPricePerUnit}}, {{sellAmount, sellPricePerUnit}}};
        next.put(internalName, book);
        TEST_ORDER_BOOKS.put(internalName, book);
        orderBooks = next;
    }

    /** Whether any prices are loaded at all. */
    public static boolean hasData() {
        return !prices.isEmpty();
    }

    /** Test hook: inject a price with no network. */
    public static void setPriceForTesting(String internalName, double buy, double sell) {
        Map<String, double[]> next = new HashMap<>(prices);
        double[] pair = new double[]{buy, sell};
        next.put(internalName, pair);
        TEST_PRICES.put(internalName, pair);
        prices = next;
    }

    private static void fetch() {
        // Only one fetch at a time. A second caller returns at once, without touching the
        // schedule.
        if (!FETCHING.compareAndSet(false, true)) return;
        // Set before the request, so ticks during a slow request see the next fetch as not yet
        // due. The catch block overwrites this on failure.
        nextFetchTime = System.currentTimeMillis() + Duration.ofMinutes(2).toMillis();
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(URL))
                    .timeout(Duration.ofSeconds(30)).header("User-Agent", "SkyMe/" + SkyMe.VERSION).GET().build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            if (!root.has("success") || !root.get("success").getAsBoolean()) throw new IllegalStateException("success=false");
            Map<String, double[]> fetched = process(root.getAsJsonObject("products"));
            Map<String, double[][][]> fetchedBooks = orderBooks(root.getAsJsonObject("products"));
            // Injected test entries override fetched entries with the same id.
            if (!TEST_PRICES.isEmpty()) fetched.putAll(TEST_PRICES);
            if (!TEST_ORDER_BOOKS.isEmpty()) fetchedBooks.putAll(TEST_ORDER_BOOKS);
            prices = fetched;
            orderBooks = fetchedBooks;
            failedAttempts = 0;
            // Listeners run on the client thread. LISTENERS is a plain list and is only iterated
            // there.
            Minecraft.getInstance().execute(MiscBazaar::fireUpdated);
        } catch (InterruptedException e) {
            // An interrupt counts as no failure and keeps the 2-minute schedule set above.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            failedAttempts++;
            // Failures 1–3 retry after 15 s. From the 4th on, the delay is 15 min. A success
            // resets the count.
            nextFetchTime = System.currentTimeMillis() + (failedAttempts <= 3 ? Duration.ofSeconds(15) : Duration.ofMinutes(15)).toMillis();
            SkyMe.LOGGER.warn("[SkyMe] Failed fetching bazaar price data from hypixel ({} attempts): {}", failedAttempts, e.toString());
        } finally {
            FETCHING.set(false);
        }
    }

    private static final List<Runnable> LISTENERS = new ArrayList<>();

    /** Registers a listener run (on the client thread) after every successful fetch. */
    public static void onUpdated(Runnable listener) {
        LISTENERS.add(listener);
    }

    private static void fireUpdated() {
        for (Runnable listener : LISTENERS) {
            try {
                listener.run();
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Bazaar listener failed", e);
            }
        }
    }

    private static Map<String, double[]> process(JsonObject products) {
        Map<String, double[]> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : products.entrySet()) {
            JsonObject product = e.getValue().getAsJsonObject();
            // Skip bazaar items nobody is trading right now (no recent volume/orders on either side).
            if (isEmptyQuickStatus(product.getAsJsonObject("quick_status"))) continue;
            double buy = 0;
            boolean hasBuy = false;
            for (JsonElement b : product.getAsJsonArray("buy_summary")) {
                double p = b.getAsJsonObject().get("pricePerUnit").getAsDouble();
                // Lowest pricePerUnit across buy_summary. An item with no buy levels keeps 0, and
                // likewise for sell below.
                buy = hasBuy ? Math.min(buy, p) : p;
                hasBuy = true;
            }
            double sell = 0;
            boolean hasSell = false;
            for (JsonElement s : product.getAsJsonArray("sell_summary")) {
                double p = s.getAsJsonObject().get("pricePerUnit").getAsDouble();
                // Highest pricePerUnit across sell_summary.
                sell = hasSell ? Math.max(sell, p) : p;
                hasSell = true;
            }
            map.put(e.getKey(), new double[]{buy, sell});
        }
        return map;
    }

    /** Full order books (every level, best price first), built from the same response as {@link #process}. */
    private static Map<String, double[][][]> orderBooks(JsonObject products) {
        Map<String, double[][][]> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : products.entrySet()) {
            JsonObject product = e.getValue().getAsJsonObject();
            // Same skip rule as process, so fetched prices and order books cover the same item
            // ids.
            if (isEmptyQuickStatus(product.getAsJsonObject("quick_status"))) continue;
            map.put(e.getKey(), new double[][][]{
                    summary(product, "buy_summary"), summary(product, "sell_summary")});
        }
        return map;
    }

    private static double[][] summary(JsonObject product, String key) {
        JsonArray arr = product.getAsJsonArray(key);
        // A missing side becomes an empty level list, so priceOfAvailableOrders returns null for
        // any positive quantity on it.
        if (arr == null) return new double[0][];
        double[][] levels = new double[arr.size()][];
        for (int i = 0; i < arr.size(); i++) {
            JsonObject o = arr.get(i).getAsJsonObject();
            levels[i] = new double[]{o.get("amount").getAsDouble(), o.get("pricePerUnit").getAsDouble()};
        }
        return levels;
    }

    private static boolean isEmptyQuickStatus(@Nullable JsonObject quick) {
        if (quick == null) return true;
        String[] keys = {"sellPrice", "sellVolume", "sellMovingWeek", "sellOrders",
                "buyPrice", "buyVolume", "buyMovingWeek", "buyOrders"};
        for (String key : keys) {
            JsonElement e = quick.get(key);
            // Any non-zero listed field marks the item as traded. A missing field counts as zero.
            if (e != null && e.getAsDouble() != 0) return false;
        }
        return true;
    }
}
