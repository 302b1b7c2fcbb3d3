package dev.altevo.skyme.features.dungeons.hud;

import dev.altevo.skyme.features.dungeons.bloodcamp.BloodCampHelper;

/**
 * Initialises the dungeon HUDs (score, splits, frag runs) and the blood camp helper
 * in one place.
 */
public final class DungeonHuds {

    private DungeonHuds() {}

    /**
     * Runs the four initialisers in this fixed order; nothing here guards against a second call.
     */
    public static void init() {
        DungeonScoreHud.init();
        DungeonSplitsHud.init();
        FragRunHud.init();
        BloodCampHelper.init();
    }
}
