/*
 * Holds the mining settings as public mutable fields with defaults, grouped into one nested class
 * per feature and read and written through Gson by the config manager. ShMining overwrites these
 * fields during the SkyHanni import and sets importedFromSkyHanni once that import has run. Colors
 * are packed 0xAARRGGBB ints, the form ShMining.chroma produces. fillNulls repairs a loaded
 * instance so that the nested objects, enums, strings and lists the code reads are not null.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import dev.altevo.skyme.config.CombatConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * SkyMe-native SkyHanni mining settings.
 */
public class ShMiningConfig {
    /**
     * Set and saved by ShMining after the first settings import; while it is false, the SkyHanni
     * settings are imported on the first tick with a player in a world.
     */
    public boolean importedFromSkyHanni = false;

    public boolean metalDetectorAllToolsAlert = true;

    public CrystalHighlighter crystalHighlighter = new CrystalHighlighter();

    public boolean hotmCurrentPowder = true;
    public boolean hotmPowderSpent = true;
    /**
     * fillNulls restores this default when the file leaves it null.
     */
    public CurrencyPerHotxPerk.CurrencySpentDesign hotmPowderSpentDesign = CurrencyPerHotxPerk.CurrencySpentDesign.NUMBER_AND_PERCENTAGE;
    public boolean hotmPowderFor10Levels = true;
    public boolean hotmPowderToMax = true;

    public DeepCavernsGuide deepCavernsGuide = new DeepCavernsGuide();

    public MineshaftDetection mineshaftDetection = new MineshaftDetection();
    public MineshaftTimer mineshaftTimer = new MineshaftTimer();
    public boolean organDonorMuteWhenAllFound = true;
    public boolean profitPerCorpseLoot = true;
    public CorpseTracker corpseTracker = new CorpseTracker();
    public RareCorpseAlert rareCorpseAlert = new RareCorpseAlert();

    public TunnelMaps tunnelMaps = new TunnelMaps();

    /** SkyHanni's tunnelMaps settings. */
    public static class TunnelMaps {
        public boolean enable = true;
        public boolean showLandmarks = true;
        public boolean autoCommission = false;
        public boolean leftClickPigeon = true;
        public boolean dynamicPathColor = true;
        /**
         * Packed 0xAARRGGBB; imported SkyHanni colors replace it through ShMining.chroma.
         */
        public int pathColor = 0xFF00FF00;
        /**
         * Imported values are clamped to 0.2..5, and pathWidth values to 1..15.
         */
        public float textSize = 1f;
        public float pathWidth = 4f;
        public boolean distanceFirst = false;
        public boolean compactGemstone = false;
        public boolean excludeFairy = false;
    }

    public static class MineshaftDetection {
        public boolean mineshaftDetection = true;
        public boolean sendTypeToPartyChat = false;
        public String partyChatFormat = "Entered a {type} mineshaft!";
        /**
         * Fully qualified because this nested class shadows the feature class of the same name;
         * wrapped in an ArrayList because fillNulls calls removeIf, which an immutable List.of
         * would reject.
         */
        public List<dev.altevo.skyme.features.mining.skyhanni.MineshaftDetection.MineshaftType> mineshaftsToTrack = new ArrayList<>(List.of(
                dev.altevo.skyme.features.mining.skyhanni.MineshaftDetection.MineshaftType.FAIR_1,
                dev.altevo.skyme.features.mining.skyhanni.MineshaftDetection.MineshaftType.JASP_1));
    }

    public static class MineshaftTimer {
        public boolean enabled = true;
        /**
         * Imported thresholds are clamped to 1..59.
         */
        public int cautionThreshold = 30;
        public int warningThreshold = 10;
        public boolean showTimeInMineshaft = true;
        public boolean showEstimatedTimeLeft = true;
    }

    /** SkyHanni's glaciteMineshaft.corpseTracker settings. */
    public static class CorpseTracker {
        public boolean enabled = true;
        public boolean onlyInMineshaft = false;
        public CombatConfig.TrackerSettings tracker = new CombatConfig.TrackerSettings();
    }

