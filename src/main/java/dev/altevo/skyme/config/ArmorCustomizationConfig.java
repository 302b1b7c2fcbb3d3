/*
 * Stores per-item cosmetic overrides as string-keyed maps, along with a few flags. The nested
 * records are the map values for animated dyes, trims and runes. fillNulls mends a deserialized
 * instance: every null map becomes an empty map taken from a fresh default, then entries whose
 * values are unusable are removed. Once it returns, all fourteen maps are non-null and hold no
 * null values, so readers can use them without null checks.
 */
package dev.altevo.skyme.config;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class ArmorCustomizationConfig {
    public boolean importedFromSkyblocker = false;
    public boolean importedScreenDataFromSkyblocker = false;
    public boolean showCustomizeButton = true;
    public boolean larperMode = false;

    /**
     * The maps are LinkedHashMaps, so iteration follows insertion order. fillNulls gives any map
     * that loads as null an empty LinkedHashMap too.
     */
    public Map<String, Integer> customDyeColors = new LinkedHashMap<>();
    public Map<String, AnimatedDye> customAnimatedDyes = new LinkedHashMap<>();
    public Map<String, ArmorTrimId> customArmorTrims = new LinkedHashMap<>();
    public Map<String, String> customHelmetTextures = new LinkedHashMap<>();
    public Map<String, JsonElement> customItemNames = new LinkedHashMap<>();
    public Map<String, Boolean> customGlint = new LinkedHashMap<>();
    public Map<String, String> customItemModel = new LinkedHashMap<>();
    public Map<String, String> customArmorModel = new LinkedHashMap<>();
    public Map<String, String> customAnimatedHelmetTextures = new LinkedHashMap<>();
    public Map<String, String> customDyeIds = new LinkedHashMap<>();
    public Map<String, Rune> customRunes = new LinkedHashMap<>();
    public Map<String, String> customRarities = new LinkedHashMap<>();
    public Map<String, Boolean> customRecombs = new LinkedHashMap<>();
    public Map<String, String> customItemAs = new LinkedHashMap<>();

    public record Keyframe(int color, float time) {
    }

    /**
     * fillNulls keeps an animated dye only when it has at least two keyframes and a duration above
     * zero; delay and cycleBack are not checked.
     */
    public record AnimatedDye(List<Keyframe> keyframes, boolean cycleBack,
                              float delay, float duration) {
    }

    public record ArmorTrimId(String material, String pattern) {
    }

    /**
     * fillNulls keeps a rune only when its id is non-null and its level is between 1 and 3
     * inclusive.
     */
    public record Rune(String id, int level) {
    }

    /**
     * A null argument returns a new default instance. Otherwise the argument itself is mutated and
     * returned, so callers should keep the return value. The defaults object is discarded
     * afterwards, which means any map taken from it belongs to config alone.
     */
    public static ArmorCustomizationConfig fillNulls(@Nullable ArmorCustomizationConfig config) {
        ArmorCustomizationConfig defaults = new ArmorCustomizationConfig();
        if (config == null) {
            return defaults;
        }

        if (config.customDyeColors == null) {
            config.customDyeColors = defaults.customDyeColors;
        }
        if (config.customAnimatedDyes == null) {
            config.customAnimatedDyes = defaults.customAnimatedDyes;
        }
        if (config.customArmorTrims == null) {
            config.customArmorTrims = defaults.customArmorTrims;
        }
        if (config.customHelmetTextures == null) {
            config.customHelmetTextures = defaults.customHelmetTextures;
        }
        if (config.customItemNames == null) {
            config.customItemNames = defaults.customItemNames;
        }
        if (config.customGlint == null) {
            config.customGlint = defaults.customGlint;
        }
        if (config.customItemModel == null) {
            config.customItemModel = defaults.customItemModel;
        }
        if (config.customArmorModel == null) {
            config.customArmorModel = defaults.customArmorModel;
        }
        if (config.customAnimatedHelmetTextures == null) {
            config.customAnimatedHelmetTextures = defaults.customAnimatedHelmetTextures;
        }
        if (config.customDyeIds == null) {
            config.customDyeIds = defaults.customDyeIds;
        }
        if (config.customRunes == null) {
            config.customRunes = defaults.customRunes;
        }
        if (config.customRarities == null) {
            config.customRarities = defaults.customRarities;
        }
        if (config.customRecombs == null) {
            config.customRecombs = defaults.customRecombs;
        }
        if (config.customItemAs == null) {
            config.customItemAs = defaults.customItemAs;
        }

        // removeIf on a values() view removes the whole key/value entry from the backing map. For
        // example, {"a"=5, "b"=null} becomes {"a"=5}.
        config.customDyeColors.values().removeIf(i -> i == null);
        // A dye with one keyframe is removed. So is a dye with three keyframes and duration 0f,
        // because both need at least two keyframes and a positive duration.
        config.customAnimatedDyes.values().removeIf(d -> d == null
                || d.keyframes() == null
                || d.keyframes().size() < 2
                || d.duration() <= 0f);
        config.customArmorTrims.values().removeIf(t -> t == null
                || t.material() == null
                || t.pattern() == null);
        config.customHelmetTextures.values().removeIf(s -> s == null || s.isEmpty());
        // Entries holding a Gson JsonNull are treated the same as Java nulls and removed.
        config.customItemNames.values().removeIf(e -> e == null || e.isJsonNull());
        // customGlint keeps false values, unlike customRecombs below, so an explicit false
        // survives loading here.
        config.customGlint.values().removeIf(b -> b == null);
        config.customItemModel.values().removeIf(s -> s == null || s.isEmpty());
        config.customArmorModel.values().removeIf(s -> s == null || s.isEmpty());
        config.customAnimatedHelmetTextures.values().removeIf(s -> s == null || s.isEmpty());
        config.customDyeIds.values().removeIf(s -> s == null || s.isEmpty());
        // With level 0 or level 4 the entry is dropped; levels 1, 2 and 3 are kept.
        config.customRunes.values().removeIf(r -> r == null
                || r.id() == null
                || r.level() < 1
                || r.level() > 3);
        config.customRarities.values().removeIf(s -> s == null || s.isEmpty());
        // Only true recomb entries remain after this step, because both null and false values are
        // removed.
        config.customRecombs.values().removeIf(b -> b == null || !b);
        config.customItemAs.values().removeIf(s -> s == null || s.isEmpty());
        return config;
    }
}
