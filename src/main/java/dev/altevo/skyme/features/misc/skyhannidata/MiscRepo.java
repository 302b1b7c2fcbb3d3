package dev.altevo.skyme.features.misc.skyhannidata;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

public final class MiscRepo {

    private static final long REFRESH_MILLIS = Duration.ofHours(24).toMillis();
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path CACHE_DIR = CONFIG_DIR.resolve("skyme").resolve("repo");
    private static final Map<String, JsonObject> CONSTANTS = new ConcurrentHashMap<>();
    private static final List<Runnable> RELOAD_LISTENERS = new ArrayList<>();

    /**
     * The 10 s limit covers connecting only; refresh sets a 20 s limit for each whole request.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Raw base URLs of the repos' {@code constants/} directories. */
    private static final String SKYHANNI_RAW =
            "https://raw.githubusercontent.com/hannibal002/SkyHanni-REPO/main/constants/";
    private static final String NEU_RAW =
            "https://raw.githubusercontent.com/NotEnoughUpdates/NotEnoughUpdates-REPO/master/constants/";

    /**
     * The SkyHanni-side constants SkyMe needs, fetched from SkyHanni-REPO.
     */
    public static final String ARROW_TYPES = "ArrowTypes";
    public static final String ATTRIBUTE_GOOD_ROLLS = "AttributeGoodRolls";
    public static final String ITEMS_SHARD_NAME_OVERRIDES = "Items_shard_name_overrides";
    public static final String ITEMS_FISHING_RODS = "Items_fishing_rods";

    /**
     * The constants SkyMe fetches from NotEnoughUpdates-REPO.
     */
    public static final String ATTRIBUTE_SHARDS = "attribute_shards";
    public static final String BAZAAR_STOCKS = "bazaarstocks";

    /** SkyHanni-REPO constants, in fetch order, minus the {@code .json}. A feature adds its own via {@link #registerSkyHanniConstant(String)}. */
    private static final List<String> EXTRA_SKYHANNI_CONSTANTS = new ArrayList<>();
    /**
     * Extra SkyHanni constants that are fetched in the background but not
     * held in memory — release them with {@link #releaseConstant(String)} once
     * their consumer has built its own data.
     */
    private static final Set<String> LAZY_CONSTANTS = ConcurrentHashMap.newKeySet();
    /** NEU-REPO constants: filename, minus the {@code .json} -> a transform from
     *  the raw repo element (object, array, ...) to the object SkyMe caches, or
     *  {@code null} for one that is already an object. */
    private static final Map<String, @Nullable Function<JsonElement, JsonObject>> EXTRA_NEU_CONSTANTS = new LinkedHashMap<>();
    private static final List<String> EXTRA_NEU_KEYS = new ArrayList<>();

    /** {@code SHARD_x} overrides: user-typed shard names -> real shard names. */
    private static volatile Map<String, String> shardNameOverrides = Map.of();
    /** Bazaar product id ({@code SHARD_x}) <-> internal shard name. */
    private static volatile Map<String, String> shardBazaarNameToInternalName = Map.of();
    private static volatile Map<String, String> shardInternalNameToBazaarName = Map.of();

    private static boolean loaded = false;
    private static boolean refreshStarted = false;

    private MiscRepo() {
    }

    /**
     * Load the constants from disk synchronously, then start the
     * background refresh from GitHub. Call once after all
     * {@link #registerSkyHanniConstant} registrations.
     */
    public static synchronized void init() {
        // A second init is a no-op. Extras registered after the first call are loaded and fetched
        // by their own register call.
        if (loaded) return;
        loaded = true;

        List<String> names = List.of(ARROW_TYPES, ATTRIBUTE_GOOD_ROLLS,
                ITEMS_SHARD_NAME_OVERRIDES, ITEMS_FISHING_RODS, ATTRIBUTE_SHARDS, BAZAAR_STOCKS);
        for (String name : names) {
            JsonObject constant = loadLocal(name);
            if (constant != null) CONSTANTS.put(name, constant);
        }
        for (String name : EXTRA_SKYHANNI_CONSTANTS) {
            // Lazy extras reach memory only through getConstant. The background refresh still
            // writes them to disk.
            if (LAZY_CONSTANTS.contains(name)) continue;
            JsonObject constant = loadLocal(name);
            if (constant != null) CONSTANTS.put(name, constant);
        }
        for (String name : EXTRA_NEU_CONSTANTS.keySet()) {
            JsonObject constant = loadLocal(name);
            if (constant != null) CONSTANTS.put(name, constant);
        }
        for (String key : EXTRA_NEU_KEYS) {
            JsonObject constant = loadLocal(key);
            if (constant != null) CONSTANTS.put(key, constant);
        }
        rebuildDerived();

        if (!refreshStarted) {
            refreshStarted = true;
            // runAsync without an executor runs the blocking HTTP calls on the common
            // ForkJoinPool.
            CompletableFuture.runAsync(MiscRepo::refreshFromGitHub);
        }
    }

