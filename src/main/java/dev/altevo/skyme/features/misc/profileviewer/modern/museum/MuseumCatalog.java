/*
 * Reads the NEU repo file constants/museum.json into per-category lists of donation entries, plus
 * lookups by id, piece-to-set links and lower-tier chains between sets. get keeps one catalog per
 * repo generation. A new generation drops the cached catalog, and after a failed read the next
 * attempt waits 5 seconds. The constructor treats any missing or non-object section as empty, so a
 * partial file still yields a partial catalog. canonical turns an id into the uppercase key form
 * that byId uses.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.museum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.containers.museum.MuseumUtils;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Museum item database from NEU repo constants/museum.json. */
final class MuseumCatalog {
    /** Museum categories in display order. */
    static final List<String> CATEGORIES =
            List.of("combat", "farming", "mining", "fishing", "foraging", "dungeoneering", "hunting");

    /** Index is the value stored in {@link Entry#stage}. */
    private static final List<String> STAGES = List.of("STARTER", "AMATEUR", "INTERMEDIATE", "SKILLED",
            "EXPERT", "PROFESSIONAL", "MASTER");

    /**
     * Minimum gap between read attempts once a read has been tried; a failure at t=0 means calls
     * before t=5000 return null.
     */
    private static final long RETRY_MILLIS = 5000L;

    /**
     * Volatile so the fast path in get can read it without taking the lock.
     */
    private static volatile @Nullable MuseumCatalog loaded;
    private static volatile long lastAttempt;
    /**
     * Seeded with Integer.MIN_VALUE so that, unless the repo reports that exact generation, the
     * first get takes the locked path.
     */
    private static volatile int readGeneration = Integer.MIN_VALUE;

    /** One museum item or full set, with its donation XP and stage. */
    record Entry(String id, String category, boolean set, List<String> pieces, String iconId, int xp,
                 int stage, String setName) {
        String stageName() {
            // Gives an empty string for an unknown stage (-1) or any other index outside STAGES.
            return stage >= 0 && stage < STAGES.size() ? MuseumData.pretty(STAGES.get(stage)) : "";
        }
    }

    /**
     * A LinkedHashMap keeps the categories in CATEGORIES order.
     */
    private final Map<String, List<Entry>> byCategory = new LinkedHashMap<>();
    /**
     * If an id is listed in two categories, the first one processed wins here, though both
     * category lists keep it.
     */
    private final Map<String, Entry> byId = new HashMap<>();
    /**
     * Maps a set id to the set one tier below it, filled from the children section.
     */
    private final Map<String, String> lower = new HashMap<>();
    private final Map<String, String> mapped = new HashMap<>();
    /**
     * Maps each piece to the first set that lists it.
     */
    private final Map<String, String> pieceToSet = new HashMap<>();
    /**
     * Counts entries across all categories, so an id listed twice is counted twice.
     */
    private int total;

    /**
     * Returns the cached catalog without locking when the generation is unchanged, and re-checks
     * under the lock; returns null while the repo or file is unavailable or still inside the retry
     * window.
     */
    static @Nullable MuseumCatalog get() {
        int generation = NeuRepoManager.generation();
        MuseumCatalog known = loaded;
        if (known != null && generation == readGeneration) return known;
        synchronized (MuseumCatalog.class) {
            if (generation != readGeneration) {
                loaded = null;
                lastAttempt = 0L;
                readGeneration = generation;
            }
            if (loaded != null) return loaded;
            // An unloaded repo does not stamp lastAttempt, so it is checked again on the next call
            // without waiting.
            if (!NeuRepoManager.isLoaded() || System.currentTimeMillis() - lastAttempt < RETRY_MILLIS) return null;
            lastAttempt = System.currentTimeMillis();
            NEURepoFile file = NeuRepoManager.file("constants/museum.json");
            if (file == null) return null;
            // A read or parse failure is logged and leaves loaded null; since lastAttempt is
            // already stamped, the next read waits 5 seconds.
            try (BufferedReader reader = Files.newBufferedReader(file.getFsPath())) {
                loaded = new MuseumCatalog(JsonParser.parseReader(reader).getAsJsonObject());
            } catch (final Exception e) {
                SkyMe.LOGGER.error("[SkyMe Profile Viewer] Couldn't read the museum list", e);
            }
            return loaded;
        }
    }

    /** Tests supply their own catalog rather than a real NEU repo. */
    static void setForTesting(final @Nullable JsonObject root) {
        // Matching readGeneration to the current generation makes get return this catalog as is;
        // null with lastAttempt 0 lets the next get read the real file at once.
        loaded = root == null ? null : new MuseumCatalog(root);
        lastAttempt = 0L;
        readGeneration = NeuRepoManager.generation();
    }

