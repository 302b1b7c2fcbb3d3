package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.config.CombatConfig;

/**
 * Config for the Rift Mountain features, grouped by area.
 */
public class RiftMountainConfig {

    public LivingCave livingCave = new LivingCave();
    public Mountaintop mountaintop = new Mountaintop();
    public WyldWoods wyldWoods = new WyldWoods();

    /** Living Cave: four separate sections. */
    public static class LivingCave {
        public LivingMetalSuitProgress livingMetalSuitProgress = new LivingMetalSuitProgress();
        public DefenseBlock defenseBlock = new DefenseBlock();
        public LivingMetal livingMetal = new LivingMetal();
        public SnakeHelper snakeHelper = new SnakeHelper();
    }

    /** The suit-progress display. */
    public static class LivingMetalSuitProgress {
        public boolean enabled = true;
        /** Use a compact display when maxed. */
        public boolean compactWhenMaxed = false;
    }

    /** Defence-block helper, with an optional particle hider. */
    public static class DefenseBlock {
        public boolean enabled = true;
        public boolean hideParticles = true;
        public int color = 0xff4d68ff;
    }

    /** Living Metal helper. */
    public static class LivingMetal {
        public boolean enabled = true;
        public boolean hideParticles = true;
        public int color = 0xff55ffff;
    }

    /** Cave-snake helpers. */
    public static class SnakeHelper {
        public boolean highlight = true;
        public boolean solo = true;
    }

    /** The Mountain Top features: Sun Gecko, Timite, Enigma Rose, Ubik. */
    public static class Mountaintop {
        public SunGecko sunGecko = new SunGecko();
        public Timite timite = new Timite();
        public boolean enigmaRoseFlowerpot = true;
        /** The Ubik reminder. */
        public boolean ubikReminder = true;
        /** The Ubik GUI. */
        public boolean ubikGui = true;
        /** Only show the Ubik GUI while the ability is ready. */
        public boolean ubikOnlyWhenReady = false;
        /** The Ubik helper. */
        public boolean ubikHelper = true;
    }

    /** Sun Gecko helper and its real/fake boss highlighter. */
    public static class SunGecko {
        public boolean enabled = true;
        /** Show the boss modifiers. */
        public boolean showModifiers = false;
        /** Highlight the real gecko boss. Default off. */
        public boolean highlightRealBoss = false;
        /** Highlight the fake gecko boss. Default on. */
        public boolean highlightFakeBoss = true;
    }

    /** Timite helpers and tracker. */
    public static class Timite {
        /** The Timite helper. Default on. */
        public boolean enabled = true;
        /** The evolution timer. */
        public boolean evolutionTimer = true;
        /** Show the expiry timers. */
        public boolean expiryTimer = true;
        /** Show the Timite Tracker HUD element. */
        public boolean tracker = true;
        /** Only show the tracker while holding a relevant item. */
        public boolean onlyShowWhileHolding = false;
        /** Tracker settings (price source and display mode). */
        public CombatConfig.TrackerSettings perTrackerConfig =
                new CombatConfig.TrackerSettings();
    }

    /** Wyld Woods: Shy warning plus larva/odonata highlights, all default on. */
    public static class WyldWoods {
        public boolean shyWarning = true;
        public Highlight larvas = new Highlight();
        public Highlight odonata = new Highlight();
    }

    /** A highlight toggle plus its ARGB colour. */
    public static class Highlight {
        public boolean highlight = true;
        /**
         * larvas and odonata each get their own Highlight instance, both with this same default
         * colour.
         */
        public int highlightColor = 0x780d31ff;
    }

    /**
     * Completes sub-configs that are missing from an older saved config (so
     * new areas get defaults instead of null).
     */
    public static RiftMountainConfig fillNulls(RiftMountainConfig config) {
        // A fresh defaults object is made on each call, so sub-objects copied from it are never
        // shared with another config.
        RiftMountainConfig defaults = new RiftMountainConfig();
        // A null config is replaced outright by a full set of defaults.
        if (config == null) {
            return defaults;
        }
        // Each parent is filled before its children are checked, so the child checks never
        // dereference null. Only object fields need this, because primitive fields cannot be null.
        if (config.livingCave == null) {
            config.livingCave = defaults.livingCave;
        }
        if (config.livingCave.livingMetalSuitProgress == null) {
            config.livingCave.livingMetalSuitProgress = defaults.livingCave.livingMetalSuitProgress;
        }
        if (config.livingCave.defenseBlock == null) {
            config.livingCave.defenseBlock = defaults.livingCave.defenseBlock;
        }
        if (config.livingCave.livingMetal == null) {
            config.livingCave.livingMetal = defaults.livingCave.livingMetal;
        }
        if (config.livingCave.snakeHelper == null) {
            config.livingCave.snakeHelper = defaults.livingCave.snakeHelper;
        }
        if (config.mountaintop == null) {
            config.mountaintop = defaults.mountaintop;
        }
        if (config.mountaintop.sunGecko == null) {
            config.mountaintop.sunGecko = defaults.mountaintop.sunGecko;
        }
        if (config.mountaintop.timite == null) {
            config.mountaintop.timite = defaults.mountaintop.timite;
        }
        if (config.mountaintop.timite.perTrackerConfig == null) {
            config.mountaintop.timite.perTrackerConfig = defaults.mountaintop.timite.perTrackerConfig;
        }
        // These enum checks also cover a saved tracker object that exists but lacks these values.
        // A perTrackerConfig taken from defaults passes through the same checks.
        CombatConfig.TrackerSettings tt = config.mountaintop.timite.perTrackerConfig;
        if (tt.defaultDisplayMode == null) {
            tt.defaultDisplayMode = CombatConfig.DefaultDisplayMode.REMEMBER_LAST;
        }
        if (tt.priceSource == null) {
            tt.priceSource = CombatConfig.PriceSource.BAZAAR_INSTANT_BUY;
        }
        if (config.wyldWoods == null) {
            config.wyldWoods = defaults.wyldWoods;
        }
        if (config.wyldWoods.larvas == null) {
            config.wyldWoods.larvas = defaults.wyldWoods.larvas;
        }
        if (config.wyldWoods.odonata == null) {
            config.wyldWoods.odonata = defaults.wyldWoods.odonata;
        }
        // The instance passed in is modified in place and returned.
        return config;
    }
}
