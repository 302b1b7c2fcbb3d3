/*
 * Holds the Garden extras settings as one group object per feature, each preset with default
 * values. The fields are public and mutable. After loading, fillNulls is meant to run so that
 * every group and every enum or string field inside one is non-null before any feature reads them.
 */
package dev.altevo.skyme.features.garden.extras;

public class GardenExtrasConfig {
    public JacobContest jacobContest = new JacobContest();
    public CropMilestones cropMilestones = new CropMilestones();
    public PestFinder pestFinder = new PestFinder();
    public PestTimer pestTimer = new PestTimer();
    public Dashboard dashboard = new Dashboard();
    public MouseLock mouseLock = new MouseLock();
    public CropFever cropFever = new CropFever();

    public static class JacobContest {
        public boolean display = true;
        public boolean showOutsideGarden = false;
        public boolean warn = false;
        public int warnTime = 120;
    }

    public static class CropMilestones {
        public boolean progress = true;
        public boolean showWithoutTool = false;
        public boolean warnClose = false;
        public boolean showMaxTier = false;
        /**
         * The default YEAR lets the largest unit be shown.
         */
        public TimeFormat highestTimeFormat = TimeFormat.YEAR;
        public int blocksBrokenPrecision = 2;
        public int blocksBrokenResetTime = 5;
    }

    public static class PestFinder {
        public boolean showDisplay = true;
        public boolean showPlotInWorld = true;
        public VisibilityType visibilityType = VisibilityType.BOTH;
        public PestWhenToShow whenToShow = PestWhenToShow.BOTH;
        public int showBorderForSeconds = 1;
        public boolean noPestTitle = false;
        public boolean alwaysTp = false;
        public boolean backToGarden = false;
    }

    public static class PestTimer {
        public boolean enabled = true;
        public boolean onlyWithFarmingTool = true;
        public boolean onlyWithVacuum = false;
        public boolean onlyWithLasso = false;
        public boolean showAverage = false;
        public boolean cooldownOverWarning = false;
        public int cooldownWarningTime = 5;
        public int averagePestSpawnTimeout = 30;
        public boolean pestSpawnChatMessage = false;
    }

    /**
     * GardenDashboard reads this group. When enabled is false, onSecondPassed returns at once, so
     * no section updates and no alert fires. greenhouseReadyAlert only takes effect while
     * greenhouse is also true.
     */
    public static class Dashboard {
        public boolean enabled = true;
        public boolean visitors = true;
        public boolean pests = true;
        public boolean jacobContest = true;
        public boolean greenhouse = true;
        public boolean greenhouseReadyAlert = true;
    }

    public static class MouseLock {
        public boolean lockMouseTool = false;
        public boolean lockMouseGroundOnly = false;
    }

    public static class CropFever {
        public boolean enabled = false;
        public boolean song = true;
        public int songVolume = 100;
        public String songFile = "crop_fever.mp3";
        public boolean coinRain = true;
        public int coinOpacity = 40;
        public boolean dancingCrops = true;
        public int danceRadius = 12;
    }

    /**
     * The constants are declared in the same order as the unit indices of
     * GardenExtras.formatDuration, from 0 for years to 4 for seconds.
     */
    public enum TimeFormat {
        YEAR,
        DAY,
        HOUR,
        MINUTE,
        SECOND
    }

    public enum PestWhenToShow {
        ALWAYS,
        BOTH,
        ONLY_WITH_VACUUM_IN_HAND,
        ONLY_WITH_LASSO_IN_HAND
    }

    public enum VisibilityType {
        BORDER,
        NAME,
        BOTH
    }

    /**
     * A null input gets a wholly new default config. Otherwise the same instance is patched in
     * place and returned. Each missing group is replaced by the matching group of a freshly built
     * default config, so no default object is shared between calls. Primitive fields can never be
     * null and so are not checked.
     */
    public static GardenExtrasConfig fillNulls(GardenExtrasConfig input) {
        var defaults = new GardenExtrasConfig();
        if (input == null) {
            return defaults;
        }
        if (input.jacobContest == null) input.jacobContest = defaults.jacobContest;
        if (input.cropMilestones == null) input.cropMilestones = defaults.cropMilestones;
        // The group's own null check must come first. Otherwise reading a field of a missing group
        // would throw a NullPointerException.
        if (input.cropMilestones.highestTimeFormat == null)
            input.cropMilestones.highestTimeFormat = defaults.cropMilestones.highestTimeFormat;
        if (input.pestFinder == null) input.pestFinder = defaults.pestFinder;
        // Only the reference-typed fields inside groups are repaired here. They are these two
        // enums, highestTimeFormat and songFile.
        if (input.pestFinder.visibilityType == null) input.pestFinder.visibilityType = defaults.pestFinder.visibilityType;
        if (input.pestFinder.whenToShow == null) input.pestFinder.whenToShow = defaults.pestFinder.whenToShow;
        if (input.pestTimer == null) input.pestTimer = defaults.pestTimer;
        if (input.dashboard == null) input.dashboard = defaults.dashboard;
        if (input.mouseLock == null) input.mouseLock = defaults.mouseLock;
        if (input.cropFever == null) input.cropFever = defaults.cropFever;
        if (input.cropFever.songFile == null) input.cropFever.songFile = defaults.cropFever.songFile;
        return input;
    }
}
