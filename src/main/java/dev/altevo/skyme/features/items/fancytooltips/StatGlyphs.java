/*
 * Maps tooltip stat labels and attribute translation keys to a display glyph: a text symbol, a
 * packed 0xRRGGBB color, a scale, and a bundled stat-icon texture. The tables hold only symbol,
 * color and scale. forStat and forAttribute then look up the icon id separately, through iconId or
 * ATTRIBUTE_ICONS, and attach it with withIcon, so every glyph they return carries a non-null
 * texture. Unknown labels fall back first to suffix rules for Wisdom and Fortune, then to the grey
 * ◆ glyph and fallback.png. classic is independent of the tables: it maps the resource pack's
 * private-use characters back to the plain symbols one char at a time.
 */
package dev.altevo.skyme.features.items.fancytooltips;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** The stat→glyph map: each known stat display name or attribute key gets a
 * symbol, a color and a bundled PNG icon. {@code ◆} is the fallback for
 * stats without a glyph of their own. */
final class StatGlyphs {

    /** A stat's icon: the bundled PNG plus its text symbol, color and scale. */
    record Glyph(String symbol, int color, float scale, @Nullable Identifier icon) {
        /**
         * Icon-less glyph at normal size. These are table entries that only get a texture later,
         * through withIcon.
         */
        Glyph(String symbol, int color) {
            this(symbol, color, 1.0F, null);
        }

        /**
         * Icon-less glyph with a custom scale, used where a symbol renders too small at 1.0, as
         * with the 1.75 Ability Damage entry.
         */
        Glyph(String symbol, int color, float scale) {
            this(symbol, color, scale, null);
        }

        /**
         * Returns a new record that keeps symbol, color and scale. The table entry stays
         * icon-less, so the shared constants are never altered.
         */
        Glyph withIcon(String iconId) {
            return new Glyph(symbol, color, scale, iconTexture(iconId));
        }
    }

    /** The icon ids that have a bundled PNG; every other id uses {@code fallback.png}. */
    static final Set<String> ICON_IDS = Set.of(
            "ability_damage", "attack_speed", "bonus_pest_chance", "breaking_power",
            "charm_chance", "cold_resistance", "crit_chance", "crit_damage", "damage",
            "defense", "double_hook_chance", "fallback", "fear", "ferocity",
            "fishing_speed", "fortune", "gemstone_spread", "health", "health_regen",
            "hearts", "heat_resistance", "hunter_fortune", "intelligence", "luck",
            "magic_find", "mana_regen", "mending", "mining_speed", "mining_spread",
            "overbloom", "pet_luck", "pressure_resistance", "pristine", "pull",
            "respiration", "rift_damage", "rift_time", "sea_creature_chance",
            "speed", "strength", "sweep", "swing_range", "timber", "tracking",
            "treasure_chance", "trophy_fish_chance", "true_defense", "vitality", "wisdom");

    /** Stat labels whose PNG is not named after the label itself. */
    private static final Map<String, String> ICON_ALIASES = Map.of(
            "Bonus Attack Speed", "attack_speed",
            "Walk Speed", "speed",
            "Critical Chance", "crit_chance",
            "Critical Damage", "crit_damage",
            "Health Regeneration", "health_regen",
            "Trophy Chance", "trophy_fish_chance",
            "Hunting Fortune", "hunter_fortune");

    /** Attribute translation keys mapped onto the icons of the matching stats. */
    private static final Map<String, String> ATTRIBUTE_ICONS = Map.ofEntries(
            Map.entry("attribute.name.attack_damage", "damage"),
            Map.entry("attribute.name.attack_speed", "attack_speed"),
            Map.entry("attribute.name.armor", "defense"),
            Map.entry("attribute.name.armor_toughness", "true_defense"),
            Map.entry("attribute.name.knockback_resistance", "double_hook_chance"),
            Map.entry("attribute.name.max_health", "health"),
            Map.entry("attribute.name.movement_speed", "speed"),
            Map.entry("attribute.name.luck", "luck"));

