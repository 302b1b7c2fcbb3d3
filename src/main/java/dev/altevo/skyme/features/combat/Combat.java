/*
 * Wires up the combat and slayer features and gives the client hooks one place to call them. init
 * calls each feature's init in a fixed order. It also registers a tick listener that copies
 * SkyHanni combat and slayer settings into the shared config once, then saves it. The hide,
 * particle and update hooks call features in turn, and most calls go through safe. safe catches a
 * failing feature's exception and logs the first failure for each label, using the shared FAILED
 * set.
 */
package dev.altevo.skyme.features.combat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.combat.cocoon.CocoonApi;
import dev.altevo.skyme.features.combat.cocoon.CocoonOverlay;
import dev.altevo.skyme.features.combat.damageindicator.DamageIndicator;
import dev.altevo.skyme.features.combat.end.DraconicSacrificeTracker;
import dev.altevo.skyme.features.combat.end.DragonFeatures;
import dev.altevo.skyme.features.combat.end.DragonProfitTracker;
import dev.altevo.skyme.features.combat.end.EnderNodeTracker;
import dev.altevo.skyme.features.combat.ghost.GhostTracker;
import dev.altevo.skyme.features.combat.mobs.ArachneKillTimer;
import dev.altevo.skyme.features.combat.mobs.ArachneMinisNametagHider;
import dev.altevo.skyme.features.combat.mobs.ArachneSpawnTimer;
import dev.altevo.skyme.features.combat.mobs.AreaMiniBossFeatures;
import dev.altevo.skyme.features.combat.mobs.CombatGlowAdder;
import dev.altevo.skyme.features.combat.mobs.MobHighlight;
import dev.altevo.skyme.features.combat.mobs.SkyblockMobs;
import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage;
import dev.altevo.skyme.features.misc.MiscImport;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.features.slayer.demonlord.BlazeSlayerClearView;
import dev.altevo.skyme.features.slayer.skyhanni.EndermanBeaconHighlight;
import dev.altevo.skyme.features.slayer.skyhanni.GummyWarning;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerApi;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerItemsOnGround;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerProfitTracker;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerQuestWarning;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerRngMeterDisplay;
import dev.altevo.skyme.util.SkyblockState;

import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.jspecify.annotations.Nullable;

/**
 * Entry point of the combat / boss feature set. Wires the feature trees and
 * holds the small attach points the capture hooks call.
 */
public final class Combat {

    /**
     * Never instantiated; every member is static.
     */
    private Combat() {
    }

