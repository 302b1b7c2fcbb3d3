package dev.altevo.skyme.features.helpers.islands;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.helpers.islands.carnival.CarnivalGlowAdder;
import dev.altevo.skyme.features.helpers.islands.carnival.ChivalrousCarnival;
import dev.altevo.skyme.features.helpers.islands.carnival.ZombieShootout;
import dev.altevo.skyme.features.helpers.islands.dojo.DojoGlowAdder;
import dev.altevo.skyme.features.helpers.islands.dojo.DojoManager;
import dev.altevo.skyme.features.helpers.islands.greatspook.MathTeacherHelper;
import dev.altevo.skyme.features.helpers.islands.professor.FireFreezeStaffTimer;
import dev.altevo.skyme.features.helpers.islands.professor.GuardianHealth;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

/**
 * Entry point for the islands helpers. Initialises each island module and
 * carries the island-detection predicates they gate on.
 */
public final class IslandHelpers {
    // Glyphs prefixed to the area name on the Skyblock sidebar (\ue067 is the
    // area glyph; \ue020 its rift variant).
    private static final char AREA_ICON = '\ue067';
    private static final char RIFT_AREA_ICON = '\ue020';

    /**
     * When non-null, getAreaName returns this value as-is and never reads the scoreboard. Null
     * means the area is read live.
     */
    private static String areaForTesting = null;

    private IslandHelpers() {
    }

    /**
     * Initialise the world-render pipeline and the Dojo, Carnival, Great Spook
     * Event and Professor helpers.
     */
    public static void init() {
        WorldRender.init();
        DojoManager.init();
        DojoGlowAdder.init();
        ChivalrousCarnival.init();
        ZombieShootout.init();
        CarnivalGlowAdder.init();
        MathTeacherHelper.init();
        FireFreezeStaffTimer.init();
        GuardianHealth.init();
    }

    /**
     * The live islands-helpers config -- a convenience so feature code doesn't
     * reach through {@link SkyMeConfigManager} every time.
     */
    public static IslandHelpersConfig config() {
        return SkyMeConfigManager.get().helpers.islands;
    }

    /**
     * True while SkyBlock features are active and the player is on the Crimson Isle.
     */
    public static boolean isInCrimson() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.isOnSkyblock() &&
                SkyblockState.mode().equals("crimson_isle");
    }

    /**
     * This is the same gate as isInCrimson, but it matches the "hub" mode.
     */
    public static boolean isInHub() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.isOnSkyblock() &&
                SkyblockState.mode().equals("hub");
    }

    /**
     * True while SkyBlock features are active and the cached dungeon flag is set.
     */
    public static boolean isInDungeons() {
        return SkyblockState.skyblockFeaturesActive() && SkyblockState.isInDungeon();
    }

    /**
     * The current SkyBlock area, read off the sidebar, with the area glyph
     * stripped and whitespace trimmed. Returns {@code "Unknown"} when no area
     * row is present; a failure to read the scoreboard is caught and logged
     * here so callers never need their own try/catch.
     */
    public static String getAreaName() {
        if (areaForTesting != null) {
            return areaForTesting;
        }

        try {
            for (String line : SkyblockState.scoreboard()) {
                // Rows with neither glyph are skipped. The first row carrying either glyph is
                // taken as the area, and later rows are ignored.
                if (line.indexOf(AREA_ICON) < 0 && line.indexOf(RIFT_AREA_ICON) < 0) continue;

                // Every occurrence of either glyph is removed, wherever it sits in the line. The
                // second strip drops the space the glyph leaves behind, so glyph + " Village "
                // gives "Village".
                return line.strip()
                        .replaceAll("[" + AREA_ICON + RIFT_AREA_ICON + "]", "")
                        .strip();
            }
        } catch (Exception e) {
            // Any exception from reading or iterating the sidebar ends up here. The method then
            // falls through to "Unknown", the same result as finding no area row.
            SkyMe.LOGGER.error("[SkyMe] Failed to read the area from the sidebar", e);
        }
        return "Unknown";
    }

    /**
     * Pass null to go back to reading the live sidebar.
     */
    public static void setAreaForTesting(String areaForTesting) {
        IslandHelpers.areaForTesting = areaForTesting;
    }
}
