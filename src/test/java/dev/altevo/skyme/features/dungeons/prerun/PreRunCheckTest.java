/*
 * Drives PreRunCheck through its testing hooks with a fake clock. The lambda given to
 * resetForTesting reads now[0], so the test moves time by writing to that array. The config flag
 * and the location are shared with other tests. They are saved first and restored in finally,
 * along with the clock put back on System.currentTimeMillis.
 */
package dev.altevo.skyme.features.dungeons.prerun;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import org.junit.jupiter.api.Test;

/** When the pre-run checklist shows. */
class PreRunCheckTest {
    @Test
    void aRequeueFromAFinishedRunStillShowsUntilTheNextRunStarts() {
        DungeonsExtraConfig.PreRunCheck config = SkyMeConfigManager.get().dungeonsExtra.preRunCheck;
        boolean enabled = config.enabled;
        boolean hypixel = SkyblockState.isOnHypixel();
        String mode = SkyblockState.mode();
        long[] now = {0};
        PreRunCheck.resetForTesting(() -> now[0]);
        config.enabled = true;
        try {
            SkyblockState.setLocationForTesting(true, "dungeon");
            assertTrue(PreRunCheck.shownForTesting());
            PreRunCheck.dungeonStartedForTesting(true);
            // The run ends long after entry; the player requeues from inside and is sent on.
            now[0] = 600_000;
            PreRunCheck.commandForTesting("joininstance CATACOMBS_FLOOR_SEVEN");
            SkyblockState.setLocationForTesting(true, "dungeon_hub");
            // The unasserted shownForTesting calls let the check see each location step in order,
            // as it would tick by tick.
            PreRunCheck.shownForTesting();
            PreRunCheck.dungeonStartedForTesting(false);
            now[0] = 605_000;
            SkyblockState.setLocationForTesting(true, "dungeon");
            PreRunCheck.shownForTesting();
            // The requeue's timed window is over; the new run has not started yet.
            now[0] = 600_000 + config.showSeconds * 1000L + 5_000;
            assertTrue(PreRunCheck.shownForTesting());
        } finally {
            config.enabled = enabled;
            SkyblockState.setLocationForTesting(hypixel, mode);
            PreRunCheck.resetForTesting(System::currentTimeMillis);
        }
    }
}
