/*
 * Assembles the Rift config tab from four sections, each of which supplies its own option groups.
 */
package dev.altevo.skyme.config;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.altevo.skyme.features.rift.everywhere.RiftEverywhereOptions;
import dev.altevo.skyme.features.rift.mirrorverse.RiftMirrorverseOptions;
import dev.altevo.skyme.features.rift.mountain.RiftMountainOptions;
import dev.altevo.skyme.features.rift.village.RiftVillageOptions;

import net.minecraft.network.chat.Component;

/**
 * The Rift tab. The option groups live in the Rift feature packages; this just stitches them
 * together.
 */
public final class RiftCategory {

    private RiftCategory() {
    }

    /**
     * Each section gets its default sub-config for reset values and a supplier for the live one.
     * The supplier resolves config.rift's field only when it is called. Groups are added in the
     * order everywhere, village, mirrorverse, mountain, which is also their display order.
     */
    public static ConfigCategory create(SkyMeConfig defaults, SkyMeConfig config) {
        ConfigCategory.Builder category = ConfigCategory.createBuilder()
                .name(Component.translatable("skyme.rift.config"));
        category.groups(RiftEverywhereOptions.groups(defaults.rift.everywhere, () -> config.rift.everywhere));
        category.groups(RiftVillageOptions.groups(defaults.rift.village, () -> config.rift.village));
        category.groups(RiftMirrorverseOptions.groups(defaults.rift.mirrorverse, () -> config.rift.mirrorverse));
        category.groups(RiftMountainOptions.groups(defaults.rift.mountain, () -> config.rift.mountain));
        return category.build();
    }
}
