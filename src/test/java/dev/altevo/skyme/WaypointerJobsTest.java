/*
 * Exercises the waypoint routes feature only through LauncherRun.run script lines. Most tests
 * first call freshRoute, then issue /waypoints commands, key bindings or screen button presses and
 * check the chat and screen text printed back. Routes, the current island and open screens persist
 * between run calls and between tests. Tests therefore close the screens they open, and the
 * AfterAll hook empties The Park. The last tests feed the Crystal Hollows tracker particle
 * packets, chat lines and entities. They also build a navigation route from an island graph file
 * written into the config folder for the test.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.features.waypointer.crystal.CrystalHollowsParticleHook;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.particles.ParticleTypes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Waypointer jobs ("/waypoints", "/wpch", its screens and the Crystal Hollows tracker), driven from the launcher. */
class WaypointerJobsTest {
    /** Enters The Park with no routes and makes a new target route there. */
    private static void freshRoute(String name) {
        // close comes first so a screen left open by an earlier test does not take the commands.
        // clear confirm skips the prompt that plain clear shows, and the new route becomes the one
        // the later commands edit.
        run("close", "location SKYBLOCK foraging_1", "tick", "/waypoints clear confirm", "/waypoints route new " + name);
    }

    /** Drops the routes left in The Park, which later test classes would see drawn. */
    @AfterAll
    static void clearRoutes() {
        run("close", "location SKYBLOCK foraging_1", "tick", "/waypoints clear confirm");
    }

    @Test
    void addTakesCoordinatesAfterAtAndAnyOtherTextAsTheName() {
        freshRoute("adds");
        // The second add has no "at", so its whole text becomes the name; the checks only look for
        // that text and not for any coordinates.
        String out = run("/waypoints add at 4 5 6 shed", "/waypoints add 1 2 3 home", "/waypoints waypoints");
        assertTrue(out.contains("Added #1 at 4, 5, 6 to adds"), out);
        // As brigadier does: "1" is no literal "at", so the only argument child, the greedy name, takes the rest.
        assertTrue(out.contains("  #1  4, 5, 6  shed") && out.contains("1 2 3 home"), out);
    }

    @Test
    void insertMoveAndRemoveReorderTheRoute() {
        freshRoute("order");
        // Trace: add gives [first, second]; insert 2 gives [first, mid, second]; move 1 3 gives
        // [mid, second, first]; remove 1 drops mid at 5, 5, 5, leaving [second, first].
        String out = run("/waypoints add at 1 1 1 first", "/waypoints add at 2 2 2 second", "/waypoints insert 2 at 5 5 5 mid",
                "/waypoints move 1 3", "/waypoints remove 1", "/waypoints waypoints");
        assertTrue(out.contains("Removed waypoint #1 at 5, 5, 5"), out);
        assertTrue(out.contains("  #1  2, 2, 2  second") && out.contains("  #2  1, 1, 1  first"), out);
        // With two waypoints left, index 9 is out of range; the reply names the route's size.
        assertTrue(run("/waypoints remove 9").contains("No waypoint #9: the route has 2"));
    }

    @Test
    void skipUnskipSkiptoAndResetMoveTheCurrentWaypoint() {
        freshRoute("progress");
        run("/waypoints add at 1 1 1 a", "/waypoints add at 2 2 2 b", "/waypoints add at 3 3 3 c");
        // Current starts at #1. skip moves it to #2, unskip back to #1, skipto 3 jumps to #3, and
        // reset returns it to #1.
        assertTrue(run("/waypoints skip", "/waypoints waypoints").contains("  #2  2, 2, 2  b  Current"));
        assertTrue(run("/waypoints unskip", "/waypoints waypoints").contains("  #1  1, 1, 1  a  Current"));
        assertTrue(run("/waypoints skipto 3", "/waypoints waypoints").contains("  #3  3, 3, 3  c  Current"));
        assertTrue(run("/waypoints reset", "/waypoints waypoints").contains("  #1  1, 1, 1  a  Current"));
    }