    /** A stat icon's texture. Unknown ids fall back to the generic icon. */
    private static Identifier iconTexture(String iconId) {
        // Any id without a bundled PNG resolves to fallback, so the returned identifier always
        // names an existing file. For example, farming_wisdom becomes
        // textures/gui/stat_icons/fallback.png.
        String resolved = ICON_IDS.contains(iconId) ? iconId : "fallback";
        // The namespace is the literal skyme, and the path follows the
        // textures/gui/stat_icons/<id>.png layout under the mod's assets.
        return Identifier.fromNamespaceAndPath("skyme", "textures/gui/stat_icons/" + resolved + ".png");
    }

    /** Resolves the icon id for a stat display name (alias first, then the
     * label itself, then the Wisdom/Fortune suffix rules, then the generic
     * icon). */
    static String iconId(String stat) {
        // Aliases are checked first because their snake-cased labels are not PNG names. For
        // example, Critical Chance would become critical_chance, which is absent, so the alias
        // gives crit_chance.
        String alias = ICON_ALIASES.get(stat);
        if (alias != null) return alias;
        // The case-sensitive label is lowercased and spaces become underscores. For example,
        // Mining Speed becomes mining_speed, which is in ICON_IDS. Only this step ignores case;
        // the alias and suffix checks are exact.
        String snake = stat.toLowerCase(Locale.ROOT).replace(' ', '_');
        if (ICON_IDS.contains(snake)) return snake;
        // Suffix rules cover family stats without their own PNG. For example, Farming Wisdom
        // snake-cases to farming_wisdom, which is absent, so this returns wisdom. Hunter Fortune
        // never reaches here, because hunter_fortune already matched.
        if (stat.endsWith(" Wisdom")) return "wisdom";
        if (stat.endsWith(" Fortune")) return "fortune";
        // The generic id, which iconTexture maps to fallback.png.
        return "fallback";
    }

    /**
     * Shared grey ◆ glyph for any stat or attribute with no entry. withIcon copies it rather than
     * changing it.
     */
    private static final Glyph FALLBACK = new Glyph("◆", 0xAAAAAA);

    /**
     * Named text colors as packed 0xRRGGBB ints with no alpha byte, reused across the STATS and
     * ATTRIBUTES tables.
     */
    private static final int RED = 0xFF5555;
    private static final int DARK_RED = 0xAA0000;
    private static final int BLUE = 0x5555FF;
    private static final int YELLOW = 0xFFFF55;
    private static final int GREEN = 0x55FF55;
    private static final int DARK_GREEN = 0x00AA00;
    private static final int WHITE = 0xFFFFFF;
    private static final int AQUA = 0x55FFFF;
    private static final int DARK_AQUA = 0x00AAAA;
    private static final int GOLD = 0xFFAA00;
    private static final int PURPLE = 0xAA00AA;
    private static final int PINK = 0xFF55FF;

