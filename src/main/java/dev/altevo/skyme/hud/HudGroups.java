/*
 * Gives every HUD element a category and a display type for the editor's browser, and maps
 * SkyBlock island ids to categories. The static initializer fills two id-keyed maps through put,
 * once, when the class loads. category and type look up the exact id in those maps first. When the
 * id is not there, they test the lowercased id against substrings in a fixed order, and the first
 * match wins. islandCategories and islandBound are pure switches with no shared state, and callers
 * combine them to decide which categories fit the island the player is on.
 */
package dev.altevo.skyme.hud;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The HUD editor's element browser: a {@link Category category} (broad topic) and {@link Type type} (display shape)
 * for every element, mapped here because {@link HudElement} doesn't carry either.
 *
 * <p>Both are keyed by id in the table below and fall back to a guess from the id, so every element is still
 * listed.</p>
 */
public final class HudGroups {

    /** A broad topic the element browser lists elements under. Labels are translatables keyed {@code skyme.hudEditor.category.<name>}. */
    public enum Category {
        /**
         * Each constant name is also the lowercased suffix of its translation key and the exact
         * string byName accepts, so renaming a constant changes both.
         */
        DUNGEONS, MINING, FISHING, SLAYER, COMBAT, FARMING, FORAGING, CRIMSON, ITEMS, ALERTS, HUD_KIT, MISC;

        public Component label() {
            // Locale.ROOT keeps the lowercasing independent of the player's locale, so HUD_KIT
            // always yields skyme.hudEditor.category.hud_kit.
            return Component.translatable("skyme.hudEditor.category." + this.name().toLowerCase(Locale.ROOT));
        }

        public static @Nullable Category byName(final @Nullable String name) {
            // The match is exact and case-sensitive: "MINING" gives MINING, while "mining", null
            // or an unknown name gives null.
            return parse(Category.class, name);
        }
    }

    /**
     * The kind of display the type filter narrows elements to (declared in the table, or guessed, see {@link #type}).
     */
    public enum Type {
        PANEL, TRACKER, TIMER, MAP, ALERT;

        public Component label() {
            // Builds the key the same way as Category.label, e.g. TRACKER gives
            // skyme.hudEditor.type.tracker.
            return Component.translatable("skyme.hudEditor.type." + this.name().toLowerCase(Locale.ROOT));
        }

        public static @Nullable Type byName(final @Nullable String name) {
            return parse(Type.class, name);
        }
    }

    /**
     * Both enums share this linear scan over the constants, comparing name() exactly. Unlike
     * Enum.valueOf, a missing or unknown name returns null instead of throwing.
     */
    private static <E extends Enum<E>> @Nullable E parse(final Class<E> enumClass, final @Nullable String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (final E constant : enumClass.getEnumConstants()) {
            if (constant.name().equals(name)) {
                return constant;
            }
        }
        return null;
    }

    /**
     * Keys are raw, case-sensitive element ids, while the fallback rules below work on a
     * lowercased copy, so a table entry must match the id's exact case.
     */
    private static final Map<String, Category> CATEGORIES = new HashMap<>();
    private static final Map<String, Type> TYPES = new HashMap<>();

    private HudGroups() {}

    /**
     * Writes both maps together, so an id listed in the table always has a category and a type.
     * Listing an id again overwrites its earlier entry in both maps.
     */
    private static void put(final String id, final Category category, final Type type) {
        CATEGORIES.put(id, category);
        TYPES.put(id, type);
    }

