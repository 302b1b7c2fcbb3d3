/*
 * Holds the Crimson Isle fishing settings as public mutable fields whose defaults come from field
 * initializers, with per-feature settings in nested static classes. The config screen reads and
 * writes these fields directly through lambdas. fillNulls repairs a possibly partial instance by
 * filling null reference fields from a freshly built default instance.
 */
package dev.altevo.skyme.config;

import dev.altevo.skyme.features.fishing.extras.FishingExtrasConfig;

public class ShFishingCrimsonConfig {
    public boolean importedFromSkyHanni = false;
    public boolean compactDoubleHook = true;
    public DoubleHookPosition compactDoubleHookPosition = DoubleHookPosition.LEFT;

    public boolean guessHotspotRadar = true;
    public boolean guessHotspotRadarPathFind = true;
    public boolean lineToHotspot = true;
    public boolean filletTooltip = true;
    public boolean totalFishCaught = true;
    public boolean odgerLocation = true;
    /**
     * Nested objects are created by initializers, so a freshly constructed instance has no null
     * references. fillNulls relies on this when it copies sub-objects from its defaults instance.
     */
    public Geyser geyser = new Geyser();
    public GoldenFishTimer goldenFishTimer = new GoldenFishTimer();
    public WormholeFinder wormholeFinder = new WormholeFinder();
    public BarnTimer barnTimer = new BarnTimer();
    public FishedItemName fishedItemName = new FishedItemName();
    public FishingExtrasConfig extras = new FishingExtrasConfig();

    public boolean pabloHelper = true;
    public boolean sirihHelper = true;
    public boolean avoriusHelper = true;

    public Matriarch matriarch = new Matriarch();
    public Vanquisher vanquisher = new Vanquisher();

    public enum DoubleHookPosition {
        LEFT, RIGHT
    }

    public static class Geyser {
        public boolean hideParticles = true;
        public boolean drawBox = true;
        /**
         * Packed ARGB int; the colour option converts it through java.awt.Color with the alpha
         * byte kept.
         */
        public int boxColor = 0xF555FF55;
        public boolean onlyWithRod = true;
    }

    public enum GoldenFishDesign {
        OFF, COMPACT, DETAILED, DETAILED_WITH_ICON
    }

    public static class GoldenFishTimer {
        public boolean enabled = true;
        public GoldenFishDesign displayDesign = GoldenFishDesign.DETAILED_WITH_ICON;
        public boolean nametag = true;
        public boolean highlight = true;
        public boolean throwRodWarning = false;
        /**
         * The config screen slider bounds this to 1 through 60.
         */
        public int throwRodWarningTime = 20;
    }

    public static class WormholeFinder {
        public boolean enabled = true;
        public boolean departureAlert = true;
    }

    public static class BarnTimer {
        public boolean enabled = true;
        public boolean showAnywhere = true;
        public boolean crystalHollows = true;
        public boolean crimsonIsle = true;
        public boolean warnPersonalCap = true;
        public boolean warnGlobalCap = true;
        public boolean timeAlert = true;
        /**
         * The config screen slider bounds this to 240 through 360.
         */
        public int alertTime = 300;
        public boolean winterIsland = true;
        public boolean forStranded = true;
    }

    public static class FishedItemName {
        public boolean enabled = true;
        public boolean showBaits = false;
    }

    public static class Matriarch {
        public boolean enabled = true;
        public boolean highlight = true;
        public int highlightColor = 0x727EFF29;
        public boolean line = true;
        public boolean simpleLine = false;
        public boolean useShortestDistance = false;
        public int lineColor = 0xE6A326FF;
    }

    public static class Vanquisher {
        public boolean enabled = false;
        public boolean readGlobalChat = false;
    }

    /**
     * Returns a fresh default instance for null input; otherwise fills null fields in place and
     * returns the same object. A missing sub-object is taken whole from the defaults, so a null
     * barnTimer gets all of its default flags. Primitive fields need no check because they cannot
     * be null.
     */
    public static ShFishingCrimsonConfig fillNulls(ShFishingCrimsonConfig config) {
        ShFishingCrimsonConfig defaults = new ShFishingCrimsonConfig();
        if (config == null) return defaults;
        if (config.compactDoubleHookPosition == null) config.compactDoubleHookPosition = defaults.compactDoubleHookPosition;
        if (config.geyser == null) config.geyser = defaults.geyser;
        if (config.goldenFishTimer == null) config.goldenFishTimer = defaults.goldenFishTimer;
        // Must run after the goldenFishTimer check above, or a null goldenFishTimer would throw
        // here.
        if (config.goldenFishTimer.displayDesign == null) config.goldenFishTimer.displayDesign = defaults.goldenFishTimer.displayDesign;
        if (config.wormholeFinder == null) config.wormholeFinder = defaults.wormholeFinder;
        if (config.barnTimer == null) config.barnTimer = defaults.barnTimer;
        if (config.fishedItemName == null) config.fishedItemName = defaults.fishedItemName;
        if (config.matriarch == null) config.matriarch = defaults.matriarch;
        if (config.vanquisher == null) config.vanquisher = defaults.vanquisher;
        // Delegated to FishingExtrasConfig.fillNulls and its result assigned back, so that method
        // decides what a null or partial extras becomes.
        config.extras = FishingExtrasConfig.fillNulls(config.extras);
        return config;
    }
}
