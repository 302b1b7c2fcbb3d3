// Stand-in for the game's SharedConstants (game not available here): the game version this stand-in plays.
package net.minecraft;

public final class SharedConstants {
    /**
     * The version is fixed here. The game detects its own version at startup from the version data
     * bundled with it.
     */
    private static final Version CURRENT = new Version("26.1", new DataVersion(4786));

    private SharedConstants() {
    }

    public static Version getCurrentVersion() {
        return CURRENT;
    }

    /** A game version: its display name and the data version its saved data carries. */
    public record Version(String name, DataVersion dataVersion) {
    }

    public record DataVersion(int version) {
    }
}
