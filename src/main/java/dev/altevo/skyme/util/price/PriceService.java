package dev.altevo.skyme.util.price;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ItemsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.tooltip.AccessoriesHelper;
import dev.altevo.skyme.util.SkyblockState;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleMaps;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Downloads and holds the SkyBlock price data shown on tooltips (NPC, bazaar, auction, motes,
 * museum and more), plus the Hypixel items resource.
 *
 * <p>Every source whose features are enabled is refreshed once a minute. Listeners can subscribe
 * to be told after each refresh.
 */
public final class PriceService {
	private static final String BAZAAR_URL = "https://api.hypixel.net/v2/skyblock/bazaar";
	private static final String ITEMS_URL = "https://api.hypixel.net/v2/resources/skyblock/items";
	private static final String NPC_FALLBACK_URL = "https://gitapi.hysky.de/npcprice.json";
	private static final int REFRESH_TICKS = 1200;
	private static final HttpClient HTTP = HttpClient.newBuilder()
		.connectTimeout(Duration.ofSeconds(10))
		.followRedirects(HttpClient.Redirect.NORMAL)
		.build();
	/**
	 * Each download and lookup gets its own virtual thread.
	 */
	private static final ExecutorService EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();
	private static final Map<Source, List<BooleanSupplier>> EXTRA_DEMAND = new EnumMap<>(Source.class);
	private static final List<Runnable> UPDATE_LISTENERS = new CopyOnWriteArrayList<>();
	/**
	 * Only read and written inside the synchronized download method.
	 */
	private static final Map<Source, CompletableFuture<Void>> RUNNING = new EnumMap<>(Source.class);
	private static final Map<Source, Long> HASHES = new ConcurrentHashMap<>();
	private static volatile @Nullable Object2DoubleMap<String> npc;
	private static volatile @Nullable Map<String, BazaarProduct> bazaar;
	private static volatile Map<String, OrderBook> orderBooks = Map.of();
	private static volatile Supplier<Set<String>> orderBookProducts = Set::of;
	private static volatile @Nullable Object2DoubleMap<String> instantBuy;
	private static volatile @Nullable Object2DoubleMap<String> instantSell;
	private static volatile @Nullable Object2DoubleMap<String> lowestBins;
	private static volatile @Nullable Object2DoubleMap<String> oneDayAverage;
	private static volatile @Nullable Object2DoubleMap<String> threeDayAverage;
	private static volatile @Nullable Object2IntMap<String> motes;
	private static volatile @Nullable Map<String, String> museum;
	private static volatile @Nullable JsonObject accessories;
	private static volatile @Nullable Object2DoubleMap<String> george;
	private static volatile @Nullable Map<String, String> color;
	private static volatile @Nullable JsonArray skyblockItems;
	private static final List<Consumer<JsonArray>> ITEMS_LISTENERS = new CopyOnWriteArrayList<>();
	/**
	 * ticks and minute are only touched from the client tick callback.
	 */
	private static int ticks = 0;
	private static int minute = 0;
	private static volatile boolean sentNullWarning = false;
	private static volatile boolean npcAttempted = false;

	private PriceService() {
	}