    static {
        // Dungeons
        put("dungeon_score", Category.DUNGEONS, Type.PANEL);
        put("dungeon_splits", Category.DUNGEONS, Type.TIMER);
        put("dungeon_frag_runs", Category.DUNGEONS, Type.TRACKER);
        put("dungeon_frag_drops", Category.DUNGEONS, Type.TRACKER);
        put("dungeon_waypoint_editor", Category.DUNGEONS, Type.PANEL);
        put("dungeon_route_recording", Category.DUNGEONS, Type.PANEL);
        put("dungeon_pre_run_check", Category.DUNGEONS, Type.PANEL);
        put("death_recap", Category.DUNGEONS, Type.ALERT);
        put("dungeonmap_map", Category.DUNGEONS, Type.MAP);
        put("dungeonmap_secrets", Category.DUNGEONS, Type.PANEL);
        put("dungeonmap_death_counter", Category.DUNGEONS, Type.PANEL);
        put("dungeonmap_crypt_counter", Category.DUNGEONS, Type.PANEL);
        put("terminal_hud", Category.DUNGEONS, Type.PANEL);
        put("dungeon_tick_timers", Category.DUNGEONS, Type.TIMER);
        put("dungeon_breaker", Category.DUNGEONS, Type.PANEL);

        // Mining
        put("commissions", Category.MINING, Type.PANEL);
        put("powders", Category.MINING, Type.PANEL);
        put("powder_mining_tracker", Category.MINING, Type.TRACKER);
        put("hud_pickobulus", Category.MINING, Type.PANEL);
        put("mining_crystals_map", Category.MINING, Type.MAP);

        // Fishing.
        put("fishing_hud", Category.FISHING, Type.PANEL);
        put("sh_barn_fishing_timer", Category.FISHING, Type.TIMER);
        put("sh_golden_fish_timer", Category.FISHING, Type.TIMER);
        put("fishing_skyhanni_hook_display", Category.FISHING, Type.TIMER);
        put("misc_remaining_baits", Category.FISHING, Type.PANEL);
        put("misc_totem_of_corruption", Category.FISHING, Type.TIMER);
        put("misc_hanni_coral_fish", Category.FISHING, Type.PANEL);
        put("fishing_profit_tracker", Category.FISHING, Type.TRACKER);
        put("fishing_sea_creature_tracker", Category.FISHING, Type.TRACKER);
        put("fishing_trophy_fish_display", Category.FISHING, Type.PANEL);
        put("misc_travel_scrolls", Category.MISC, Type.PANEL);

        // Slayer
        put("slayer_hud", Category.SLAYER, Type.PANEL);
        put("slayer_gummy_warning", Category.SLAYER, Type.ALERT);
        put("slayer_rng_meter", Category.SLAYER, Type.TRACKER);
        put("slayer_profit_tracker", Category.SLAYER, Type.TRACKER);

        // Combat.
        put("combat_broodmother_countdown", Category.COMBAT, Type.TIMER);
        put("combat_deployable", Category.COMBAT, Type.PANEL);
        put("combat_draconic_sacrifice_tracker", Category.COMBAT, Type.TRACKER);
        put("combat_ghost_tracker", Category.COMBAT, Type.TRACKER);
        put("combat_ender_node_tracker", Category.COMBAT, Type.TRACKER);
        put("hud_end", Category.COMBAT, Type.PANEL);

        // Farming / gardening
        put("hud_farming", Category.FARMING, Type.PANEL);
        put("garden_next_jacob_contest", Category.FARMING, Type.TIMER);
        put("garden_crop_milestones", Category.FARMING, Type.PANEL);
        put("garden_pest_finder", Category.FARMING, Type.PANEL);
        put("garden_pest_spawn_timer", Category.FARMING, Type.TIMER);
        put("garden_dashboard", Category.FARMING, Type.PANEL);
        put("misc_trevor_tracker", Category.FARMING, Type.TRACKER);
        put("misc_trevor_cooldown", Category.FARMING, Type.TIMER);

        // Foraging
        put("hud_lasso", Category.FORAGING, Type.PANEL);
        put("hud_treeprogress", Category.FORAGING, Type.PANEL);
        put("sweep_details", Category.FORAGING, Type.PANEL);
        put("misc_attribute_shards", Category.FORAGING, Type.PANEL);

        // Crimson isle (reputation / kuudra)
        put("crimson_reputation_helper", Category.CRIMSON, Type.PANEL);
        put("crimson_isle_map", Category.CRIMSON, Type.MAP);
        put("crimson_daily_board", Category.CRIMSON, Type.PANEL);
        put("kuudra_splits", Category.CRIMSON, Type.TIMER);
        put("kuudra_build_helper", Category.CRIMSON, Type.PANEL);
        put("kuudra_supply_helper", Category.CRIMSON, Type.PANEL);
        put("kuudra_info", Category.CRIMSON, Type.PANEL);

        // Items
        put("shinv_chicken_head_timer", Category.ITEMS, Type.TIMER);
        put("shinv_craft_materials", Category.ITEMS, Type.PANEL);
        put("shinv_reforge_helper", Category.ITEMS, Type.PANEL);
        put("misc_quiver", Category.ITEMS, Type.PANEL);
        put("misc_item_pickup_log", Category.ITEMS, Type.PANEL);

        // Alerts
        put("titles", Category.ALERTS, Type.ALERT);
        put("navigation_feedback", Category.ALERTS, Type.ALERT);

        // Misc
        put("misc_pet_display", Category.MISC, Type.PANEL);
        put("misc_health_updates", Category.MISC, Type.PANEL);
        put("misc_fruit_bowl", Category.MISC, Type.PANEL);
        put("misc_kick_duration", Category.MISC, Type.TIMER);
        put("misc_hanni_limbo_time", Category.MISC, Type.TIMER);
        put("misc_hanni_taming_sixty", Category.MISC, Type.PANEL);
        put("misc_minion_hopper_profit", Category.MISC, Type.TRACKER);
        put("misc_minion_inferno_tracker", Category.MISC, Type.TRACKER);
        put("misc_non_god_pot_effects", Category.MISC, Type.TIMER);
        put("misc_buff_status", Category.MISC, Type.PANEL);
        put("misc_reminder_center", Category.MISC, Type.TIMER);
        put("misc_activity_profit", Category.MISC, Type.TRACKER);
        put("fishing_profit_tracker", Category.FISHING, Type.TRACKER);
    }

