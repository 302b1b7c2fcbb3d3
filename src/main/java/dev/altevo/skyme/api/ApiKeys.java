/*
 * Keeps three API key strings in one static Keys object, which load() fills from a JSON file under
 * the Fabric config directory and save() writes back. load() replaces the object only when the
 * file exists and parses to a non-null value, so the empty-string defaults stay otherwise. save()
 * writes a temp file, moves it over the target, then calls HypixelApi.onKeysChanged() even if
 * writing failed.
 */
package dev.altevo.skyme.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Key storage: <code>config/skyme/api-keys.json</code>. Values are never logged; use
 * {@link #mask(String)} to show a key safely.
 */
public final class ApiKeys {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path PATH =
            FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("api-keys.json");

    private static Keys keys = new Keys();

    private ApiKeys() {}

    public static void load() {
        if (!Files.exists(PATH)) return;
        try (Reader r = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
            Keys fromDisk = GSON.fromJson(r, Keys.class);
            // Gson yields null for an empty file, so the check keeps the field from becoming null.
            if (fromDisk != null) keys = fromDisk;
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to read API keys file (keys not logged)");
        }
    }

    public static void save() {
        try {
            Files.createDirectories(PATH.getParent());
            // Write to a temp file first, then move it over the real one atomically
            Path tmp = PATH.resolveSibling("api-keys.json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(keys, w);
            }
            Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to save API keys file");
        }
        HypixelApi.onKeysChanged();
    }

    public static Keys get() {
        return keys;
    }

    public static String mask(String key) {
        if (key == null || key.isBlank()) return "(not set)";
        String k = key.trim();
        // For example, "abcdef12" gives "…ef12". Keys shorter than four characters are shown
        // whole, because the start index is clamped at 0.
        return "…" + k.substring(Math.max(0, k.length() - 4));
    }

    public static class Keys {
        public String primary = "";
        public String secondary = "";
        public String development = "";
    }
}
