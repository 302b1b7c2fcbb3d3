/*
 * Translates an enchantment name as it appears in item lore into the enchantment id stored in item
 * NBT, using one fixed lookup table. Callers in the same package pass the bare display name, and
 * the single static method lowercases it before reading the table. Capitalization in the lore
 * therefore does not matter, but spaces, hyphens and apostrophes must match a key exactly. The
 * table is built once when the class initializes and cannot be changed afterward, so lookups need
 * no setup, share no mutable state and need no particular call order.
 */
package dev.altevo.skyme.features.items.dungeonprofit;

import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Holds only static data and one static lookup, used through nbtName from within this package.
 * Every key in the table must be written in lowercase, because nbtName lowercases its input and a
 * key with any capital letter could never match. Map.ofEntries throws IllegalArgumentException on
 * a duplicate key, so adding an entry whose lore name already exists makes class initialization
 * fail. Ids are not derived from keys by any rule. Some differ entirely, such as "drain" mapping
 * to "syphon" and "woodsplitter" to "arcane". Others gain an "ultimate_" prefix, and a few are not
 * lowercase. Ids are returned exactly as stored.
 */
final class SbaEnchantNames {
    // Lowercase enchantment name as shown in item lore -> enchantment id used in item NBT
    private static final Map<String, String> LORE_TO_NBT = Map.ofEntries(
            Map.entry("angler", "angler"),
            Map.entry("aqua affinity", "aqua_affinity"),
            Map.entry("bane of arthropods", "bane_of_arthropods"),
            Map.entry("big brain", "big_brain"),
            Map.entry("blast protection", "blast_protection"),
            Map.entry("blessing", "blessing"),
            Map.entry("bug blender", "bug_blender"),
            Map.entry("caster", "caster"),
            Map.entry("cayenne", "cayenne"),
            Map.entry("chance", "chance"),
            Map.entry("charm", "charm"),
            Map.entry("cleave", "cleave"),
            Map.entry("corruption", "corruption"),
            Map.entry("counter-strike", "counter_strike"),
            Map.entry("critical", "critical"),
            Map.entry("cubism", "cubism"),
            Map.entry("dedication", "dedication"),
            Map.entry("delicate", "delicate"),
            Map.entry("depth strider", "depth_strider"),
            Map.entry("divine gift", "divine_gift"),
            Map.entry("dragon tracer", "aiming"),
            Map.entry("drain", "syphon"),
            Map.entry("efficiency", "efficiency"),
            Map.entry("ender slayer", "ender_slayer"),
            Map.entry("execute", "execute"),
            Map.entry("experience", "experience"),
            Map.entry("feast", "feast"),
            Map.entry("feather falling", "feather_falling"),
            Map.entry("vivacious vitality", "ferocious_mana"),
            Map.entry("fire aspect", "fire_aspect"),
            Map.entry("fire protection", "fire_protection"),
            Map.entry("first strike", "first_strike"),
            Map.entry("flame", "flame"),
            Map.entry("forest pledge", "forest_pledge"),
            Map.entry("fortune", "fortune"),
            Map.entry("frail", "frail"),
            Map.entry("frost walker", "frost_walker"),
            Map.entry("giant killer", "giant_killer"),
            Map.entry("gravity", "dragon_hunter"),
            Map.entry("great spook", "great_spook"),
            Map.entry("green thumb", "green_thumb"),
            Map.entry("growth", "growth"),
            Map.entry("hardened vitality", "hardened_mana"),
            Map.entry("harvesting", "harvesting"),
            Map.entry("ice cold", "ice_cold"),
            Map.entry("impaling", "impaling"),
            Map.entry("infinite quiver", "infinite_quiver"),
            Map.entry("karma", "Karma"),
            Map.entry("knockback", "knockback"),
            Map.entry("lapidary", "lapidary"),
            Map.entry("lethality", "lethality"),
            Map.entry("life steal", "life_steal"),
            Map.entry("looting", "looting"),
            Map.entry("luck", "luck"),
            Map.entry("luck of the sea", "luck_of_the_sea"),
            Map.entry("lure", "lure"),
            Map.entry("magnet", "magnet"),
            Map.entry("pyroclasm", "magmarizer"),
            Map.entry("mana steal", "mana_steal"),
            Map.entry("vampiric vitality", "mana_vampire"),
            Map.entry("overload", "overload"),
            Map.entry("paleontologist", "paleontologist"),
            Map.entry("pesterminator", "pesterminator"),
            Map.entry("petalfall", "petalfall"),
            Map.entry("piercing", "piercing"),
            Map.entry("piscary", "piscary"),
            Map.entry("power", "power"),
            Map.entry("prismatic", "pristine"),
            Map.entry("projectile protection", "projectile_protection"),
            Map.entry("prosecute", "PROSECUTE"),
            Map.entry("prosperity", "prosperity"),
            Map.entry("protection", "protection"),
            Map.entry("punch", "punch"),
            Map.entry("quantum", "quantum"),
            Map.entry("quick bite", "quick_bite"),
            Map.entry("rainbow", "rainbow"),
            Map.entry("reflection", "reflection"),
            Map.entry("rejuvenate", "rejuvenate"),
            Map.entry("replenish", "replenish"),
            Map.entry("respiration", "respiration"),
            Map.entry("respite", "respite"),
            Map.entry("scavenger", "scavenger"),
            Map.entry("scuba", "scuba"),
            Map.entry("sharpness", "sharpness"),
            Map.entry("silk touch", "silk_touch"),
            Map.entry("small brain", "small_brain"),
            Map.entry("smarty pants", "smarty_pants"),
            Map.entry("smelting touch", "smelting_touch"),
            Map.entry("smite", "smite"),
            Map.entry("smoldering", "smoldering"),
            Map.entry("snipe", "snipe"),
            Map.entry("spiked hook", "spiked_hook"),
            Map.entry("stealth", "stealth"),
            Map.entry("strong vitality", "strong_mana"),
            Map.entry("sugar rush", "sugar_rush"),
            Map.entry("tabasco", "tabasco"),
            Map.entry("thorns", "thorns"),
            Map.entry("thunderbolt", "thunderbolt"),
            Map.entry("thunderlord", "thunderlord"),
            Map.entry("tidal", "tidal"),
            Map.entry("titan killer", "titan_killer"),
            Map.entry("transylvanian", "transylvanian"),
            Map.entry("triple-strike", "triple_strike"),
            Map.entry("true protection", "true_protection"),
            Map.entry("turbo-cacti", "turbo_cactus"),
            Map.entry("turbo-cane", "turbo_cane"),
            Map.entry("turbo-carrot", "turbo_carrot"),
            Map.entry("turbo-cocoa", "turbo_coco"),
            Map.entry("turbo-melon", "turbo_melon"),
            Map.entry("turbo-moonflower", "turbo_moonflower"),
            Map.entry("turbo-mushrooms", "turbo_mushrooms"),
            Map.entry("turbo-potato", "turbo_potato"),
            Map.entry("turbo-pumpkin", "turbo_pumpkin"),
            Map.entry("turbo-rose", "turbo_rose"),
            Map.entry("turbo-sunflower", "turbo_sunflower"),
            Map.entry("turbo-warts", "turbo_warts"),
            Map.entry("turbo-wheat", "turbo_wheat"),
            Map.entry("vampirism", "vampirism"),
            Map.entry("venomous", "venomous"),
            Map.entry("vicious", "vicious"),
            Map.entry("woodsplitter", "arcane"),
            Map.entry("bank", "ultimate_bank"),
            Map.entry("bobbin' time", "ultimate_bobbin_time"),
            Map.entry("chimera", "ultimate_chimera"),
            Map.entry("combo", "ultimate_combo"),
            Map.entry("crop fever", "ultimate_crop_fever"),
            Map.entry("duplex", "ultimate_reiterate"),
            Map.entry("fatal tempo", "ultimate_fatal_tempo"),
            Map.entry("first impression", "ultimate_first_impression"),
            Map.entry("flash", "ultimate_flash"),
            Map.entry("flowstate", "ultimate_flowstate"),
            Map.entry("habanero tactics", "ultimate_habanero_tactics"),
            Map.entry("inferno", "ultimate_inferno"),
            Map.entry("last stand", "ultimate_last_stand"),
            Map.entry("legion", "ultimate_legion"),
            Map.entry("missile", "ultimate_missile"),
            Map.entry("no pain no gain", "ultimate_no_pain_no_gain"),
            Map.entry("one for all", "ultimate_one_for_all"),
            Map.entry("refrigerate", "ultimate_refrigerate"),
            Map.entry("rend", "ultimate_rend"),
            Map.entry("soul eater", "ultimate_soul_eater"),
            Map.entry("swarm", "ultimate_swarm"),
            Map.entry("sunset", "ultimate_sunset"),
            Map.entry("the one", "ultimate_the_one"),
            Map.entry("ultimate jerry", "ultimate_jerry"),
            Map.entry("ultimate wise", "ultimate_wise"),
            Map.entry("wisdom", "ultimate_wisdom"),
            Map.entry("absorb", "absorb"),
            Map.entry("champion", "champion"),
            Map.entry("compact", "compact"),
            Map.entry("cultivating", "cultivating"),
            Map.entry("expertise", "expertise"),
            Map.entry("hecatomb", "hecatomb"),
            Map.entry("toxophilite", "toxophilite")
    );

    /**
     * The private constructor keeps the class from being instantiated, since all of its behavior
     * is static and it carries no per-instance state.
     */
    private SbaEnchantNames() {
    }

    /**
     * Returns the NBT id for a lore name, or null when the name is not in the table, so callers
     * must handle null for unknown enchantments. The argument must be the name alone: "Bane of
     * Arthropods" lowercases to "bane of arthropods" and yields "bane_of_arthropods", while
     * "Sharpness V" becomes "sharpness v", matches no key and yields null. Hyphenated names keep
     * their hyphen in the key, so "Turbo-Cacti" becomes "turbo-cacti" and yields "turbo_cactus". A
     * null argument is not accepted, because calling toLowerCase on it throws NullPointerException
     * before the map is consulted.
     */
    static @Nullable String nbtName(String loreName) {
        return LORE_TO_NBT.get(loreName.toLowerCase(Locale.US));
    }
}
