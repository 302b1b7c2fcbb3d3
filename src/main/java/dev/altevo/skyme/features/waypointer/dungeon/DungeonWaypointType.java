/*
 * Enumerates the dungeon waypoint types as single bits inside the waypoint flag int. Its helpers
 * set exactly one type and read a type back.
 */
package dev.altevo.skyme.features.waypointer.dungeon;

/** What a dungeon waypoint marks. Each type is one bit of the waypoint flags under {@code 0xff000}. */
public enum DungeonWaypointType {
    SECRET(0x1000),
    ETHERWARP(0x2000),
    DUNGEONBREAKER(0x4000),
    SUPERBOOM(0x8000),
    PEARL(0x10000),
    PEARL_TARGET(0x20000),
    ITEM(0x40000),
    BAT(0x80000);

    public static final int MASK = 0xff000;

    private final int bit;

    DungeonWaypointType(int bit) {
        this.bit = bit;
    }

    public int bit() {
        return bit;
    }

    /** The flags with every type bit cleared and this one set. */
    public int applyExclusive(int flags) {
        return (flags & ~MASK) | bit;
    }

    /** The type the flags carry (the lowest type bit), or null for none. */
    public static DungeonWaypointType of(int flags) {
        for (DungeonWaypointType type : values()) {
            if ((flags & type.bit) != 0) return type;
        }
        return null;
    }
}
