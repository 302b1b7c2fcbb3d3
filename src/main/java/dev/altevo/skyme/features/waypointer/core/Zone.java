/*
 * Normalises zone ids and maps them to display names. canonicalId folds case, spaces, hyphens and
 * aliases into one id form; fromId attaches a display name from the known table, or a prettified
 * form of the id; resolveFromDisplayName goes from a name back to a zone. The tables are static
 * and filled at class load. A separate helper picks a mineshaft type out of sidebar text by its
 * four-letter code.
 */
package dev.altevo.skyme.features.waypointer.core;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An area routes belong to: a Skyblock island, a dungeon floor, a mineshaft type or singleplayer. */
public record Zone(String id, String displayName) {
    /** Known zone ids with their display names, in the order they are offered. */
    private static final Map<String, String> KNOWN = new LinkedHashMap<>();
    /** Other spellings of known ids. */
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("catacombs", "dungeon"),
            Map.entry("the_catacombs", "dungeon"),
            Map.entry("dungeons", "dungeon"),
            Map.entry("private_islands", "private_island"),
            Map.entry("dynamic", "private_island"),
            Map.entry("the_rift", "rift"),
            Map.entry("the_farming_islands", "the_farming_isles"),
            Map.entry("farming_islands", "the_farming_isles"),
            Map.entry("jerrys_workshop", "winter"),
            Map.entry("glacite_mineshafts", "mineshaft_unknown"),
            Map.entry("spider's_den", "spiders_den"),
            Map.entry("kuudras_hollow", "kuudra"),
            Map.entry("moonglade_marsh", "galatea"),
            Map.entry("singleplayer", "private_world"));
    /** Mineshaft types, as the sidebar abbreviates them, to their zone suffix. */
    private static final Map<String, String> MINESHAFT_TYPES = Map.ofEntries(
            Map.entry("TOPA", "topaz"), Map.entry("SAPP", "sapphire"), Map.entry("AMET", "amethyst"),
            Map.entry("AMBE", "amber"), Map.entry("JADE", "jade"), Map.entry("TITA", "titanium"),
            Map.entry("UMBE", "umber"), Map.entry("TUNG", "tungsten"), Map.entry("FAIR", "vanguard"),
            Map.entry("RUBY", "ruby"), Map.entry("ONYX", "onyx"), Map.entry("AQUA", "aquamarine"),
            Map.entry("CITR", "citrine"), Map.entry("PERI", "peridot"), Map.entry("JASP", "jasper"),
            Map.entry("OPAL", "opal"));
    /**
     * Matches a four-letter type code followed by 1 or 2 as a whole word, e.g. "JADE1", but not
     * "JADE12" or "XJADE1".
     */
    private static final Pattern MINESHAFT_CODE = Pattern.compile("\\b(" + String.join("|", MINESHAFT_TYPES.keySet()) + ")[12]\\b");
    // Declared after the tables above, which building a zone reads.
    public static final Zone UNKNOWN = new Zone("unknown", "Unknown");
    public static final Zone PRIVATE_WORLD = new Zone("private_world", "Singleplayer");

    static {
        // Insertion order here is the order knownIds returns.
        KNOWN.put("hub", "Hub");
        KNOWN.put("private_island", "Private Island");
        KNOWN.put("garden", "Garden");
        KNOWN.put("the_farming_isles", "The Farming Islands");
        KNOWN.put("the_park", "The Park");
        KNOWN.put("galatea", "Galatea");
        KNOWN.put("spiders_den", "Spider's Den");
        KNOWN.put("the_end", "The End");
        KNOWN.put("crimson_isle", "Crimson Isle");
        KNOWN.put("kuudra", "Kuudra");
        KNOWN.put("gold_mine", "Gold Mine");
        KNOWN.put("deep_caverns", "Deep Caverns");
        KNOWN.put("dwarven_mines", "Dwarven Mines");
        KNOWN.put("crystal_hollows", "Crystal Hollows");
        KNOWN.put("mineshaft", "Glacite Mineshafts");
        KNOWN.put("mineshaft_unknown", "Glacite Mineshafts");
        for (String type : MINESHAFT_TYPES.values()) {
            // Adds one entry per mineshaft type, e.g. "mineshaft_jade" named "Jade Mineshaft".
            KNOWN.put("mineshaft_" + type, capitalize(type) + " Mineshaft");
        }
        KNOWN.put("dungeon_hub", "Dungeon Hub");
        KNOWN.put("dungeon", "The Catacombs");
        // Floors 1 to 7 in both normal and master form, e.g. "dungeon_m3" named "The Catacombs
        // M3".
        for (int floor = 1; floor <= 7; floor++) {
            KNOWN.put("dungeon_f" + floor, "The Catacombs F" + floor);
            KNOWN.put("dungeon_m" + floor, "The Catacombs M" + floor);
        }
        KNOWN.put("winter", "Jerry's Workshop");
        KNOWN.put("dark_auction", "Dark Auction");
        KNOWN.put("rift", "The Rift");
        KNOWN.put("backwater_bayou", "Backwater Bayou");
        KNOWN.put("lotus_atoll", "Lotus Atoll");
        KNOWN.put("torrhus_canyon", "Torrhus Canyon");
        KNOWN.put("safari", "Safari");
        // Reuses the constants' names, so fromId and the table agree for these ids.
        KNOWN.put(PRIVATE_WORLD.id(), PRIVATE_WORLD.displayName());
        KNOWN.put(UNKNOWN.id(), UNKNOWN.displayName());
    }

    public Zone {
        // Every construction canonicalises the id, so a Zone never holds an alias or a mixed-case
        // id.
        id = canonicalId(id);
        // A blank or null name falls back to the canonical id.
        displayName = displayName == null || displayName.isBlank() ? id : displayName;
    }

    /** Lowercase, underscores for spaces and hyphens, and known aliases folded to their id. */
    public static String canonicalId(String id) {
        if (id == null) return "unknown";
        // Example: " The-Rift " becomes "the_rift", which the alias table folds to "rift".
        String value = id.strip().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        // Null and blank input both map to "unknown".
        if (value.isEmpty()) return "unknown";
        return ALIASES.getOrDefault(value, value);
    }

    /** The zone with this id; an id that is not known keeps the id as its name. */
    public static Zone fromId(String id) {
        String canonical = canonicalId(id);
        // Returns the shared constants for these two ids instead of new instances.
        if (canonical.equals(UNKNOWN.id)) return UNKNOWN;
        if (canonical.equals(PRIVATE_WORLD.id)) return PRIVATE_WORLD;
        String name = KNOWN.get(canonical);
        // An id not in the table gets a prettified name, e.g. "foo_bar" becomes "Foo Bar".
        return new Zone(canonical, name == null ? prettify(canonical) : name);
    }

    /** The zone whose display name (or id) matches, ignoring case; {@link #UNKNOWN} when none does. */
    public static Zone resolveFromDisplayName(String name) {
        if (name == null || name.isBlank()) return UNKNOWN;
        String wanted = name.strip();
        for (Map.Entry<String, String> entry : KNOWN.entrySet()) {
            // The first match in table order wins, so "Glacite Mineshafts" resolves to
            // "mineshaft", not "mineshaft_unknown".
            if (entry.getValue().equalsIgnoreCase(wanted)) return fromId(entry.getKey());
        }
        // Otherwise the text is treated as an id with apostrophes removed, e.g. "spider's den"
        // gives "spiders_den"; only an id in the table is accepted.
        String id = canonicalId(wanted.replace("'", ""));
        return KNOWN.containsKey(id) ? fromId(id) : UNKNOWN;
    }

    /** Known zone ids in their display order. */
    public static java.util.List<String> knownIds() {
        return java.util.List.copyOf(KNOWN.keySet());
    }

    public static boolean isSpecificMineshaftZone(String id) {
        // Plain "mineshaft" and "mineshaft_unknown" are not specific; the id is compared as given,
        // not canonicalised.
        return id != null && id.startsWith("mineshaft_") && !id.equals("mineshaft_unknown");
    }

    /** The specific mineshaft zone id named by a type code in the sidebar text, or null. */
    public static String tryResolveMineshaftTypeFromSidebarBlob(String sidebar) {
        if (sidebar == null || sidebar.isEmpty()) return null;
        Matcher matcher = MINESHAFT_CODE.matcher(sidebar);
        // Only the first code found counts, e.g. text containing "AMBE2" gives "mineshaft_amber".
        return matcher.find() ? "mineshaft_" + MINESHAFT_TYPES.get(matcher.group(1)) : null;
    }

    private static String prettify(String id) {
        StringBuilder out = new StringBuilder();
        for (String part : id.split("_")) {
            // Empty parts from doubled or edge underscores are skipped; an id made only of
            // underscores is returned unchanged.
            if (part.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(capitalize(part));
        }
        return out.isEmpty() ? id : out.toString();
    }

    private static String capitalize(String word) {
        // Upper-cases only the first character and leaves the rest unchanged.
        return word.isEmpty() ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1);
    }
}
