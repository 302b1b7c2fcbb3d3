/*
 * Maps a location mode to a Discord rich presence image key and checks the application id the user
 * typed. A missing mode or one not in ISLANDS falls back to the shared LOGO image, so the presence
 * always has a large image.
 */
package dev.altevo.skyme.features.misc.discord;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class DiscordAssets {

    public static final String LOGO = "skyme_logo";


    public static final Map<String, String> ISLANDS = Map.ofEntries(
            Map.entry("dynamic",        "island_private"),
            Map.entry("garden",         "island_garden"),
            Map.entry("hub",            "island_hub"),
            Map.entry("farming_1",      "island_farming"),
            Map.entry("foraging_1",     "island_park"),
            Map.entry("combat_1",       "island_spiders_den"),
            Map.entry("combat_3",       "island_end"),
            Map.entry("crimson_isle",   "island_crimson_isle"),
            Map.entry("mining_1",       "island_gold_mine"),
            Map.entry("mining_2",       "island_deep_caverns"),
            Map.entry("mining_3",       "island_dwarven_mines"),
            Map.entry("crystal_hollows","island_crystal_hollows"),
            Map.entry("mineshaft",      "island_mineshaft"),
            Map.entry("fishing_1",      "island_bayou"),
            Map.entry("dungeon_hub",    "island_dungeon_hub"),
            Map.entry("dungeon",        "island_dungeon"),
            Map.entry("winter",         "island_jerry"),
            Map.entry("rift",           "island_rift"),
            Map.entry("dark_auction",   "island_dark_auction"),
            Map.entry("kuudra",         "island_kuudra"),

            Map.entry("foraging_2",     "island_galatea"),
            Map.entry("foraging_3",     "island_canyon"),
            Map.entry("safari",         "island_safari"),
            Map.entry("lotus_atoll",    "island_lotus_atoll")
    );


    private DiscordAssets() {}


    /**
     * The null check comes first because immutable maps from Map.ofEntries throw on a null lookup.
     * For example, hub gives island_hub, while an unlisted mode gives skyme_logo.
     */
    public static String largeImageKey(@Nullable String island) {
        return island == null ? LOGO : ISLANDS.getOrDefault(island, LOGO);
    }


    // Accepts only a plain positive decimal id; anything else yields 0.
    public static long parseApplicationId(@Nullable String raw) {
        if (raw == null) return 0L;
        String trimmed = raw.trim();
        // 19 digits is the length of Long.MAX_VALUE, so longer input can never fit; a 19-digit
        // value above the maximum still reaches parseLong, throws, and is caught below.
        if (trimmed.isEmpty() || trimmed.length() > 19) return 0L;

        for (int index = 0; index < trimmed.length(); index++) {
            char c = trimmed.charAt(index);
            // Rejects signs and inner spaces, so -5 or +5 give 0, while surrounding spaces were
            // already removed by trim, so " 42 " gives 42.
            if (c < '0' || c > '9') return 0L;
        }

        try {
            long id = Long.parseLong(trimmed);
            return id > 0L ? id : 0L;
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }
}