    @Test
    void standingAtTheCurrentWaypointPassesIt() {
        freshRoute("walk");
        // "add here" puts #1 at the player's own position, so the ticks find the player standing
        // on it and #2 becomes current.
        String out = run("/waypoints add here", "/waypoints add at 50 50 50 far", "tick 2", "/waypoints waypoints");
        assertTrue(out.contains("  #2  50, 50, 50  far  Current"), out);
    }

    @Test
    void skipAndUnskipKeysMoveEveryShownRoute() {
        freshRoute("keys");
        run("/waypoints add at 100 1 1 a", "/waypoints add at 200 2 2 b");
        // key lines fire the key bindings by their ids, acting on every shown route rather than
        // only on the target route.
        assertTrue(run("key key.waypointer.skip", "/waypoints waypoints").contains("  #2  200, 2, 2  b  Current"));
        assertTrue(run("key key.waypointer.unskip", "/waypoints waypoints").contains("  #1  100, 1, 1  a  Current"));
        assertTrue(run("key key.waypointer.openGui", "tick", "screen").contains("WaypointerScreen"));
        run("close");
    }

    @Test
    void waypointSubcommandsEditOneWaypoint() {
        freshRoute("edits");
        // The color is echoed in upper case as #FF0000, and the radius is read as a double, so 5
        // prints as 5.0.
        String out = run("/waypoints add at 1 1 1 a", "/waypoints waypoint 1 rename Start", "/waypoints waypoint 1 at 7 8 9",
                "/waypoints waypoint 1 color ff0000", "/waypoints waypoint 1 radius 5", "/waypoints waypoint 1");
        assertTrue(out.contains("Waypoint #1 color set to #FF0000") && out.contains("Waypoint #1 radius set to 5.0"), out);
        assertTrue(out.contains("  #1  7, 8, 9  Start"), out);
    }

    @Test
    void waypointStateOrderAndSubwaypointSubcommands() {
        freshRoute("tree");
        run("/waypoints add at 100 1 1 a", "/waypoints add at 200 2 2 b", "/waypoints add at 300 3 3 c");
        // Trace from [a, b, c]: #2 is disabled then enabled again. current makes c current. up
        // moves c to #2, giving [a, c, b]. sub makes the new #2 (c) the first child of #1, so it
        // is #1.1 and b becomes #2. addsub then adds child as #1.2.
        String out = run("/waypoints waypoint 2 disable", "/waypoints waypoint 2 enable", "/waypoints waypoint 3 current",
                "/waypoints waypoint 3 up", "/waypoints waypoint 2 sub", "/waypoints waypoint 1 addsub child", "/waypoints waypoints");
        assertTrue(out.contains("tree › Waypoint #2 disabled") && out.contains("tree › Waypoint #2 enabled") && out.contains("Moved waypoint #3 to #2"), out);
        assertTrue(out.contains("  #1  100, 1, 1  a") && out.contains("     #1.1  300, 3, 3  c  Current")
                && out.contains("     #1.2  0, -1, 0  child") && out.contains("  #2  200, 2, 2  b"), out);
    }

    @Test
    void appearanceCommandsOpenTheSettings() {
        freshRoute("styled");
        run("/waypoints add at 100 1 1 a");
        for (String command : new String[] {"/waypoints appearance", "/waypoints appearance route styled", "/waypoints waypoint 1 appearance",
                "/waypoints appearance zone", "/waypoints appearance everywhere"}) {
            // Each form of the appearance command must open a settings screen; closing twice after
            // each leaves nothing open for the next command.
            assertTrue(run(command, "tick", "screen").contains("SettingsScreen"), command);
            run("close", "close");
        }
    }

