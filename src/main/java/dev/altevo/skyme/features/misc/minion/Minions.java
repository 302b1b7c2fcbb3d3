/*
 * Wires up the minion suite and moves SkyHanni minion settings into SkyMe once. init starts each
 * submodule, asks PriceService to keep bazaar, lowest-bin and NPC prices polled while pricesNeeded
 * holds, and hooks the end of every client tick. The first tick that has both a level and a player
 * triggers the import, unless the persisted importedFromSkyHanni marker is already set. The import
 * copies selected values and HUD positions out of SkyHanni's JSON. It then sets the marker and
 * saves, even when reading failed, so the import is tried at most once.
 */
package dev.altevo.skyme.features.misc.minion;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;
import dev.altevo.skyme.util.price.PriceService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * Root of the minion suite: initialises the feature submodules and imports
 * the SkyHanni settings once.
 */
public final class Minions {

    /**
     * In-memory guard for the tick hook. It is set on the first tick with a world and player and
     * never cleared, so the import check happens once per launch. The persisted marker is
     * importedFromSkyHanni.
     */
    private static boolean importChecked = false;

    private Minions() {}

    /** Live minion config. */
    public static MinionsConfig config() {
        // Goes through SkyMeConfigManager.get() on each call, so callers see whichever config
        // object the manager currently holds.
        return SkyMeConfigManager.get().misc.minions;
    }

