/*
 * Keeps the item protection state in one static Data instance, read from and written to a JSON
 * file under the loader's config directory. load() replaces that instance with the parsed file,
 * fills any null collections, and on the first run merges entries from other mods' config files
 * and saves. save() writes a temporary file and moves it over the real one. The import reads each
 * source in its own try block, so one missing or broken file does not stop the others.
 */
package dev.altevo.skyme.features.items.protection;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.altevo.skyme.SkyMe;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persisted protection state, kept in {@code config/skyme/item_protection.json}.
 */
public final class ProtectionData {
    /**
     * HTML escaping is off, so characters such as < or = are written literally instead of as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir();
    private static final Path PATH = CONFIG_DIR.resolve("skyme").resolve("item_protection.json");

    /**
     * Starts as an empty Data so get() returns usable collections even before load(). load() swaps
     * the reference, so a Data fetched earlier through get() stays the old instance.
     */
    private static Data data = new Data();

    private ProtectionData() {
    }

    /**
     * The whole persisted state.
     */
    public static class Data {
        /** Whether the one-time import from Skyblocker / NoammAddons / SkyblockAddons has run. */
        public boolean imported = false;
        /** Protected item UUIDs. */
        public Set<String> uuids = new LinkedHashSet<>();
        /** Protected item IDs (every item with this ID is protected). */
        public Set<String> ids = new LinkedHashSet<>();
        /** Per-profile locked inventory slots, as imported from SkyblockAddons. */
        public Map<String, Set<Integer>> lockedSlots = new LinkedHashMap<>();
        /** Per-profile locked slots in the Rift. */
        public Map<String, Set<Integer>> riftLockedSlots = new LinkedHashMap<>();
    }

    /**
     * Returns the shared mutable instance, not a copy; changes made through it reach disk only
     * when save() runs.
     */
    public static Data get() {
        return data;
    }

    /** Loads the persisted data, running the import from other mods once if it has not run yet. */
    public static void load() {
        // With no file, the current data stays as it is, so a first launch continues with the
        // empty defaults and goes on to the import.
        if (Files.isRegularFile(PATH)) {
            try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                Data fromFile = GSON.fromJson(reader, Data.class);
                // Gson returns null for an empty file, and this check keeps the current data
                // instead of storing null.
                if (fromFile != null) {
                    data = fromFile;
                }
            } catch (Exception e) {
                // On failure data keeps its previous value. On a first load that is the default,
                // whose imported flag is false, so the import and save below overwrite the file;
                // the copy keeps the unreadable original.
                SkyMe.LOGGER.error("[SkyMe] Failed to load item protection data, keeping the file as item_protection.json.bak", e);
                try {
                    Files.copy(PATH, PATH.resolveSibling("item_protection.json.bak"), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception backupError) {
                    SkyMe.LOGGER.error("[SkyMe] Could not back up item_protection.json", backupError);
                }
            }
        }
        // A key written as null in the file sets the field to null; these checks restore empty
        // collections so later code can call size(), add() and computeIfAbsent() without null
        // checks.
        if (data.uuids == null) {
            data.uuids = new LinkedHashSet<>();
        }
        if (data.ids == null) {
            data.ids = new LinkedHashSet<>();
        }
        if (data.lockedSlots == null) {
            data.lockedSlots = new LinkedHashMap<>();
        }
        if (data.riftLockedSlots == null) {
            data.riftLockedSlots = new LinkedHashMap<>();
        }

        if (!data.imported) {
            importFromOtherMods(CONFIG_DIR, data);
            data.imported = true;
            save();
        }
    }

    /**
     * Runs the Skyblocker / NoammAddons / SkyblockAddons import again on request, rather than only on the very first
     * load. Entries already known are not duplicated.
     */
    public static void reimport() {
        // Unlike load(), this neither checks nor sets imported. Duplicates are dropped because
        // every target is a set.
        importFromOtherMods(CONFIG_DIR, data);
        save();
    }

    public static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            // The old file is replaced only after the new content is fully written. If the move
            // fails, for example where the file system cannot move atomically, the error is only
            // logged and the previous file stays.
            Path tmp = PATH.resolveSibling("item_protection.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
            Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save item protection data", e);
        }
    }

    /**
     * Copies protected items and locked slots out of Skyblocker, NoammAddons and SkyblockAddons, each only while
     * their config files are present.
     */
    public static void importFromOtherMods(Path configDir, Data data) {
        // UUIDs and IDs are counted together. With 3 UUIDs and 2 IDs before, 2 new Skyblocker
        // UUIDs, one repeated NoammAddons UUID and one new ID give 8, so 3 is logged.
        int uuidsBefore = data.uuids.size() + data.ids.size();
        int slotsAdded = 0;

        // Skyblocker stores protected item UUIDs under general.protectedItems.
        try {
            JsonObject skyblocker = readObject(configDir.resolve("skyblocker.json"));
            // get() returns null for a missing key, and the pattern match fails on null, so an
            // absent section is skipped without an error.
            if (skyblocker != null && skyblocker.get("general") instanceof JsonObject general
                    && general.get("protectedItems") instanceof JsonArray uuids) {
                addStrings(uuids, data.uuids);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker's protected items", e);
        }

        // NoammAddons stores both UUIDs and item IDs.
        try {
            JsonObject noamm = readObject(configDir.resolve("NoammAddons").resolve("item_protection.json"));
            if (noamm != null) {
                if (noamm.get("uuids") instanceof JsonArray uuids) {
                    addStrings(uuids, data.uuids);
                }
                if (noamm.get("ids") instanceof JsonArray ids) {
                    addStrings(ids, data.ids);
                }
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import NoammAddons' protected items", e);
        }

        // SkyblockAddons' locked slots merge in under their original profile keys.
        try {
            JsonObject sba = readObject(configDir.resolve("skyblockaddons").resolve("persistentValues.json"));
            if (sba != null && sba.get("profileLockedSlots") instanceof JsonObject lockedSlots) {
                for (Map.Entry<String, JsonElement> entry : lockedSlots.entrySet()) {
                    if (entry.getValue() instanceof JsonArray slots) {
                        // A profile key gets an entry even when its array has no numeric slots, so
                        // an empty set may be stored for it.
                        Set<Integer> target = data.lockedSlots.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>());
                        for (JsonElement slot : slots) {
                            // The counter grows only when add() returns true, so slots already
                            // locked for that profile are not counted.
                            if (slot instanceof JsonPrimitive p && p.isNumber() && target.add(p.getAsInt())) {
                                slotsAdded++;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import SkyblockAddons' locked slots", e);
        }

        int uuidsAdded = data.uuids.size() + data.ids.size() - uuidsBefore;
        SkyMe.LOGGER.info("[SkyMe] Imported {} protected items and {} locked slots from Skyblocker/NoammAddons/SkyblockAddons",
                uuidsAdded, slotsAdded);
    }

    private static void addStrings(JsonArray array, Set<String> target) {
        for (JsonElement element : array) {
            // Elements that are not strings, such as numbers or nested objects, are skipped
            // silently.
            if (element instanceof JsonPrimitive primitive && primitive.isString()) {
                target.add(primitive.getAsString());
            }
        }
    }

    private static JsonObject readObject(Path path) {
        // Callers treat null as nothing to import. Read and parse errors also yield null after a
        // warning, so the callers' catch blocks see only errors from later steps.
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            // A top-level array or primitive is treated like a missing file, and so is an empty
            // file, which parses to JsonNull.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read {} for the item protection import", path, e);
            return null;
        }
    }
}