    /**
     * Register an extra SkyHanni-REPO constant — an opt-in feature's data,
     * published as a server-side repo file. Call before {@link #init()}. It is
     * loaded and refreshed with the built-ins and reachable through
     * {@link #getConstant(String)}; a constant that fails to load is simply
     * absent, which a consumer whose feature is off never notices.
     */
    public static synchronized void registerSkyHanniConstant(String name) {
        if (EXTRA_SKYHANNI_CONSTANTS.contains(name)) return;
        EXTRA_SKYHANNI_CONSTANTS.add(name);
        if (!loaded) return; // init() will pick it up with the rest
        // Lazy constants are not loaded into memory here; the refresh below
        // still fetches them to disk.
        if (!LAZY_CONSTANTS.contains(name)) {
            JsonObject constant = loadLocal(name);
            if (constant != null) CONSTANTS.put(name, constant);
        }
        CompletableFuture.runAsync(() -> {
            // A reload fires only if this fetch actually wrote a file; a fresh cache or a failed
            // fetch fires nothing.
            if (refresh(name, SKYHANNI_RAW + name + ".json", null)) {
                Minecraft.getInstance().execute(MiscRepo::fireReload);
            }
        });
    }

    /**
     * Register an extra NEU-REPO constant. An opt-in feature that needs a
     * constant SkyHanni-REPO does not carry registers it here to fetch from
     * {@code NotEnoughUpdates-REPO} instead — the same mechanism, the other
     * source. Call before {@link #init()}.
     */
    public static synchronized void registerNeuConstant(String name) {
        // Because the key holds a slash, the cache file is CACHE_DIR/neu/<name>.json, a
        // subdirectory that refresh creates with createDirectories.
        String key = "neu/" + name; // the cache/store key, kept apart from SkyHanni-REPO's file of the same name
        if (EXTRA_NEU_KEYS.contains(key)) return;
        EXTRA_NEU_KEYS.add(key);
        if (!loaded) return; // init() fetches it with the built-ins
        JsonObject constant = loadLocal(key);
        if (constant != null) CONSTANTS.put(key, constant);
        CompletableFuture.runAsync(() -> {
            if (refresh(key, NEU_RAW + name + ".json", null)) {
                Minecraft.getInstance().execute(MiscRepo::fireReload);
            }
        });
    }

    /**
     * Register an extra NEU-REPO constant whose file is not already an
     * object: {@code transform} runs over the raw element before it is
     * cached (pass {@code null} for a constant that is one).
     */
    public static synchronized void registerNeuConstant(
            String name, @Nullable Function<JsonElement, JsonObject> transform) {
        // Keyed by the bare name, unlike the one-argument overload, so its cache file and
        // CONSTANTS entry share one namespace with the SkyHanni-side constants.
        if (EXTRA_NEU_CONSTANTS.containsKey(name)) return;
        EXTRA_NEU_CONSTANTS.put(name, transform);
        if (!loaded) return;
        JsonObject constant = loadLocal(name);
        if (constant != null) CONSTANTS.put(name, constant);
        CompletableFuture.runAsync(() -> {
            if (refresh(name, NEU_RAW + name + ".json", transform)) {
                Minecraft.getInstance().execute(MiscRepo::fireReload);
            }
        });
    }

    /**
     * Like {@link #registerSkyHanniConstant(String)} — same background
     * fetch, same cache file — but the constant is not held in memory: once
     * its consumer has built its own derived data it can
     * {@linkplain #releaseConstant release} the copy. For data only its
     * opt-in feature uses.
     */
    public static void registerLazySkyHanniConstant(String name) {
        // This must be called before init or registerSkyHanniConstant for the name to be kept out
        // of memory at load. The set is concurrent, so no lock is taken.
        LAZY_CONSTANTS.add(name);
    }

    /** Drop a lazily-registered constant's copy in memory. No-op for non-lazy or absent names. */
    public static void releaseConstant(String name) {
        // Only lazy names are ever removed here, so built-ins and eager extras stay in memory.
        if (LAZY_CONSTANTS.contains(name)) CONSTANTS.remove(name);
    }

