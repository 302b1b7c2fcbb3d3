package dev.altevo.skyme.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The default position and scale of HUD elements, read once from {@value #DEFAULTS_FILE}.
 *
 * <p>An element with nothing here keeps its code fallback.
 */
public final class HudDefaults {

    /**
     * Classpath path with a leading slash, so it resolves from the jar root and not from this
     * class's package.
     */
    private static final String DEFAULTS_FILE = "/assets/skyme/hud_defaults.json";
    private static @Nullable Map<String, SkyMeConfig.HudPosition> defaults;

    private HudDefaults() {}

    /**
     * The default position/scale for {@code positionKey}, or {@code null} when SkyMe has none.
     */
    public static SkyMeConfig.@Nullable HudPosition get(final String positionKey) {
        // Loaded on first lookup only. load() always returns a map, even an empty one on failure,
        // so the file is never read twice.
        if (defaults == null) {
            defaults = load();
        }
        return defaults.get(positionKey);
    }

    /**
     * The scale from the defaults file for the element's position key, else the element's own default scale.
     */
    public static float scale(final HudElement hudElement) {
        final SkyMeConfig.HudPosition hudPosition = get(hudElement.positionKey());
        // A scale from the file wins over an element's own defaultScale() override. An entry
        // without "scale" reads as 1.
        return hudPosition != null ? hudPosition.scale : hudElement.defaultScale();
    }

    private static Map<String, SkyMeConfig.HudPosition> load() {
        final Map<String, SkyMeConfig.HudPosition> map = new HashMap<>();
        try (final InputStream in = HudDefaults.class.getResourceAsStream(DEFAULTS_FILE)) {
            if (in == null) {
                // No resource at all: empty map, so every element keeps its code fallback.
                return map;
            }
            final JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (final Map.Entry<String, JsonElement> entry : root.entrySet()) {
                // A key whose value is not an object gets no entry and keeps the code fallback.
                if (!(entry.getValue() instanceof JsonObject)) {
                    continue;
                }
                final JsonObject json = (JsonObject) entry.getValue();
                final SkyMeConfig.HudPosition hudPosition = new SkyMeConfig.HudPosition();
                // A missing x or y is stored as -1f.
                hudPosition.x = json.has("x") ? json.get("x").getAsFloat() : -1f;
                hudPosition.y = json.has("y") ? json.get("y").getAsFloat() : -1f;
                hudPosition.scale = json.has("scale") ? json.get("scale").getAsFloat() : 1f;
                map.put(entry.getKey(), hudPosition);
            }
        } catch (final Exception exception) {
            // Entries parsed before the failure stay in the returned map, so a bad entry late in
            // the file keeps the earlier ones.
            SkyMe.LOGGER.warn("[SkyMe] Could not read the default HUD layout", exception);
        }
        return map;
    }
}