    public static class RareCorpseAlert {
        public boolean enabled = true;
        /**
         * Kept mutable for the same reason: fillNulls calls removeIf on this list.
         */
        public List<ShCorpseType> types = new ArrayList<>(List.of(ShCorpseType.TUNGSTEN, ShCorpseType.UMBER, ShCorpseType.VANGUARD));
    }

    public static class DeepCavernsGuide {
        public boolean enabled = true;
        /**
         * Imported values are clamped to 1..30.
         */
        public int lookAhead = 3;
        public boolean rainbowColor = true;
        public int monochromeColor = 0x3C0000FF;
    }

    public static class CrystalHighlighter {
        public boolean enabled = true;
        public BoxStyle boxStyle = BoxStyle.FILLED;
        public int amber = 0x7FCB6400;
        public int amethyst = 0x7FA80BCB;
        public int topaz = 0x7FCDC400;
        public int jade = 0x5568CB00;
        public int sapphire = 0x7F2964CB;
        public boolean onlyDuringHoppity = false;
    }

    /**
     * The import upper-cases SkyHanni's boxStyle string and matches it to these names, so renaming
     * a constant changes what the import accepts.
     */
    public enum BoxStyle {
        FILLED, OUTLINE
    }

    /**
     * Gson backfill: sub-configs and values missing from the file are left {@code null} by the
     * deserializer, so they fall back to defaults; null list entries are dropped.
     */
    public static ShMiningConfig fillNulls(ShMiningConfig config) {
        // A fresh default instance supplies each missing piece; its sub-objects are assigned into
        // config as they are, which works because defaults is then discarded. A null config gets
        // the whole default instance.
        ShMiningConfig defaults = new ShMiningConfig();
        if (config == null) {
            return defaults;
        }
        if (config.crystalHighlighter == null) {
            config.crystalHighlighter = defaults.crystalHighlighter;
        }
        // Each child check comes after its parent's repair, so it never dereferences a null
        // parent.
        if (config.crystalHighlighter.boxStyle == null) {
            config.crystalHighlighter.boxStyle = defaults.crystalHighlighter.boxStyle;
        }
        if (config.deepCavernsGuide == null) {
            config.deepCavernsGuide = defaults.deepCavernsGuide;
        }
        if (config.mineshaftDetection == null) {
            config.mineshaftDetection = defaults.mineshaftDetection;
        }
        if (config.mineshaftDetection.partyChatFormat == null) {
            config.mineshaftDetection.partyChatFormat = defaults.mineshaftDetection.partyChatFormat;
        }
        if (config.mineshaftDetection.mineshaftsToTrack == null) {
            config.mineshaftDetection.mineshaftsToTrack = defaults.mineshaftDetection.mineshaftsToTrack;
        }
        // Runs after the null repair, so the list exists; both the default ArrayList and the list
        // Gson builds accept removeIf.
        config.mineshaftDetection.mineshaftsToTrack.removeIf(Objects::isNull);
        if (config.mineshaftTimer == null) {
            config.mineshaftTimer = defaults.mineshaftTimer;
        }
        if (config.corpseTracker == null) {
            config.corpseTracker = defaults.corpseTracker;
        }
        if (config.corpseTracker.tracker == null) {
            config.corpseTracker.tracker = defaults.corpseTracker.tracker;
        }
        if (config.corpseTracker.tracker.defaultDisplayMode == null) {
            config.corpseTracker.tracker.defaultDisplayMode = defaults.corpseTracker.tracker.defaultDisplayMode;
        }
        if (config.corpseTracker.tracker.priceSource == null) {
            config.corpseTracker.tracker.priceSource = defaults.corpseTracker.tracker.priceSource;
        }
        if (config.rareCorpseAlert == null) {
            config.rareCorpseAlert = defaults.rareCorpseAlert;
        }
        if (config.rareCorpseAlert.types == null) {
            config.rareCorpseAlert.types = defaults.rareCorpseAlert.types;
        }
        config.rareCorpseAlert.types.removeIf(Objects::isNull);
        // Only the object is checked, since all its fields are primitives that cannot be null.
        if (config.tunnelMaps == null) {
            config.tunnelMaps = defaults.tunnelMaps;
        }
        if (config.hotmPowderSpentDesign == null) {
            config.hotmPowderSpentDesign = defaults.hotmPowderSpentDesign;
        }
        return config;
    }
}
