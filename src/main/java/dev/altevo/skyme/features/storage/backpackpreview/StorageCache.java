/*
 * Keeps a map from storage uuid strings to raw byte arrays in memory and persists it as JSON under
 * the config directory. load must run before get can see saved data, and put only changes memory
 * until save writes it out. Each entry is stored as a "storage" string such as "[1,-2,3]".
 * SkyblockAddons' persistentValues.json is read with the same layout, so one readCache serves both
 * files. Every public method is synchronized on the class.
 */
package dev.altevo.skyme.features.storage.backpackpreview;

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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * Persistent cache of storage preview contents as raw bytes, saved in the config directory, with a
 * one-time import from SkyblockAddons.
 */
public final class StorageCache {

    private static final Path PATH = FabricLoader.getInstance().getConfigDir()
            .resolve("skyme").resolve("storage-cache.json");

    /**
     * Insertion order is kept, so save writes entries in the order they were loaded or added.
     */
    private static final Map<String, byte[]> CACHE = new LinkedHashMap<>();

    /**
     * Persisted in the file, so the SkyblockAddons import runs once across sessions.
     */
    private static boolean importedFromSba = false;
    private static boolean loaded = false;

    private StorageCache() {
    }

    /**
     * Loads the cache from disk on the first call, later calls do nothing.
     */
    public static synchronized void load() {
        if (loaded) {
            return;
        }
        // Set before reading, so a missing file or a failed parse is never retried. Entries read
        // before a failure stay in the cache.
        loaded = true;
        if (!Files.isRegularFile(PATH)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A file without the flag counts as not yet imported.
            importedFromSba = root.has("importedFromSba") && root.get("importedFromSba").getAsBoolean();
            readCache(root.getAsJsonObject("storageCache"), CACHE);
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Failed to load the storage preview cache", exception);
        }
    }

    /**
     * Returns the stored array itself, or null when the uuid is absent. Does not trigger load.
     */
    public static synchronized byte @Nullable [] get(String uuid) {
        return CACHE.get(uuid);
    }

    /**
     * Replaces any earlier contents for the uuid. Nothing reaches disk until save.
     */
    public static synchronized void put(String uuid, byte[] contents) {
        CACHE.put(uuid, contents);
    }

    /**
     * Writes the cache to disk through a temporary file and an atomic move.
     */
    public static synchronized void save() {
        JsonObject root = new JsonObject();
        root.addProperty("importedFromSba", importedFromSba);
        JsonObject cache = new JsonObject();
        for (Map.Entry<String, byte[]> entry : CACHE.entrySet()) {
            JsonObject wrapper = new JsonObject();
            wrapper.add("storage", new JsonPrimitive(convertByteArrayToString(entry.getValue())));
            cache.add(entry.getKey(), wrapper);
        }
        root.add("storageCache", cache);
        try {
            Files.createDirectories(PATH.getParent());
            // The temp file sits in the same directory, so the move can replace the real file at
            // once. A failed write leaves the previous file intact. A filesystem without atomic
            // moves throws, and the error is only logged.
            Path tmpPath = PATH.resolveSibling("storage-cache.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmpPath, StandardCharsets.UTF_8)) {
                writer.write(root.toString());
            }
            Files.move(tmpPath, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save the storage preview cache", exception);
        }
    }

    /**
     * Merges the storage previews from SkyblockAddons' {@code persistentValues.json} into this cache,
     * keeping existing entries. This is only done once.
     */
    public static synchronized void importFromSba(Path sbaDir) {
        // Loads the own cache first, so existing entries win in the merge and the stored flag is
        // known.
        load();
        if (importedFromSba) {
            return;
        }
        Path persistentValues = sbaDir.resolve("skyblockaddons").resolve("persistentValues.json");
        if (Files.isRegularFile(persistentValues)) {
            try (Reader reader = Files.newBufferedReader(persistentValues, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                Map<String, byte[]> oldValues = new LinkedHashMap<>();
                readCache(root.getAsJsonObject("storageCache"), oldValues);
                for (Map.Entry<String, byte[]> entry : oldValues.entrySet()) {
                    // putIfAbsent keeps any entry already present for the same uuid.
                    CACHE.putIfAbsent(entry.getKey(), entry.getValue());
                }
                // The count is every entry read from SkyblockAddons, including those putIfAbsent
                // left out.
                SkyMe.LOGGER.info("[SkyMe] Imported {} SkyblockAddons storage previews", oldValues.size());
            } catch (Exception exception) {
                SkyMe.LOGGER.warn("[SkyMe] Could not import the SkyblockAddons storage cache", exception);
            }
        }
        // Set even when the file is missing or the import failed, so the import is not attempted
        // again once saved.
        importedFromSba = true;
        save();
    }

    /**
     * Skips non-object values, entries whose "storage" is missing or not a primitive, and strings
     * that decode to no bytes. A number that cannot be parsed throws to the caller's catch.
     */
    private static void readCache(@Nullable JsonObject storageCache, Map<String, byte[]> into) {
        if (storageCache == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : storageCache.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonElement storage = entry.getValue().getAsJsonObject().get("storage");
            if (storage == null || !storage.isJsonPrimitive()) {
                continue;
            }
            byte[] decoded = convertStringToByteArray(storage.getAsString());
            if (decoded.length > 0) {
                into.put(entry.getKey(), decoded);
            }
        }
    }

    /**
     * Writes signed decimal bytes. For example, {1, -2} becomes "[1,-2]", and an empty array
     * becomes "[]".
     */
    static String convertByteArrayToString(byte[] array) {
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (byte b : array) {
            joiner.add(Byte.toString(b));
        }
        return joiner.toString();
    }

    static byte[] convertStringToByteArray(@Nullable String str) {
        // Null and strings of two characters or fewer, such as "[]", give an empty array. For "[1,
        // -2]", the brackets are stripped, the rest is split on commas and each part is trimmed,
        // giving {1, -2}. A value outside -128..127 throws NumberFormatException.
        if (str == null || str.length() <= 2) {
            return new byte[0];
        }
        String[] parts = str.substring(1, str.length() - 1).split(",");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Byte.parseByte(parts[i].trim());
        }
        return out;
    }
}