    @Test
    void routeSubcommandsChangeTheTargetRoute() {
        freshRoute("looks");
        // After the rename, every reply is prefixed with the new name, and the rename reply names
        // the old one.
        String out = run("/waypoints route rename gamma", "/waypoints route mode static", "/waypoints route radius 4",
                "/waypoints route gradient ff0000 0000ff", "/waypoints route skipahead on", "/waypoints route icon diamond");
        assertTrue(out.contains("gamma › Renamed from looks") && out.contains("gamma › Mode set to Static"), out);
        assertTrue(out.contains("Default radius set to 4.0") && out.contains("Gradient set from #FF0000 to #0000FF") && out.contains("Skip ahead: ON")
                && out.contains("Icon set to Diamond"), out);
    }

    @Test
    void folderSubcommandsKeepTheOldNameInTheRenameMessage() {
        freshRoute("filed");
        String out = run("/waypoints folder new Stuff", "/waypoints route folder Stuff", "/waypoints folder color Stuff ff00ff",
                "/waypoints folder rename Stuff Things", "/waypoints folder delete Things");
        assertTrue(out.contains("Created folder Stuff in The Park") && out.contains("Moved into folder Stuff") && out.contains("Folder Stuff color set to #FF00FF"), out);
        assertTrue(out.contains("Renamed folder Stuff to Things") && out.contains("Deleted folder Things"), out);
    }

    @Test
    void targetListAndVisibilityChooseAmongTheZonesRoutes() {
        freshRoute("one");
        // target 1 makes the first listed route, one, the target; list marks it with ▶. The hide
        // all and show all replies below count both routes.
        String out = run("/waypoints route new two", "/waypoints target 1", "/waypoints list");
        assertTrue(out.contains("one › Set as the target route") && out.contains(" ▶ 1. one"), out);
        assertTrue(run("/waypoints hide all").contains("Hid 2 routes in"));
        assertTrue(run("/waypoints show all").contains("Showed 2 routes in"));
        assertTrue(run("/waypoints target auto").contains("Picked automatically"));
    }

    @Test
    void deletingAndClearingAskForConfirmation() {
        freshRoute("doomed");
        // Without confirm, route delete only asks, so doomed is still listed; the confirm form
        // deletes it. Plain clear likewise asks and keeps the route "kept".
        String out = run("/waypoints route delete", "/waypoints list");
        assertTrue(out.contains("Delete doomed with 0 waypoints?") && out.contains("doomed"), out);
        out = run("/waypoints route delete confirm", "/waypoints list");
        assertTrue(out.contains("Deleted route doomed") && out.contains("No routes in The Park"), out);
        out = run("/waypoints route new kept", "/waypoints clear", "/waypoints list");
        assertTrue(out.contains("This deletes 1 route in The Park.") && out.contains("1. kept"), out);
    }

    @Test
    void badArgumentsAreReportedAndChangeNothing() {
        freshRoute("errs");
        assertTrue(run("/waypoints route color zzzzzz").contains("Not a hex color: zzzzzz"));
        assertTrue(run("/waypoints waypoint 3 rename x").contains("errs has no waypoints"));
        assertTrue(run("/waypoints target nope").contains("No route \"nope\" in The Park"));
        assertTrue(run("/waypoints gui nope").contains("No route \"nope\" in The Park"));
        // The radius argument is limited to 100, so brigadier's range message is returned for 500.
        assertTrue(run("/waypoints route radius 500").contains("Double must not be more than 100.0, found 500.0"));
        run("/waypoints add at 100 1 1 a");
        assertTrue(run("/waypoints waypoint 1 flag stand-to-skip on").contains("Stand to skip is only for dungeon routes"));
        assertTrue(run("/waypoints waypoint 1 flag tiny on").contains("is only for sub-waypoints"));
        // The route still has its one waypoint, showing that none of the rejected commands changed
        // it.
        assertTrue(run("/waypoints list").contains("1. errs  1 waypoint"));
    }

