/*
 * Holds the two checks that gate structure detection in the Crystal Hollows: when entity scanning
 * may run, and which sightings are accepted.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;

public final class CrystalHollowsDetectionPolicy {
    private CrystalHollowsDetectionPolicy() {
    }

    public static boolean shouldScanEntities(boolean crystalHollows, int cooldownTicks) {
        return crystalHollows && cooldownTicks <= 0;
    }

    /**
     * Manual and compass sightings pass regardless of the per-structure config toggle.
     */
    public static boolean allows(WaypointerConfig config, StructureSighting sighting) {
        return sighting.confidence() == SightingConfidence.MANUAL
                || sighting.confidence() == SightingConfidence.COMPASS
                || config.crystalHollowsDetectionEnabled(sighting.structure().id());
    }
}
