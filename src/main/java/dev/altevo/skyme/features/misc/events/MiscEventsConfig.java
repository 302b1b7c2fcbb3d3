/*
 * Holds the settings for the enchanted clock, fruit bowl, cake counter and kick duration features
 * as public fields with defaults, grouped in nested classes. Each enum's toString resolves a
 * translation key through I18n when it is called. fillNulls repairs a loaded instance by putting
 * defaults in place of null sections, the boost list and the two cake counter modes.
 */
package dev.altevo.skyme.features.misc.events;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

public class MiscEventsConfig {
    public EnchantedClock enchantedClock = new EnchantedClock();
    public FruitBowl fruitBowl = new FruitBowl();
    public CakeCounter cakeCounter = new CakeCounter();
    public KickDuration kickDuration = new KickDuration();

    /**
     * Changes and returns the given object. Replacement parts are taken from one fresh default
     * instance.
     */
    public static MiscEventsConfig fillNulls(MiscEventsConfig config) {
        MiscEventsConfig defaults = new MiscEventsConfig();
        // A null config yields a complete default instance.
        if (config == null) {
            return defaults;
        }
        if (config.enchantedClock == null) {
            config.enchantedClock = defaults.enchantedClock;
        }
        // Checked after the section itself is replaced, so the section is never null here.
        if (config.enchantedClock.reminderBoosts == null) {
            config.enchantedClock.reminderBoosts = defaults.enchantedClock.reminderBoosts;
        }
        if (config.fruitBowl == null) {
            config.fruitBowl = defaults.fruitBowl;
        }
        // FruitBowl and KickDuration hold only primitives, so for them only the section reference
        // can be null.
        if (config.cakeCounter == null) {
            config.cakeCounter = defaults.cakeCounter;
        }
        if (config.cakeCounter.offlineStatsMode == null) {
            config.cakeCounter.offlineStatsMode = defaults.cakeCounter.offlineStatsMode;
        }
        if (config.cakeCounter.offlineTrackingMode == null) {
            config.cakeCounter.offlineTrackingMode = defaults.cakeCounter.offlineTrackingMode;
        }
        if (config.kickDuration == null) {
            config.kickDuration = defaults.kickDuration;
        }
        return config;
    }

    public static class EnchantedClock {
        public boolean reminder = true;
        /**
         * Wrapped in an ArrayList so the list can change; by default every boost type is enabled.
         */
        public List<SimpleBoostType> reminderBoosts = new ArrayList<>(List.of(SimpleBoostType.values()));
        public int repeatReminder = 0;
    }

    /**
     * toString is a lang key (resolved at call time), never a raw English string.
     */
    public enum SimpleBoostType {
        /**
         * Import maps stored strings through valueOf, so renaming a constant stops the old name
         * from importing.
         */
        MINIONS, CHOCOLATE_FACTORY, PET_TRAINING, PET_SITTER, AGING_ITEMS, FORGE;

        @Override
        public String toString() {
            // MINIONS resolves the key "skyme.misc.events.enchantedClock.boost.MINIONS" again on
            // each call, so a language change shows up at once.
            return I18n.get("skyme.misc.events.enchantedClock.boost." + name());
        }
    }

    public static class FruitBowl {
        public boolean playerHighlighter = true;
        /** Highlight colour when the player can eat a fruit bowl. */
        public int canColor = 0xFF55FF55;
        /** Highlight colour when the player can not eat a fruit bowl. */
        public int canNotColor = 0xFF4C4C4C;
        public boolean display = true;
    }

    public static class CakeCounter {
        public boolean soulFoundAlert = true;
        /**
         * The import sets this from the upper-cased SkyHanni value.
         */
        public OfflineStatsMode offlineStatsMode = OfflineStatsMode.DISABLED;
        public OfflineTrackingMode offlineTrackingMode = OfflineTrackingMode.SINCE_LAST_LEFT;
    }

    public enum OfflineStatsMode {
        DISABLED, CAKES_ONLY, SOULS_ONLY, BOTH;

        @Override
        public String toString() {
            return I18n.get("skyme.misc.events.cakeCounter.offlineStatsMode." + name());
        }
    }

    public enum OfflineTrackingMode {
        SINCE_LAST_LEFT, SINCE_LAST_JOINED;

        @Override
        public String toString() {
            return I18n.get("skyme.misc.events.cakeCounter.offlineTrackingMode." + name());
        }
    }

    public static class KickDuration {
        public boolean enabled = true;
        /**
         * The import clamps values to 5..300, and this default lies within that range.
         */
        public int warnTime = 60;
    }
}
