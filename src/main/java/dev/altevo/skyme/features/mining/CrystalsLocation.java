/*
 * Lists the Crystal Hollows places SkyMe marks, each with the display name that is matched against
 * the area name and chat, and the opaque ARGB colour used for its waypoint, map dot and buttons.
 * UNKNOWN is what fromName falls back to, and the manager skips it wherever places are listed or
 * suggested.
 */
package dev.altevo.skyme.features.mining;

/**
 * The named places of the Crystal Hollows that get a waypoint once found, each with the name the
 * sidebar and chat use and an opaque ARGB colour.
 */
public enum CrystalsLocation {
    JUNGLE_TEMPLE("Jungle Temple", 0xFFDF6A2C),
    MINES_OF_DIVAN("Mines of Divan", 0xFF3BD6A2),
    GOBLIN_QUEENS_DEN("Goblin Queen's Den", 0xFFE28A2A),
    LOST_PRECURSOR_CITY("Lost Precursor City", 0xFF4F9BFF),
    KHAZAD_DUM("Khazad-dûm", 0xFFFF3A2A),
    FAIRY_GROTTO("Fairy Grotto", 0xFFFF6AE6),
    DRAGONS_LAIR("Dragon's Lair", 0xFFAA2AFF),
    CORLEONE("Corleone", 0xFFFFFFFF),
    KING_YOLKAR("King Yolkar", 0xFFFFD24A),
    ODAWA("Odawa", 0xFF6AE070),
    KEY_GUARDIAN("Key Guardian", 0xFFB0B0B0),
    XALX("Xalx", 0xFF8AF0FF),
    UNKNOWN("Unknown", 0xFFFFFFFF);

    private final String name;
    private final int color;

    CrystalsLocation(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    /** The place with this exact name, or UNKNOWN. */
    public static CrystalsLocation fromName(String name) {
        // Compares the whole name, case-sensitive; any other text, slight differences included,
        // gives UNKNOWN.
        for (CrystalsLocation location : values()) {
            if (location.name.equals(name)) return location;
        }
        return UNKNOWN;
    }
}
