/*
 * Holds the helpers settings: one flag and four nested sections. Each section is created with its
 * own defaults when the object is constructed, so a new instance has no null sections.
 */
package dev.altevo.skyme.config;

import dev.altevo.skyme.features.helpers.effects.EffectsConfig;
import dev.altevo.skyme.features.helpers.islands.IslandHelpersConfig;
import dev.altevo.skyme.features.helpers.navigation.NavigationConfig;
import dev.altevo.skyme.features.helpers.world.WorldHelpersConfig;

public class HelpersConfig {
    public boolean importedFromSkyblocker = false;

    public NavigationConfig navigation = new NavigationConfig();
    public WorldHelpersConfig world = new WorldHelpersConfig();
    public IslandHelpersConfig islands = new IslandHelpersConfig();
    public EffectsConfig effects = new EffectsConfig();

    /**
     * Returns a fresh default instance when given null. Otherwise it stores back into each section
     * the result of that section's own fillNulls and returns the same, now changed, object. The
     * flag is a primitive boolean and needs no filling.
     */
    public static HelpersConfig fillNulls(HelpersConfig value) {
        if (value == null) return new HelpersConfig();
        value.navigation = NavigationConfig.fillNulls(value.navigation);
        value.world = WorldHelpersConfig.fillNulls(value.world);
        value.islands = IslandHelpersConfig.fillNulls(value.islands);
        value.effects = EffectsConfig.fillNulls(value.effects);
        return value;
    }
}
