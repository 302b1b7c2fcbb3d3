/*
 * Runs one short player script through the launcher for each feature job, covering mining and
 * Crystal Hollows helpers, commands that open screens, and command replies, and searches the
 * captured text for the expected chat line or screen class.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs of the feature parts, each driven from the launcher as a player would. */
class FeatureJobsTest {
    @Test
    void fetchurRiddleIsAnsweredInTheDwarvenMines() {
        // The riddle is matched to its item and amount, here 16 lanterns, and only in the Dwarven
        // Mines.
        String out = run("location SKYBLOCK mining_3", "chat &e[NPC] Fetchur&f: its a light source");
        assertTrue(out.contains("[chat] [SkyMe] Fetchur wants: 16x Lantern"), out);
    }

    @Test
    void fetchurIsNotAnsweredForAnUnknownRiddle() {
        // A riddle with no known answer gets no reply.
        String out = run("location SKYBLOCK mining_3", "chat &e[NPC] Fetchur&f: something new");
        assertFalse(out.contains("Fetchur wants"), out);
    }

    @Test
    void simulateNamesTheCutscenesForAnUnknownId() {
        // An unknown id makes the command list the cutscenes it knows.
        String out = run("/skyme simulate nope");
        assertTrue(out.contains("nucleus") && out.contains("chest_kuudra_small"), out);
    }

    @Test
    void crystalHollowsCommandOpensTheWaypointList() {
        // The tick lets the screen open before `screen` prints its class.
        String out = run("/crystalhollows", "tick", "screen");
        assertTrue(out.contains("CrystalsWaypointsScreen"), out);
        run("close");
    }

    @Test
    void scathaChancesUseTheGivenMagicFind() {
        // The number given is used as the Magic Find in the chances.
        String out = run("/skyme scatha chances 100");
        assertTrue(out.contains("Pet chance per Scatha with ✯ 100 Magic Find"), out);
    }

    @Test
    void waypointsRouteNewCreatesTheRoute() {
        // The reply names the route and says it was created.
        String out = run("/waypoints route new alpha");
        assertTrue(out.contains("alpha › Created"), out);
    }

    @Test
    void skymeSubcommandsOpenTheirScreens() {
        // Each subcommand opens its own screen, closed before the next so screens never stack.
        assertTrue(run("/skyme backups", "tick", "screen").contains("SettingsBackupScreen"));
        run("close");
        assertTrue(run("/skyme chatrules", "tick", "screen").contains("ChatRulesScreen"));
        run("close");
        assertTrue(run("/skyme tools", "tick", "screen").contains("ToolsScreen"));
        run("close");
    }

    @Test
    void crystalHollowsCoordinatesInChatOfferThePlaces() {
        // Coordinates in party chat are read as x, y and z, and the reply offers to mark them as a
        // place.
        String out = run("location SKYBLOCK crystal_hollows", "chat &9Party &8> &bFriend&f: x: 300, y: 100, z: 400");
        assertTrue(out.contains("Mark 300 100 400 as: [Jungle Temple]"), out);
    }

    @Test
    void walkingIntoACrystalHollowsPlaceMarksIt() {
        // Twelve ticks let the sidebar area be read and the place marked at the player's position.
        String out = run("location SKYBLOCK crystal_hollows", "sidebar SKYBLOCK|&7⏣ &aMines of Divan", "tick 12");
        assertTrue(out.contains("Found Mines of Divan at"), out);
    }
}
