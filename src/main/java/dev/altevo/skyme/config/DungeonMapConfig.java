/*
 * Holds the dungeon map settings as plain mutable fields, split into one nested section object per
 * feature, each built with its default values. fillNulls repairs a partly filled instance by
 * giving each null section a fresh default one.
 */
package dev.altevo.skyme.config;

public class DungeonMapConfig {
    public boolean importedFromSba = false;
    public Map map = new Map();
    public SecretsDisplay secretsDisplay = new SecretsDisplay();
    public DeathCounter deathCounter = new DeathCounter();
    public CryptCounter cryptCounter = new CryptCounter();
    public TeammateNameOverlay teammateNameOverlay = new TeammateNameOverlay();

    /**
     * Map display toggles, the zoom factor and a colour; the category screen reads this int
     * colour, like the others it exposes, as ARGB.
     */
    public static class Map {
        public boolean enabled = true;
        public boolean rotateMap = false;
        public boolean centerRotationOnPlayer = true;
        public boolean showPlayerHeads = true;
        public boolean showCriticalTeammates = true;
        public boolean changeZoomWithKeyboard = true;
        /**
         * Starting zoom, inside the 0.5–5.0 range the settings slider allows.
         */
        public float zoom = 1.1f;
        public int color = -16777216;
    }

    public static class SecretsDisplay {
        public boolean enabled = true;
        public int color = -5592406;
        public boolean roomClearedAlert = true;
    }

    public static class DeathCounter {
        public boolean enabled = true;
        public int color = -43691;
    }

    public static class CryptCounter {
        public boolean enabled = true;
        public int color = -22016;
        public int doneColor = -11141291;
    }

    public static class TeammateNameOverlay {
        public boolean enabled = true;
        public int healerColor = -43521;
        public int mageColor = -11141121;
        public int berserkColor = -5636096;
        public int archerColor = -22016;
        public int tankColor = -16733696;
    }

    /**
     * A null argument yields a new default instance. Otherwise the same object is changed in place
     * and returned: only null sections are replaced, while non-null sections and their fields stay
     * as they are. Each call builds its own defaults, so no replacement section is shared between
     * calls.
     */
    public static DungeonMapConfig fillNulls(DungeonMapConfig config) {
        DungeonMapConfig defaults = new DungeonMapConfig();
        if (config == null) return defaults;
        if (config.map == null) config.map = defaults.map;
        if (config.secretsDisplay == null) config.secretsDisplay = defaults.secretsDisplay;
        if (config.deathCounter == null) config.deathCounter = defaults.deathCounter;
        if (config.cryptCounter == null) config.cryptCounter = defaults.cryptCounter;
        if (config.teammateNameOverlay == null) config.teammateNameOverlay = defaults.teammateNameOverlay;
        return config;
    }
}
