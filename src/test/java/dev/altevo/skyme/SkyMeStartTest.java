/*
 * Drives the running mod through LauncherRun.run, which takes script lines such as a location, a
 * slash command, tick, screen or render and returns the text they print. Each test then checks
 * that text for the status line, the hub screen, the HUD editor or a drawn HUD element.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start and the hub: what the mod offers as soon as the launcher has started it. */
class SkyMeStartTest {
    @Test
    void statusCommandReportsVersionAndLocation() {
        String out = run("location SKYBLOCK hub", "/skyme status");
        assertTrue(out.contains("v" + SkyMe.VERSION + " | Hypixel: true | SkyBlock: true | mode: hub"), out);
    }

    @Test
    void skymeCommandOpensTheHub() {
        // The close afterwards leaves no screen open for the tests that run later, since the
        // launcher keeps its state between run calls.
        String out = run("/skyme", "tick", "screen", "render");
        assertTrue(out.contains("[screen] dev.altevo.skyme.ui.home.SkyMeHomeScreen"), out);
        assertTrue(out.contains("Mining"), out);
        run("close");
    }

    @Test
    void hudCommandOpensTheHudEditor() {
        String out = run("/skyme hud", "tick", "screen");
        assertTrue(out.contains("[screen] dev.altevo.skyme.hud.HudEditorScreen"), out);
        run("close");
    }

    @Test
    void hudDrawsEnabledElementsOnSkyblock() {
        String out = run("location SKYBLOCK hub", "sidebar SKYBLOCK|Purse: 1,000|Hub", "tick 5", "render");
        assertTrue(out.contains("Reminders"), out);
    }
}
