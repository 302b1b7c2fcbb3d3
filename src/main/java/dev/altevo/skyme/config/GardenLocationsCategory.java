/*
 * Assembles one settings category by collecting option groups from three feature modules onto a
 * single builder. Each module receives its default section directly and its live section through a
 * supplier. The supplier re-reads liveConfig on every call, so replacing a section there is picked
 * up.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.altevo.skyme.features.garden.GardenOptions;
import dev.altevo.skyme.features.garden.extras.GardenExtrasOptions;
import dev.altevo.skyme.features.locations.LocationsOptions;

import net.minecraft.network.chat.Component;

/** Renders Garden, Garden Extras, and Locations as one grouped YACL category. */
public final class GardenLocationsCategory {
    private GardenLocationsCategory() {
    }

    public static ConfigCategory create(SkyMeConfig config, SkyMeConfig liveConfig) {
        ConfigCategory.Builder builder = ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.gardenLocations"))
                .tooltip(Component.translatable("skyme.gardenLocations.@Tooltip"));
        // Groups are appended in call order: Garden first, then Garden Extras, then Locations.
        // Reordering these three lines reorders the page.
        GardenOptions.groups(config.garden, () -> liveConfig.garden).forEach(builder::group);
        GardenExtrasOptions.groups(config.garden.extras, () -> liveConfig.garden.extras).forEach(builder::group);
        LocationsOptions.groups(config.locations, () -> liveConfig.locations).forEach(builder::group);
        return builder.build();
    }
}
