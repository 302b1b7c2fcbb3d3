package dev.altevo.skyme.features.garden.greenhouse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Greenhouse presets, mapping OCR text to a crop name.
 *
 * <p>Kept in SkyMe's own preset file ({@code <config>/skyme/greenhouse_presets.json}, a simple flat
 * {@code {"OCR text": "Crop Name"}} map). On first load, if SkyMe's file is absent, the presets are
 * imported once from Skyblocker's {@code <config>/skyblocker/greenhouse_presets.json}; edits made here are
 * not propagated back.
 */
public final class GreenhousePresets {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Map<String, String> DATA = new LinkedHashMap<>();
    private static boolean loaded = false;

    private GreenhousePresets() {
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("greenhouse_presets.json");
    }

    private static Path skyblockerFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("skyblocker").resolve("greenhouse_presets.json");
    }

    /** The preset map (OCR text to crop name). Never {@code null}. */
    public static Map<String, String> getData() {
        if (!loaded) load();
        return DATA;
    }

    public static void load() {
        // The flag is set before reading, so a failed or partial read is never retried by getData;
        // only an explicit load() reads again.
        loaded = true;
        // The same map instance is refilled, so references from getData stay valid after a reload.
        DATA.clear();
        Path dest = file();
        if (Files.isRegularFile(dest)) {
            read(dest, DATA);
            // Once SkyMe's own file exists, the Skyblocker file is never consulted again.
            return;
        }
        // First run: import Skyblocker's presets once, then persist them to SkyMe's own file.
        Path skyblocker = skyblockerFile();
        if (Files.isRegularFile(skyblocker)) {
            read(skyblocker, DATA);
            SkyMe.LOGGER.info("[SkyMe] Imported {} greenhouse preset(s) from Skyblocker", DATA.size());
        }
        // Saves even when nothing was imported, writing an empty object, so the import is
        // attempted only on the first run.
        save();
    }

    /** Merge the primitive-valued entries of a preset file at {@code path} into {@code out}. */
    public static void read(Path path, Map<String, String> out) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            // A top-level array or primitive leaves out unchanged.
            if (!parsed.isJsonObject()) return;
            for (Map.Entry<String, JsonElement> e : parsed.getAsJsonObject().entrySet()) {
                // Objects, arrays and JSON null are skipped, numbers and booleans are stored as
                // their string form, and existing keys are overwritten.
                if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception ex) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read greenhouse presets from {}", path, ex);
        }
    }

    public static void save() {
        Path dest = file();
        try {
            Files.createDirectories(dest.getParent());
            JsonObject out = new JsonObject();
            // Entries are written in map insertion order.
            DATA.forEach(out::addProperty);
            try (Writer w = Files.newBufferedWriter(dest, StandardCharsets.UTF_8)) {
                GSON.toJson(out, w);
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Could not save greenhouse presets", e);
        }
    }
}
