/*
 * Holds the Crimson and storage settings as a tree of plain mutable objects, with the field
 * initializers serving as the defaults. Each nested class backs one group on the settings screen,
 * and the enums list the choices offered by cycling controls. fillNulls repairs a tree where
 * sections or enum fields are null, taking each missing value from a freshly constructed default
 * instance.
 */
package dev.altevo.skyme.config;

public class CrimsonStorageConfig {
    public boolean importedFromOriginals = false;
    public boolean importedReputationHelperParity = false;

    public ReputationHelper reputationHelper = new ReputationHelper();
    public Pathfind pathfind = new Pathfind();
    public BackpackPreview backpackPreview = new BackpackPreview();
    public DailyBoard dailyBoard = new DailyBoard();

    public static class DailyBoard {
        public boolean enabled = true;
        public boolean showKeyCosts = true;
    }

    public static class ReputationHelper {
        public boolean enabled = true;
        public boolean hideComplete = false;
        public boolean useHotkey = false;
        public ShowLocation showLocation = ShowLocation.ONLY_HOTKEY;
        public RescueMission rescueMission = new RescueMission();
    }

    public static class RescueMission {
        public boolean agentPath = true;
        public boolean hostagePath = true;
        public PathVariant variant = PathVariant.ONE;
        /**
         * Expected to stay within 1–10, the slider limits in the category; nothing here clamps a
         * stored value outside that range.
         */
        public int lookAhead = 2;
        public boolean chroma = true;
        /**
         * Packed ARGB int, read as new Color(solidColor, true), so the top byte is the alpha.
         */
        public int solidColor = 0x3C0000FF;
    }

    public enum PathVariant {
        ONE("1"),
        TWO("2");

        /**
         * Shown as a literal label rather than looked up as a translation key.
         */
        public final String displayName;

        PathVariant(String displayName) {
            this.displayName = displayName;
        }
    }

    public static class Pathfind {
        public FeedbackMode feedbackMode = FeedbackMode.GUI;
        public UpdateInterval chatUpdateInterval = UpdateInterval.PERFECT;
        public boolean startFromEye = true;
        public boolean allowInstantNavigation = true;
    }

    public enum FeedbackMode {
        NONE,
        CHAT,
        GUI
    }

    public enum UpdateInterval {
        IMMEDIATELY(0),
        PERFECT(100),
        SHORT(250),
        LESS_SHORT(500),
        MID(1000),
        A_BIT_LONGER(2000),
        LONG(5000);

        /**
         * Delay in milliseconds for each choice, from 0 for IMMEDIATELY to 5000 for LONG.
         */
        public final long millis;

        UpdateInterval(long millis) {
            this.millis = millis;
        }
    }

    public enum ShowLocation {
        ALWAYS,
        ONLY_HOTKEY,
        NEVER
    }

    public static class BackpackPreview {
        public boolean enabled = true;
        public BackpackStyle backpackStyle = BackpackStyle.GUI;
        public boolean showOnlyWhenHoldingShift = false;
        public boolean shiftShowsTooltip = true;
        public boolean makeInventoryColored = true;
        public boolean cakeBagPreview = true;
        public boolean personalCompactorPreview = true;
        public boolean buildersToolPreview = true;
        public boolean farmingToolsPreview = true;
    }

    public enum BackpackStyle {
        GUI,
        BOX
    }

    /**
     * Returns v itself after filling it, or the new default instance when v is null. Only
     * references are checked; primitive fields cannot be null, so they stay as loaded. Each parent
     * is filled before its child is read, so a null reputationHelper is replaced before its
     * showLocation is read and cannot throw. Because d is a fresh instance on each call, the
     * default sections it donates are not shared with any other config.
     */
    public static CrimsonStorageConfig fillNulls(CrimsonStorageConfig v) {
        CrimsonStorageConfig d = new CrimsonStorageConfig();
        if (v == null) return d;
        if (v.reputationHelper == null) v.reputationHelper = d.reputationHelper;
        if (v.reputationHelper.showLocation == null) v.reputationHelper.showLocation = d.reputationHelper.showLocation;
        if (v.reputationHelper.rescueMission == null) v.reputationHelper.rescueMission = d.reputationHelper.rescueMission;
        if (v.reputationHelper.rescueMission.variant == null) v.reputationHelper.rescueMission.variant = d.reputationHelper.rescueMission.variant;
        if (v.pathfind == null) v.pathfind = d.pathfind;
        if (v.pathfind.feedbackMode == null) v.pathfind.feedbackMode = d.pathfind.feedbackMode;
        if (v.pathfind.chatUpdateInterval == null) v.pathfind.chatUpdateInterval = d.pathfind.chatUpdateInterval;
        if (v.backpackPreview == null) v.backpackPreview = d.backpackPreview;
        if (v.dailyBoard == null) v.dailyBoard = d.dailyBoard;
        if (v.backpackPreview.backpackStyle == null) v.backpackPreview.backpackStyle = d.backpackPreview.backpackStyle;
        return v;
    }
}