    /**
     * Run {@code listener.run()} every time the repo data reloads for a newer version —
     * and immediately, if the data is already loaded. The repo is fetched in the
     * background at startup, so consumers built from it once would otherwise stay on
     * whatever version was on disk when they first ran.
     *
     * <p>The listener must re-read {@link #getConstant(String)} itself and push the data
     * into wherever consumers read it.
     */
    public static synchronized void onReload(Runnable listener) {
        RELOAD_LISTENERS.add(listener);
        // A non-empty CONSTANTS is the "already loaded" test. A listener added before init, or
        // when no constant could be read anywhere, first runs on the next reload.
        if (!CONSTANTS.isEmpty()) runListener(listener);
    }

    @Nullable
    public static JsonObject getConstant(String name) {
        JsonObject constant = CONSTANTS.get(name);
        // The disk copy goes back into memory until releaseConstant drops it again.
        // registerSkyHanniConstant returns at once for a name already registered; otherwise it
        // adds the name and starts a fetch.
        if (constant == null && LAZY_CONSTANTS.contains(name)) {
            // A lazy constant not in memory: load it from disk and make sure
            // it is registered for the background refresh.
            JsonObject fromDisk = loadLocal(name);
            if (fromDisk != null) CONSTANTS.put(name, fromDisk);
            registerSkyHanniConstant(name);
            return fromDisk;
        }
        return constant;
    }

    /** The constant held in memory, or else its local copy from disk. */
    @Nullable
    public static JsonObject localCopy(String name) {
        JsonObject constant = CONSTANTS.get(name);
        return constant != null ? constant : loadLocal(name);
    }

    /** Test-only: load a repo constant from local disk (same as {@link #init()} does, but
     *  without touching the shared {@code CONSTANTS} map). */
    @Nullable
    public static JsonObject loadLocalForTesting(String name) {
        return loadLocal(name);
    }

    /**
     * Test-only: delete the cached local copy of {@code name}, then re-download it from
     * SkyHanni-REPO on demand and return whether it succeeded. Lets a test verify a
     * fetched repo constant still parses after upstream changes its format, without
     * fully wiping the on-disk cache — only this one constant's cache file is deleted.
     * {@link #refresh} never overwrites a file younger than {@link #REFRESH_MILLIS}, so
     * the targeted delete is the only way to force a real re-download here.
     */
    public static boolean redownloadForTesting(String name) {
        try {
            Files.deleteIfExists(CACHE_DIR.resolve(name + ".json"));
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not delete the cached repo constant {}", name, e);
        }
        // If the delete failed and the file is still fresh, this returns false without
        // downloading.
        return refresh(name, SKYHANNI_RAW + name + ".json", null);
    }

    /** Test-only: re-derive {@link #shardNameOverrides} etc. after {@link #redownloadForTesting} writes a fresh constant into {@link #CONSTANTS}. */
    public static void fireReloadForTesting() {
        fireReload();
    }

    /** Resolves a user-typed shard name to its internal name. Applies the
     *  repo's {@code SHARD_x} overrides first. Null if the name is unknown. */
    @Nullable
    public static String attributeNameToInternalName(String name) {
        // For example, "Foo Bar" becomes FOO_BAR and is looked up as SHARD_FOO_BAR, unless an
        // override renames it first. Override keys only match in this upper-case, underscored
        // form.
        String upper = name.toUpperCase(Locale.ROOT).replace(" ", "_");
        upper = shardNameOverrides.getOrDefault(upper, upper);
        return shardBazaarNameToInternalName.get("SHARD_" + upper);
    }

    /** Bazaar product id for an internal shard name. */
    @Nullable
    public static String shardBazaarProductId(String internalShardName) {
        return shardInternalNameToBazaarName.get(internalShardName);
    }

    /** Internal shard name for a bazaar product id. */
    @Nullable
    public static String shardInternalName(String bazaarProductId) {
        return shardBazaarNameToInternalName.get(bazaarProductId);
    }

