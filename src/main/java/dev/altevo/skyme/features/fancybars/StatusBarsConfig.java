/*
 * Holds the fancy bars' settings as public mutable fields with default values. fillNulls repairs a
 * loaded instance whose enum fields or positions object came back null.
 */
package dev.altevo.skyme.features.fancybars;

/** Settings of the fancy status bars, kept in SkyMe's config under "statusBars". */
public class StatusBarsConfig {
    public boolean enableBars = true;
    public boolean enableBarsRift = true;
    public boolean riftHealthHP = false;
    public boolean enableVanillaStyleManaBar = false;
    public boolean enableVanillaStyleManaBarBlinking = true;
    public boolean useHungerBarSprites = false;
    public boolean hasSeenVitalityAtLeastOnce = false;
    public IntelligenceDisplay intelligenceDisplay = IntelligenceDisplay.ORIGINAL;
    public boolean showEstimatedTilde = true;
    public boolean hideMana = false;
    public boolean importedFromSkyblocker = false;
    /** Where each bar sits (the older fixed layout, also what a Skyblocker import brings). */
    public LegacyBarPositions barPositions = new LegacyBarPositions();

    /** How overflow mana is shown beside the mana value. */
    public enum IntelligenceDisplay {
        ORIGINAL, ACCUMULATED, IN_FRONT
    }

    /** Row of a bar: the first or second row above the hotbar, right of it, or hidden. */
    public enum LegacyBarPosition {
        LAYER1, LAYER2, RIGHT, NONE
    }

    /**
     * The defaults put health and mana side by side in the first row, experience in the second,
     * and defence beside the hotbar.
     */
    public static class LegacyBarPositions {
        public LegacyBarPosition healthBarPosition = LegacyBarPosition.LAYER1;
        public LegacyBarPosition manaBarPosition = LegacyBarPosition.LAYER1;
        public LegacyBarPosition defenceBarPosition = LegacyBarPosition.RIGHT;
        public LegacyBarPosition experienceBarPosition = LegacyBarPosition.LAYER2;
    }

    /** Fills the parts a loaded file left out; a null config becomes the defaults. */
    public static StatusBarsConfig fillNulls(StatusBarsConfig config) {
        StatusBarsConfig defaults = new StatusBarsConfig();
        // A null config yields a whole new default object.
        if (config == null) {
            return defaults;
        }
        if (config.intelligenceDisplay == null) {
            config.intelligenceDisplay = defaults.intelligenceDisplay;
        }
        if (config.barPositions == null) {
            // Uses the fresh defaults' own positions object, so nothing is shared with another
            // config.
            config.barPositions = defaults.barPositions;
        }
        LegacyBarPositions positions = config.barPositions;
        // Each position is filled separately, so a partly filled object keeps the values it has.
        if (positions.healthBarPosition == null) positions.healthBarPosition = defaults.barPositions.healthBarPosition;
        if (positions.manaBarPosition == null) positions.manaBarPosition = defaults.barPositions.manaBarPosition;
        if (positions.defenceBarPosition == null) positions.defenceBarPosition = defaults.barPositions.defenceBarPosition;
        if (positions.experienceBarPosition == null) positions.experienceBarPosition = defaults.barPositions.experienceBarPosition;
        // Returns the same instance, repaired in place.
        return config;
    }
}