    /**
     * The element's category: its explicit {@link #CATEGORIES} entry, else a prefix heuristic, else {@code MISC}. Every
     * element gets one, so the browser always lists it.
     */
    public static Category category(final HudElement element) {
        // The table wins over every rule below. For example, hud_end matches none of the prefixes
        // and would fall to MISC, but the table makes it COMBAT.
        final Category mapped = CATEGORIES.get(element.id);
        if (mapped != null) {
            return mapped;
        }
        // Lowercasing makes the fallback rules case-insensitive, e.g. "Slayer_Foo" still reaches
        // SLAYER.
        final String id = element.id.toLowerCase(Locale.ROOT);
        // The rules run top-down and the first match wins, so an unlisted "dungeon_fishing_log"
        // becomes DUNGEONS and never reaches the fishing test.
        if (id.startsWith("dungeon") || id.startsWith("terminal")) {
            return Category.DUNGEONS;
        }
        if (id.startsWith("mining") || id.contains("powder") || id.contains("commission")) {
            return Category.MINING;
        }
        // contains("fish") already covers every id starting with fishing. It also catches ids like
        // "lava_fish_counter", as long as no earlier rule matched.
        if (id.startsWith("fishing") || id.contains("fish")) {
            return Category.FISHING;
        }
        if (id.startsWith("slayer")) {
            return Category.SLAYER;
        }
        if (id.startsWith("combat")) {
            return Category.COMBAT;
        }
        // Garden ids must start with garden, but farming may appear anywhere in the id, so
        // "auto_farming_x" also lands here.
        if (id.startsWith("garden") || id.contains("farming")) {
            return Category.FARMING;
        }
        if (id.startsWith("foraging")) {
            return Category.FORAGING;
        }
        if (id.startsWith("crimson") || id.startsWith("kuudra")) {
            return Category.CRIMSON;
        }
        if (id.startsWith("shinv")) {
            return Category.ITEMS;
        }
        // The underscore is part of the prefix: "hudkit_clock" is HUD_KIT, while "hudkitclock"
        // falls through to MISC.
        if (id.startsWith("hudkit_")) {
            return Category.HUD_KIT;
        }
        // This final fallback means the method never returns null, so every element is listed
        // under some category.
        return Category.MISC;
    }