    /** stat-name → glyph. */
    private static final Map<String, Glyph> STATS = Map.ofEntries(
            Map.entry("Damage", new Glyph("\u2741", RED)),
            Map.entry("Strength", new Glyph("\u2741", RED)),
            Map.entry("Crit Chance", new Glyph("☣", BLUE)),
            Map.entry("Crit Damage", new Glyph("☠", BLUE)),
            Map.entry("Attack Speed", new Glyph("⚔", YELLOW)),
            Map.entry("Bonus Attack Speed", new Glyph("⚔", YELLOW)),
            Map.entry("Ferocity", new Glyph("⫽", RED)),
            Map.entry("Ability Damage", new Glyph("๑", RED, 1.75f)),
            Map.entry("Health", new Glyph("❤", RED)),
            Map.entry("Defense", new Glyph("❈", GREEN)),
            Map.entry("True Defense", new Glyph("❂", WHITE)),
            Map.entry("Speed", new Glyph("✦", WHITE)),
            Map.entry("Intelligence", new Glyph("✎", AQUA)),
            Map.entry("Magic Find", new Glyph("✯", AQUA)),
            Map.entry("Pet Luck", new Glyph("♣", PINK)),
            Map.entry("Sea Creature Chance", new Glyph("α", DARK_AQUA)),
            Map.entry("Fishing Speed", new Glyph("☂", AQUA)),
            Map.entry("Treasure Chance", new Glyph("⛃", GOLD)),
            Map.entry("Trophy Fish Chance", new Glyph("♔", GOLD)),
            Map.entry("Double Hook Chance", new Glyph("⚓", BLUE)),
            Map.entry("Mining Speed", new Glyph("⸕", GOLD)),
            Map.entry("Pristine", new Glyph("✧", PURPLE)),
            Map.entry("Mining Spread", new Glyph("▚", YELLOW)),
            Map.entry("Gemstone Spread", new Glyph("▚", YELLOW)),
            Map.entry("Breaking Power", new Glyph("Ⓟ", DARK_GREEN)),
            Map.entry("Health Regen", new Glyph("❣", RED)),
            Map.entry("Vitality", new Glyph("♨", DARK_RED)),
            Map.entry("Mending", new Glyph("☄", GREEN)),
            Map.entry("Swing Range", new Glyph("Ⓢ", YELLOW)),
            Map.entry("Heat Resistance", new Glyph("♨", RED)),
            Map.entry("Cold Resistance", new Glyph("❄", AQUA)),
            Map.entry("Fear", new Glyph("☠", PURPLE)),
            Map.entry("Bonus Pest Chance", new Glyph("ൠ", DARK_GREEN)),
            Map.entry("Hunter Fortune", new Glyph("☘", PINK)),
            Map.entry("Sweep", new Glyph("∮", DARK_GREEN)),


            Map.entry("Rift Time", new Glyph("ф", GREEN)),
            Map.entry("Mana Regen", new Glyph("⚡", AQUA)),
            Map.entry("Hearts", new Glyph("❤", RED)),
            Map.entry("Respiration", new Glyph("\u26b6", DARK_AQUA)),
            Map.entry("Pressure Resistance", new Glyph("❍", BLUE)),
            Map.entry("Pull", new Glyph("ᛷ", AQUA)),
            Map.entry("Tracking", new Glyph("⌖", PINK)),
            Map.entry("Hunting Fortune", new Glyph("☘", PINK)),
            Map.entry("Charm Chance", new Glyph("\u2763", AQUA)),
            Map.entry("Overbloom", new Glyph("✿", YELLOW)),


            Map.entry("Timber", new Glyph("⚒", DARK_RED)),

            Map.entry("Rift Damage", new Glyph("\u2741", PURPLE)),
            Map.entry("Trophy Chance", new Glyph("♔", GOLD)),
            Map.entry("Walk Speed", new Glyph("✦", WHITE)),
            Map.entry("Critical Chance", new Glyph("☣", BLUE)),
            Map.entry("Critical Damage", new Glyph("☠", BLUE)),
            Map.entry("Health Regeneration", new Glyph("\u2763", RED)));

    /**
     * Must cover the same eight keys as ATTRIBUTE_ICONS, so a known attribute gets both its symbol
     * and its icon. Map.of rejects duplicate keys, so repeating a key makes class initialization
     * throw.
     */
    private static final Map<String, Glyph> ATTRIBUTES = Map.of(
            "attribute.name.attack_damage", new Glyph("\u2741", RED),
            "attribute.name.attack_speed", new Glyph("⚔", YELLOW),
            "attribute.name.armor", new Glyph("❈", GREEN),
            "attribute.name.armor_toughness", new Glyph("❂", WHITE),
            "attribute.name.knockback_resistance", new Glyph("⚓", BLUE),
            "attribute.name.max_health", new Glyph("❤", RED),
            "attribute.name.movement_speed", new Glyph("✦", WHITE),
            "attribute.name.luck", new Glyph("☘", DARK_GREEN));

