/*
 * Integer block position whose squared distance uses long arithmetic, so large differences cannot
 * overflow int.
 */
package dev.altevo.skyme.features.waypointer.crystal;

public record CrystalHollowsPosition(int x, int y, int z) {
    public double distanceSquared(CrystalHollowsPosition other) {
        long dx = (long) x - other.x;
        long dy = (long) y - other.y;
        long dz = (long) z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
