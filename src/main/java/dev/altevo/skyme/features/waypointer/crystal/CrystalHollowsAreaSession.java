/*
 * Follows the player's sampled positions inside one Crystal Hollows structure area, keeping a
 * per-axis bounding box no wider than MAX_AXIS_SPAN and a trail of floored standing blocks. Each
 * sample() call widens or slides the box, drops trail blocks that now fall outside it, and appends
 * the new block if it is far enough from the last one. It then returns the trail block nearest the
 * box centre as the best guess of where the area lies.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import java.util.ArrayList;
import java.util.List;

public final class CrystalHollowsAreaSession {
    public static final double MAX_AXIS_SPAN = 130.0;

    /**
     * Adds 16 blocks of slack per axis in sameArea, so two positions match when they differ by at
     * most 146 on every axis.
     */
    private static final double SIDEBAR_LAG = 4 * 4;
    private static final double STAND_SPACING_SQUARED = 4 * 4;
    private static final int MAX_STANDS = 512;
    private static final double NEAR_DISTANCE_SQUARED = 24 * 24;

    private final CrystalHollowsStructure structure;
    private final List<CrystalHollowsPosition> stands = new ArrayList<>();
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    public CrystalHollowsAreaSession(CrystalHollowsStructure structure, double x, double y, double z) {
        this.structure = structure;
        this.minX = this.maxX = x;
        this.minY = this.maxY = y;
        this.minZ = this.maxZ = z;
        this.stands.add(stand(x, y, z));
    }

    public CrystalHollowsStructure structure() {
        return structure;
    }

    public CrystalHollowsPosition sample(double x, double y, double z) {
        double[] newX = extend(minX, maxX, x);
        double[] newY = extend(minY, maxY, y);
        double[] newZ = extend(minZ, maxZ, z);
        minX = newX[0];
        maxX = newX[1];
        minY = newY[0];
        maxY = newY[1];
        minZ = newZ[0];
        maxZ = newZ[1];

        CrystalHollowsPosition stand = stand(x, y, z);
        stands.removeIf(candidate ->
                candidate.x() < Math.floor(minX)
                        || candidate.x() > maxX
                        || candidate.y() < Math.floor(minY)
                        || candidate.y() > maxY
                        || candidate.z() < Math.floor(minZ)
                        || candidate.z() > maxZ);
        // A block joins the trail only when it is at least 4 blocks (squared distance 16) from the
        // previous entry; at 512 entries the oldest is dropped first.
        if (stands.isEmpty() || stands.getLast().distanceSquared(stand) >= STAND_SPACING_SQUARED) {
            if (stands.size() == MAX_STANDS) {
                stands.removeFirst();
            }
            stands.add(stand);
        }

        double centerX = (minX + maxX) * 0.5;
        double centerY = (minY + maxY) * 0.5;
        double centerZ = (minZ + maxZ) * 0.5;
        CrystalHollowsPosition best = stand;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (CrystalHollowsPosition candidate : stands) {
            double dx = candidate.x() - centerX;
            double dy = candidate.y() - centerY;
            double dz = candidate.z() - centerZ;
            double distance = dx * dx + dy * dy + dz * dz;
            // Using <= means that among equally distant blocks the latest one in the trail wins;
            // the list is never empty here, since the new block is added whenever pruning emptied
            // it.
            if (distance <= bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    public boolean stoodNear(CrystalHollowsPosition position) {
        for (CrystalHollowsPosition candidate : stands) {
            if (candidate.distanceSquared(position) <= NEAR_DISTANCE_SQUARED) {
                return true;
            }
        }
        return false;
    }

    public static boolean sameArea(CrystalHollowsPosition first, CrystalHollowsPosition second) {
        return Math.abs(first.x() - second.x()) <= MAX_AXIS_SPAN + SIDEBAR_LAG
                && Math.abs(first.y() - second.y()) <= MAX_AXIS_SPAN + SIDEBAR_LAG
                && Math.abs(first.z() - second.z()) <= MAX_AXIS_SPAN + SIDEBAR_LAG;
    }

    private static CrystalHollowsPosition stand(double x, double y, double z) {
        return new CrystalHollowsPosition((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /**
     * When taking in the value would exceed the span, the window slides so the value sits at one
     * edge: with min 0, max 100 and value 150 the result is 20 to 150, and with value -50 it is
     * -50 to 80.
     */
    private static double[] extend(double min, double max, double value) {
        double nextMin = Math.min(min, value);
        double nextMax = Math.max(max, value);
        if (nextMax - nextMin <= MAX_AXIS_SPAN) {
            return new double[]{nextMin, nextMax};
        }
        if (value < min) {
            return new double[]{value, value + MAX_AXIS_SPAN};
        }
        return new double[]{value - MAX_AXIS_SPAN, value};
    }
}
