/*
 * Static helpers that let foraging features read their config sections and test which island the
 * player is in. Each island check requires SkyBlock features to be active and then compares the
 * current mode string with a fixed value.
 */
package dev.altevo.skyme.features.foraging;

import dev.altevo.skyme.config.ForagingConfig;
import dev.altevo.skyme.config.HuntingConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.util.SkyblockState;

public final class ForagingUtil {
    private ForagingUtil() {}

    public static ForagingConfig config() {
        return SkyMeConfigManager.get().foraging;
    }

    public static HuntingConfig hunting() {
        return SkyMeConfigManager.get().hunting;
    }

    /**
     * The active check runs first, so outside SkyBlock every island test is false. mode() must not
     * return null, or equals throws.
     */
    private static boolean is(final String expectedMode) {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.mode().equals(expectedMode);
    }

    public static boolean isInGalatea() {
        return is("foraging_2");
    }

    public static boolean isInTorrhusCanyon() {
        return is("foraging_3");
    }

    public static boolean isInPark() {
        return is("foraging_1");
    }

    public static boolean isInHub() {
        return is("hub");
    }

    public static boolean isInPrivateIsland() {
        return is("dynamic");
    }

    public static boolean isInSafari() {
        return is("safari");
    }

    /**
     * True when any one of the three foraging mode strings matches.
     */
    public static boolean isInForagingIsland() {
        return isInGalatea() || isInTorrhusCanyon() || isInPark();
    }

    /**
     * Uses the same area lookup as the mining features.
     */
    public static String area() {
        return MiningUtil.area();
    }
}
