/*
 * Holds the fishing extras settings as public fields with default values, grouped into nested
 * classes for gear alerts, the profit tracker, the sea creature tracker and the trophy display,
 * plus the enums that the trophy display options choose from. fillNulls repairs a config in place:
 * each null group, tracker or enum option takes its value from a freshly built default instance.
 * fixTracker then fills the display mode and price source of both trackers. Nested reads such as
 * profitTracker.tracker rely on fillNulls having made every group non-null first.
 */
package dev.altevo.skyme.features.fishing.extras;

import dev.altevo.skyme.config.CombatConfig;

/**
 * Settings for the fishing extras. See {@link FishingExtras} for the features.
 *
 * <p>The sea creature and profit trackers use the combat tracker settings
 * {@link CombatConfig.TrackerSettings}.</p>
 */
public class FishingExtrasConfig {

    public GearAlerts gearAlerts = new GearAlerts();

    public ProfitTracker profitTracker = new ProfitTracker();

    public SeaCreatureTracker seaCreatureTracker = new SeaCreatureTracker();

    public TrophyDisplay trophyDisplay = new TrophyDisplay();

    /* ---------------------------------------------------------------- gear alerts ---------------------------------------------------------------- */

    /** Alerts about fishing gear. */
    public static class GearAlerts {
        public boolean nonFishingArmor = true;

        public boolean baitSackDisabled = true;

        public boolean sackDropsIntoInventory = true;
    }

    /* ---------------------------------------------------------------- profit tracker ---------------------------------------------------------------- */

    public static class ProfitTracker {
        public boolean enabled = true;

        public boolean showWhenPickup = true;

        public CombatConfig.TrackerSettings tracker = new CombatConfig.TrackerSettings();
    }

    /* ---------------------------------------------------------------- sea creature tracker ---------------------------------------------------------------- */

    public static class SeaCreatureTracker {
        public boolean enabled = true;

        public boolean showPercentage = false;

        public boolean hideChat = false;

        public boolean countDouble = true;
        public boolean doubleHookStats = true;
        public CombatConfig.TrackerSettings tracker = new CombatConfig.TrackerSettings();
    }

    /* ---------------------------------------------------------------- misc ---------------------------------------------------------------- */

    public enum WhenToShow {
        ALWAYS,
        ONLY_IN_INVENTORY,
        ONLY_WITH_ROD_IN_HAND
    }

    public enum TrophySorting {
        ITEM_RARITY,
        TOTAL_AMOUNT,
        BRONZE_AMOUNT,
        SILVER_AMOUNT,
        GOLD_AMOUNT,
        DIAMOND_AMOUNT,
        HIGHEST_RARITY,
        NAME
    }

    public enum HideCaught {
        NONE,
        BRONZE,
        SILVER,
        GOLD,
        DIAMOND
    }

    /* ---------------------------------------------------------------- trophy fish ---------------------------------------------------------------- */

    /** A display of the trophy fish. */
    public static class TrophyDisplay {
        public boolean enabled = true;
        public WhenToShow whenToShow = WhenToShow.ALWAYS;

        public boolean requireArmor = false;

        public boolean highlightNew = true;

        public int extraSpace = 1;

        public TrophySorting sortingType = TrophySorting.ITEM_RARITY;
        public boolean reverseOrder = false;

        public boolean showCross = false;

        public boolean showCheckmark = false;

        public HideCaught onlyShowMissing = HideCaught.NONE;
        public boolean showCaughtHigher = false;
    }

    /** Backfills missing settings with the defaults. */
    public static FishingExtrasConfig fillNulls(FishingExtrasConfig config) {
        // The fallbacks come from a new instance, so they are exactly the field initialisers
        // above. When config is null, this new instance is returned as a whole.
        FishingExtrasConfig safeDefaults = new FishingExtrasConfig();
        if (config == null) return safeDefaults;

        if (config.gearAlerts == null) config.gearAlerts = safeDefaults.gearAlerts;
        if (config.profitTracker == null) config.profitTracker = safeDefaults.profitTracker;
        // This must come after the check on the line above, because reading .tracker on a null
        // profitTracker would throw.
        if (config.profitTracker.tracker == null) config.profitTracker.tracker = safeDefaults.profitTracker.tracker;
        // fixTracker reads settings without a null check, so it has to run only after the tracker
        // has been filled in.
        fixTracker(config.profitTracker.tracker);
        // The sea creature group follows the same order as the profit tracker: group first, then
        // its tracker, then fixTracker.
        if (config.seaCreatureTracker == null) config.seaCreatureTracker = safeDefaults.seaCreatureTracker;
        if (config.seaCreatureTracker.tracker == null) config.seaCreatureTracker.tracker = safeDefaults.seaCreatureTracker.tracker;
        fixTracker(config.seaCreatureTracker.tracker);
        if (config.trophyDisplay == null) config.trophyDisplay = safeDefaults.trophyDisplay;
        // The enum options are checked one by one because a group that is present can still hold a
        // null option. Primitive fields such as extraSpace cannot be null and are not checked.
        if (config.trophyDisplay.whenToShow == null) config.trophyDisplay.whenToShow = safeDefaults.trophyDisplay.whenToShow;
        if (config.trophyDisplay.sortingType == null) config.trophyDisplay.sortingType = safeDefaults.trophyDisplay.sortingType;
        if (config.trophyDisplay.onlyShowMissing == null) config.trophyDisplay.onlyShowMissing = safeDefaults.trophyDisplay.onlyShowMissing;

        return config;
    }

    /**
     * Only the two enum settings are filled. Their defaults, REMEMBER_LAST and BAZAAR_INSTANT_BUY,
     * are written out here rather than taken from a new TrackerSettings.
     */
    private static void fixTracker(CombatConfig.TrackerSettings settings) {
        if (settings.defaultDisplayMode == null) settings.defaultDisplayMode = CombatConfig.DefaultDisplayMode.REMEMBER_LAST;
        if (settings.priceSource == null) settings.priceSource = CombatConfig.PriceSource.BAZAAR_INSTANT_BUY;
    }
}
