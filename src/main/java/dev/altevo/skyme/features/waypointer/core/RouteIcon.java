/*
 * Validates and formats item icon specs for routes, where a trailing "*" marks enchant glint.
 * normalize lowercases the input, adds the minecraft namespace when none is given, and turns
 * anything the pattern rejects into NONE instead of throwing. of, itemId and glint join or split
 * the glint marker. display falls back to a per-zone default when the stored icon is empty or
 * invalid.
 */
package dev.altevo.skyme.features.waypointer.core;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Stored as {@code namespace:path} or {@code namespace:path*} for enchant glint. */
public final class RouteIcon {
    public static final String NONE = "";
    public static final int MAX_LENGTH = 96;

    /**
     * The namespace takes 1–32 characters and the path 1–62, with an optional star, so the longest
     * accepted spec is 32 + 1 + 62 + 1 = 96 characters.
     */
    private static final Pattern SPEC = Pattern.compile("[a-z0-9_.-]{1,32}:[a-z0-9_./-]{1,62}\\*?");
    private static final Map<String, String> ZONE_DEFAULTS = Map.ofEntries(
            Map.entry("hub", "minecraft:oak_sapling"),
            Map.entry("private_island", "minecraft:grass_block"),
            Map.entry("dungeon_hub", "minecraft:wither_skeleton_skull"),
            Map.entry("dungeon", "minecraft:wither_skeleton_skull"),
            Map.entry("the_park", "minecraft:birch_log"),
            Map.entry("the_farming_isles", "minecraft:wheat"),
            Map.entry("garden", "minecraft:sunflower"),
            Map.entry("spiders_den", "minecraft:cobweb"),
            Map.entry("the_end", "minecraft:ender_eye"),
            Map.entry("crimson_isle", "minecraft:blaze_powder"),
            Map.entry("kuudra", "minecraft:magma_cream"),
            Map.entry("gold_mine", "minecraft:gold_ore"),
            Map.entry("deep_caverns", "minecraft:redstone_ore"),
            Map.entry("dwarven_mines", "minecraft:iron_pickaxe"),
            Map.entry("mineshaft", "minecraft:packed_ice"),
            Map.entry("crystal_hollows", "minecraft:amethyst_shard"),
            Map.entry("backwater_bayou", "minecraft:fishing_rod"),
            Map.entry("lotus_atoll", "minecraft:lily_pad"),
            Map.entry("rift", "minecraft:purple_dye"),
            Map.entry("winter", "minecraft:snowball"),
            Map.entry("dark_auction", "minecraft:gold_nugget"),
            Map.entry("galatea", "minecraft:mangrove_propagule"),
            Map.entry("torrhus_canyon", "minecraft:dark_oak_sapling"),
            Map.entry("safari", "minecraft:lead"));
    private static final String FALLBACK = "minecraft:compass";

    private RouteIcon() {
    }

    public static String normalize(String value) {
        if (value == null) return NONE;
        String id = value.strip().toLowerCase(Locale.ROOT);
        if (id.isEmpty() || id.equals("none")) return NONE;
        // A bare item gets the default namespace, so " Diamond_Sword " becomes
        // "minecraft:diamond_sword".
        if (id.indexOf(':') < 0) id = "minecraft:" + id;
        // Bad input such as "a:b:c" (a colon in the path) yields NONE, so callers only ever see
        // NONE or a valid spec.
        if (id.length() > MAX_LENGTH || !SPEC.matcher(id).matches()) return NONE;
        return id;
    }

    /**
     * The star is stripped before validation and re-added only for a valid id, so of("stone",
     * true) gives "minecraft:stone*" and an invalid item gives NONE without a star.
     */
    public static String of(String item, boolean glint) {
        String id = normalize(itemId(item));
        return id.isEmpty() ? NONE : id + (glint ? "*" : "");
    }

    /**
     * Removes at most one trailing star and does no validation or lowercasing.
     */
    public static String itemId(String value) {
        if (value == null) return NONE;
        return value.endsWith("*") ? value.substring(0, value.length() - 1) : value;
    }

    public static boolean glint(String value) {
        return value != null && value.endsWith("*");
    }

    /**
     * A valid stored spec keeps its glint star, since normalize accepts the trailing "*".
     */
    public static String display(String value, String zone) {
        String id = normalize(value);
        return id.isEmpty() ? zoneDefault(zone) : id;
    }

    /**
     * An exact match on the canonical id wins first; only then are the prefix rules tried.
     */
    public static String zoneDefault(String zone) {
        String canonical = Zone.canonicalId(zone);
        String def = ZONE_DEFAULTS.get(canonical);
        if (def != null) return def;
        // Subzones inherit their parent zone's icon.
        if (canonical.startsWith("dungeon_")) return ZONE_DEFAULTS.get("dungeon");
        if (canonical.startsWith("mineshaft_")) return ZONE_DEFAULTS.get("mineshaft");
        // This prefix has no trailing underscore, so it matches "crystal_hollows" followed by any
        // text.
        if (canonical.startsWith("crystal_hollows")) return ZONE_DEFAULTS.get("crystal_hollows");
        return FALLBACK;
    }
}
