/*
 * Holds the inventory-feature settings as public mutable fields with their defaults, split into
 * flat toggles and twelve nested group objects. ShInvOptions reads these fields for option
 * defaults and writes them through its setters. fillNulls repairs an instance whose nested groups
 * are null by lending it fresh default groups. It must run before code dereferences those groups,
 * since ShInvOptions.groups reads config.auctions, config.superpairs and the rest directly.
 */
package dev.altevo.skyme.features.shinventory;

@SuppressWarnings("CanBeFinal")
public class ShInvConfig {
    /**
     * Not bound to any option built by ShInvOptions.groups.
     */
    public boolean importedFromSkyHanni = false;
    public boolean highlightWidgets = true;
    public boolean stonkOfStonkPrice = true;
    public boolean ministerInCalendar = true;
    public boolean oringoPetInCalendar = true;
    public boolean hexAsColorInLore = true;
    public boolean essenceShopHelper = true;
    public boolean middleClickFix = true;
    public boolean museumCategoryHighlight = true;
    /**
     * A new ShInvConfig gets its own instance of every nested group, which is what lets fillNulls
     * hand groups from a throwaway default to another config.
     */
    public SkyblockGuide skyblockGuide = new SkyblockGuide();
    public Auctions auctions = new Auctions();
    public Bazaar bazaar = new Bazaar();
    public Superpairs superpairs = new Superpairs();
    public TiaRelay tiaRelay = new TiaRelay();
    public Reforge reforge = new Reforge();
    public ChickenHead chickenHead = new ChickenHead();
    public LoadoutHighlighting loadoutHighlighting = new LoadoutHighlighting();
    public SuperCraftingWaste superCraftingWaste = new SuperCraftingWaste();
    public StatsTuning statsTuning = new StatsTuning();
    public JacobContests jacobContests = new JacobContests();
    /**
     * Sits after the nested groups, but ShInvOptions lists it among the general toggles.
     */
    public boolean superCraftGfs = true;
    public PocketSack pocketSack = new PocketSack();

    /**
     * Returns a fresh default config when given null. Otherwise it mutates the given object in
     * place, replacing each null nested group with the matching one from a newly built default,
     * and returns that same object. Primitive booleans cannot be null, so flat toggles keep
     * whatever value they hold. A nested group added to this class needs its own line here, or a
     * null one would reach ShInvOptions.groups and throw on the first dereference.
     */
    public static ShInvConfig fillNulls(ShInvConfig config) {
        // Built even when config is non-null, because its groups are the replacements.
        ShInvConfig defaults = new ShInvConfig();
        if (config == null) return defaults;
        if (config.skyblockGuide == null) config.skyblockGuide = defaults.skyblockGuide;
        if (config.auctions == null) config.auctions = defaults.auctions;
        if (config.bazaar == null) config.bazaar = defaults.bazaar;
        if (config.superpairs == null) config.superpairs = defaults.superpairs;
        if (config.tiaRelay == null) config.tiaRelay = defaults.tiaRelay;
        if (config.reforge == null) config.reforge = defaults.reforge;
        if (config.chickenHead == null) config.chickenHead = defaults.chickenHead;
        if (config.loadoutHighlighting == null) config.loadoutHighlighting = defaults.loadoutHighlighting;
        if (config.superCraftingWaste == null) config.superCraftingWaste = defaults.superCraftingWaste;
        if (config.statsTuning == null) config.statsTuning = defaults.statsTuning;
        if (config.jacobContests == null) config.jacobContests = defaults.jacobContests;
        if (config.pocketSack == null) config.pocketSack = defaults.pocketSack;
        return config;
    }

    @SuppressWarnings("CanBeFinal")
    public static class SkyblockGuide {
        public boolean menuGuide = true;
        public boolean missingTasks = true;
        public boolean powerStone = true;
        public boolean collectionGuide = true;
        public boolean abiphoneGuide = true;
        public boolean minionGuide = true;
        public boolean essenceGuide = true;
        public boolean consumableGuide = true;
        public boolean jacobGuide = true;
        public boolean storyGuide = true;
        public boolean oneTimeCompletion = true;
    }

    /**
     * Colours are ARGB ints, as read by java.awt.Color(int, true) in ShInvOptions.color. Both
     * defaults have alpha 0xFF, so they are fully opaque.
     */
    @SuppressWarnings("CanBeFinal")
    public static class Auctions {
        public boolean highlightAuctions = true;
        public int soldColor = 0xFF55FF55;
        public int expiredColor = 0xFFFF5555;
    }

    @SuppressWarnings("CanBeFinal")
    public static class Bazaar {
        public boolean purchaseHelper = true;
        public boolean craftMaterialsFromBazaar = true;
    }

    /**
     * These colours carry alpha 0x80, that is 128 of 255, so they are about half transparent,
     * unlike the opaque auction and loadout colours.
     */
    @SuppressWarnings("CanBeFinal")
    public static class Superpairs {
        public boolean highlightPairs = true;
        public int collectedColor = 0x8055FF55;
        public int matchedColor = 0x80FFAA00;
        public int seenColor = 0x80FFFF55;
        public int powerupColor = 0x80AA00AA;
        public boolean xpOverlay = true;
        public boolean clickedItemsVisible = true;
    }

    @SuppressWarnings("CanBeFinal")
    public static class TiaRelay {
        public boolean soundHelper = true;
        public boolean nextWaypoint = true;
        public boolean allWaypoints = false;
        public boolean tiaRelayMute = true;
    }

    @SuppressWarnings("CanBeFinal")
    public static class Reforge {
        public boolean enabled = true;
        public boolean reforgeStonesOnlyHex = true;
        public boolean blockNonBasicReforge = true;
        public boolean showDiff = false;
        public boolean hideChat = false;
    }

    @SuppressWarnings("CanBeFinal")
    public static class ChickenHead {
        public boolean displayTimer = false;
        public boolean hideChat = true;
    }

    @SuppressWarnings("CanBeFinal")
    public static class LoadoutHighlighting {
        public boolean enabled = true;
        public boolean currentlyEquipped = true;
        public int equippedColor = 0xFF55FF55;
    }

    /**
     * ShInvOptions.number keeps each threshold at 0 or above, with no upper bound. The
     * withoutCookie variants default to twice the matching plain ones: 20.0 against 10.0, and 10.0
     * against 5.0.
     */
    @SuppressWarnings("CanBeFinal")
    public static class SuperCraftingWaste {
        public boolean enabled = true;
        public double threshold = 10.0;
        public double bulkThreshold = 5.0;
        public double withoutCookieThreshold = 20.0;
        public double withoutCookieBulkThreshold = 10.0;
    }

    @SuppressWarnings("CanBeFinal")
    public static class StatsTuning {
        public boolean selectedStats = true;
        public boolean selectedTemplate = true;
        public boolean templateStats = true;
    }

    @SuppressWarnings("CanBeFinal")
    public static class JacobContests {
        public boolean highlightRewards = true;
        public boolean realTime = true;
        public boolean medalIcon = true;
        public boolean finneganIcon = true;
    }

    @SuppressWarnings("CanBeFinal")
    public static class PocketSack {
        public boolean showOverlay = false;
        public boolean replaceLore = true;
    }
}