    // Private-use codepoints from the resource pack font, mapped back to the
    // plain Unicode stat symbols.
    private static final Map<Character, String> PACK_GLYPHS = Map.ofEntries(
            Map.entry('\uE003', "✎"),
            Map.entry('\uE005', "Ⓟ"),
            Map.entry('\uE006', "❄"),
            Map.entry('\uE007', "☠"),
            Map.entry('\uE008', "❈"),
            Map.entry('\uE00C', "☂"),
            Map.entry('\uE00D', "\u2741"),
            Map.entry('\uE00F', "▚"),
            Map.entry('\uE010', "❤"),
            Map.entry('\uE012', "♨"),
            Map.entry('\uE015', "⸕"),
            Map.entry('\uE016', "▚"),
            Map.entry('\uE01A', "✯"),
            Map.entry('\uE01C', "✧"),
            Map.entry('\uE021', "α"),
            Map.entry('\uE02C', "☣"),
            Map.entry('\uE050', "\u2741"),
            Map.entry('\uE053', "☘"),
            Map.entry('\uE07E', "✿"));

    /**
     * Holds only static tables and lookups, so it is never instantiated.
     */
    private StatGlyphs() {}

    /** The glyph for a stat display name. Unknown stats get the Wisdom/Fortune
     * suffix glyphs or the {@code ◆} fallback. Always attaches the stat's icon. */
    static Glyph forStat(String stat) {
        // The lookup is exact and case-sensitive, so the label must match a table key as written,
        // such as Crit Chance but not crit chance.
        Glyph glyph = STATS.get(stat);
        if (glyph == null) {
            // Suffix glyphs are built fresh on each call and mirror the Wisdom/Fortune rules in
            // iconId, so an unlisted Foraging Wisdom gets ☯ in dark aqua with wisdom.png.
            if (stat.endsWith(" Wisdom")) glyph = new Glyph("☯", DARK_AQUA);
            else if (stat.endsWith(" Fortune")) glyph = new Glyph("☘", GOLD);
            else glyph = FALLBACK;
        }
        // The icon is resolved independently of the glyph lookup. A STATS hit can still get
        // fallback.png if iconId finds no PNG for that label.
        return glyph.withIcon(iconId(stat));
    }

    /** The glyph for an attribute modifier line's translation key. */
    static Glyph forAttribute(String attribute) {
        // An unknown key yields FALLBACK with the fallback icon. For a known key, both maps answer
        // from matching key sets. For example, attribute.name.armor gives ❈ in green with
        // defense.png.
        return ATTRIBUTES.getOrDefault(attribute, FALLBACK)
                .withIcon(ATTRIBUTE_ICONS.getOrDefault(attribute, "fallback"));
    }

    /** Every stat the map knows, for exactness tests. */
    static Set<String> knownStatsForTesting() {
        // Returns the key view of an immutable map, so callers can iterate the labels but cannot
        // add or remove any.
        return STATS.keySet();
    }

    /** Rewrites a line's private-use pack glyphs to their plain symbols,
     * leaving every other character untouched. */
    static String classic(String text) {
        // Sized to the input length as a starting capacity for the rewritten text.
        StringBuilder result = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++) {
            // Scanning works per UTF-16 char, not per code point. The private-use keys are all
            // single chars, and the two halves of a surrogate pair never match, so they pass
            // through unchanged in order.
            char codepoint = text.charAt(index);
            // A null result means the char has no pack mapping and is copied as is.
            String mapped = PACK_GLYPHS.get(codepoint);
            result.append(mapped != null ? mapped : String.valueOf(codepoint));
        }
        // Text without private-use pack characters comes back equal to the input.
        return result.toString();
    }
}