    @Test
    void exportThenImportThroughTheScreenRestoresTheRoute() {
        freshRoute("shared");
        // Export puts the route text on the clipboard. A clipboard line with no text prints the
        // clipboard, and one with text sets it, as at the invalid import below.
        run("/waypoints add at 1 2 3 a", "/waypoints add at 4 5 6 b", "/waypoints", "tick", "press Export", "press Done", "close");
        String exported = run("clipboard");
        assertTrue(exported.contains("[clipboard] WP:"), exported);
        // After clear confirm the Park is empty, so Import must rebuild both waypoints from the
        // exported "WP:" text alone.
        String out = run("/waypoints clear confirm", "/waypoints", "tick", "press Import", "render");
        assertTrue(out.contains("Imported 1 route (2 waypoints)"), out);
        run("close");
        assertTrue(run("/waypoints waypoints").contains("  #2  4, 5, 6  b"));
        run("clipboard not a route", "/waypoints", "tick");
        assertTrue(run("press Import", "render").contains("Couldn't import: "));
        run("close");
    }

    @Test
    void odinAreaListOnTheClipboardImportsPerIsland() {
        // The clipboard holds a JSON list of area entries. ISLAND_ThePark sends this one to The
        // Park, with blockPos 10, 64, -3 as its coordinates and label as its name.
        run("close", "location SKYBLOCK foraging_1", "tick", "/waypoints clear confirm",
                "clipboard [{\"area\":\"ISLAND_ThePark\",\"blockPos\":{\"x\":10,\"y\":64,\"z\":-3},\"endPos\":{\"x\":11,\"y\":65,\"z\":-2},"
                        + "\"label\":\"tree\",\"color\":\"ff0000\"}]", "/waypoints", "tick");
        assertTrue(run("press Import", "render").contains("Imported 1 route (1 waypoint)"));
        run("close");
        assertTrue(run("/waypoints waypoints").contains("The Park · 1 waypoint") && run("/waypoints waypoints").contains("  #1  10, 64, -3  tree"));
    }

    @Test
    void editCommandOpensTheRouteEditor() {
        freshRoute("opened");
        assertTrue(run("/waypoints edit", "tick", "screen").contains("GroupEditScreen"));
        run("close", "close");
    }

    @Test
    void nameTypedInTheRouteEditorSurvivesAnEditBeforeDone() {
        freshRoute("before");
        run("/waypoints add at 1 1 1 a", "/waypoints add at 2 2 2 b", "/waypoints edit", "tick");
        // Sets the first EditBox of the editor, its name field, directly. The ↓ press below edits
        // the route before Done, and the list must then still show the typed name.
        Minecraft.getInstance().gui.screen().widgetList().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .findFirst().orElseThrow().setValue("after");
        run("press \u2193", "press Done", "close");
        String out = run("/waypoints list");
        assertTrue(out.contains("1. after"), out);
    }

    @Test
    void twoWishingCompassUsesPlaceTheTargetWhereTheirLinesMeet() throws InterruptedException {
        run("location @mini31C SKYBLOCK crystal_hollows", "tick", "position 500 100 500");
        // First use: particles at (400, 400), (410, 410), (420, 420) lie on the line x = z. The
        // second use's (600, 400), (590, 410), (580, 420) lie on x + z = 1000. The two lines meet
        // at x 500, z 500, the reported target.
        for (int i = 0; i < 3; i++) CrystalHollowsParticleHook.onParticlePacket(ParticleTypes.HAPPY_VILLAGER, 400 + 10 * i, 100, 400 + 10 * i, 1);
        // The pause puts real time between the two groups of particles; the answer is then read on
        // a tick.
        Thread.sleep(1_600);
        for (int i = 0; i < 3; i++) CrystalHollowsParticleHook.onParticlePacket(ParticleTypes.HAPPY_VILLAGER, 600 - 10 * i, 100, 400 + 10 * i, 1);
        Thread.sleep(1_600);
        String out = run("tick");
        // Resets location and position so later tests don't start in the Hollows at the target.
        run("location SKYBLOCK crystal_hollows", "tick", "position 0 0 0");
        assertTrue(out.contains("Found Wishing Compass Target at 500, 100, 500"), out);
    }

