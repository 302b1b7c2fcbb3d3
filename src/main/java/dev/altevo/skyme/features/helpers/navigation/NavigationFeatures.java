/*
 * Starts Shortcuts and then SpeedPresets, and returns the navigation section of the config that
 * SkyMeConfigManager.get provides.
 */
package dev.altevo.skyme.features.helpers.navigation;

import dev.altevo.skyme.config.SkyMeConfigManager;

public final class NavigationFeatures {
    private NavigationFeatures() {}

    public static void init() {
        Shortcuts.init();
        SpeedPresets.init();
    }

    public static NavigationConfig config() {
        return SkyMeConfigManager.get().helpers.navigation;
    }
}