    /** The element's type: its explicit {@link #TYPES} entry, else an id-substring guess (defaulting to {@code PANEL}). */
    public static Type type(final HudElement element) {
        // Same lookup order as category: the explicit table first, then substring guesses on the
        // lowercased id.
        final Type mapped = TYPES.get(element.id);
        if (mapped != null) {
            return mapped;
        }
        final String id = element.id.toLowerCase(Locale.ROOT);
        // tracker is tested before the timer words, so an unlisted "timer_tracker" becomes
        // TRACKER. Likewise "cooldown_map" becomes TIMER, because map is tested later.
        if (id.contains("tracker")) {
            return Type.TRACKER;
        }
        if (id.contains("timer") || id.contains("cooldown") || id.contains("duration") || id.contains("countdown")) {
            return Type.TIMER;
        }
        // This is a plain substring test, so any unlisted id containing map, such as
        // "mapping_help", is guessed as MAP.
        if (id.contains("map")) {
            return Type.MAP;
        }
        // title also matches inside longer words, so an unlisted "boss_titles" becomes ALERT.
        if (id.contains("warning") || id.contains("alert") || id.contains("title")) {
            return Type.ALERT;
        }
        // An id matching none of the words defaults to PANEL, the most common type in the table.
        return Type.PANEL;
    }

    /**
     * The categories whose elements belong on a SkyBlock {@code featureIsland} (a server id, e.g. {@code dungeon} or
     * {@code mining_2}). Only unambiguous islands map; the rest yield an empty set.
     */
    public static java.util.Set<Category> islandCategories(final String featureIsland) {
        // The switch on a String compares exactly and case-sensitively, so "Dungeon" or an
        // unlisted island such as combat_2 reaches the default branch. Set.of returns immutable
        // sets, so callers cannot add to the result.
        return switch (featureIsland) {
            case "dungeon", "dungeon_hub" -> java.util.Set.of(Category.DUNGEONS);
            case "mining_1", "mining_2", "mining_3", "crystal_hollows", "mineshaft" -> java.util.Set.of(Category.MINING);
            case "crimson_isle", "kuudra" -> java.util.Set.of(Category.CRIMSON);
            case "garden", "farming_1" -> java.util.Set.of(Category.FARMING);
            case "foraging_1", "foraging_2", "foraging_3" -> java.util.Set.of(Category.FORAGING);
            // This is the only island mapped to two categories, so both COMBAT and SLAYER elements
            // count as belonging on combat_1 and combat_3.
            case "combat_1", "combat_3" -> java.util.Set.of(Category.COMBAT, Category.SLAYER);
            case "fishing_1" -> java.util.Set.of(Category.FISHING);
            // An unmapped island yields an empty set rather than null, so callers can test
            // membership without a null check.
            default -> java.util.Set.of();
        };
    }

    /**
     * Whether a category only applies on its own island (dungeon / mining / farming / foraging / crimson isle).
     */
    public static boolean islandBound(final Category category) {
        // COMBAT, SLAYER, FISHING, ITEMS, ALERTS, HUD_KIT and MISC return false here. COMBAT,
        // SLAYER and FISHING still appear in islandCategories, so being mapped to an island does
        // not make a category island-bound.
        return switch (category) {
            case DUNGEONS, MINING, FARMING, FORAGING, CRIMSON -> true;
            default -> false;
        };
    }
}
