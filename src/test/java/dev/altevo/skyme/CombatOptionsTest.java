/*
 * Checks that slayer options change what their jobs show, using launcher lines plus one config
 * flag set directly. The Maddox test turns the kill-message flag off and restores it in a finally
 * block.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.config.SkyMeConfigManager;

import org.junit.jupiter.api.Test;

/** Combat and slayer options that the settings set, read by the jobs they name, driven from the launcher. */
class CombatOptionsTest {
    @Test
    void bossSpawnAlertShowsATitleWhenTheSidebarSaysSlayTheBoss() {
        // The progress line is read first and then replaced by the slay line, each given 25 ticks,
        // so the change to the boss stage is what raises the title.
        String out = run("location SKYBLOCK hub", "sidebar SKYBLOCK|Slayer Quest|&cRevenant Horror IV|&7(&e100&7/&c2,400&7) Combat XP", "tick 25",
                "sidebar SKYBLOCK|Slayer Quest|&cRevenant Horror IV|&cSlay the boss!", "tick 25", "render");
        assertTrue(out.contains("Boss Spawned!"), out);
        // Resets the sidebar to the hub so the quest does not carry into later tests.
        run("sidebar SKYBLOCK|&7⏣ &bHub", "tick 25");
    }

    @Test
    void maddoxIsOfferedOnAFailedQuestOnlyWhileTheOptionIsOn() {
        String out = run("location SKYBLOCK hub", "chat  SLAYER QUEST FAILED!");
        assertTrue(out.contains("[Click here to call Maddox]"), out);
        // With the flag off, even a slain boss offers no call.
        SkyMeConfigManager.get().slayer.callMaddox.sendMessageOnKill = false;
        try {
            assertFalse(run("chat  NICE! SLAYER BOSS SLAIN!").contains("call Maddox"));
        } finally {
            SkyMeConfigManager.get().slayer.callMaddox.sendMessageOnKill = true;
        }
    }
}