    /**
     * New maps are built in full and only then assigned to the volatile fields. Readers on other
     * threads therefore see either the old map or the new one, never a half-filled one. A missing
     * constant leaves the matching map empty.
     */
    private static void rebuildDerived() {
        Map<String, String> overrides = new HashMap<>();
        JsonObject itemsOverridesConstant = CONSTANTS.get(ITEMS_SHARD_NAME_OVERRIDES);
        if (itemsOverridesConstant != null
                && itemsOverridesConstant.get("shard_name_overrides") instanceof JsonObject overrideObj) {
            for (Map.Entry<String, JsonElement> entry : overrideObj.entrySet()) {
                overrides.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        shardNameOverrides = overrides;

        Map<String, String> bazaarToInternal = new HashMap<>();
        JsonObject attributeShards = CONSTANTS.get(ATTRIBUTE_SHARDS);
        if (attributeShards != null && attributeShards.get("attributes") != null
                && attributeShards.get("attributes").isJsonArray()) {
            for (JsonElement entryElement : attributeShards.getAsJsonArray("attributes")) {
                JsonObject attribute = entryElement.getAsJsonObject();
                String bazaarName = attribute.get("bazaarName").getAsString();
                if (!bazaarName.isEmpty()) {
                    bazaarToInternal.put(bazaarName, attribute.get("internalName").getAsString());
                }
            }
        }
        // Stocks are added after the attribute list, so for a product id present in both, the
        // bazaarstocks value wins.
        JsonObject bazaarStocksConstant = CONSTANTS.get(BAZAAR_STOCKS);
        if (bazaarStocksConstant != null && bazaarStocksConstant.get("stocks") instanceof JsonObject stocks) {
            for (Map.Entry<String, JsonElement> entry : stocks.entrySet()) {
                // Only SHARD_ product ids are kept here, see extractShardStocks.
                bazaarToInternal.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // If two product ids map to the same internal name, whichever HashMap iteration visits
        // last wins the reverse lookup.
        Map<String, String> internalToBazaar = new HashMap<>();
        for (Map.Entry<String, String> entry : bazaarToInternal.entrySet()) {
            internalToBazaar.put(entry.getValue(), entry.getKey());
        }
        shardBazaarNameToInternalName = bazaarToInternal;
        shardInternalNameToBazaarName = internalToBazaar;
    }

    /**
     * SkyMe's own on-disk cache first (written by the refresh), then the
     * installed mod repos, then this mod's bundled seed.
     */
    @Nullable
    private static JsonObject loadLocal(String name) {
        // Order matters: the refreshed cache wins over the installed mod repos, which win over the
        // bundled seed. The first readable object ends the search. A source that is absent or not
        // a JSON object yields null, and the next source is tried.
        JsonObject cached = readFile(CACHE_DIR.resolve(name + ".json"));
        if (cached != null) return cached;
        JsonObject view = loadLocalParsed(name);
        if (view != null) return view;
        try (InputStream in = MiscRepo.class.getResourceAsStream(
                "/assets/skyme/misc_repo/" + name + ".json")) {
            if (in == null) return null;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read bundled repo constant {}", name, e);
            return null;
        }
    }

    @Nullable
    private static JsonObject loadLocalParsed(String name) {
        return switch (name) {
            // The installed NEU repo ships its own copies.
            case ATTRIBUTE_SHARDS ->
                readFile(CONFIG_DIR.resolve("notenoughupdates/repo/constants/attribute_shards.json"));

            case BAZAAR_STOCKS -> {
                JsonElement root = readElement(CONFIG_DIR.resolve("notenoughupdates/repo/constants/bazaarstocks.json"));
                JsonObject view = root != null ? extractShardStocks(root) : null;
                // An empty stocks object counts as not found, so loadLocal falls through to the
                // bundled seed rather than keeping no shard ids.
                yield (view != null && view.getAsJsonObject("stocks").size() > 0) ? view : null;
            }

            // Both pieces come from SkyHanni's installed Items.json.
            case ITEMS_SHARD_NAME_OVERRIDES -> {
                JsonObject skyhanni = readFile(CONFIG_DIR.resolve("skyhanni/repo/constants/Items.json"));
                yield skyhanni != null ? extractShardNameOverrides(skyhanni) : null;
            }
            case ITEMS_FISHING_RODS -> {
                JsonObject skyhanni = readFile(CONFIG_DIR.resolve("skyhanni/repo/constants/Items.json"));
                yield skyhanni != null ? extractFishingRods(skyhanni) : null;
            }

            // A registered NEU constant reads each installed repo in a fixed
            // order: the official NEU repo, SkyMe's NEU copy, then Skyblocker's.
            default -> {
                // A "neu/" key reads the NEU install, then the Skyblocker install, and never the
                // skyme/neu-repo folder used below.
                if (name.startsWith("neu/")) {
                    // A plain NEU constant: the installed NEU repo, then Skyblocker's.
                    String neuFile = name.substring("neu/".length()) + ".json";
                    JsonObject neu = readFile(CONFIG_DIR.resolve("notenoughupdates/repo/constants/" + neuFile));
                    yield neu != null ? neu : readFile(CONFIG_DIR.resolve("skyblocker/item-repo/constants/" + neuFile));
                }
                Function<JsonElement, JsonObject> neuTransform;
                boolean registered;
                synchronized (MiscRepo.class) {
                    // get returns null both for a constant registered without a transform and for
                    // one never registered, hence the separate containsKey.
                    registered = EXTRA_NEU_CONSTANTS.containsKey(name);
                    neuTransform = EXTRA_NEU_CONSTANTS.get(name);
                }
                if (!registered) {
                    // Anything else comes from SkyHanni's installed repo.
                    yield readFile(CONFIG_DIR.resolve("skyhanni/repo/constants/" + name + ".json"));
                }
                JsonObject found = null;
                for (String dir : List.of("notenoughupdates/repo", "skyme/neu-repo", "skyblocker/item-repo")) {
                    JsonElement root = readElement(CONFIG_DIR.resolve(dir + "/constants/" + name + ".json"));
                    if (root != null) {
                        try {
                            found = neuTransform != null ? neuTransform.apply(root) : root.getAsJsonObject();
                        } catch (Exception e) {
                            SkyMe.LOGGER.warn("[SkyMe] Could not read NEU constant {} from {}", name, dir, e);
                        }
                        if (found != null) break;
                    }
                }
                yield found;
            }
        };
    }

    /** A bundled SkyMe file by name, next to the repo constants. An absent or
     *  unreadable file is an empty object. */
    public static JsonObject bundled(String name) {
        try (InputStream in = MiscRepo.class.getResourceAsStream("/assets/skyme/misc_repo/" + name + ".json")) {
            // This never returns null: a missing or unreadable resource gives an empty object,
            // unlike loadLocal.
            if (in == null) return new JsonObject();
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read bundled file {}", name, e);
            return new JsonObject();
        }
    }

    @Nullable
    private static JsonObject readFile(Path path) {
        JsonElement element = readElement(path);
        // A file holding valid JSON that is not an object counts as absent.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    @Nullable
    private static JsonElement readElement(Path path) {
        // A missing file returns null silently; only a file that cannot be read or parsed is
        // logged.
        if (!Files.isRegularFile(path)) return null;
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read repo constant {}", path, e);
            return null;
        }
    }

    private static JsonObject extractShardNameOverrides(JsonElement root) {
        JsonObject view = new JsonObject();
        // A root without the key still yields an empty object, which loadLocal accepts as found,
        // so the bundled seed is then not consulted.
        if (root.isJsonObject()
                && root.getAsJsonObject().get("shard_name_overrides") instanceof JsonObject overrides) {
            view.add("shard_name_overrides", overrides);
        }
        return view;
    }

    private static JsonObject extractFishingRods(JsonElement root) {
        JsonObject view = new JsonObject();
        if (root.isJsonObject()) {
            for (String key : List.of("lava_fishing_rods", "water_fishing_rods")) {
                // Only array-valued keys are copied; an absent key is simply left out of the view.
                if (root.getAsJsonObject().get(key) instanceof JsonArray rods) view.add(key, rods);
            }
        }
        return view;
    }

    /** Trim {@code bazaarstocks.json} (an array of products) to just its
     *  {@code SHARD_*} products. */
    private static JsonObject extractShardStocks(JsonElement root) {
        JsonObject stocks = new JsonObject();
        if (root.isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                JsonObject obj = element.getAsJsonObject();
                // Non-object entries and products missing either field are skipped. For example,
                // {"stock":"SHARD_X","id":"Y"} is kept as "SHARD_X": "Y", and any stock not
                // starting with SHARD_ is dropped.
                if (obj.get("stock") == null || obj.get("id") == null) continue;
                String stock = obj.get("stock").getAsString();
                if (stock.startsWith("SHARD_")) stocks.addProperty(stock, obj.get("id").getAsString());
            }
        }
        JsonObject view = new JsonObject();
        view.add("stocks", stocks);
        return view;
    }

    private static void refreshFromGitHub() {
        boolean changed = false;
        List<String> skyhanni;
        Map<String, Function<JsonElement, JsonObject>> extras;
        // The registration lists are copied under the class lock so the slow network loop never
        // iterates a list another thread is appending to. A name registered after the copy is
        // fetched by its own register call instead.
        synchronized (MiscRepo.class) {
            skyhanni = List.copyOf(EXTRA_SKYHANNI_CONSTANTS);
            extras = new LinkedHashMap<>(EXTRA_NEU_CONSTANTS);
        }
        for (String name : skyhanni) {
            changed |= refresh(name, SKYHANNI_RAW + name + ".json", null);
        }
        for (Map.Entry<String, Function<JsonElement, JsonObject>> entry : extras.entrySet()) {
            changed |= refresh(entry.getKey(), NEU_RAW + entry.getKey() + ".json", entry.getValue());
        }
        List<String> neuExtras;
        synchronized (MiscRepo.class) {
            neuExtras = List.copyOf(EXTRA_NEU_KEYS);
        }
        for (String key : neuExtras) {
            // keyed "neu/<file>", fetched from NotEnoughUpdates-REPO by the bare name
            changed |= refresh(key, NEU_RAW + key.substring("neu/".length()) + ".json", null);
        }
        // All calls run one after another on this background thread. Any single success sets
        // changed, and the reload then fires once at the end.
        changed |= refresh(ARROW_TYPES, SKYHANNI_RAW + ARROW_TYPES + ".json", null);
        changed |= refresh(ATTRIBUTE_GOOD_ROLLS, SKYHANNI_RAW + ATTRIBUTE_GOOD_ROLLS + ".json", null);
        // Both constants come from the same Items.json but are cached under separate names. The
        // file is therefore downloaded twice, each time trimmed by its own extractor.
        changed |= refresh(ITEMS_SHARD_NAME_OVERRIDES, SKYHANNI_RAW + "Items.json", MiscRepo::extractShardNameOverrides);
        changed |= refresh(ITEMS_FISHING_RODS, SKYHANNI_RAW + "Items.json", MiscRepo::extractFishingRods);
        changed |= refresh(ATTRIBUTE_SHARDS, NEU_RAW + ATTRIBUTE_SHARDS + ".json", null);
        changed |= refresh(BAZAAR_STOCKS, NEU_RAW + BAZAAR_STOCKS + ".json", MiscRepo::extractShardStocks);
        if (changed) {
            // execute hands fireReload to the client thread, so rebuildDerived and every listener
            // run there, not on the refresh thread.
            Minecraft.getInstance().execute(MiscRepo::fireReload);
        }
    }

    private static synchronized void fireReload() {
        rebuildDerived();
        for (Runnable listener : RELOAD_LISTENERS) {
            runListener(listener);
        }
    }

    private static void runListener(Runnable listener) {
        try {
            listener.run();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Repo reload listener failed", e);
        }
    }

    private static boolean refresh(String name, String url,
                                   @Nullable Function<JsonElement, JsonObject> transform) {
        Path path = CACHE_DIR.resolve(name + ".json");
        try {
            // The cache file's modification time doubles as the fetch timestamp. A file written
            // less than REFRESH_MILLIS (24 h, 86,400,000 ms) ago is kept without any request, and
            // false is returned, so a restart within a day causes no download and fires no reload.
            if (Files.isRegularFile(path)
                    && System.currentTimeMillis() - Files.getLastModifiedTime(path).toMillis() < REFRESH_MILLIS) {
                return false;
            }
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    .header("User-Agent", "SkyMe/" + SkyMe.VERSION)
                    .GET()
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // A failed or non-200 fetch leaves the old file and its old timestamp, so the next
            // refresh tries again.
            if (response.statusCode() != 200) {
                SkyMe.LOGGER.warn("[SkyMe] Repo constant {} returned HTTP {}", name, response.statusCode());
                return false;
            }
            JsonElement root = JsonParser.parseString(response.body());
            // A root that is not an object, with no transform, throws here. It is logged below as
            // a failed refresh and nothing is cached.
            JsonObject view = transform != null ? transform.apply(root) : root.getAsJsonObject();

            // The file is written before the in-memory copy is replaced, so a failed write lands
            // in the catch below and leaves memory unchanged. The transformed view is stored, not
            // the raw download.
            Files.createDirectories(path.getParent());
            Files.writeString(path, view.toString(), StandardCharsets.UTF_8);
            // A lazy constant that no longer has a reader is not installed:
            // nothing would ever drop it again.
            if (!LAZY_CONSTANTS.contains(name) || CONSTANTS.containsKey(name)) {
                CONSTANTS.put(name, view);
            }
            return true;
        } catch (InterruptedException e) {
            // Keep the interrupt status for the caller.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not refresh repo constant {}: {}", name, e.toString());
            return false;
        }
    }
}
