/*
 * Builds the helpers settings category by appending option groups from four helper modules:
 * navigation, world, island helpers and effects. Defaults come from config.helpers as it is now.
 * Each live section is reached through a supplier that reads liveConfig.helpers afresh on every
 * access.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.altevo.skyme.features.helpers.effects.EffectsOptions;
import dev.altevo.skyme.features.helpers.islands.IslandHelpersOptions;
import dev.altevo.skyme.features.helpers.navigation.NavigationOptions;
import dev.altevo.skyme.features.helpers.world.WorldHelpersOptions;

import net.minecraft.network.chat.Component;

public final class HelpersCategory {
    private HelpersCategory() {
    }

    public static ConfigCategory create(SkyMeConfig config, SkyMeConfig liveConfig) {
        HelpersConfig h = config.helpers;
        ConfigCategory.Builder builder = ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.helpers"))
                .tooltip(Component.translatable("skyme.helpers.@Tooltip"));
        // Group order on the page follows the order of these four calls. Moving one call moves
        // that module's groups.
        NavigationOptions.groups(
                h.navigation, () -> liveConfig.helpers.navigation).forEach(builder::group);
        WorldHelpersOptions.groups(
                h.world, () -> liveConfig.helpers.world).forEach(builder::group);
        IslandHelpersOptions.groups(
                h.islands, () -> liveConfig.helpers.islands).forEach(builder::group);
        EffectsOptions.groups(
                h.effects, () -> liveConfig.helpers.effects).forEach(builder::group);
        return builder.build();
    }
}
