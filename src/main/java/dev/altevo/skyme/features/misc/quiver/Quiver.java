/*
 * Starts the quiver features and copies matching settings from a SkyHanni config folder into
 * SkyMe's config. init calls each feature's init in a fixed order, starting with QuiverApi.
 * importFromOriginals copies the low-arrow amount and, when present, the display switches, show
 * mode and HUD position, then imports profile storage. Any exception during the import is logged
 * as a warning instead of being thrown.
 */
package dev.altevo.skyme.features.misc.quiver;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;

import java.nio.file.Path;
import java.util.Locale;

/** Misc quiver bundle: quiver HUD, quiver warnings, arrow warnings. */
public final class Quiver {
    private Quiver() {}

    public static QuiverConfig config() { return SkyMeConfigManager.get().misc.quiver; }

    public static void init() {
        QuiverApi.init();
        QuiverDisplay.init();
        QuiverWarning.init();
        ArrowWarnings.init();
        QuiverShortcut.init();
    }

    /** Imports quiver settings and profile storage from SkyHanni; errors are logged, not thrown. */
    public static void importFromOriginals(Path root) {
        try {
            JsonObject data = MiscSkyHanniConfig.read(root);
            // Without SkyHanni data the settings are skipped, but profile storage is still
            // imported.
            if (data != null) {
                JsonObject quiver = MiscSkyHanniConfig.object(data, "combat", "quiverConfig");
                if (quiver != null) {
                    QuiverConfig c = config();
                    ArrowWarningsConfig arrows = SkyMeConfigManager.get().misc.arrowWarnings;
                    // The current value is passed as the default, so it is kept when the key is
                    // absent.
                    arrows.lowArrowsAmount = MiscSkyHanniConfig.integer(quiver, "lowQuiverAmount", arrows.lowArrowsAmount);
                    JsonObject display = MiscSkyHanniConfig.object(quiver, "quiverDisplay");
                    if (display != null) {
                        c.quiverDisplay.enabled = MiscSkyHanniConfig.bool(display, "enabled", c.quiverDisplay.enabled);
                        c.quiverDisplay.showIcon = MiscSkyHanniConfig.bool(display, "showIcon", c.quiverDisplay.showIcon);
                        String whenToShow = MiscSkyHanniConfig.string(display, "whenToShow");
                        if (whenToShow != null) {
                            // Matches the enum name after upper-casing, so "always" maps to
                            // ALWAYS; an unknown name leaves the current mode unchanged.
                            try { c.quiverDisplay.whenToShow = QuiverConfig.ShowWhen.valueOf(whenToShow.toUpperCase(Locale.ROOT)); }
                            catch (IllegalArgumentException ignored) {}
                        }
                        JsonObject pos = MiscSkyHanniConfig.object(display, "quiverDisplayPos");
                        // Stored under the key misc_quiver, converted with SkyHanni's global
                        // scale.
                        if (pos != null) SkyMeConfigManager.get().hud.put("misc_quiver",
                                MiscSkyHanniConfig.toHudPosition(pos, MiscSkyHanniConfig.globalScale(data)));
                    }
                    SkyMe.LOGGER.info("[SkyMe] Imported quiver settings from SkyHanni");
                }
            }
            // Runs even when no quiver section exists, and still inside the try block.
            MiscProfileStorage.importFromSkyHanni(root);
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import SkyHanni quiver settings", e);
        }
    }
}
