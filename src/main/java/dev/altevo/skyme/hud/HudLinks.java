/*
 * Turns a HUD element into the config keys that may hold its settings. A fixed, immutable table
 * gives explicit links by element id, and the element's translatable name key yields further
 * guessed keys. settingKeys puts the explicit link first and the derived keys after it, in a fixed
 * order, and leaves it to the caller to decide which of them exist. No state changes after class
 * loading, so calls can happen in any order.
 */
package dev.altevo.skyme.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Link table between HUD elements and settings. Maps element ids to the
 * config keys a link points at.
 */
public final class HudLinks {

    private HudLinks() {
    }

    /**
     * Explicit links from HUD element ids to config keys.
     */
    static final Map<String, String> LINKS = Map.ofEntries(
        Map.entry("misc_activity_profit", "skyme.activityProfit.enabled"),
        Map.entry("titles", "skyme.config.titles.scale"),
        Map.entry("fishing_skyhanni_hook_display", "skyme.config.fishing.skyhanniHookDisplay.enabled"),
        Map.entry("fishing_hud", "skyme.config.fishing.hud.enabled"),
        Map.entry("dungeon_score", "skyme.dungeons.config.dungeonScore.enableScoreHUD"),
        Map.entry("dungeon_frag_runs", "skyme.dungeons.config.fragRunHud"),
        Map.entry("dungeon_waypoint_editor", "skyme.dungeons.config.customWaypoints.editorHud"),
        Map.entry("dungeon_route_recording", "skyme.dungeons.config.secretRoutes.recordingHud"),
        Map.entry("toggle_movement", "skyme.config.clientVisuals.toggleMovement.hud"),
        Map.entry("terminal_hud", "skyme.config.containers.terminalHud.enableTerminalHud"),
        Map.entry("misc_remaining_baits", "skyme.misc.remainingBaits.enabled"),
        Map.entry("misc_totem_of_corruption", "skyme.misc.totem.showOverlay"),
        Map.entry("navigation_feedback", "skyme.crimson.config.pathfind.feedbackMode"),
        Map.entry("misc_non_god_pot_effects", "skyme.effects.nonGodPot.displayEnabled"),
        Map.entry("misc_fruit_bowl", "skyme.misc.events.fruitBowl.display"),
        Map.entry("rift_punchcard", "skyme.rift.everywhere.punchcard.gui"),
        Map.entry("rift_mountain_living_metal_suit_progress", "skyme.rift.mountain.livingMetalSuitProgress.enabled"),
        Map.entry("rift_mountain_sun_gecko", "skyme.rift.mountain.sunGecko.enabled"),
        Map.entry("rift_mountain_ubik_cube", "skyme.rift.mountain.mountaintop.ubikGui"),
        Map.entry("dungeonmap_map", "skyme.dungeonmap.map.enabled"),
        Map.entry("dungeonmap_secrets", "skyme.dungeonmap.secretsDisplay.enabled"),
        Map.entry("kuudra_info", "skyme.kuudra.config.kuudraHpHud"),
        Map.entry("combat_deployable", "skyme.combat.config.deployable.enabled"),
        Map.entry("combat_flare", "skyme.combat.config.flare.enabled"),
        Map.entry("slayer_gummy_warning", "skyme.slayer.config.skyhanni.gummyWarning"),
        Map.entry("slayer_rng_meter", "skyme.slayer.config.skyhanni.rngMeterDisplay.enabled"),
        Map.entry("crimson_reputation_helper", "skyme.crimson.config.reputationHelper.enabled"),
        Map.entry("crimson_daily_board", "skyme.crimson.config.dailyBoard.enabled"),
        Map.entry("economy_sack_display", "skyme.config.auctionBazaar.sackDisplay.enabled"),
        Map.entry("economy_market_guard", "skyme.config.auctionBazaar.marketGuard.priceHud"),
        Map.entry("flip_stats_tracker", "skyme.config.auctionBazaar.flipTracker.stats"),
        Map.entry("materials_recipe_panel", "skyme.config.auctionBazaar.materials.recipePanel"),
        Map.entry("materials_pinned", "skyme.config.auctionBazaar.materials.pinnedList"),
        Map.entry("materials_book_hint", "skyme.config.auctionBazaar.materials.bookRecipeFinder"),
        Map.entry("skyme_scatha_overlay", "skyme.mining.scatha.config.overlay"),
        Map.entry("garden_pest_finder", "skyme.gardenExtras.pestFinder.showDisplay"),
        Map.entry("garden_next_jacob_contest", "skyme.gardenExtras.jacobContest.display"),
        Map.entry("garden_crop_milestones", "skyme.gardenExtras.cropMilestones.progress")
    );

    /** The explicit settings link for a HUD element id, or null when none exists. */
    public static String explicitLink(String elementId) {
        // Unknown ids return null. A null id throws NullPointerException, because maps built by
        // Map.ofEntries reject null lookups.
        return LINKS.get(elementId);
    }

    /** Candidate setting keys for an element: the explicit link first, then
     * keys derived from the element's translatable name. */
    public static List<String> settingKeys(HudElement element) {
        // This is a list, so order is kept and nothing is de-duplicated. If the explicit link
        // equals a derived key, that key appears twice.
        List<String> keys = new ArrayList<>();
        String explicit = LINKS.get(element.id);
        // Only elements listed in LINKS add a first entry. Every other element starts straight
        // with the derived keys.
        if (explicit != null) {
            keys.add(explicit);
        }
        // Names that are not translatable, such as literal text, add nothing here. Such an element
        // gets at most its explicit link and may get an empty list.
        if (element.name.getContents() instanceof TranslatableContents name) {
            String key = name.getKey();
            // try the name key itself, its parent when it ends in ".hud", and
            // the ".enabled" variants of both
            if (key.endsWith(".hud")) {
                // Four is the length of ".hud". For the key "skyme.foo.hud", the list grows to
                // "skyme.foo", "skyme.foo.hud", "skyme.foo.hud.enabled", "skyme.foo.enabled" and
                // "|skyme.foo.hud", in that order.
                keys.add(key.substring(0, key.length() - 4));
            }
            keys.add(key);
            keys.add(key + ".enabled");
            // This repeats the check from above so that the parent's ".enabled" variant lands
            // after the name key's own variants, not beside its parent.
            if (key.endsWith(".hud")) {
                keys.add(key.substring(0, key.length() - 4) + ".enabled");
            }
            // The "|"-prefixed raw key is added last for every translatable name, whether or not
            // it ends in ".hud".
            keys.add("|" + key);
        }
        // The result is never null and is a fresh mutable list on each call.
        return keys;
    }

}
