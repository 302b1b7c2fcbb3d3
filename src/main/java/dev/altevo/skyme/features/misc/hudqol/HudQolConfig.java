/*
 * Holds the HUD QOL settings as public mutable fields grouped into one nested section per feature,
 * which the feature classes read through their config() accessors. fillNulls repairs a loaded
 * instance in place: it fills null sections with defaults, removes null list entries, fills each
 * custom line's missing fields and swaps unchanged old default lines for the current defaults.
 */
package dev.altevo.skyme.features.misc.hudqol;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("java:S1444")
public class HudQolConfig {
    public CustomScoreboard customScoreboard = new CustomScoreboard();
    public PerformanceHud performanceHud = new PerformanceHud();
    public PreviousServer previousServer = new PreviousServer();
    public Annoyances annoyances = new Annoyances();
    public Backups backups = new Backups();

    public static class CustomScoreboard {
        /**
         * Read by CustomScoreboard.hidesVanilla and the tick that re-reads the bank every 20
         * ticks, so false stops both.
         */
        public boolean enabled = false;
        public boolean bankLine = true;
        public List<ScoreboardLine> customLines = ScoreboardLine.defaults();
        /**
         * Each entry hides any sidebar line containing it, ignoring colour codes and case, so
         * "bits" hides "Bits: §b12,345"; blank entries hide nothing.
         */
        public List<String> hiddenLines = new ArrayList<>();
        public boolean clock24h = true;
    }

    public static class PerformanceHud {
        public boolean enabled = false;
        public boolean lagMeter = true;
        public boolean showFps = true;
        public boolean showTps = true;
        public boolean showPing = true;
        public boolean vertical = false;
        public int nameColor = 0xFF3296DC;
        public int valueColor = 0xFFFFFFFF;
        public boolean lagFlash = true;
    }

    public static class PreviousServer {
        public boolean enabled = false;
        public int seconds = 360;
    }

    public static class Annoyances {
        // Audio
        public boolean unfocusedVolumeReducer = false;
        /**
         * A percentage: Annoyances.volumeFactor divides it by 100 and clamps to 0..1, so 20 gives
         * 0.2, 150 gives 1 and -5 gives 0.
         */
        public int unfocusedVolume = 20;
        // Reconfiguration screen
        public boolean skipReconfigScreen = false;
        // Pack reloads
        public boolean disableReloadFade = false;
        public boolean disableReloadScreen = false;
        // Toast popups
        public boolean hideAdvancementToasts = false;
        public boolean hideRecipeToasts = false;
        public boolean hideChatWarningToast = false;
    }

    public static class Backups {
        public boolean autoBackups = true;
        public int maxBackups = 20;
    }

    /**
     * A null input yields a fresh default instance; otherwise the same object is changed and
     * returned.
     */
    public static HudQolConfig fillNulls(HudQolConfig configIn) {
        HudQolConfig defaultInstance = new HudQolConfig();
        if (configIn == null) return defaultInstance;
        if (configIn.customScoreboard == null) {
            configIn.customScoreboard = defaultInstance.customScoreboard;
        }
        // Drop null entries and fill missing fields in the remaining ones.
        if (configIn.customScoreboard.customLines == null) {
            configIn.customScoreboard.customLines = ScoreboardLine.defaults();
        }
        // Null entries go first so ScoreboardLine::fillNulls is never called with null.
        configIn.customScoreboard.customLines.removeIf(Objects::isNull);
        configIn.customScoreboard.customLines.forEach(ScoreboardLine::fillNulls);
        // Unchanged old default lines are replaced by the current defaults.
        if (ScoreboardLine.areOldDefaults(configIn.customScoreboard.customLines)) {
            configIn.customScoreboard.customLines = ScoreboardLine.defaults();
        }
        if (configIn.customScoreboard.hiddenLines == null) {
            configIn.customScoreboard.hiddenLines = new ArrayList<>();
        }
        configIn.customScoreboard.hiddenLines.removeIf(Objects::isNull);
        // Each call builds its own default instance, so sections filled here are never shared
        // between configs.
        if (configIn.performanceHud == null) configIn.performanceHud = defaultInstance.performanceHud;
        if (configIn.previousServer == null) configIn.previousServer = defaultInstance.previousServer;
        if (configIn.annoyances == null) configIn.annoyances = defaultInstance.annoyances;
        if (configIn.backups == null) configIn.backups = defaultInstance.backups;

        return configIn;
    }
}
