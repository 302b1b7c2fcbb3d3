/*
 * Loads the item data on a background thread. download fetches the hash manifest and compares each
 * cached chapter file against its SHA-1. It re-fetches only chapters that are missing or stale,
 * then returns the parsed JSON keyed by chapter, which RepoData.parse turns into the installed
 * data. ensureLoading is the entry point: after installing, it raises the generation counter and
 * runs the onLoad listeners on the worker thread. A listener registered after a load has finished
 * is not called for that data.
 */
package dev.altevo.skyme.features.itemlist.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * Downloads and caches the item repository data: a per-chapter SHA-1 manifest from the repo
 * decides which cached parts are re-downloaded. Offline only the cache is used; with the
 * skyme-test mod nothing is loaded.
 */
public final class ItemListRepo {

    private static final String BASE = "https://skyblock-api-repo.thatgravyboat.tech/";
    private static final String VERSION = "1_21_5";
    /**
     * Versioned chapters live under the VERSION folder and are looked up in the manifest's VERSION
     * section; constant chapters live in a shared folder.
     */
    private static final List<String> VERSIONED = List.of(
        "items", "pets", "recipes", "mobs", "runes", "enchantments", "potions", "attributes", "id_overlays");
    private static final List<String> CONSTANTS = List.of("parents");

    /**
     * Cache files sit flat in this directory as key plus ".min.json", whatever the repo folder of
     * the chapter.
     */
    private static final Path DIR = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("item-list-repo");

    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    /**
     * Null until the first successful load and never reset afterwards, so ensureLoading does not
     * reload once data exists.
     */
    private static volatile @Nullable RepoData data = null;
    private static volatile boolean loading = false;
    /**
     * Readers can detect replaced data by comparing this against a value they saw earlier.
     */
    private static volatile int generation = 0;
    /**
     * Guarded by the class monitor. onLoad adds under it, and the loader copies under it, so
     * listeners run outside the lock on a snapshot.
     */
    private static final List<Runnable> LISTENERS = new ArrayList<>();

    private ItemListRepo() {
    }

    public static @Nullable RepoData data() {
        return data;
    }

    /** Bumped whenever new data was installed. */
    public static int generation() {
        return generation;
    }

    /** Called whenever fresh data became available (on a background thread). */
    public static synchronized void onLoad(Runnable listener) {
        LISTENERS.add(listener);
    }

    /** Starts the background load unless data is present or a load is already running. */
    public static void ensureLoading() {
        if (data != null || loading || FabricLoader.getInstance().isModLoaded("skyme-test")) {
            return;
        }
        // Set before the task starts and cleared in finally, so a failed load lets a later
        // ensureLoading call retry.
        loading = true;
        CompletableFuture.runAsync(() -> {
            try {
                RepoData fresh = RepoData.parse(download());
                // The data is published before the generation bump and the listener calls, so
                // listeners already see the new data.
                data = fresh;
                generation++;
                List<Runnable> listeners;
                synchronized (ItemListRepo.class) { listeners = List.copyOf(LISTENERS); }
                for (Runnable listener : listeners) {
                    listener.run();
                }
                SkyMe.LOGGER.info("[SkyMe] Item list data loaded: {} items, {} mobs, {} recipes",
                    fresh.items.size(), fresh.mobs.size(), fresh.recipes.size());
            } catch (Exception e) {
                SkyMe.LOGGER.warn("[SkyMe] Could not load the item list data", e);
            } finally {
                loading = false;
            }
        });
    }

    /** Test hook: install data directly, without network. */
    public static void setForTesting(Map<String, JsonElement> parts) {
        // Unlike the background load, this path notifies no listeners.
        data = RepoData.parse(parts);
        generation++;
    }

    // Download and cache

    private static Map<String, JsonElement> download() throws IOException {
        Files.createDirectories(DIR);
        // A null manifest means offline: cached files are used without hash checks and nothing is
        // downloaded.
        JsonObject manifest = null;
        try {
            manifest = JsonParser.parseString(get(BASE + "shas.json")).getAsJsonObject();
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Item list data: no connection to the repository, using the cache ({})", e.toString());
        }

        Map<String, String> parts = new LinkedHashMap<>(); // key -> path relative to the repo
        for (String chapter : VERSIONED) {
            parts.put(chapter, VERSION + "/" + chapter + ".min.json");
        }
        for (String chapter : CONSTANTS) {
            parts.put(chapter, "constants/" + chapter + ".min.json");
        }

        Map<String, JsonElement> result = new HashMap<>();
        for (var part : parts.entrySet()) {
            String key = part.getKey();
            Path cache = DIR.resolve(key + ".min.json");
            String sha = manifest == null ? null : sha(manifest, key);
            String json = null;
            if (Files.exists(cache)) {
                String cached = Files.readString(cache, StandardCharsets.UTF_8);
                // Without a known hash the (possibly outdated) cache is the best we have
                if (sha == null || sha.equalsIgnoreCase(sha1(cached))) {
                    json = cached;
                }
            }
            // A download happens only when online and the cache is missing or its hash differs; a
            // successful fetch overwrites the cache.
            if (json == null && manifest != null) {
                try {
                    json = get(BASE + part.getValue());
                    Files.writeString(cache, json, StandardCharsets.UTF_8);
                } catch (Exception e) {
                    SkyMe.LOGGER.warn("[SkyMe] Item list data: could not download {} ({})", key, e.toString());
                    // If the download fails, a stale cached file is still used rather than
                    // dropping the chapter.
                    if (Files.exists(cache)) {
                        json = Files.readString(cache, StandardCharsets.UTF_8);
                    }
                }
            }
            // Chapters that are neither usable from cache nor downloadable are left out; only
            // items is required below.
            if (json != null) {
                result.put(key, JsonParser.parseString(json));
            }
        }
        if (!result.containsKey("items")) {
            throw new IOException("no item data (offline and nothing cached)");
        }
        return result;
    }

    /** The SHA of the versioned section takes precedence over a top-level one. */
    private static @Nullable String sha(JsonObject manifest, String chapter) {
        // Example: a manifest with VERSION mapping items to "ab" and a top-level items of "cd"
        // yields "ab". A top-level value counts only when it is a primitive.
        if (manifest.get(VERSION) instanceof JsonObject version && version.get(chapter) instanceof JsonElement e) {
            return e.getAsString();
        }
        if (manifest.get(chapter) instanceof JsonElement e && e.isJsonPrimitive()) {
            return e.getAsString();
        }
        return null;
    }

    private static String sha1(String text) {
        try {
            // HexFormat produces lowercase hex; the caller compares case-insensitively, so
            // uppercase manifest hashes still match.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private static String get(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(60))
            .header("User-Agent", "SkyMe/" + SkyMe.VERSION)
            .GET()
            .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Redirects are followed by the client first; any final status other than 200 throws,
        // which download catches per chapter.
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " for " + url);
        }
        return response.body();
    }

    // JSON helpers for RepoData

    /** Keys are uppercase. */
    static String key(String raw) {
        return raw.toUpperCase(Locale.ROOT);
    }

    static void forEachObject(@Nullable JsonElement element, Consumer<JsonObject> consumer) {
        // A null or non-array element and any non-object array items are skipped without error.
        if (element instanceof JsonArray array) {
            for (JsonElement e : array) {
                if (e instanceof JsonObject object) {
                    consumer.accept(object);
                }
            }
        }
    }

}