    @Test
    void sharedStructureCoordinatesInChatShowOnTheMinimap() {
        // A party chat line naming the Goblin Queen's Den with coordinates is enough for the
        // minimap to draw its QD label.
        String out = run("location SKYBLOCK crystal_hollows", "tick 2", "chat Party > Friend: Goblin Queen's Den: 300 100 700", "tick",
                "render");
        assertTrue(out.contains("[render]   QD"), out);
        assertTrue(out.contains("[render]   Hollows") || out.contains("[render]   Crystal Hollows"), out);
    }

    @Test
    void characterNameTagInTheHollowsPlacesItsStructure() {
        // An armor stand named Odawa (&e colors the name) within reach is found within the 40
        // ticks and reported with a Share link.
        String out = run("location SKYBLOCK crystal_hollows", "tick", "position 500 100 500", "entity armor_stand 510 100 510 &eOdawa", "tick 40");
        assertTrue(out.contains("Found Odawa at 510, 100, 510 [Share]"), out);
        // The regex takes the numeric id from the launcher's "[launcher] entity N armor_stand"
        // line, so the stand can be removed and later tests don't find it.
        run("entity remove " + out.replaceAll("(?s).*\\[launcher] entity (\\d+) armor_stand.*", "$1"), "position 0 0 0");
    }

    @Test
    void wpchSendcoordsTypesTheShareInChat() {
        // Inside the Hollows with a known structure id, the share text is typed into an opened
        // chat screen.
        String out = run("location SKYBLOCK crystal_hollows", "tick", "/wpch sendcoords jungle_temple 300 100 400", "tick", "render");
        assertTrue(out.contains("ChatScreen") && out.contains("Jungle Temple: 300 100 400"), out);
        run("close");
        // Outside the Hollows or for an unknown structure nothing is typed.
        assertFalse(run("/wpch sendcoords jungle_temple 1 1 1", "tick", "screen").contains("ChatScreen"));
        assertTrue(run("/wpch sendcoords nowhere 300 100 400").contains("-> 0"));
    }

    @Test
    void skippingBeforeTheNavigationRouteIsWorkedOutKeepsItsTargets() throws IOException, InterruptedException {
        run("location SKYBLOCK dynamic", "tick");
        // The graph file is read from the config folder's skyme/repo/island_graphs, so the test
        // writes its own HUB map there and deletes it afterwards.
        Path map = FabricLoader.getInstance().getConfigDir().resolve("skyme/repo/island_graphs/HUB.json");
        Files.createDirectories(map.getParent());
        // A long row of NPCs, so the route takes a moment to work out.
        StringBuilder places = new StringBuilder("{");
        for (int i = 0; i < 200; i++) {
            // For i = 0 this appends "0": {"Position": "0:70:0", "Name": "N0", "Tags": ["npc"],
            // "Neighbours": {"1": 1}}, a node at x 0 linked to the next node with weight 1.
            places.append(i == 0 ? "" : ",").append("\"").append(i).append("\": {\"Position\": \"").append(i).append(":70:0\", \"Name\": \"N")
                    .append(i).append("\", \"Tags\": [\"npc\"], \"Neighbours\": {\"").append(i + 1).append("\": 1}}");
        }
        Files.writeString(map, places.append("}"));
        try {
            // skip is sent in the same run, straight after /smnavall npc, so it arrives before the
            // route has been worked out.
            String out = run("location SKYBLOCK hub", "position 0 70 0", "tick", "/smnavall npc", "/smnavall skip");
            // The route is worked out off the game thread and handed back on a later tick.
            Thread.sleep(500);
            out += run("tick");
            // The pass condition is that a target is still shown and the navigation did not report
            // every place visited.
            assertTrue(out.contains("Showing the way to") && !out.contains("Visited every"), out);
        } finally {
            Files.delete(map);
            // Deleting the file, then leaving for dynamic and entering the hub again as at the
            // start, makes later tests meet the hub without this graph.
            run("/smnavall stop", "position 0 0 0", "location SKYBLOCK dynamic", "tick", "location SKYBLOCK hub", "tick");
        }
    }
}
