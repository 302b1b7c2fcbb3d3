/*
 * Defines the foraging settings as nested sections, each a plain object of public fields, together
 * with fillNulls, which repairs a partly filled instance by copying in defaults from a freshly
 * built config. Each section is either kept whole or replaced whole.
 */
package dev.altevo.skyme.config;

import dev.altevo.skyme.features.mining.skyhanni.CurrencyPerHotxPerk;

import org.jspecify.annotations.Nullable;

/**
 * Holds the foraging settings. Each section starts non-null with its defaults, so a fresh instance
 * is the full default config.
 */
public class ForagingConfig {

    /**
     * Every section starts non-null. Only fillNulls restores a section that was set to null, so
     * code reading a loaded config should pass it through fillNulls first.
     */
    public MoongladeMarsh moongladeMarsh = new MoongladeMarsh();
    public TorrhusCanyon torrhusCanyon = new TorrhusCanyon();
    public SweepOverlay sweepOverlay = new SweepOverlay();
    public Hotf hotf = new Hotf();

    public static class MoongladeMarsh {
        public boolean solveForestTemplePuzzle = true;
        public boolean enableTunerSolver = true;
        public boolean enableLushlilacHighlighter = true;
        public boolean enableSeaLumiesHighlighter = true;
        /** The option slider allows 1 to 4. */
        public int seaLumiesMinimumCount = 1;
    }

    public static class TorrhusCanyon {
        public boolean solveDesertTemplePuzzles = true;
        public boolean enableRubyVeilshroomHighlighter = true;
        public boolean enableHoneyhiveHighlighter = true;
    }

    public static class SweepOverlay {
        public boolean enableSweepOverlay = true;
        public boolean enableThrownAbilityOverlay = true;
        /** Stored with alpha, as 0xAARRGGBB. */
        public int sweepOverlayColor = 0x8000FFFF;
    }

    public static class Hotf {
        public boolean whispersSpent = true;
        /**
         * This is the one field inside a section that can be null, since the other section fields
         * are primitives. fillNulls resets it to NUMBER_AND_PERCENTAGE.
         */
        public CurrencyPerHotxPerk.CurrencySpentDesign whispersSpentDesign = CurrencyPerHotxPerk.CurrencySpentDesign.NUMBER_AND_PERCENTAGE;
        public boolean whispersToMax = true;
        public boolean whispersFor10Levels = true;
        public boolean currentWhispers = true;
    }

    /**
     * A null config yields a fresh default instance. Otherwise the given object is changed in
     * place and returned; whole sections and the one enum field are the only values that can be
     * null.
     */
    public static ForagingConfig fillNulls(@Nullable ForagingConfig config) {
        // A new default instance is built on every call, so a section copied from it is never
        // shared with any other config.
        ForagingConfig defaults = new ForagingConfig();
        if (config == null) return defaults;
        // A null section is swapped for the default one as a whole. A section that exists keeps
        // all of its own values.
        if (config.moongladeMarsh == null) config.moongladeMarsh = defaults.moongladeMarsh;
        if (config.torrhusCanyon == null) config.torrhusCanyon = defaults.torrhusCanyon;
        if (config.sweepOverlay == null) config.sweepOverlay = defaults.sweepOverlay;
        if (config.hotf == null) config.hotf = defaults.hotf;
        // This must come after the hotf check above, because config.hotf could still be null
        // before that line runs.
        if (config.hotf.whispersSpentDesign == null) config.hotf.whispersSpentDesign = defaults.hotf.whispersSpentDesign;
        return config;
    }
}
