/*
 * Groups the Rift settings into four sections, each created with its defaults, and repairs a
 * loaded instance so every section is present.
 */
package dev.altevo.skyme.config;

import dev.altevo.skyme.features.rift.everywhere.RiftEverywhereConfig;
import dev.altevo.skyme.features.rift.mirrorverse.RiftMirrorverseConfig;
import dev.altevo.skyme.features.rift.mountain.RiftMountainConfig;
import dev.altevo.skyme.features.rift.village.RiftVillageConfig;

public class RiftConfig {

    public RiftEverywhereConfig everywhere = new RiftEverywhereConfig();
    public RiftVillageConfig village = new RiftVillageConfig();
    public RiftMirrorverseConfig mirrorverse = new RiftMirrorverseConfig();
    public RiftMountainConfig mountain = new RiftMountainConfig();

    /**
     * A null config yields a fresh default. Otherwise each section goes through its own fillNulls
     * and the result is stored back. The same instance is returned, so callers must use the return
     * value.
     */
    public static RiftConfig fillNulls(RiftConfig config) {
        if (config == null) return new RiftConfig();

        config.everywhere = RiftEverywhereConfig.fillNulls(config.everywhere);
        config.village = RiftVillageConfig.fillNulls(config.village);
        config.mirrorverse = RiftMirrorverseConfig.fillNulls(config.mirrorverse);
        config.mountain = RiftMountainConfig.fillNulls(config.mountain);

        return config;
    }
}