    public static void init() {
        MinionStorage.init();
        MinionItems.init();
        MinionFeatures.init();
        MinionUpgradeHelper.init();
        MinionFuelGuard.init();
        MinionFuel.init();
        MinionRoute.init();
        MinionImprovements.init();
        MinionXP.init();
        InfernoMinionProfitTracker.init();

        // Keep bazaar, lowest-bin and NPC prices polled while a price-using
        // minion feature is enabled on the private island.
        PriceService.addDemand(PriceService.Source.BAZAAR, Minions::pricesNeeded);
        PriceService.addDemand(PriceService.Source.LOWEST_BINS, Minions::pricesNeeded);
        PriceService.addDemand(PriceService.Source.NPC, Minions::pricesNeeded);

        // Registered once here and evaluated on every tick. All the real work sits behind the
        // early return below.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (importChecked || client.level == null || client.player == null) return;
            // The flag is set before importing, so every later tick stops at the first check
            // whatever the import does.
            importChecked = true;
            if (!config().importedFromSkyHanni) importFromOriginals(FabricLoader.getInstance().getConfigDir());
        });
    }

    /**
     * Called by the three demand suppliers registered in init. It is true only on the private
     * island with at least one price-using feature on. With the helper, the improvement list and
     * the inferno tracker all off, it is false even on the island.
     */
    private static boolean pricesNeeded() {
        return MinionFeatures.isOnPrivateIsland()
                && (config().minionConfigHelper || config().waysToImprove
                || config().infernoProfitTracker.enabled);
    }

    /** Imports minion-relevant SkyHanni settings once, leaving a marker so it never reruns. */
    public static void importFromOriginals(Path root) {
        MinionsConfig mins = config();
        // Guards direct callers as well as the tick hook, so a second call after a finished import
        // does nothing.
        if (mins.importedFromSkyHanni) return;
        // Any exception while reading or applying is logged below and still falls through to the
        // marker. A broken SkyHanni file is therefore attempted only once.
        try {
            JsonObject hanni = MiscSkyHanniConfig.read(root);
            JsonObject minions = MiscSkyHanniConfig.object(hanni, "misc", "minions");
            if (minions != null) {
                // Each read passes the current SkyMe value as its fallback argument.
                mins.nameOnlyTier = MiscSkyHanniConfig.bool(minions, "nameOnlyTier", mins.nameOnlyTier);
                JsonObject emptiedTime = MiscSkyHanniConfig.object(minions, "emptiedTime");
                mins.displayDistance = MiscSkyHanniConfig.integer(emptiedTime, "distance", mins.displayDistance);

                // Read once and applied to both HUD positions converted below.
                float global = MiscSkyHanniConfig.globalScale(hanni);
                JsonObject hopperPos = MiscSkyHanniConfig.object(minions, "hopperProfitPos");
                // The HUD entry is written only when SkyHanni has the position object, otherwise
                // any existing entry stays.
                if (hopperPos != null) SkyMeConfigManager.get().hud.put("misc_minion_hopper_profit",
                        MiscSkyHanniConfig.toHudPosition(hopperPos, global));

                JsonObject infernoTracker = MiscSkyHanniConfig.object(minions, "infernoProfitTracker");
                if (infernoTracker != null) {
                    MinionsConfig.InfernoProfitTracker infer = mins.infernoProfitTracker;
                    infer.showAfterCollection = MiscSkyHanniConfig.bool(infernoTracker, "showAfterCollection", infer.showAfterCollection);
                    JsonObject trackerPos = MiscSkyHanniConfig.object(infernoTracker, "position");
                    if (trackerPos != null) SkyMeConfigManager.get().hud.put("misc_minion_inferno_tracker",
                            MiscSkyHanniConfig.toHudPosition(trackerPos, global));

                    // Take the shared misc.tracker settings when the per-tracker
                    // config defers to them, otherwise its own tracker config.
                    JsonObject minionTracker = MiscSkyHanniConfig.object(infernoTracker, "perTrackerConfig");
                    // A missing flag counts as false, which selects the tracker's own
                    // trackerConfig.
                    boolean useUniversal = MiscSkyHanniConfig.bool(minionTracker, "useUniversalConfig", false);
                    JsonObject universal = useUniversal
                            ? MiscSkyHanniConfig.object(hanni, "misc", "tracker") : MiscSkyHanniConfig.object(minionTracker, "trackerConfig");
                    // If the chosen source object is absent, the tracker settings stay unchanged.
                    if (universal != null) importTracker(infer.tracker, universal);
                }
            }

            // The last Total/Session mode is kept in SkyHanni's storage section.
            JsonObject trackerDisplayModes = MiscSkyHanniConfig.object(hanni, "storage", "trackerDisplayModes");
            // This sits outside the misc.minions block, so it runs even when that section is
            // absent. Example: "Session" is upper-cased by parse to SESSION. A missing or unknown
            // value gives null and keeps the current mode.
            String lastMode = MiscSkyHanniConfig.string(trackerDisplayModes, "Inferno Minion Profit Tracker");
            MinionsConfig.DisplayMode displayMode = parse(MinionsConfig.DisplayMode.class, lastMode);
            if (displayMode != null) mins.infernoProfitTracker.lastDisplayMode = displayMode;

            // Runs inside the try, so a failure here skips the success log but not the marker.
            MinionStorage.importFromSkyHanni(root);
            SkyMe.LOGGER.info("[SkyMe] Imported minion settings from SkyHanni");
        } catch (Exception ex) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import SkyHanni minion settings", ex);
        }
        // Set after the try/catch so success and failure both end the import. The save persists
        // the marker across launches.
        mins.importedFromSkyHanni = true;
        SkyMeConfigManager.save();
    }

    /** Applies a SkyHanni {@code ItemTrackerData}-shaped object onto a tracker. */
    private static void importTracker(MinionsConfig.ItemTrackerSettings tracker, JsonObject src) {
        // The itemTracker subtree is optional. The top-level fields after it are read whether or
        // not it exists.
        JsonObject itemTracker = MiscSkyHanniConfig.object(src, "itemTracker");
        if (itemTracker != null) {
            tracker.showRecentDrops = MiscSkyHanniConfig.bool(itemTracker, "showRecentDrops", tracker.showRecentDrops);
            tracker.excludeHiddenItemsInPrice = MiscSkyHanniConfig.bool(itemTracker, "excludeHiddenItemsInPrice", tracker.excludeHiddenItemsInPrice);
            tracker.itemsShown = MiscSkyHanniConfig.integer(itemTracker, "itemsShown", tracker.itemsShown);
            tracker.profitPerHour = MiscSkyHanniConfig.bool(itemTracker, "profitPerHour", tracker.profitPerHour);
            tracker.hideOutsideInventory = MiscSkyHanniConfig.bool(itemTracker, "hideOutsideInventory", tracker.hideOutsideInventory);

            JsonObject warnings = MiscSkyHanniConfig.object(itemTracker, "warnings");
            if (warnings != null) {
                tracker.chatWarning = MiscSkyHanniConfig.bool(warnings, "chat", tracker.chatWarning);
                tracker.minimumChat = MiscSkyHanniConfig.integer(warnings, "minimumChat", tracker.minimumChat);
                tracker.titleWarning = MiscSkyHanniConfig.bool(warnings, "title", tracker.titleWarning);
                tracker.minimumTitle = MiscSkyHanniConfig.integer(warnings, "minimumTitle", tracker.minimumTitle);
            }

            // Only a real JSON array is used. An element that is not a primitive makes getAsString
            // throw, and the caller's catch logs that.
            if (itemTracker.get("textOrder") instanceof JsonArray order) {
                List<MinionsConfig.TextPart> parts = new ArrayList<>();
                for (JsonElement element : order) {
                    MinionsConfig.TextPart part = parse(MinionsConfig.TextPart.class, element.getAsString());
                    // Unknown names are dropped. Example: ["amount", "bogus", "NAME"] gives
                    // [AMOUNT, NAME].
                    if (part != null) parts.add(part);
                }
                // An all-unknown or empty array keeps the existing order, so the import never
                // leaves textOrder empty.
                if (!parts.isEmpty()) tracker.textOrder = parts;
            }
        }

        MinionsConfig.DefaultDisplayMode defaultMode = parse(MinionsConfig.DefaultDisplayMode.class,
                MiscSkyHanniConfig.string(src, "defaultDisplayMode"));
        if (defaultMode != null) tracker.defaultDisplayMode = defaultMode;

        tracker.showUptime = MiscSkyHanniConfig.bool(src, "showUptime", tracker.showUptime);
        tracker.onlyShowSession = MiscSkyHanniConfig.bool(src, "onlyShowSession", tracker.onlyShowSession);
        tracker.afkTimeout = MiscSkyHanniConfig.integer(src, "afkTimeout", tracker.afkTimeout);

        // Kept unless the SkyHanni name matches a PriceSource constant after upper-casing.
        MinionsConfig.PriceSource priceSource = parse(MinionsConfig.PriceSource.class,
                MiscSkyHanniConfig.string(src, "priceSource"));
        if (priceSource != null) tracker.priceSource = priceSource;
    }

    /**
     * Null gives null. Otherwise the name is upper-cased with Locale.ROOT, so the platform locale
     * cannot change letters, and it must then equal a constant exactly. "remember_last" gives
     * REMEMBER_LAST, but "Remember Last" does not match and gives null. Callers treat null as
     * keeping their current value.
     */
    private static <E extends Enum<E>> @Nullable E parse(Class<E> type, @Nullable String name) {
        if (name == null) return null;
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
