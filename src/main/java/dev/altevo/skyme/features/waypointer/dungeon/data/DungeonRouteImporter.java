package dev.altevo.skyme.features.waypointer.dungeon.data;

/** Where imported dungeon room routes come from. */
public final class DungeonRouteImporter {
    /** The share formats room routes are imported from. */
    public enum Format {
        WAYPOINTER,
        SECRET_ROUTES,
        ODIN_PACK
    }

    private DungeonRouteImporter() {}
}