    /**
     * Labels whose task has already thrown once. The set is backed by ConcurrentHashMap, so add is
     * atomic and returns true only for the first insertion of a label, which is what limits
     * logging to one error per label.
     */
    private static final Set<String> FAILED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * None of these init calls is wrapped in safe, so an exception from one of them propagates out
     * of init and the inits after it do not run.
     */
    public static void init() {
        CombatProfileStorage.init();
        CombatTabWidgets.init();
        SkyblockMobs.init();
        CombatGlowAdder.init();
        MobHighlight.init();
        AreaMiniBossFeatures.init();
        ArachneKillTimer.init();
        ArachneSpawnTimer.init();
        DeployableDisplay.init();
        BroodmotherFeatures.init();
        CocoonApi.init();
        CocoonOverlay.init();
        DragonFeatures.init();
        DraconicSacrificeTracker.init();
        GhostTracker.init();
        DamageIndicator.init();
        FlareDisplay.init();
        PartyMemberOutlines.init();
        EnderNodeTracker.init();
        DragonProfitTracker.init();
        SlayerApi.init();
        SlayerQuestWarning.init();
        GummyWarning.init();
        EndermanBeaconHighlight.init();
        SlayerItemsOnGround.init();
        SlayerRngMeterDisplay.init();
        SlayerProfitTracker.init();
        // SkyHanni "combat" / "slayer" config import: checked once on the first
        // in-world tick, and only run if it has not been imported before.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // The flag is set only once a world and player exist, so ticks before joining a world
            // return here and the check is retried on the next tick.
            if (importChecked) return;
            // An in-world tick is needed before the import runs.
            if (mc.level == null || mc.player == null) return;
            importChecked = true;
            // importedFromSkyHanni is stored in the saved config, so an import done in an earlier
            // session is not repeated; importChecked only stops rechecking within this session.
            if (config().importedFromSkyHanni) return;
            safe("skyhanni import", () -> importFromSkyHanni(FabricLoader.getInstance().getConfigDir()));
            config().importedFromSkyHanni = true;
            // Persists the imported flag together with every field and HUD position the import
            // changed.
            SkyMeConfigManager.save();
        });
    }

    /**
     * Looks the config up through the manager on every call instead of caching it, so callers
     * always get the object the manager currently holds.
     */
    public static CombatConfig config() {
        return SkyMeConfigManager.get().combat;
    }

    /**
     * Both conditions must hold: being on Skyblock alone is not enough if feature activation is
     * off.
     */
    public static boolean active() {
        return SkyblockState.isOnSkyblock() && SkyblockState.skyblockFeaturesActive();
    }

    /**
     * Whether any enabled feature needs the nearby-mob detection.
     */
    public static boolean mobDetectionNeeded() {
        // Any one enabled flag is enough, and || stops at the first true. The final
        // RiftApi.inRift() check makes detection needed inside the Rift whatever the config says.
        CombatConfig c = config();
        return c.mobs.areaBossHighlight
                || c.mobs.arachneKeeperHighlight
                || c.mobs.corleoneHighlighter
                || c.mobs.arachneBossHighlighter
                || c.cocoonOverlay.showCocoonContainedMobName
                || c.cocoonOverlay.showCocoonTimerTillHatch
                || c.damageIndicator.enabled
                || SkyMeConfigManager.get().slayer.skyhanni.activeBossTransparency.enabled
                || RiftApi.inRift();
    }

    /**
     * Runs {@code task} so a bug in one combat feature cannot kill the caller.
     * The first failure per {@code label} is logged with a stack trace; later
     * ones are not logged.
     */
    public static void safe(String label, Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            // On a repeat failure add returns false, so the exception is swallowed silently.
            if (FAILED.add(label)) {
                SkyMe.LOGGER.error("[SkyMe] Combat feature '{}' failed (further errors are not logged)", label, e);
            }
        }
    }

    /**
     * True to hide the entity: arachne's minis' nametags, damage indicator
     * hidden entities and blaze slayer clear view.
     */
    public static boolean shouldHide(net.minecraft.world.entity.Entity entity) {
        // A one-element array lets the lambdas write a result that a plain local could not. Checks
        // run in order and stop at the first true. If the Arachne check returns true, the damage
        // indicator and blaze checks are never called. If a check throws before assigning, hide[0]
        // stays false and the next check still runs.
        boolean[] hide = {false};
        safe("entity hiding", () -> hide[0] = ArachneMinisNametagHider.shouldHide(entity));
        if (!hide[0]) safe("damage indicator hiding", () -> hide[0] = DamageIndicator.shouldHide(entity));
        if (!hide[0]) safe("blaze clear view", () -> hide[0] = BlazeSlayerClearView.shouldHide(entity));
        return hide[0];
    }

    /**
     * True to drop the particle (blaze clear view or flare display).
     */
    public static boolean shouldHideParticle(ClientboundLevelParticlesPacket packet) {
        // Same short-circuit pattern as shouldHide. The blaze check does not look at the packet,
        // and only the flare check receives it.
        boolean[] hide = {false};
        safe("blaze clear view particles", () -> hide[0] = BlazeSlayerClearView.shouldHideParticle());
        if (!hide[0]) safe("flare particles", () -> hide[0] = FlareDisplay.shouldHideParticle(packet));
        return hide[0];
    }

    /** SynchedEntityData mixins gate on the customName accessor through this. */
    public static boolean isCustomNameAccessor(EntityDataAccessor<?> key) {
        // Compares by reference against the static accessor constant, so only that exact accessor
        // matches.
        return key == Entity.DATA_CUSTOM_NAME;
    }

    /** Entity health update hook — forwards to the combat trackers. */
    public static void onEntityHealthUpdate(LivingEntity entity) {
        // This call is not wrapped in safe, so an exception here reaches the caller and the damage
        // indicator update below is skipped.
        SlayerQuestWarning.onEntityHealthUpdate(entity);
        // Only the damage indicator update is guarded.
        safe("damage indicator health", () -> DamageIndicator.onEntityHealthUpdate(entity));
    }

    /** Armor stand custom-name update hook — feeds the deployable display. */
    public static void onArmorStandNameUpdate(ArmorStand stand) {
        // Called directly, not through safe, so failures propagate to the hook.
        DeployableDisplay.onCustomNameUpdate(stand);
    }

    // ------------------------------------------------------------------
    // SkyHanni config import
    // ------------------------------------------------------------------

    /** Whether the import has been checked for this session (first in-world tick). */
    private static boolean importChecked = false;

    /**
     * One-time import of the combat and slayer sections from a SkyHanni
     * {@code skyhanni/config.json}: ghost counter, end island trackers,
     * deployables, broodmother, slayer beacon / loot / quest warnings, and their
     * HUD positions (carrying over the chosen {@code globalScale}).
     */
    public static void importFromSkyHanni(Path configDir) {
        // If readJson yields null, the method returns without changing any config.
        JsonObject root = MiscImport.readJson(configDir.resolve("skyhanni").resolve("config.json"));
        if (root == null) return;
        // Read once and passed to every position call, so all imported HUD positions share the
        // same scale.
        float scale = MiscSkyHanniConfig.globalScale(root);
        CombatConfig combat = config();
        // combatSection itself is not null-checked here. Each nested lookup goes through
        // MiscSkyHanniConfig.object, and only the leaf objects are tested before use.
        JsonObject combatSection = MiscSkyHanniConfig.object(root, "combat");

        JsonObject ghost = MiscSkyHanniConfig.object(combatSection, "ghostCounter");
        if (ghost != null) {
            // The instanceof pattern skips a missing or non-array value, leaving the current lines
            // untouched. For an array, the list is cleared and rebuilt in source order, and names
            // that match no GhostLine constant are dropped. For example, ["A","BOGUS"] becomes [A]
            // if A is a constant.
            if (ghost.get("ghostTrackerText") instanceof JsonArray text) {
                combat.ghostCounter.textLines.clear();
                for (JsonElement e : text) {
                    // valueOf requires the exact, case-sensitive constant name.
                    try { combat.ghostCounter.textLines.add(CombatConfig.GhostLine.valueOf(e.getAsString())); }
                    catch (IllegalArgumentException ignored) { }
                }
            }
            importTracker(MiscSkyHanniConfig.object(ghost, "perTrackerConfig"), combat.ghostCounter.tracker);
            position(ghost, "position", "combat_ghost_tracker", scale);
        }

        JsonObject end = MiscSkyHanniConfig.object(combatSection, "endIsland");
        JsonObject sacrifice = MiscSkyHanniConfig.object(end, "draconicSacrificeTracker");
        if (sacrifice != null) {
            // The current value is passed as the default, so a missing key keeps the existing
            // setting. Every bool and integer read below follows the same pattern.
            combat.endIsland.draconicSacrificeTracker.onlyInVoidSlate =
                    MiscSkyHanniConfig.bool(sacrifice, "onlyInVoidSlate", combat.endIsland.draconicSacrificeTracker.onlyInVoidSlate);
            importTracker(MiscSkyHanniConfig.object(sacrifice, "perTrackerConfig"), combat.endIsland.draconicSacrificeTracker.tracker);
            position(sacrifice, "position", "combat_draconic_sacrifice_tracker", scale);
        }
        JsonObject dragon = MiscSkyHanniConfig.object(end, "dragon");
        if (dragon != null) {
            combat.endIsland.dragon.messagePrefix =
                    MiscSkyHanniConfig.bool(dragon, "skyhanniMessagePrefix", combat.endIsland.dragon.messagePrefix);
        }

        JsonObject dep = MiscSkyHanniConfig.object(combatSection, "deployable");
        if (dep != null) {
            combat.deployable.highestTierOnly = MiscSkyHanniConfig.bool(dep, "highestTierOnly", combat.deployable.highestTierOnly);
            // A missing or non-array displayTypes leaves the current set as is. Otherwise the set
            // is rebuilt from the known names.
            if (dep.get("displayTypes") instanceof JsonArray types) {
                var found = EnumSet.noneOf(CombatConfig.DeployableType.class);
                for (JsonElement e : types) {
                    try { found.add(CombatConfig.DeployableType.valueOf(e.getAsString())); }
                    catch (IllegalArgumentException ignored) { }
                }
                // the black hole is always shown
                found.add(CombatConfig.DeployableType.BLACK_HOLE);
                // Assigns a new set rather than mutating the existing one.
                combat.deployable.displayTypes = found;
            }
            position(dep, "position", "combat_deployable", scale);
        }

        JsonObject broodmother = MiscSkyHanniConfig.object(combatSection, "broodmother");
        if (broodmother != null) {
            // The broodmother section is read only for its countdown HUD position, stored under a
            // different key name.
            position(broodmother, "countdownPosition", "combat_broodmother_countdown", scale);
        }

        JsonObject slayer = MiscSkyHanniConfig.object(root, "slayer");
        SlayerConfig.SkyHanni sh = SkyMeConfigManager.get().slayer.skyhanni;
        if (slayer != null) {
            // Follows slayer, endermen, beacon, beaconColor. A missing level along the way ends
            // with a null string, which chromaColor turns into null.
            Integer beacon = chromaColor(MiscSkyHanniConfig.string(
                    MiscSkyHanniConfig.object(MiscSkyHanniConfig.object(slayer, "endermen"), "beacon"), "beaconColor"));
            // Overwritten only when the colour string parsed into all four components.
            if (beacon != null) sh.beacon.beaconColor = beacon;
            JsonObject items = MiscSkyHanniConfig.object(slayer, "itemsOnGround");
            if (items != null) sh.itemsOnGround.minimumPrice = MiscSkyHanniConfig.integer(items, "minimumPrice", sh.itemsOnGround.minimumPrice);
            JsonObject rng = MiscSkyHanniConfig.object(slayer, "rngMeterDisplay");
            if (rng != null) {
                sh.rngMeterDisplay.hideChat = MiscSkyHanniConfig.bool(rng, "hideChat", sh.rngMeterDisplay.hideChat);
                // The RNG meter position is stored under the key "pos", not "position".
                position(rng, "pos", "slayer_rng_meter", scale);
            }
            sh.questWarningTitle = MiscSkyHanniConfig.bool(slayer, "questWarningTitle", sh.questWarningTitle);
            // The gummy warning position sits directly on the slayer section rather than in a
            // sub-object.
            position(slayer, "gummyWarningPosition", "slayer_gummy_warning", scale);
        }

        SkyMe.LOGGER.info("[SkyMe] Imported SkyHanni combat / slayer settings");
    }

    /** Copies a SkyHanni per-tracker config ({@code trackerConfig}) into {@code target}. */
    public static void importTracker(@Nullable JsonObject wrapper, CombatConfig.TrackerSettings target) {
        // The wrapper may be null. Without a trackerConfig object nothing in target is changed.
        JsonObject tc = MiscSkyHanniConfig.object(wrapper, "trackerConfig");
        if (tc == null) return;
        JsonObject items = MiscSkyHanniConfig.object(tc, "itemTracker");
        if (items != null) {
            target.showRecentDrops = MiscSkyHanniConfig.bool(items, "showRecentDrops", target.showRecentDrops);
            target.excludeHiddenItemsInPrice = MiscSkyHanniConfig.bool(items, "excludeHiddenItemsInPrice", target.excludeHiddenItemsInPrice);
            target.itemsShown = MiscSkyHanniConfig.integer(items, "itemsShown", target.itemsShown);
            target.profitPerHour = MiscSkyHanniConfig.bool(items, "profitPerHour", target.profitPerHour);
            target.hideOutsideInventory = MiscSkyHanniConfig.bool(items, "hideOutsideInventory", target.hideOutsideInventory);
            JsonObject warn = MiscSkyHanniConfig.object(items, "warnings");
            if (warn != null) {
                target.warningChat = MiscSkyHanniConfig.bool(warn, "chat", target.warningChat);
                target.minimumChat = MiscSkyHanniConfig.integer(warn, "minimumChat", target.minimumChat);
                target.warningTitle = MiscSkyHanniConfig.bool(warn, "title", target.warningTitle);
                target.minimumTitle = MiscSkyHanniConfig.integer(warn, "minimumTitle", target.minimumTitle);
            }
        }
        // These three are read from trackerConfig itself, so they apply even when itemTracker is
        // absent.
        target.showUptime = MiscSkyHanniConfig.bool(tc, "showUptime", target.showUptime);
        target.onlyShowSession = MiscSkyHanniConfig.bool(tc, "onlyShowSession", target.onlyShowSession);
        target.afkTimeout = MiscSkyHanniConfig.integer(tc, "afkTimeout", target.afkTimeout);
        {
            // Unknown or misspelled enum names are ignored and the current mode stays. The same
            // holds for priceSource below.
            String str = MiscSkyHanniConfig.string(tc, "defaultDisplayMode");
            if (str != null) {
                try { target.defaultDisplayMode = CombatConfig.DefaultDisplayMode.valueOf(str); }
                catch (IllegalArgumentException ignored) { }
            }
            str = MiscSkyHanniConfig.string(tc, "priceSource");
            if (str != null) {
                try { target.priceSource = CombatConfig.PriceSource.valueOf(str); }
                catch (IllegalArgumentException ignored) { }
            }
        }
    }

    /**
     * Overwrites whatever HUD entry exists under hudId. A missing position object leaves the
     * existing entry in place.
     */
    private static void position(@Nullable JsonObject holder, String key, String hudId, float scale) {
        JsonObject pos = MiscSkyHanniConfig.object(holder, key);
        if (pos == null) return;
        SkyMeConfig.HudPosition position = MiscSkyHanniConfig.toHudPosition(pos, scale);
        SkyMeConfigManager.get().hud.put(hudId, position);
    }

    /** SkyHanni stores fixed chroma colors as {@code chroma:alpha:red:green:blue}. */
    public static @Nullable Integer chromaColor(@Nullable String hanni) {
        // A null input gives null, which callers treat as "no colour".
        if (hanni == null) return null;
        // String.split drops trailing empty parts, so "c:1:2:3:" yields four parts and is rejected
        // by the length check below.
        String[] parts = hanni.split(":");
        if (parts.length != 5) return null;
        try {
            // parts[0] is never read; only the last four fields are parsed.
            int a = Integer.parseInt(parts[1]);
            int r = Integer.parseInt(parts[2]);
            int g = Integer.parseInt(parts[3]);
            int b = Integer.parseInt(parts[4]);
            // Packs the values as ARGB. With fields 255, 16, 32, 64 the result is 0xFF102040,
            // which is negative as an int because the alpha fills the sign bit.
            return (a << 24) | (r << 16) | (g << 8) | b;
        } catch (NumberFormatException ignored) {
            // Any non-numeric field rejects the whole colour, so no partial value is returned.
            return null;
        }
    }
}
