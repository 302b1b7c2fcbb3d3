/*
 * Starts every Rift feature group in one place by calling each group's own init.
 */
package dev.altevo.skyme.features.rift;

import dev.altevo.skyme.features.rift.everywhere.RiftEverywhere;
import dev.altevo.skyme.features.rift.mirrorverse.RiftMirrorverse;
import dev.altevo.skyme.features.rift.mountain.RiftMountain;
import dev.altevo.skyme.features.rift.village.RiftVillage;

public final class RiftFeatures {

    private RiftFeatures() {}

    /**
     * Calls the four groups in this fixed order.
     */
    public static void init() {
        RiftEverywhere.init();
        RiftVillage.init();
        RiftMirrorverse.init();
        RiftMountain.init();
    }
}
