/*
 * Converts a player's double coordinates into the integer block position for a new waypoint by
 * flooring each axis, with the config deciding whether Y is nudged down first.
 */
package dev.altevo.skyme.features.waypointer.placement;

import dev.altevo.skyme.features.waypointer.config.WaypointerConfig;

import java.util.Objects;

public final class PlayerWaypointPlacement {
    private static final double FEET_BOUNDARY_EPSILON = 1.0E-5;

    private PlayerWaypointPlacement() {
    }

    public static BlockPosition fromPlayer(
            final double x,
            final double feetOrEyeY,
            final double z,
            final WaypointerConfig config
    ) {
        Objects.requireNonNull(config, "config");
        // Shift slightly down so a position exactly on a block boundary resolves to the block below.
        final double blockY = config.placeNewWaypointsBelowPlayer() ? feetOrEyeY - FEET_BOUNDARY_EPSILON : feetOrEyeY;
        // Example: feet at Y 64.0 with the setting on gives 63.99999, which floors to 63; with the
        // setting off it floors to 64.
        return new BlockPosition((int) Math.floor(x), (int) Math.floor(blockY), (int) Math.floor(z));
    }

    public record BlockPosition(int x, int y, int z) {
    }
}
