/*
 * Holds the inclusive block bounds of the Crystal Hollows and tests whether a position falls
 * inside them. Chat, name-tag and compass sightings must pass this test before they are kept.
 */
package dev.altevo.skyme.features.waypointer.crystal;

/** The extent of the Crystal Hollows in world blocks. */
public final class CrystalHollowsGeometry {
    public static final int MIN_XZ = 202;
    public static final int MAX_XZ = 823;
    public static final int MIN_Y = 31;
    public static final int MAX_Y = 188;

    private CrystalHollowsGeometry() {}

    public static boolean insideHollows(int x, int y, int z) {
        return x >= MIN_XZ && x <= MAX_XZ && z >= MIN_XZ && z <= MAX_XZ && y >= MIN_Y && y <= MAX_Y;
    }
}
