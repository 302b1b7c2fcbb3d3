/*
 * Drives the profile viewer through the shared LauncherRun. No server is reachable here, so every
 * player lookup fails, and the tests check the viewer's failure text and screens. Lookups finish
 * off the main thread, so runUntil keeps ticking until an expected line shows up. Two tests build
 * PvContext pages directly from hand-written JSON and read their texts without opening a screen.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerTextWidget;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.garden.GardenTab;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeLive;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeNetworth;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The profile viewer's jobs, driven from the launcher (no servers here, so every lookup fails). */
class ProfileViewerJobsTest {
    /** Sends the lines, then ticks until {@code expected} shows (the lookups run off the main thread). */
    private static String runUntil(String expected, String... lines) throws InterruptedException {
        // The first batch's output is kept and each later tick's output is appended, since run
        // returns only its own batch.
        StringBuilder out = new StringBuilder(run(lines));
        // Gives up after 200 rounds of 50 ms, about ten seconds, and returns what it has so the
        // assertion shows the output.
        for (int i = 0; i < 200 && !out.toString().contains(expected); i++) {
            Thread.sleep(50);
            out.append(run("tick"));
        }
        return out.toString();
    }

    @Test
    void pvCommandOpensTheViewerOnThePageAndReportsTheFailedLookup() throws InterruptedException {
        String out = runUntil("Couldn't find a player called Friend.", "location SKYBLOCK hub", "/pv Friend Apple skills", "tick");
        assertTrue(out.contains("[chat] [SkyMe] Couldn't find a player called Friend."), out);
        out = run("screen", "render");
        assertTrue(out.contains("[screen] dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen"), out);
        // The viewer opens on the skills page named in the command and shows "User not found"
        // after the failed lookup.
        assertTrue(out.contains("[render]   Skills") && out.contains("[render]   User not found"), out);
        run("close");
    }

    @Test
    void pvRejectsAnUnknownPage() {
        String out = run("location SKYBLOCK hub", "/pv Friend Apple nowhere", "tick", "screen");
        assertTrue(out.contains("Unknown page nowhere. Pages: "), out);
        // An unknown page is rejected before any screen opens.
        assertTrue(out.contains("[screen] none"), out);
    }

    @Test
    void partyJoinOffersAViewerLinkExceptForYourself() {
        String out = run("location SKYBLOCK hub", "chat Friend &ejoined the party.");
        assertTrue(out.contains("[chat] [Open Friend's PV]"), out);
        // The local player is named Player here, so no viewer link is offered for their own join;
        // leaving the party then clears the party state.
        out = run("chat Player &ejoined the party.", "chat &eYou left the party.");
        assertFalse(out.contains("[Open Player's PV]"), out);
    }

    @Test
    void hypixelProfileMenuButtonOpensTheViewerForThatPlayer() throws InterruptedException {
        // A container titled with another player's profile gets a "SkyMe /pv" button.
        String out = run("location SKYBLOCK hub", "container 6 Pal's Profile", "render");
        assertTrue(out.contains("[render]   SkyMe /pv"), out);
        // Pressing the button opens the viewer for Pal, whose lookup then fails like any other.
        out = runUntil("Couldn't find a player called Pal.", "press SkyMe /pv");
        assertTrue(out.contains("screen now dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen"), out);
        assertTrue(out.contains("[chat] [SkyMe] Couldn't find a player called Pal."), out);
        run("close");
    }

    @Test
    void farmingWeightLeavesOutTheCarrotsFromThreeHundredCrickets() {
        // Calling run first makes sure the shared launcher has started before profile viewer
        // classes are used directly.
        run("tick");
        // 300 crickets: 50 kills at 0, 50 at 489.75, 150 at 902.70 and 50 at 1,315.66 carrots give
        // 225,677, so 3,000,000 carrots are left, 10 weight.
        var member = JsonParser.parseString("{\"collection\": {\"CARROT_ITEM\": 3225677},"
                + " \"bestiary\": {\"kills\": {\"pest_cricket_1\": 300}}}").getAsJsonObject();
        // The same JSON object is passed as both members, and no text widget is given.
        var texts = new GardenTab(new PvContext(member, member, new UUID(0, 1), "Friend", null)).textsForTesting();
        assertTrue(texts.contains("Farming weight 10"), texts.toString());
    }

    @Test
    void networthShowsTheMuseumRowOnceTheMuseumIsAskedFor() {
        run("tick");
        JsonObject profile = new JsonObject();
        ProfileViewerTextWidget stats = new ProfileViewerTextWidget(profile, profile);
        HomeLive live = HomeLive.of(new PvContext(profile, profile, new UUID(0, 2), "Friend", stats));
        HomeNetworth networth = new HomeNetworth(profile, profile, stats, live);
        // Before the museum is requested, the networth page has no Museum row.
        assertFalse(networth.textsForTesting().stream().anyMatch(line -> line.startsWith("Museum ")));
        // Asking for the museum adds the row.
        live.request();
        // Loading or, with no server here, its error: either way the row carries the note.
        var texts = networth.textsForTesting();
        assertTrue(texts.stream().anyMatch(line -> line.startsWith("Museum ")), texts.toString());
    }
}