	/**
	 * Registers the price refresh timer and starts downloading the Hypixel items resource.
	 */
	public static void init() {
		ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
			// This fires on the first tick and then every 1,200 ticks, which is once a minute at
			// 20 ticks per second.
			if (ticks++ % REFRESH_TICKS != 0) return;
			try {
				refresh();
			} catch (Exception e) {
				ItemsErrors.log("Price refresh", e);
			}
		});
		downloadItemsResource();
	}

	/**
	 * Downloads the Hypixel items resource and hands it to the listeners.
	 */
	private static void downloadItemsResource() {
		CompletableFuture.runAsync(() -> {
			try {
				HttpResponse<String> response = send(ITEMS_URL, false);
				if (response.statusCode() != 200) {
					SkyMe.LOGGER.warn("[SkyMe] Failed to load SkyBlock items data (HTTP {})", response.statusCode());
					return;
				}
				// The resource is fetched only once, from init. A non-200 status or a missing
				// "items" array leaves it unset, and listeners are then never called.
				JsonArray items = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("items");
				if (items == null) return;
				// Holding this lock both to publish the items and to call the listeners means a
				// listener added at the same moment by onItemsResource gets the items exactly
				// once: either from this loop or from its own immediate call.
				synchronized (ITEMS_LISTENERS) {
					skyblockItems = items;
					// The NPC download was already tried and left nothing, so take the prices from the items.
					if (npc == null && !testDataInstalled && !HASHES.containsKey(Source.NPC) && npcAttempted)
						npc = npcPricesFromItems(items);
					for (Consumer<JsonArray> listener : ITEMS_LISTENERS) callItemsListener(listener, items);
				}
			} catch (Exception e) {
				SkyMe.LOGGER.error("[SkyMe] Failed to load SkyBlock items data from the Hypixel API!", e);
			}
		}, EXECUTOR);
	}

	/** Runs the listener when the resource is loaded, or right away if it's already loaded. */
	public static void onItemsResource(Consumer<JsonArray> listener) {
		synchronized (ITEMS_LISTENERS) {
			ITEMS_LISTENERS.add(listener);
			JsonArray items = skyblockItems;
			// A late listener runs on the executor, not on the caller's thread.
			if (items != null) EXECUTOR.execute(() -> callItemsListener(listener, items));
		}
	}

	private static void callItemsListener(Consumer<JsonArray> listener, JsonArray items) {
		try {
			listener.accept(items);
		} catch (Exception e) {
			SkyMe.LOGGER.error("[SkyMe] SkyBlock items data listener failed", e);
		}
	}

	/**
	 * Registers an extra condition under which the source is downloaded, besides its tooltip
	 * toggles.
	 */
	public static void addDemand(Source source, BooleanSupplier demand) {
		synchronized (EXTRA_DEMAND) {
			EXTRA_DEMAND.computeIfAbsent(source, s -> new ArrayList<>()).add(demand);
		}
	}

	/** Runs the listener on the client thread after each refresh. */
	public static void onUpdate(Runnable listener) {
		UPDATE_LISTENERS.add(listener);
	}

	/**
	 * Starts the downloads of every source that is needed. Off SkyBlock only the first refresh
	 * downloads anything.
	 */
	private static void refresh() {
		if (testDataInstalled) return;
		// minute only counts refreshes that went ahead, so off SkyBlock only the very first
		// refresh downloads. Resetting the flag lets the not-loaded warning be logged again.
		if (!SkyblockState.isOnSkyblock() && 0 < minute) {
			sentNullWarning = false;
			return;
		}
		// Every 60th refresh that goes ahead, about once an hour, the not-loaded warning may be
		// logged once more.
		if (++minute % 60 == 0) sentNullWarning = false;
		List<CompletableFuture<Void>> downloads = new ArrayList<>();
		for (Source source : Source.values()) {
			if (isDataEnabled(source)) downloads.add(download(source));
		}
		// Listeners run on the client thread, and only after all of this refresh's downloads have
		// finished. If any of those futures fails, the listeners are skipped and only the error is
		// logged.
		CompletableFuture.allOf(downloads.toArray(CompletableFuture<?>[]::new))
			.thenRunAsync(() -> UPDATE_LISTENERS.forEach(listener -> {
				try {
					listener.run();
				} catch (Exception e) {
					SkyMe.LOGGER.error("[SkyMe] Price update listener failed", e);
				}
			}), Minecraft.getInstance())
			.exceptionally(e -> {
				SkyMe.LOGGER.error("[SkyMe] Encountered unknown error while downloading price data", e);
				return null;
			});
	}

	private static boolean isDataEnabled(Source source) {
		ItemsConfig items = SkyMeConfigManager.get().items;
		ItemsConfig.Tooltips t = items.tooltips;
		ItemsConfig.DungeonProfit profit = items.dungeonProfit;
		boolean dungeon = profit.enableProfitCalculator
			|| profit.croesusProfit
			|| profit.sbaDungeonProfitOverlay;
		boolean enabled = switch (source) {
			case NPC -> t.npcPrice;
			case BAZAAR -> t.bazaarPrice || dungeon || t.essenceCost || t.estimatedValue;
			case LOWEST_BINS -> t.lowestBin || dungeon;
			case ONE_DAY_AVERAGE -> t.avgBin && t.avg != ItemsConfig.Average.THREE_DAY;
			// && binds tighter than ||, so estimatedValue alone is enough to enable this source.
			case THREE_DAY_AVERAGE -> t.avgBin && t.avg != ItemsConfig.Average.ONE_DAY || t.estimatedValue;
			// Motes are fetched only while in the rift.
			case MOTES -> t.motesPrice && SkyblockState.isOnSkyblock() && SkyblockState.mode().equals("rift");
			case MUSEUM -> t.museumInfo;
			case ACCESSORIES -> t.accessoriesHelper;
			case GEORGE -> t.georgePrice;
			case COLOR -> t.exoticTooltip;
		};
		if (enabled) return true;
		synchronized (EXTRA_DEMAND) {
			// The extra suppliers are called while the lock is held, on every refresh.
			for (BooleanSupplier extra : EXTRA_DEMAND.getOrDefault(source, List.of())) {
				if (extra.getAsBoolean()) return true;
			}
		}
		return false;
	}

	/**
	 * Downloads the data and parses it.
	 *
	 * <p>A download already in progress is shared so nobody runs two of the same.
	 */
	public static synchronized CompletableFuture<Void> download(Source source) {
		CompletableFuture<Void> running = RUNNING.get(source);
		// Callers get a copy, so completing or cancelling what they hold doesn't touch the shared
		// download that other callers wait on.
		if (running != null && !running.isDone()) return running.copy();
		CompletableFuture<Void> download = CompletableFuture.runAsync(() -> run(source), EXECUTOR);
		RUNNING.put(source, download);
		return download.copy();
	}

	private static void run(Source source) {
		boolean ok = runOnce(source);
		// This is set after every NPC attempt, whether it succeeded or not, before the fallback
		// runs.
		if (source == Source.NPC) npcAttempted = true;
		if (!ok && source == Source.NPC && !testDataInstalled) npcFallback();
	}

	private static boolean runOnce(Source source) {
		try {
			if (source.cacheable) {
				HttpHeaders headers = send(source.url, true).headers();
				// A missing header counts as an empty string, whose hash is 0, so with neither
				// header the hash is always 0 and a loaded source is never fetched again. Two
				// different header pairs can also add up to the same sum, which then also counts
				// as unchanged.
				long hash = headers.firstValue("ETag").orElse("").hashCode()
					+ headers.firstValue("Last-Modified").orElse("").hashCode();
				Long old = HASHES.get(source);
				if (old != null && old == hash && hasData(source)) return true;
				// The hash is stored before the GET. Every failure path below removes it, so a
				// failed download is retried on the next refresh instead of being skipped as
				// unchanged.
				HASHES.put(source, hash);
			}
			// Cacheable sources cost two requests: the HEAD above and this GET.
			HttpResponse<String> response = send(source.url, false);
			String body = response.body();
			if (response.statusCode() != 200) {
				SkyMe.LOGGER.warn("[SkyMe] Failed to download {} price data (HTTP {})", source, response.statusCode());
				HASHES.remove(source);
				return false;
			}
			// An HTML page sent with status 200 is rejected before the JSON parser sees it.
			if (body.trim().startsWith("<!DOCTYPE") || body.trim().startsWith("<html")) {
				SkyMe.LOGGER.warn("[SkyMe] Received HTML content for {}. Expected JSON.", source.url);
				HASHES.remove(source);
				return false;
			}
			JsonElement json = JsonParser.parseString(body);
			// Test price data got slotted in between the HTTP request and this, don't override it.
			if (testDataInstalled) return true;
			switch (source) {
				case NPC -> npc = parseDoubles(json);
				case BAZAAR -> {
					// Everything is parsed into locals before any field is set, so a parse error
					// leaves the previous bazaar data in place. The four writes are separate, so a
					// reader may briefly see the new products with the old instant prices or order
					// books.
					Map<String, BazaarProduct> products = parseBazaar(json.getAsJsonObject());
					Object2DoubleMap<String> instantBuy = parseInstantPrices(json.getAsJsonObject(),
						"buy_summary", true);
					Object2DoubleMap<String> instantSell = parseInstantPrices(json.getAsJsonObject(),
						"sell_summary", false);
					Map<String, OrderBook> orderBooks = parseOrderBooks(json.getAsJsonObject(),
						orderBookProducts.get());
					bazaar = products;
					PriceService.instantBuy = instantBuy;
					PriceService.instantSell = instantSell;
					PriceService.orderBooks = orderBooks;
				}
				case LOWEST_BINS -> lowestBins = parseDoubles(json);
				case ONE_DAY_AVERAGE -> oneDayAverage = parseDoubles(json);
				case THREE_DAY_AVERAGE -> threeDayAverage = parseDoubles(json);
				case MOTES -> motes = parseInts(json);
				case MUSEUM -> museum = parseStrings(json);
				case ACCESSORIES -> setAccessories(json.getAsJsonObject());
				case GEORGE -> george = parseDoubles(json);
				case COLOR -> color = parseStrings(json);
				default -> {}
			}
			return true;
		} catch (Exception e) {
			SkyMe.LOGGER.warn("[SkyMe] Failed to download {} price data!", source.url, e);
			HASHES.remove(source); // Forget the hash so the next refresh downloads again.
			return false;
		}
	}

	/**
	 * Fallback for when the NPC price download fails: first a static copy of the prices, then
	 * the npc_sell_price values of the Hypixel items resource, if that is loaded.
	 */
	private static void npcFallback() {
		try {
			HttpResponse<String> response = send(NPC_FALLBACK_URL, false);
			// The fallback body must start with "{". Otherwise the items resource is tried next.
			if (response.statusCode() == 200 && response.body().trim().startsWith("{")) {
				npc = parseDoubles(JsonParser.parseString(response.body()));
				SkyMe.LOGGER.info("[SkyMe] NPC prices loaded from the fallback {}", NPC_FALLBACK_URL);
				return;
			}
		} catch (Exception e) {
			SkyMe.LOGGER.warn("[SkyMe] NPC price fallback {} failed", NPC_FALLBACK_URL, e);
		}
		JsonArray items = skyblockItems;
		// This is skipped if NPC prices turned up in the meantime, and also if the items resource
		// isn't loaded yet.
		if (items != null && npc == null) {
			npc = npcPricesFromItems(items);
			SkyMe.LOGGER.info("[SkyMe] NPC prices taken from Hypixel's items resource");
		}
	}

	/** Reads the npc_sell_price of each item in the Hypixel items resource. */
	static Object2DoubleMap<String> npcPricesFromItems(JsonArray items) {
		Object2DoubleOpenHashMap<String> prices = new Object2DoubleOpenHashMap<>();
		for (JsonElement element : items) {
			if (!element.isJsonObject()) continue;
			JsonObject item = element.getAsJsonObject();
			// Items without an ID, or whose price isn't a primitive, are left out.
			if (!item.has("id") || !item.has("npc_sell_price")
				|| !item.get("npc_sell_price").isJsonPrimitive()) continue;
			prices.put(item.get("id").getAsString(), item.get("npc_sell_price").getAsDouble());
		}
		return Object2DoubleMaps.unmodifiable(prices);
	}

	public static Object2DoubleMap<String> npcPricesFromItemsForTesting(JsonArray items) {
		return npcPricesFromItems(items);
	}

	/**
	 * Every request has a 20 second timeout, on top of the client's 10 second connect timeout.
	 */
	private static HttpResponse<String> send(String url, boolean head) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
			.timeout(Duration.ofSeconds(20))
			.header("Accept", "application/json")
			.header("User-Agent", "SkyMe/" + SkyMe.VERSION);
		HttpRequest built = head
			? request.method("HEAD", HttpRequest.BodyPublishers.noBody()).build()
			: request.GET().build();
		return HTTP.send(built, HttpResponse.BodyHandlers.ofString());
	}

	static Object2DoubleMap<String> parseDoubles(JsonElement data) {
		Object2DoubleOpenHashMap<String> ids = new Object2DoubleOpenHashMap<>();
		for (var id : data.getAsJsonObject().entrySet()) {
			// Values that aren't numbers are skipped, not stored as 0.
			if (id.getValue().isJsonPrimitive() && id.getValue().getAsJsonPrimitive().isNumber())
				ids.put(id.getKey(), id.getValue().getAsDouble());
		}
		return Object2DoubleMaps.unmodifiable(ids);
	}

	static Object2IntMap<String> parseInts(JsonElement data) {
		Object2IntOpenHashMap<String> ids = new Object2IntOpenHashMap<>();
		for (var id : data.getAsJsonObject().entrySet()) {
			if (id.getValue().isJsonPrimitive() && id.getValue().getAsJsonPrimitive().isNumber())
				ids.put(id.getKey(), id.getValue().getAsInt());
		}
		return Object2IntMaps.unmodifiable(ids);
	}

	static Map<String, String> parseStrings(JsonElement data) {
		Map<String, String> ids = new HashMap<>();
		for (var id : data.getAsJsonObject().entrySet()) {
			// Any primitive is kept, so numbers and booleans are stored as their string form.
			if (id.getValue().isJsonPrimitive()) ids.put(id.getKey(), id.getValue().getAsString());
		}
		return Map.copyOf(ids);
	}

	public static Map<String, BazaarProduct> parseBazaar(JsonObject json) {
		Map<String, BazaarProduct> products = new HashMap<>();
		JsonObject list = json.getAsJsonObject("products");
		if (list == null) return Map.of();
		for (var product : list.entrySet()) {
			// A product that isn't an object throws here, and the whole bazaar download then
			// fails.
			JsonObject data = product.getValue().getAsJsonObject();
			OptionalDouble buyPrice = OptionalDouble.empty();
			OptionalDouble sellPrice = OptionalDouble.empty();
			JsonArray summary = data.getAsJsonArray("sell_summary");
			if (summary != null) {
				for (JsonElement element : summary) {
					double order = element.getAsJsonObject().get("pricePerUnit").getAsDouble();
					// The sell price is the highest pricePerUnit in sell_summary. Example: 10.5,
					// 12 and 11 give 12. quick_status is only used when the summary has no orders.
					if (sellPrice.isEmpty() || order > sellPrice.getAsDouble())
						sellPrice = OptionalDouble.of(order);
				}
			}
			long buyVolume = 0, sellVolume = 0;
			JsonObject quick = data.getAsJsonObject("quick_status");
			if (quick != null) {
				if (quick.has("buyPrice"))
					buyPrice = OptionalDouble.of(quick.get("buyPrice").getAsDouble());
				if (sellPrice.isEmpty() && quick.has("sellPrice"))
					sellPrice = OptionalDouble.of(quick.get("sellPrice").getAsDouble());
				// Without quick_status the buy price stays empty and both volumes are 0.
				buyVolume = quick.has("buyVolume") ? quick.get("buyVolume").getAsLong() : 0;
				sellVolume = quick.has("sellVolume") ? quick.get("sellVolume").getAsLong() : 0;
			}
			products.put(product.getKey(), new BazaarProduct(product.getKey(), buyPrice, sellPrice, buyVolume, sellVolume));
		}
		return Map.copyOf(products);
	}

	/**
	 * The best price per product in the given summary: the lowest when {@code buy} is set,
	 * otherwise the highest. Products without any order get 0.
	 */
	public static Object2DoubleMap<String> parseInstantPrices(JsonObject json, String key, boolean buy) {
		Object2DoubleOpenHashMap<String> prices = new Object2DoubleOpenHashMap<>();
		JsonObject list = json.getAsJsonObject("products");
		if (list == null) return Object2DoubleMaps.emptyMap();
		for (var product : list.entrySet()) {
			JsonArray summary = product.getValue().getAsJsonObject().getAsJsonArray(key);
			double price = Double.NaN;
			if (summary != null) {
				for (JsonElement element : summary) {
					double order = element.getAsJsonObject().get("pricePerUnit").getAsDouble();
					// Example with buy set: orders at 5, 4 and 6 give 4. Without buy they give 6.
					if (Double.isNaN(price) || (buy ? order < price : order > price))
						price = order;
				}
			}
			// 0 stands for a product with no orders in this summary. Such a product still has an
			// entry, so instantBuyPrice and instantSellPrice return 0 for it, not empty.
			prices.put(product.getKey(), Double.isNaN(price) ? 0 : price);
		}
		return Object2DoubleMaps.unmodifiable(prices);
	}

	public static OptionalDouble instantBuyPrice(String id) {
		Object2DoubleMap<String> prices = instantBuy;
		return prices != null && prices.containsKey(id) ? OptionalDouble.of(prices.getDouble(id)) : OptionalDouble.empty();
	}

	public static OptionalDouble instantSellPrice(String id) {
		Object2DoubleMap<String> prices = instantSell;
		return prices != null && prices.containsKey(id) ? OptionalDouble.of(prices.getDouble(id)) : OptionalDouble.empty();
	}

	/** One price level of a bazaar order book. */
	public record OrderLevel(double price, long amount, int orders) {
	}

	/**
	 * Order book of a bazaar product. The sell offers are read from the buy_summary and the buy
	 * orders from the sell_summary.
	 */
	public record OrderBook(List<OrderLevel> sellOffers, List<OrderLevel> buyOrders) {
	}

	public static void setOrderBookProducts(Supplier<Set<String>> ids) {
		orderBookProducts = ids;
	}

	/** The bazaar order book for {@code id}, if it was one of the requested products. */
	public static @Nullable OrderBook orderBook(String id) {
		return orderBooks.get(id);
	}

	public static void setOrderBooksTestData(Map<String, OrderBook> books) {
		orderBooks = books;
	}

	public static void setInstantPricesTestData(@Nullable Object2DoubleMap<String> buy,
	                                            @Nullable Object2DoubleMap<String> sell) {
		instantBuy = buy;
		instantSell = sell;
	}

	public static Map<String, OrderBook> parseOrderBooks(JsonObject json, Set<String> ids) {
		JsonObject products = json.getAsJsonObject("products");
		// Only the requested IDs get a book. An empty request set skips the JSON entirely.
		if (products == null || ids.isEmpty()) return Map.of();
		Map<String, OrderBook> books = new HashMap<>();
		for (String id : ids) {
			JsonElement product = products.get(id);
			if (product != null && product.isJsonObject())
				books.put(id, new OrderBook(levels(product.getAsJsonObject().getAsJsonArray("buy_summary")),
					levels(product.getAsJsonObject().getAsJsonArray("sell_summary"))));
		}
		return Map.copyOf(books);
	}

	private static List<OrderLevel> levels(@Nullable JsonArray array) {
		if (array == null) return List.of();
		List<OrderLevel> levels = new ArrayList<>();
		for (JsonElement element : array) {
			JsonObject level = element.getAsJsonObject();
			levels.add(new OrderLevel(level.get("pricePerUnit").getAsDouble(),
				level.get("amount").getAsLong(),
				level.get("orders").getAsInt()));
		}
		// Levels keep the order of the summary array.
		return List.copyOf(levels);
	}

	/** Logs once that the price data isn't loaded yet, while a player is present. */
	public static void nullWarning() {
		// Without a player nothing is logged and the flag stays unset.
		if (!sentNullWarning && Minecraft.getInstance().player != null) {
			SkyMe.LOGGER.warn("[SkyMe] Price data is not loaded yet (offline or still downloading)");
			sentNullWarning = true;
		}
	}

	/** Whether the data of the source is loaded. */
	public static boolean hasData(Source source) {
		return switch (source) {
			case NPC -> npc != null;
			case BAZAAR -> bazaar != null;
			case LOWEST_BINS -> lowestBins != null;
			case ONE_DAY_AVERAGE -> oneDayAverage != null;
			case THREE_DAY_AVERAGE -> threeDayAverage != null;
			case MOTES -> motes != null;
			case MUSEUM -> museum != null;
			case ACCESSORIES -> accessories != null;
			case GEORGE -> george != null;
			case COLOR -> color != null;
		};
	}

	/** Whether the data is loaded and contains the ID; warns if it isn't loaded. */
	public static boolean hasOrNullWarning(Source source, String id) {
		if (!hasData(source)) {
			nullWarning();
			return false;
		}
		return switch (source) {
			case NPC -> npc.containsKey(id);
			case BAZAAR -> bazaar.containsKey(id);
			case LOWEST_BINS -> lowestBins.containsKey(id);
			case ONE_DAY_AVERAGE -> oneDayAverage.containsKey(id);
			case THREE_DAY_AVERAGE -> threeDayAverage.containsKey(id);
			case MOTES -> motes.containsKey(id);
			case MUSEUM -> museum.containsKey(id);
			case ACCESSORIES -> accessories.has(id);
			case GEORGE -> george.containsKey(id);
			case COLOR -> color.containsKey(id);
		};
	}

	/** The NPC price for {@code id} if the NPC data is downloaded. */
	public static OptionalDouble npcPrice(String id) {
		Object2DoubleMap<String> prices = npc;
		return prices != null && prices.containsKey(id) ? OptionalDouble.of(prices.getDouble(id)) : OptionalDouble.empty();
	}

	/** The bazaar product for {@code id} if the bazaar data is downloaded. */
	public static @Nullable BazaarProduct bazaar(String id) {
		Map<String, BazaarProduct> products = bazaar;
		return products != null ? products.get(id) : null;
	}

	/**
	 * The lowest BIN for {@code id} if the data is downloaded.
	 *
	 * <p>When the BIN looks like the price of a whole stack, the single item price is used
	 * instead, as long as it is known and lower.
	 */
	public static OptionalDouble lowestBin(String id) {
		Object2DoubleMap<String> bins = lowestBins;
		if (bins == null || !bins.containsKey(id)) return OptionalDouble.empty();
		double bin = bins.getDouble(id);
		// Example: a three-day average of 1,000 and a BIN of 3,500 exceed 3 × 1,000, so the single
		// item price is used, capped at 3,500. A BIN of exactly 3,000 is kept as it is.
		return OptionalDouble.of(looksLikeStack(bin, threeDayAverage(id)) ? singleBin(id, bin) : bin);
	}

	/**
	 * Whether the BIN is more than {@link #STACK_RATIO} times the three-day average.
	 */
	public static boolean looksLikeStack(double bin, OptionalDouble threeDay) {
		// A missing or non-positive average never marks a BIN as a stack.
		return threeDay.isPresent() && threeDay.getAsDouble() > 0
			&& bin > threeDay.getAsDouble() * STACK_RATIO;
	}

	/**
	 * How many times the three-day average a BIN may be before it is treated as the price of a
	 * stack.
	 */
	private static final double STACK_RATIO = 3;

	/**
	 * The cached single item price, never above the fallback. Missing or stale entries are
	 * looked up in the background, so the first call returns the fallback.
	 */
	private static double singleBin(String id, double fallback) {
		SingleBin known = SINGLE_BINS.get(id);
		long now = System.currentTimeMillis();
		if (known == null || now - known.at > SINGLE_BIN_KEEP_MILLIS)
			askSingleBin(id, fallback, now);
		// A stale entry is still used while its refresh runs, and the result is never above the
		// current BIN.
		return known == null ? fallback : Math.min(known.price, fallback);
	}

	private record SingleBin(double price, long at) {
	}

	private static synchronized void askSingleBin(String id, double fallback, long now) {
		// This is a fixed window, not a sliding one. It starts again once more than 60,000 ms have
		// passed since its start, and allows SINGLE_BIN_PER_MINUTE lookups inside it.
		if (now - singleBinMinute > 60_000) {
			singleBinMinute = now;
			singleBinAsked = 0;
		}
		// IDs outside the pattern are never looked up, so they always get the fallback. The add
		// also keeps a second lookup of the same ID from starting while one is running. A skipped
		// call doesn't count toward the limit.
		if (singleBinAsked >= SINGLE_BIN_PER_MINUTE
			|| !SINGLE_BIN_ID.matcher(id).matches()
			|| !SINGLE_BINS_ASKING.add(id)) return;
		singleBinAsked++;
		Function<String, OptionalDouble> source = singleBinSourceForTesting;
		if (source != null) {
			// The test source runs on the calling thread. The caller that triggered it still got
			// the fallback, because it read the cache before this call.
			SINGLE_BINS.put(id, new SingleBin(source.apply(id).orElse(fallback), now));
			SINGLE_BINS_ASKING.remove(id);
			return;
		}
		CompletableFuture.runAsync(() -> {
			// A failed lookup or a non-positive "buy" stores the fallback with a fresh time, so
			// the ID isn't asked again for SINGLE_BIN_KEEP_MILLIS.
			double price = fallback;
			try {
				String url = String.format(SINGLE_BIN_URL,
					URLEncoder.encode(id, StandardCharsets.UTF_8));
				HttpResponse<String> response = send(url, false);
				if (response.statusCode() == 200) {
					JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
					if (json.has("buy") && json.get("buy").getAsDouble() > 0)
						price = json.get("buy").getAsDouble();
				}
			} catch (Exception e) {
				SkyMe.LOGGER.info("[SkyMe] Single item price of {} isn't available ({})",
					id, e.getClass().getSimpleName());
			}
			SINGLE_BINS.put(id, new SingleBin(price, System.currentTimeMillis()));
			SINGLE_BINS_ASKING.remove(id);
		}, EXECUTOR);
	}

	private static final String SINGLE_BIN_URL =
		"https://sky.coflnet.com/api/item/price/%s/current?count=1";
	private static final Pattern SINGLE_BIN_ID =
		Pattern.compile("[A-Z0-9_:;-]+");
	private static final long SINGLE_BIN_KEEP_MILLIS = 10 * 60_000;
	/** How many single item lookups may run per minute so the API isn't spammed. */
	private static final int SINGLE_BIN_PER_MINUTE = 20;
	private static final Map<String, SingleBin> SINGLE_BINS = new ConcurrentHashMap<>();
	private static final Set<String> SINGLE_BINS_ASKING = ConcurrentHashMap.newKeySet();
	private static long singleBinMinute = 0;
	private static int singleBinAsked = 0;
	private static @Nullable Function<String, OptionalDouble> singleBinSourceForTesting = null;

	public static void setSingleBinSourceForTesting(@Nullable Function<String, OptionalDouble> source) {
		singleBinSourceForTesting = source;
		SINGLE_BINS.clear();
		SINGLE_BINS_ASKING.clear();
	}

	/** The one-day lowest-bin average for {@code id} if the data is downloaded. */
	public static OptionalDouble oneDayAverage(String id) {
		Object2DoubleMap<String> averages = oneDayAverage;
		return averages != null && averages.containsKey(id) ? OptionalDouble.of(averages.getDouble(id)) : OptionalDouble.empty();
	}

	/** The three-day lowest-bin average price for {@code id} if the data is downloaded. */
	public static OptionalDouble threeDayAverage(String id) {
		Object2DoubleMap<String> averages = threeDayAverage;
		return averages != null && averages.containsKey(id) ? OptionalDouble.of(averages.getDouble(id)) : OptionalDouble.empty();
	}

	/** Downloaded three-day-average item IDs or empty set if not downloaded. */
	public static Set<String> threeDayAverageIds() {
		Object2DoubleMap<String> averages = threeDayAverage;
		return averages != null ? Collections.unmodifiableSet(averages.keySet()) : Set.of();
	}

	/** The downloaded bazaar products or empty if not downloaded. */
	public static Collection<BazaarProduct> bazaarProducts() {
		Map<String, BazaarProduct> products = bazaar;
		return products != null ? products.values() : List.of();
	}

	/** How many Rift motes the item costs, or empty if it's not priced. */
	public static OptionalInt motesPrice(String id) {
		Object2IntMap<String> prices = motes;
		return prices != null && prices.containsKey(id) ? OptionalInt.of(prices.getInt(id)) : OptionalInt.empty();
	}

	/** The museum category name for {@code id}, or empty if it isn't known. */
	public static Optional<String> museumCategory(String id) {
		Map<String, String> data = museum;
		return data != null ? Optional.ofNullable(data.get(id)) : Optional.empty();
	}

	/**
	 * The George price for {@code id}, or {@code -1.0} if the data isn't downloaded or has no
	 * entry for it.
	 */
	public static double georgePrice(String id) {
		Object2DoubleMap<String> prices = george;
		// -1.0 is the sentinel for both "not loaded" and "no entry".
		return prices != null ? prices.getOrDefault(id, -1.0) : -1.0;
	}

	/** The exotic color name for {@code id}, or null if there is none. */
	public static @Nullable String color(String id) {
		Map<String, String> data = color;
		return data != null ? data.get(id) : null;
	}

	/** Sets the George and color data for tests. */
	public static void setInfoTestData(@Nullable Object2DoubleMap<String> george,
	                                   @Nullable Map<String, String> color) {
		PriceService.george = george;
		PriceService.color = color;
	}

	/** Refreshes the accessories helper with the data and stores it. */
	private static void setAccessories(JsonObject data) {
		AccessoriesHelper.refreshData(data);
		accessories = data;
	}

	/** Set once test data is installed; downloads then no longer overwrite the data. */
	private static volatile boolean testDataInstalled = false;

	public static void setTestData(
		Map<String, BazaarProduct> bazaar,
		Object2DoubleMap<String> lowestBins,
		Object2DoubleMap<String> npcPrices,
		Object2DoubleMap<String> avg,
		Map<String, String> museumInfo
	) {
		// Any non-null argument makes the test data stick: refreshes and downloads stop
		// overwriting it, and the NPC fallback is skipped. Passing all nulls turns this off again.
		testDataInstalled = bazaar != null || lowestBins != null || npcPrices != null || avg != null || museumInfo != null;
		PriceService.bazaar = bazaar;
		PriceService.lowestBins = lowestBins;
		PriceService.npc = npcPrices;
		PriceService.threeDayAverage = avg;
		// The same map serves as both the one-day and the three-day average.
		PriceService.oneDayAverage = avg;
		PriceService.museum = museumInfo;
		// Motes become an empty map, so hasData(MOTES) is true while the test data is set.
		PriceService.motes = Object2IntMaps.emptyMap();
	}

	public static void setAccessoriesForTesting(JsonObject json) {
		setAccessories(json);
	}

	/** Sets the NPC prices for tests. */
	public static void setNpcForTesting(@Nullable Object2DoubleMap<String> prices) {
		npc = prices;
	}

	/**
	 * The item's bazaar sell price, or else its lowest BIN. No tax or other cost is taken off;
	 * the caller has to do that if needed.
	 */
	public static OptionalDouble getItemPrice(@Nullable String itemId) {
		return getItemPrice(itemId, false, false);
	}

	/**
	 * The bazaar buy ({@code buy} set) or sell price if the item is on the bazaar, else the
	 * three-day average when {@code useAverage} is set and known, else the lowest BIN.
	 */
	public static OptionalDouble getItemPrice(@Nullable String id, boolean buy, boolean useAverage) {
		if (id == null || id.isEmpty()) return OptionalDouble.empty();
		Map<String, BazaarProduct> bazaar = PriceService.bazaar;
		if (bazaar != null && bazaar.containsKey(id)) {
			BazaarProduct product = bazaar.get(id);
			// An item on the bazaar always answers from the bazaar, even with an empty price. It
			// never falls through to the average or the BIN. The BIN here is the raw value,
			// without the stack check of lowestBin.
			return buy ? product.buyPrice() : product.sellPrice();
		}
		Object2DoubleMap<String> avg = threeDayAverage;
		if (useAverage && avg != null && avg.containsKey(id)) {
			return OptionalDouble.of(avg.getDouble(id));
		}
		Object2DoubleMap<String> byBins = lowestBins;
		if (byBins != null && byBins.containsKey(id)) {
			return OptionalDouble.of(byBins.getDouble(id));
		}
		return OptionalDouble.empty();
	}

	/**
	 * The price data sources and their URLs. Cacheable sources are only downloaded again when
	 * their ETag or Last-Modified header changes.
	 */
	public enum Source {
		/**
		 * Sources marked true are checked with a HEAD request first and only fetched again when
		 * their headers change.
		 */
		NPC("https://hysky.de/api/npcprice", true),
		BAZAAR(BAZAAR_URL, false),
		LOWEST_BINS("https://hysky.de/api/auctions/lowestbins", false),
		ONE_DAY_AVERAGE("https://hysky.de/api/auctions/lowestbins/average?days=1", false),
		THREE_DAY_AVERAGE("https://hysky.de/api/auctions/lowestbins/average?days=3", false),
		MOTES("https://hysky.de/api/motesprice", true),
		MUSEUM("https://hysky.de/api/museum", true),
		ACCESSORIES("https://hysky.de/api/accessories", true),
		GEORGE("https://hysky.de/api/georgeprices", true),
		COLOR("https://hysky.de/api/color", true);

		public final String url;
		final boolean cacheable;

		Source(String url, boolean cacheable) {
			this.url = url;
			this.cacheable = cacheable;
		}
	}

	public record BazaarProduct(String id, OptionalDouble buyPrice, OptionalDouble sellPrice, long buyVolume, long sellVolume) {
	}
}
