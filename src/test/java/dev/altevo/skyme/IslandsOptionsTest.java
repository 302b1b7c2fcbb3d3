/*
 * Turns on island options in their config, runs the launcher and checks that they act: the pest
 * finder sends a warp once the last pest dies, and the rift shows a boss phase while its nametag
 * is present. Options turned on here are turned off again in finally.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.features.garden.extras.GardenExtras;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Island options that were set in the settings and are now read, driven from the launcher. */
class IslandsOptionsTest {
    @Test
    void lastPestKilledWarpsBackToTheGarden() {
        GardenExtras.config().pestFinder.backToGarden = true;
        try {
            String out = run("location SKYBLOCK garden", "chat &6&lYUCK! &7A &2\ue07f &7Pest has appeared in &aPlot &7- &b4&7!", "tick 20",
                    "chat You received 2x Enchanted Carrot for killing a Cricket!", "tick 40");
            // The kill clears the only pest, and within the 40 ticks that follow the mod sends the
            // warp command.
            assertTrue(out.contains("[sent] /warp garden"), out);
        } finally {
            GardenExtras.config().pestFinder.backToGarden = false;
        }
    }

    @Test
    void bactePhaseShowsWhileItsNametagIsInTheColosseum() {
        // The sidebar places the player in the Colosseum, and the nametag shows 2.4M of 5M health.
        String out = run("location SKYBLOCK rift", "sidebar SKYBLOCK|Late Spring 3rd| &7\u0444 &aColosseum", "tick 5",
                "entity armor_stand &cBacte &e2.4M&f/&a5M&c\u2764", "tick 2", "render");
        assertTrue(out.contains("[render]   §cBacte §7Phase: §e3"), out);
        Matcher spawned = Pattern.compile("\\[launcher] entity (\\d+) ").matcher(out);
        assertTrue(spawned.find(), out);
        // After the nametag is removed and 40 ticks pass, the phase line is gone.
        out = run("entity remove " + spawned.group(1), "tick 40", "render");
        assertFalse(out.contains("Bacte"), out);
        run("sidebar");
    }
}
