package dev.altevo.skyme.features.misc.hudqol;

/** Small client QOL widgets + annoyance toggles. See {@link HudQolConfig} for the settings. */
public final class HudQol {
    private HudQol() {}

    public static void init() {
        // Registers each feature's handlers and HUD elements once at client start.
        SettingsBackups.init();
        CustomScoreboard.init();
        PerformanceHud.init();
        PreviousServers.init();
        Annoyances.init();
    }
}
