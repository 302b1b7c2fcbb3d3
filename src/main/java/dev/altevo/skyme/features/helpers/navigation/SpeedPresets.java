/*
 * Holds named speed values as a singleton loaded through NavigationData. init loads the file and
 * swaps in a mutable copy, which SpeedPresetsScreen edits in place. A lookup strips and
 * lower-cases the query, then compares it with each name lower-cased.
 */
package dev.altevo.skyme.features.helpers.navigation;

import dev.altevo.skyme.util.SkyblockState;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Named speed values for the speed-cap sign ("fast" → 400), kept in {@code config/skyme/speed_presets.json};
 * names match without regard to case.
 */
public final class SpeedPresets {
    private static final Codec<Map<String, Integer>> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT);
    private static final SpeedPresets INSTANCE = new SpeedPresets();

    /**
     * Defaults to an empty map when no file exists.
     */
    final NavigationData<Map<String, Integer>> data = new NavigationData<>("speed_presets.json", CODEC, new LinkedHashMap<>());

    private SpeedPresets() {
    }

    public static void init() {
        INSTANCE.data.init();
        // The parsed map may be read-only; the editor needs it mutable.
        INSTANCE.data.setData(new LinkedHashMap<>(INSTANCE.data.getData()));
    }

    public static SpeedPresets getInstance() {
        return INSTANCE;
    }

    public static boolean enabled() {
        // Needs both the config switch and active Skyblock features.
        return NavigationFeatures.config().speedPresets.enableSpeedPresets && SkyblockState.skyblockFeaturesActive();
    }

    Map<String, Integer> presets() {
        return data.getData();
    }

    public boolean hasPreset(String name) {
        return getPreset(name) != null;
    }

    /**
     * A linear scan, so if two names differ only in case the first in insertion order wins.
     * Example: " Fast " matches "fast" and returns 400. Returns null when nothing matches.
     */
    public Integer getPreset(String name) {
        String key = name.strip().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Integer> entry : presets().entrySet()) {
            if (entry.getKey().toLowerCase(Locale.ROOT).equals(key)) return entry.getValue();
        }
        return null;
    }
}
