/*
 * Fills three shared dye maps, first from a bundled JSON file during init, then from the item
 * repository's copy on a background task once the repository loads. load merges rather than
 * replaces, so repository entries override bundled ones by key while bundled-only keys stay. Each
 * map is locked on itself while it is written.
 */
package dev.altevo.skyme.features.customization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dye colours by id: SkyBlock's static dyes, its animated dyes (their colour stops) and the
 * vanilla dyes. Read from the item repo's constants/dyes.json when it has one, else from the
 * bundled assets/skyme/customization/dyes.json ({"static": {id: "#rrggbb"}, "animated":
 * {id: ["#rrggbb", ...]}, "vanilla": {name: "#rrggbb"}}).
 */
public final class RepoDyeColors {
    /**
     * Values are ARGB ints; a hex string read by color always gets full alpha.
     */
    public static final Map<String, Integer> STATIC_DYES = new HashMap<>();
    public static final Map<String, List<Integer>> ANIMATED_DYES = new HashMap<>();
    public static final Map<String, Integer> VANILLA_DYES = new HashMap<>();
    private static final String BUNDLED = "/assets/skyme/customization/dyes.json";

    private RepoDyeColors() {
    }

    public static void init() {
        // Loading the bundled file first makes the maps usable before the repository arrives, and
        // when the repository has no dyes file.
        load(bundled());
        NeuRepoManager.runAsyncAfterLoad(() -> {
            NEURepoFile file = NeuRepoManager.file("constants/dyes.json");
            if (file == null) {
                return;
            }
            try (InputStream in = file.stream()) {
                load(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (Exception e) {
                SkyMe.LOGGER.warn("[SkyMe] Could not read the repo's dye colours", e);
            }
        });
    }

    private static JsonObject bundled() {
        try (InputStream in = RepoDyeColors.class.getResourceAsStream(BUNDLED)) {
            // A missing resource or an unreadable file gives an empty object, which load treats as
            // having no sections.
            return in == null ? new JsonObject() : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the bundled dye colours", e);
            return new JsonObject();
        }
    }

    /** Merges a dye file into the maps. */
    static void load(JsonObject root) {
        if (root.has("static") && root.get("static").isJsonObject()) {
            synchronized (STATIC_DYES) {
                for (var entry : root.getAsJsonObject("static").entrySet()) {
                    STATIC_DYES.put(entry.getKey(), color(entry.getValue()));
                }
            }
        }
        if (root.has("animated") && root.get("animated").isJsonObject()) {
            synchronized (ANIMATED_DYES) {
                for (var entry : root.getAsJsonObject("animated").entrySet()) {
                    List<Integer> stops = new ArrayList<>();
                    // A value that is not an array, or a bad stop, throws out of load, so later
                    // entries are not read; dyes already merged stay in the maps.
                    for (JsonElement stop : entry.getValue().getAsJsonArray()) {
                        stops.add(color(stop));
                    }
                    ANIMATED_DYES.put(entry.getKey(), List.copyOf(stops));
                }
            }
        }
        if (root.has("vanilla") && root.get("vanilla").isJsonObject()) {
            synchronized (VANILLA_DYES) {
                for (var entry : root.getAsJsonObject("vanilla").entrySet()) {
                    VANILLA_DYES.put(entry.getKey(), color(entry.getValue()));
                }
            }
        }
    }

    private static int color(JsonElement value) {
        // Numbers are taken as they are, so they keep whatever alpha they encode. Strings are hex
        // with an optional "#" and get alpha forced to 0xFF: "#ff8000" gives 0xFFFF8000.
        if (value.getAsJsonPrimitive().isNumber()) {
            return value.getAsInt();
        }
        return 0xFF000000 | Integer.parseUnsignedInt(value.getAsString().replace("#", ""), 16);
    }
}
