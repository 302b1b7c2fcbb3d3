package dev.altevo.skyme.features.locations;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.helpers.HelpersJson;
import dev.altevo.skyme.features.helpers.world.waypoint.Waypoint;

/**
 * Settings for the location-specific helpers: barn, rift, END, Spider's Den and Crimson Isle. The
 * top level just groups the per-island classes.
 */
public class LocationsConfig {
    /** Internal one-shot import marker. */
    public boolean importedFromSkyblocker = false;

    /** Internal one-shot Skyblocker End stats import marker. */
    public boolean importedSkyblockerEndStats = false;

    /** Internal one-shot Skyblocker found relics import marker. */
    public boolean importedSkyblockerFoundRelics = false;

    /** Internal one-shot Skyblocker found Enigma Souls import marker. */
    public boolean importedSkyblockerFoundEnigmaSouls = false;

    /**
     * Groups start non-null, but a partial config file can leave them null; fillNulls restores
     * them before use.
     */
    public Barn barn = new Barn();
    public Rift rift = new Rift();
    public TheEnd end = new TheEnd();
    public SpidersDen spidersDen = new SpidersDen();
    public CrimsonIsle crimsonIsle = new CrimsonIsle();

    public static class Barn {
        public boolean enableGlowingMushroomHelper = true;
        public boolean solveHungryHiker = true;
        public boolean solveTreasureHunter = true;
        public boolean enableCallTrevorMessage = true;
        public boolean enablePeltAnimalHighlighter = true;
    }

    public static class Rift {
        public boolean mirrorverseWaypoints = true;

        public boolean blobbercystGlow = true;

        public boolean enigmaSoulWaypoints = true;

        public boolean highlightFoundEnigmaSouls = true;
    }

    public static class TheEnd {
        public boolean enableEnderNodeHelper = true;

        /** Render style for the Ender Node waypoint. */
        public Waypoint.Type enderNodeWaypointType = Waypoint.Type.OUTLINED_HIGHLIGHT;
        public boolean waypoint = true;
        public boolean muteEndermanSounds = true;
    }

    public static class CrimsonIsle {
        /** Render the Crimson Isle map. Default <b>off</b>. */
        public boolean map = false;

        /** Show Crimson Isle map markers. Independent of {@link #map}. */
        public boolean showMarkers = true;
    }

    public static class SpidersDen {
        public Relics relics = new Relics();
    }

    public static class Relics {
        public boolean enableRelicsHelper = true;

        public boolean highlightFoundRelics = true;
    }

    /** Populate any group a partial/hand-edited config left null. */
    public static LocationsConfig fillNulls(LocationsConfig config) {
        // Fresh defaults per call, so a patched-in group is never shared with another config.
        LocationsConfig defaults = new LocationsConfig();
        // A missing config becomes an all-default one.
        if (config == null) return defaults;
        if (config.barn == null) config.barn = defaults.barn;
        if (config.rift == null) config.rift = defaults.rift;
        if (config.end == null) config.end = defaults.end;
        // Must come after the end check above, which guarantees end is non-null here.
        if (config.end.enderNodeWaypointType == null) config.end.enderNodeWaypointType = defaults.end.enderNodeWaypointType;
        if (config.spidersDen == null) config.spidersDen = defaults.spidersDen;
        if (config.crimsonIsle == null) config.crimsonIsle = defaults.crimsonIsle;
        // Must come after the spidersDen check, for the same reason.
        if (config.spidersDen.relics == null) config.spidersDen.relics = defaults.spidersDen.relics;
        return config;
    }

    /**
     * Copy the settings the SkyMe schema already models out of a Skyblocker {@code skyblocker.json}
     * root; called once by {@link LocationsFeatures} when the marker field is false.
     */
    public void importFromSkyblocker(JsonObject cfg) {
        // Precondition: end and spidersDen.relics must be non-null (as after fillNulls), since
        // their fields are written directly. Only these two settings are copied; every other field
        // keeps its value.
        JsonObject locations = HelpersJson.object(cfg, "otherLocations");
        JsonObject end = HelpersJson.object(locations, "end");
        this.end.enderNodeWaypointType = HelpersJson.enumValue(end, "enderNodeWaypointType", this.end.enderNodeWaypointType);
        JsonObject spidersDen = HelpersJson.object(locations, "spidersDen");
        JsonObject relics = HelpersJson.object(spidersDen, "relics");
        // If reading this key throws, the waypoint type above has already been written, so the
        // import can be partial.
        this.spidersDen.relics.highlightFoundRelics =
                HelpersJson.bool(relics, "highlightFoundRelics", this.spidersDen.relics.highlightFoundRelics);
    }
}
