/*
 * Lists every place that can become a sighting, each with a display name, a Kind, whether one
 * lobby may hold several of it, and a packed RGB colour. The Kind decides where a place may come
 * from: the sidebar yields only STRUCTURE entries, chat never yields FIXED or TARGET ones, and the
 * compass result is its own entry. byId resolves both ids and display names back to a constant.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import java.util.Locale;

/** The Crystal Hollows places Waypointer can locate, with their map colour. */
public enum CrystalHollowsStructure {
    /**
     * Declaration order matters, because the chat parser and byId take the first match. id() is
     * built from the constant name, so renaming a constant changes its stored id.
     */
    JUNGLE_TEMPLE("Jungle Temple", Kind.STRUCTURE, false, 0x3FAE4A),
    MINES_OF_DIVAN("Mines of Divan", Kind.STRUCTURE, false, 0x4FC3D9),
    GOBLIN_QUEENS_DEN("Goblin Queen's Den", Kind.STRUCTURE, false, 0xE0A23C),
    LOST_PRECURSOR_CITY("Lost Precursor City", Kind.STRUCTURE, false, 0x8FA3BF),
    KHAZAD_DUM("Khazad-d\u00fbm", Kind.STRUCTURE, false, 0xD9583C),
    FAIRY_GROTTO("Fairy Grotto", Kind.STRUCTURE, true, 0xE07BD6),
    DRAGONS_LAIR("Dragon's Lair", Kind.STRUCTURE, false, 0xB53A3A),
    CORLEONE("Corleone", Kind.NPC, false, 0x9C8CE0),
    KING_YOLKAR("King Yolkar", Kind.NPC, false, 0xE8D04C),
    ODAWA("Odawa", Kind.NPC, false, 0x6FCF6F),
    KEY_GUARDIAN("Key Guardian", Kind.NPC, false, 0xC9C9C9),
    XALX("Xalx", Kind.NPC, false, 0x58B7E8),
    CRYSTAL_NUCLEUS("Crystal Nucleus", Kind.FIXED, false, 0x69BFC5),
    WISHING_TARGET("Wishing Compass Target", Kind.TARGET, false, 0xFFE6A5);

    /** What kind of place it is. */
    public enum Kind {
        /** A structure found somewhere new in every lobby. */
        STRUCTURE,
        /** A character standing at a place of its own. */
        NPC,
        /** Always at the same place. */
        FIXED,
        /** Where a wishing compass points. */
        TARGET
    }

    private final String displayName;
    private final Kind kind;
    /**
     * Only FAIRY_GROTTO sets this. For it, the tracker keeps separate sightings for spots more
     * than 96 blocks apart.
     */
    private final boolean multiInstance;
    private final int rgb;

    CrystalHollowsStructure(String displayName, Kind kind, boolean multiInstance, int rgb) {
        this.displayName = displayName;
        this.kind = kind;
        this.multiInstance = multiInstance;
        this.rgb = rgb;
    }

    /** The stable lowercase id, e.g. {@code jungle_temple}. */
    public String id() {
        // Derived from the constant name: KHAZAD_DUM gives "khazad_dum", while its display name
        // keeps the accented letter.
        return name().toLowerCase(Locale.ROOT);
    }

    public String displayName() {
        return displayName;
    }

    public Kind kind() {
        return kind;
    }

    /** Whether a lobby can hold more than one of it. */
    public boolean multiInstance() {
        return multiInstance;
    }

    public int rgb() {
        return rgb;
    }

    /** The structure with this id (or display name, ignoring case), or null. */
    public static CrystalHollowsStructure byId(String id) {
        if (id == null) return null;
        for (CrystalHollowsStructure structure : values()) {
            // The input is stripped and compared against both forms ignoring case, so
            // "jungle_temple", "Jungle Temple" and " JUNGLE TEMPLE " all resolve.
            if (structure.id().equalsIgnoreCase(id.strip()) || structure.displayName.equalsIgnoreCase(id.strip())) return structure;
        }
        return null;
    }
}
