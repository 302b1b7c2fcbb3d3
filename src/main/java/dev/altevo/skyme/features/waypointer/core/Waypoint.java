/*
 * Represents an immutable waypoint whose true position is stored in sixteenths of a block. The
 * block coordinates are always derived from that position and never stored on their own. Behaviour
 * options are bit flags in one int, with a separate bit range for a dungeon type. Every
 * with-method returns a new instance built through the private constructor and copies all other
 * fields unchanged.
 */
package dev.altevo.skyme.features.waypointer.core;

import java.util.Objects;

/**
 * One immutable waypoint. The block position is kept together with a precise position in
 * sixteenths of a block measured at the point itself, so a block-placed waypoint at x = 10 has a
 * precise x of 10.5 * 16 = 168 (the block centre).
 */
public final class Waypoint {
    /** Draw no beacon beam for this point. */
    public static final int FLAG_NO_BEACON = 1;
    /** The point is a sub-waypoint of the main waypoint before it. */
    public static final int FLAG_SUBWAYPOINT = 16;
    /**
     * Each flag is a single bit, so flags combine with | and are tested with hasFlag.
     */
    public static final int FLAG_TINY = 32;
    public static final int FLAG_FILLED = 64;
    public static final int FLAG_HIDE_AFTER_PARENT = 128;
    public static final int FLAG_LINE_OF_SIGHT = 256;
    public static final int FLAG_STAND_TO_SKIP = 512;
    public static final int FLAG_INTERACT_TO_SKIP = 1024;
    public static final int FLAG_MINE_TO_SKIP = 2048;
    /** Bits that carry a dungeon waypoint type. */
    public static final int DUNGEON_TYPE_MASK = 0xff000;
    public static final int FLAG_DISABLED = 0x100000;
    /** Block coordinates beyond this are not stored (the world border). */
    public static final int MAX_BLOCK_COORDINATE = 30_000_000;

    private final int x;
    private final int y;
    private final int z;
    private final String name;
    private final int color;
    private final int flags;
    private final double customRadius;
    private final int reserved;
    private final long reservedLong;
    private final int preciseX;
    private final int preciseY;
    private final int preciseZ;
    private final WaypointStyle styleOverride;

    /** A waypoint at the centre of a block. A radius of 0 or less inherits the route radius. */
    public Waypoint(int x, int y, int z, String name, int color, int flags, double customRadius) {
        // Adding 8 sixteenths places the point at the block centre: x = 3 gives a precise x of 56,
        // or 3.5 blocks.
        this(x, y, z, name, color, flags, customRadius, 0, 0L, x * 16 + 8, y * 16 + 8, z * 16 + 8);
    }

    /**
     * A waypoint at a precise position. The block coordinates given are ignored in favour of the
     * block holding the precise position; the two values after the radius are carried unchanged.
     */
    public Waypoint(int x, int y, int z, String name, int color, int flags, double customRadius,
            int reserved, long reservedLong, int preciseX, int preciseY, int preciseZ) {
        this(name, color, flags, customRadius, reserved, reservedLong, preciseX, preciseY, preciseZ, WaypointStyle.EMPTY);
    }

    private Waypoint(String name, int color, int flags, double customRadius, int reserved, long reservedLong,
            int preciseX, int preciseY, int preciseZ, WaypointStyle styleOverride) {
        this.preciseX = preciseX;
        this.preciseY = preciseY;
        this.preciseZ = preciseZ;
        // floorDiv rounds towards negative infinity, so a precise x of -1 (just below 0) gives
        // block -1 and not block 0.
        this.x = Math.floorDiv(preciseX, 16);
        this.y = Math.floorDiv(preciseY, 16);
        this.z = Math.floorDiv(preciseZ, 16);
        this.name = name == null ? "" : name;
        this.color = color & 0xFFFFFF;
        this.flags = flags;
        // NaN, infinite, zero and negative radii are all stored as 0, which the public constructor
        // describes as inheriting the route radius.
        this.customRadius = Double.isFinite(customRadius) && customRadius > 0 ? customRadius : 0;
        this.reserved = reserved;
        this.reservedLong = reservedLong;
        this.styleOverride = styleOverride == null ? WaypointStyle.EMPTY : styleOverride;
    }

    public static boolean isRepresentableBlockCoordinate(int value) {
        return value >= -MAX_BLOCK_COORDINATE && value <= MAX_BLOCK_COORDINATE;
    }

