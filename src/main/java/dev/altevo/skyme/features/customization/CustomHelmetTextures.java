/*
 * Runs once at start: it removes config entries whose value fails valid, and saves the config only
 * when something was removed.
 */
package dev.altevo.skyme.features.customization;

import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Custom helmet skins (base64 "textures" values by item uuid). At start the stored values are
 * checked, and any that does not decode to a skin texture is dropped, so no broken head is drawn.
 */
public final class CustomHelmetTextures {
    private CustomHelmetTextures() {
    }

    public static void init() {
        var textures = ArmorCustomization.config().customHelmetTextures;
        int before = textures.size();
        // Removing through values() drops the whole uuid entry from the config map.
        textures.values().removeIf(value -> !valid(value));
        if (textures.size() != before) {
            SkyMe.LOGGER.warn("[SkyMe] Dropped {} custom helmet textures that were not skin textures", before - textures.size());
            SkyMeConfigManager.save();
        }
    }

    /** Whether {@code base64} decodes to JSON holding textures.SKIN.url. */
    static boolean valid(String base64) {
        try {
            // Decodes with the basic Base64 alphabet after trimming. A bad encoding, non-JSON
            // text, or a missing textures or SKIN object all throw, and any of them counts as
            // invalid.
            var json = JsonParser.parseString(new String(Base64.getDecoder().decode(base64.strip()), StandardCharsets.UTF_8)).getAsJsonObject();
            return json.getAsJsonObject("textures").getAsJsonObject("SKIN").has("url");
        } catch (RuntimeException e) {
            return false;
        }
    }
}
