package dev.altevo.skyme.features.misc.minion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

/** Minion features on the private island. */
public class MinionsConfig {
    /** Set once SkyHanni minion settings have been imported. */
    public boolean importedFromSkyHanni = false;
    /** Show names above placed minions. */
    public boolean nameDisplay = true;
    /** Show only the tier as the minion name. */
    public boolean nameOnlyTier = false;
    /** Display distance for minion info. */
    public int displayDistance = 10;
    /**
     * On the private island, either of these keeps price polling active (see
     * Minions.pricesNeeded).
     */
    public boolean minionConfigHelper = true;
    public boolean waysToImprove = true;
    /** Show hopper profit for minions. */
    public boolean hopperProfitDisplay = true;
    /** Show minion XP. */
    public boolean xpDisplay = true;
    /** Remind when a placed minion's fuel runs out. */
    public boolean fuelReminder = true;
    public boolean fuelProtection = false;
    public boolean warpToIslandDirectly = false;
    /** Profit tracker for the Inferno Minion. */
    public InfernoProfitTracker infernoProfitTracker = new InfernoProfitTracker();

    /**
     * Fills tracker fields missing from an older saved config with defaults;
     * a null config yields a fresh default one.
     */
    public static MinionsConfig fillNulls(MinionsConfig existing) {
        // Built first so a null config gets the same defaults that the field fills below use.
        MinionsConfig defaults = new MinionsConfig();
        if (existing == null) return defaults;
        if (existing.infernoProfitTracker == null) {
            existing.infernoProfitTracker = defaults.infernoProfitTracker;
        }
        if (existing.infernoProfitTracker.tracker == null) {
            existing.infernoProfitTracker.tracker = defaults.infernoProfitTracker.tracker;
        }
        ItemTrackerSettings tracker = existing.infernoProfitTracker.tracker;
        // An empty list is treated like a missing one, so the tracker always has at least one part
        // to show.
        if (tracker.textOrder == null || tracker.textOrder.isEmpty()) {
            // Copied because DEFAULT_TEXT_ORDER is an immutable List.of, and the stored list stays
            // mutable.
            tracker.textOrder = new ArrayList<>(ItemTrackerSettings.DEFAULT_TEXT_ORDER);
        }
        // lastDisplayMode is not filled here. It may stay null, as its default is.
        if (tracker.defaultDisplayMode == null) tracker.defaultDisplayMode = DefaultDisplayMode.REMEMBER_LAST;
        if (tracker.priceSource == null) tracker.priceSource = PriceSource.BAZAAR_INSTANT_BUY;
        return existing;
    }

    public static class InfernoProfitTracker {
        /**
         * Also feeds Minions.pricesNeeded, so turning it off can stop price polling.
         */
        public boolean enabled = true;
        public boolean showAfterCollection = true;
        /**
         * The settings slider limits this to 1–30.
         */
        public int stayAfterLeaving = 3;
        /** Keep the tracker visible on the whole private island. */
        public boolean alwaysOnIsland = false;
        public ItemTrackerSettings tracker = new ItemTrackerSettings();
        /** The tracker's current Total/Session mode, persisted across sessions. */
        public DisplayMode lastDisplayMode = null;
    }

    /** Item tracker display settings. */
    public static class ItemTrackerSettings {
        /**
         * Immutable. Every assignment to textOrder gets its own list.
         */
        static final List<TextPart> DEFAULT_TEXT_ORDER =
                List.of(TextPart.AMOUNT, TextPart.NAME, TextPart.TOTAL_PRICE);

        public boolean showRecentDrops = true;
        /** Exclude hidden items from the displayed price. */
        public boolean excludeHiddenItemsInPrice = false;
        /** Number of items shown. */
        public int itemsShown = 10;
        public boolean profitPerHour = true;
        public boolean hideOutsideInventory = false;
        public boolean chatWarning = true;
        /**
         * Plain int, so a threshold above Integer.MAX_VALUE cannot be stored. The settings field
         * enforces only a minimum of 0.
         */
        public int minimumChat = 5_000_000;
        public boolean titleWarning = true;
        public int minimumTitle = 5_000_000;
        public List<TextPart> textOrder = new ArrayList<>(DEFAULT_TEXT_ORDER);

        public DefaultDisplayMode defaultDisplayMode = DefaultDisplayMode.REMEMBER_LAST;
        public boolean showUptime = true;
        public boolean onlyShowSession = true;
        /**
         * The slider runs 10–300 in steps of 5, so 60 sits on its grid (10 + 10×5).
         */
        public int afkTimeout = 60;
        public PriceSource priceSource = PriceSource.BAZAAR_INSTANT_BUY;
    }

    /** Parts of a tracker item line, in display order. */
    public enum TextPart {
        /**
         * Imported SkyHanni names are upper-cased and matched against these constant names, so
         * renaming a constant stops that part from importing.
         */
        ICON, NAME, AMOUNT, TOTAL_PRICE
    }

    /** Total/Session display modes. */
    public enum DisplayMode {
        /**
         * parse matches on the constant name, not displayName: "Total" upper-cases to TOTAL.
         */
        TOTAL("Total"),
        SESSION("Session");

        public final String displayName;

        DisplayMode(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    public enum DefaultDisplayMode {
        TOTAL, SESSION, REMEMBER_LAST;

        @Override
        public String toString() {
            // The translation key is built from name(), so a renamed constant needs a matching
            // language key.
            return I18n.get("skyme.misc.minions.tracker.defaultDisplayMode." + name());
        }
    }

    /** Price used to value tracked items. */
    public enum PriceSource {
        /**
         * Imported priceSource names are matched against these constant names. sellName is only
         * the shown label.
         */
        BAZAAR_INSTANT_BUY("BZ Instant Buy"),
        BAZAAR_INSTANT_SELL("BZ Instant Sell"),
        NPC_SELL("NPC Sell");

        public final String sellName;

        PriceSource(String sellName) {
            this.sellName = sellName;
        }

        @Override
        public String toString() {
            return sellName;
        }
    }
}