    /** A world coordinate in blocks rounded to the nearest sixteenth. */
    public static int snapToPreciseSixteenths(double value) {
        // The limit allows one block beyond the border, and the largest accepted value, 30,000,001
        // × 16 = 480,000,016, still fits in an int.
        if (!Double.isFinite(value) || Math.abs(value) > MAX_BLOCK_COORDINATE + 1) {
            throw new IllegalArgumentException("coordinate out of range: " + value);
        }
        // The value is rounded to the nearest sixteenth: 10.53 × 16 = 168.48, which is stored as
        // 168.
        return (int) Math.round(value * 16D);
    }

    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
    public int preciseX() { return preciseX; }
    public int preciseY() { return preciseY; }
    public int preciseZ() { return preciseZ; }
    public double centerX() { return preciseX / 16D; }
    public double centerY() { return preciseY / 16D; }
    public double centerZ() { return preciseZ / 16D; }
    public String name() { return name; }
    public boolean hasName() { return !name.isBlank(); }
    public int color() { return color; }
    public int flags() { return flags; }
    /**
     * Every bit of flag must be set, so passing a several-bit mask such as DUNGEON_TYPE_MASK asks
     * whether all of its bits are present.
     */
    public boolean hasFlag(int flag) { return (flags & flag) == flag; }
    public double customRadius() { return customRadius; }
    public WaypointStyle styleOverride() { return styleOverride; }
    public boolean isDisabled() { return hasFlag(FLAG_DISABLED); }
    public boolean isSubwaypointFlagged() { return hasFlag(FLAG_SUBWAYPOINT); }
    /** Whether the precise position is the centre of its block. */
    public boolean isBlockCentered() {
        // The test is true only when each precise coordinate lies 8 sixteenths into its block, as
        // the block-placing constructor and withBlockPosition produce.
        return preciseX == x * 16 + 8 && preciseY == y * 16 + 8 && preciseZ == z * 16 + 8;
    }

    public Waypoint withName(String name) {
        return new Waypoint(name, color, flags, customRadius, reserved, reservedLong, preciseX, preciseY, preciseZ, styleOverride);
    }

    public Waypoint withColor(int color) {
        return new Waypoint(name, color, flags, customRadius, reserved, reservedLong, preciseX, preciseY, preciseZ, styleOverride);
    }

    public Waypoint withFlags(int flags) {
        return new Waypoint(name, color, flags, customRadius, reserved, reservedLong, preciseX, preciseY, preciseZ, styleOverride);
    }

    public Waypoint withRadius(double radius) {
        // The radius is normalised again by the private constructor, so withRadius(-1) gives 0.
        return new Waypoint(name, color, flags, radius, reserved, reservedLong, preciseX, preciseY, preciseZ, styleOverride);
    }

    public Waypoint withStyleOverride(WaypointStyle style) {
        return new Waypoint(name, color, flags, customRadius, reserved, reservedLong, preciseX, preciseY, preciseZ, style);
    }

    public Waypoint withPreciseSixteenths(int preciseX, int preciseY, int preciseZ) {
        return new Waypoint(name, color, flags, customRadius, reserved, reservedLong, preciseX, preciseY, preciseZ, styleOverride);
    }

    /** The same waypoint moved to the centre of another block. */
    public Waypoint withBlockPosition(int x, int y, int z) {
        return withPreciseSixteenths(x * 16 + 8, y * 16 + 8, z * 16 + 8);
    }

    public Waypoint withDisabled(boolean disabled) {
        // Only the disabled bit is set or cleared, and the other flags are kept.
        return withFlags(disabled ? flags | FLAG_DISABLED : flags & ~FLAG_DISABLED);
    }

    public Waypoint withSubwaypoint(boolean subwaypoint) {
        return withFlags(subwaypoint ? flags | FLAG_SUBWAYPOINT : flags & ~FLAG_SUBWAYPOINT);
    }

    @Override
    public boolean equals(Object other) {
        // Block coordinates are left out because they follow from the precise ones. The radius is
        // compared with Double.compare, which is exact, because it is normalised to 0 or a
        // positive finite value.
        return other instanceof Waypoint that
                && preciseX == that.preciseX && preciseY == that.preciseY && preciseZ == that.preciseZ
                && color == that.color && flags == that.flags
                && Double.compare(customRadius, that.customRadius) == 0
                && reserved == that.reserved && reservedLong == that.reservedLong
                && name.equals(that.name) && styleOverride.equals(that.styleOverride);
    }

    @Override
    public int hashCode() {
        // The hash leaves out the two reserved values. Waypoints that are equal still hash the
        // same, because equals also compares every field that is hashed.
        return Objects.hash(preciseX, preciseY, preciseZ, name, color, flags, customRadius, styleOverride);
    }

    @Override
    public String toString() {
        return "Waypoint[" + x + ", " + y + ", " + z + (hasName() ? " " + name : "") + "]";
    }
}