    MuseumCatalog(final JsonObject root) {
        JsonObject armorToId = object(root, "armor_to_id");
        JsonObject setsToItems = object(root, "sets_to_items");
        JsonObject itemToXp = object(root, "itemToXp");
        JsonObject itemToStage = object(root, "itemToStage");

        // Inverted to map each value back to its key, keeping the first key when values repeat;
        // used as the name source for a set.
        Map<String, String> exceptions = new HashMap<>();
        for (var entry : object(root, "set_exceptions").entrySet()) {
            if (entry.getValue().isJsonPrimitive()) exceptions.putIfAbsent(entry.getValue().getAsString(), entry.getKey());
        }
        for (var entry : object(root, "mapped_ids").entrySet()) {
            if (entry.getValue().isJsonPrimitive()) mapped.put(entry.getKey(), entry.getValue().getAsString());
        }

        JsonObject items = object(root, "items");
        for (String category : CATEGORIES) {
            List<Entry> entries = new ArrayList<>();
            // A category with no array gets an empty list.
            if (items.get(category) instanceof JsonArray ids) {
                for (JsonElement idElement : ids) {
                    if (!idElement.isJsonPrimitive()) continue;
                    String id = idElement.getAsString();
                    // An id counts as a set whenever sets_to_items holds an array for it; if that
                    // array has no string pieces, the id itself becomes the only piece.
                    boolean set = setsToItems.get(id) instanceof JsonArray;
                    List<String> pieces = new ArrayList<>();
                    if (setsToItems.get(id) instanceof JsonArray inner) {
                        for (JsonElement piece : inner) if (piece.isJsonPrimitive()) pieces.add(piece.getAsString());
                    }
                    if (pieces.isEmpty()) pieces.add(id);
                    // The icon comes from armor_to_id, otherwise from the first piece, which is
                    // the id itself for a single item.
                    String iconId = armorToId.get(id) instanceof JsonElement icon && icon.isJsonPrimitive()
                            ? icon.getAsString() : pieces.getFirst();
                    // A missing xp gives 0; a non-numeric one makes getAsInt throw, so get logs
                    // the error and keeps no catalog.
                    int xp = itemToXp.get(id) instanceof JsonElement value && value.isJsonPrimitive()
                            ? value.getAsInt() : 0;
                    int stage = itemToStage.get(id) instanceof JsonElement value && value.isJsonPrimitive()
                            ? STAGES.indexOf(value.getAsString().toUpperCase(Locale.ROOT)) : -1;
                    String setName = "";
                    if (set) {
                        // The name is formatted as dyeable only when every piece counts as
                        // equipment.
                        boolean dyeable = pieces.stream().allMatch(MuseumUtils::isEquipment);
                        setName = MuseumUtils.formatArmorName(exceptions.getOrDefault(id, id), dyeable);
                        for (String piece : pieces) pieceToSet.putIfAbsent(piece, id);
                    }
                    Entry entry = new Entry(id, category, set, List.copyOf(pieces), iconId, xp, stage, setName);
                    entries.add(entry);
                    byId.putIfAbsent(id, entry);
                }
            }
            // Known stages go first in ascending order and unknown ones (-1, sorted as 99) last,
            // with ties broken by xp and then id; stages 2, -1, 0 sort as 0, 2, unknown.
            entries.sort(Comparator.comparingInt((Entry e) -> e.stage() < 0 ? 99 : e.stage())
                    .thenComparingInt(Entry::xp).thenComparing(Entry::id));
            byCategory.put(category, List.copyOf(entries));
            total += entries.size();
        }

        // Both ends of each children link are resolved to their full sets before the lower tier is recorded.
        for (var entry : object(root, "children").entrySet()) {
            if (!entry.getValue().isJsonPrimitive()) continue;
            String parent = pieceToSet.getOrDefault(entry.getKey(), entry.getKey());
            String child = pieceToSet.getOrDefault(entry.getValue().getAsString(), entry.getValue().getAsString());
            // Links that resolve to the same set are dropped, and the first child recorded for a
            // parent is kept.
            if (!parent.equals(child)) lower.putIfAbsent(parent, child);
        }
    }

    List<Entry> category(final String category) {
        return byCategory.getOrDefault(category, List.of());
    }

    @Nullable Entry entry(final String id) {
        return byId.get(id);
    }

    int total() {
        return total;
    }

    /** Maps an id through mapped_ids and drops a STARRED_ prefix the catalog doesn't list. */
    String canonical(final String id) {
        // The id is uppercased before the mapped lookup, so only uppercase mapped_ids keys can
        // match.
        String key = id.toUpperCase(Locale.ROOT);
        key = mapped.getOrDefault(key, key);
        // STARRED_ is stripped only when the full id is unknown and the stripped one is known;
        // STARRED_X with only X listed becomes X.
        if (!byId.containsKey(key) && key.startsWith("STARRED_") && byId.containsKey(key.substring("STARRED_".length()))) {
            key = key.substring("STARRED_".length());
        }
        return key;
    }

    boolean isPiece(final String id) {
        return pieceToSet.containsKey(id);
    }

    /** Every lower tier below {@code setId}, following the chain until it ends or loops. */
    List<String> lowerTiers(final String setId) {
        List<String> out = new ArrayList<>();
        String next = lower.get(setId);
        // Stops when a tier repeats or leads back to setId; for A→B→C→B, lowerTiers(A) returns [B,
        // C].
        while (next != null && !out.contains(next) && !next.equals(setId)) {
            out.add(next);
            next = lower.get(next);
        }
        return out;
    }

    private static JsonObject object(final JsonObject root, final String key) {
        // A missing or non-object section gives a new empty object, so callers never get null.
        return root.get(key) instanceof JsonObject object ? object : new JsonObject();
    }
}
