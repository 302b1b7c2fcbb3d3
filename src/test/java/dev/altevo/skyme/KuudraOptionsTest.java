/*
 * Checks the Kuudra supply-spot rule through the HUD text: once a pile's stand reports supplies
 * received, that spot drops out of the list of open spots.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Kuudra waypoint options' rules that launcher lines can reach (the waypoints themselves are drawn in the world, which the launcher does not render). */
class KuudraOptionsTest {
    @Test
    void aPileReportingItsSuppliesReceivedClosesItsSpot() {
        // The supply waypoints and pile beacons mark only the open spots; the HUD lists the same spots.
        String out = run("location SKYBLOCK kuudra", "tick 25", "chat [NPC] Elle: Okay adventurers, I will go and fish up Kuudra!",
                "entity armor_stand -98.5 79 -112.5 ✓ SUPPLIES RECEIVED ✓", "tick 20", "render");
        // The pile at -98.5 79 -112.5 is expected to be Shop, so Shop is gone while the other
        // spots are still listed.
        assertTrue(out.contains("[render]   §cEquals§7, §cxCannon§7, §cX"), out);
        assertFalse(out.contains("§cShop"), out);
    }
}
