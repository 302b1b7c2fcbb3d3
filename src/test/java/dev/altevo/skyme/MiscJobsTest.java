/*
 * Drives miscellaneous features, such as commands, party chat, sidebar and tab list readers, the
 * pickup log, warnings and the song pop-up, through the launcher's string script and checks the
 * returned output. Where the launcher does not apply a mixin, a test asks the feature's static
 * rule directly. Config fields are switched for a test and set back in finally blocks, and a party
 * join is followed by a leave line, since state carries over between tests. Some features wait
 * real time after joining a world, so those tests sleep past the delay.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.TpsCounter;
import dev.altevo.skyme.features.misc.hannimisc.HanniCommands;
import dev.altevo.skyme.features.misc.party.PartyCommands;
import dev.altevo.skyme.features.misc.spotify.SpotifyController;
import dev.altevo.skyme.features.misc.spotify.SpotifyCover;
import dev.altevo.skyme.features.misc.spotify.SpotifySource;
import dev.altevo.skyme.features.misc.spotify.SpotifyState;
import dev.altevo.skyme.features.misc.spotify.SpotifyToast;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** Misc jobs (commands, chat, sidebar, tab list, inventory), each driven from the launcher as a player would. */
class MiscJobsTest {
    @Test
    void tpsCommandAnswersOnHypixelAndInLimbo() {
        // On SkyBlock the command answers with a TPS line; in Limbo it answers N/A.
        assertTrue(run("location SKYBLOCK hub", "/tps").contains("[chat] [SkyMe] §e§eTPS: "));
        String out = run("location LIMBO limbo", "/tps");
        assertTrue(out.contains("TPS: §4N/A §7(Limbo)"), out);
    }

    @Test
    void tpsIsTheAverageTickGapCappedAndColoured() {
        // A 62.5 ms gap gives 1000 / 62.5 = 16.0, shown red; a 40 ms gap would give 25 but is
        // capped at 20.0.
        assertEquals("§eTPS: §c16.0", TpsCounter.tpsForTesting(62.5, 20));
        assertEquals("§eTPS: §220.0", TpsCounter.tpsForTesting(40, 20));
        // 19.8, just under the cap, gets §a, a different colour from the §2 of a full 20.0.
        assertEquals("§a", TpsCounter.color(19.8));
    }

    @Test
    void hurtCamKeysChangeTheMultiplier() {
        // The multiplier is rendered with two decimals.
        String out = run("key hurtcam.plus", "render");
        assertTrue(out.matches("(?s).*Hurt Cam multiplier: \\d+\\.\\d\\d.*"), out);
        // Pressing minus undoes the plus for later tests.
        run("key hurtcam.minus");
    }

    @Test
    void remainingBaitShowsWithALowBaitWarning() {
        // A rod in slot 0 and bait with 5 left in slot 8 bring up the low-bait warning.
        String out = run("location SKYBLOCK hub", "slot 0 fishing_rod &6Rod|&6&lLEGENDARY FISHING ROD",
                "slot 8 cod#FISH_BAIT &aFish Bait|&7Bait Remaining: 5", "tick 20", "render");
        assertTrue(out.contains("Low on bait: 5 left.") && out.contains("[render]   Low Bait"), out);
        run("slot 0 empty", "slot 8 empty", "tick 20");
    }

    @Test
    void viewRecipeCommandIsRewritten() {
        // The item argument is upper-cased before sending.
        String out = run("location SKYBLOCK hub", "/viewrecipe paper 1");
        assertTrue(out.contains("[sent] /viewrecipe PAPER 1"), out);
    }

    @Test
    void partyShortCommandsAndJoinShortcutsSendTheFullCommand() {
        // /pk with a name expands to a party kick, and /f7 to joining floor 7.
        String out = run("location SKYBLOCK hub", "/pk Bob", "/f7");
        assertTrue(out.contains("[sent] /party kick Bob"), out);
        assertTrue(out.contains("[sent] /joindungeon catacombs 7"), out);
    }

    @Test
    void partyMembersFromChatCompleteMemberCommands() {
        // Completion runs from the command dispatcher mixin, which the launcher does not apply,
        // so its handler's rule is asked directly once chat has built the party.
        run("location SKYBLOCK hub", "chat &eYou have joined &b[MVP&c+&b] Leader&e's party!", "chat &bAlex &ejoined the party.");
        try {
            // Suggestions filter on the typed prefix, so "a" matches only Alex.
            assertEquals(List.of("Alex"), PartyCommands.partyNameSuggestions("p kick a"));
            // An empty prefix lists every member, leader first.
            assertEquals(List.of("Leader", "Alex"), PartyCommands.partyNameSuggestions("pt "));
            // A command that is not a party command gets null, not an empty list.
            assertNull(PartyCommands.partyNameSuggestions("warp a"));
        } finally {
            run("chat &eYou left the party.");
        }
    }

    @Test
    void partyKickCompletesThePartyMembersInTheCommandTree() {
        // The command tree completes it when the party short commands are off; asked directly, as above.
        run("location SKYBLOCK hub", "chat &eYou have joined &b[MVP&c+&b] Leader&e's party!", "chat &bAlex &ejoined the party.");
        try {
            // The same party, asked through the full /party kick path.
            assertEquals(List.of("Alex"), HanniCommands.suggestions("/party kick a"));
        } finally {
            run("chat &eYou left the party.");
        }
    }

    @Test
    void rareSeaCreatureIsAnnouncedToTheParty() {
        // Outside a party the sea creature line sends nothing.
        String out = run("location SKYBLOCK hub", "chat &cThe Water Hydra has come to test your strength.");
        assertFalse(out.contains("[sent]"), out);
        // Inside a party the same line sends a party-chat announcement; the leave line resets the
        // party afterwards.
        out = run("chat &eYou have joined &b[MVP&c+&b] Leader&e's party!", "chat &cThe Water Hydra has come to test your strength.",
                "tick 20", "chat &eYou left the party.");
        assertTrue(out.contains("[sent] /pc Reeled in a Water Hydra!"), out);
    }

    @Test
    void bareAcceptTakesTheLastInvite() {
        // With no invite received, a bare accept is refused without sending.
        String out = run("location SKYBLOCK hub", "/p accept");
        assertTrue(out.contains("No party invite to accept.") && !out.contains("[sent]"), out);
        // The invite line supplies the inviter's name, which the bare accept fills in.
        out = run("chat &9&m-----&r&b[MVP&c+&b] Friend &ehas invited you to join their party!", "/p accept");
        assertTrue(out.contains("[sent] /party accept Friend"), out);
    }

    @Test
    void katUpgradeShowsInTheReminderCenter() {
        // The first line gives the pet and the rarity, the second the wait, shown as 2d.
        String out = run("location SKYBLOCK hub", "chat &e[NPC] Kat&f: I'll get your Tiger upgraded to RARE in no time!",
                "chat &e[NPC] Kat&f: Come back in 2 days and 3 hours!", "tick 20", "render");
        assertTrue(out.contains("§dKat: §9Tiger §b2d"), out);
    }

    @Test
    void slayerProgressPast85PercentWarnsOfTheBoss() {
        // 1190 of 1400 is exactly 85%, which must not warn.
        String out = run("location SKYBLOCK combat_1", "sidebar SKYBLOCK|Slayer Quest|1190/1400 Combat XP", "tick 10", "render");
        assertFalse(out.contains("Boss Approaching"), out);
        // 13k of 15k is about 86.7%, past the mark, with k read as thousands.
        out = run("sidebar SKYBLOCK|Slayer Quest|13k/15k Combat XP", "tick 10", "render");
        assertTrue(out.contains("Boss Approaching"), out);
        // Replaces the sidebar so that no slayer quest is left.
        run("sidebar SKYBLOCK|Purse: 0");
    }

    @Test
    void pickupLogListsItemsThatEnterTheInventory() throws InterruptedException {
        run("location SKYBLOCK hub", "tick 10");
        // The log waits three seconds after joining a world before it compares inventories.
        Thread.sleep(3100);
        // Five diamonds entering slot 3 after the delay are listed.
        String out = run("tick 10", "slot 3 diamond*5 &aDiamond", "tick 10", "render");
        assertTrue(out.contains("+ 5x") && out.contains("Diamond"), out);
        run("slot 3 empty", "tick 10");
    }

    @Test
    void godPotionAndCookieTimesAreReadFromTheTabList() {
        // Tab list lines are split on |, and the God Potion and Cookie Buff times are read from
        // them.
        String out = run("location SKYBLOCK hub", "tablist &aGod Potion: &f23h 15m|&dCookie Buff: &f3d 4h", "tick 40", "render");
        assertTrue(out.contains("§cGod Potion §a✔ 23h"), out);
        assertTrue(out.contains("§6Booster Cookie §a✔ 3d"), out);
        // An empty tab list clears the readings.
        run("tablist ");
    }

    @Test
    void backupsScreenListsTheBackupMadeAtStart() {
        String out = run("/skyme backups", "tick", "render");
        assertTrue(out.contains("No presets yet") && out.contains("Restore") && out.contains("Delete"), out);
        run("close");
    }

    @Test
    void bareStorageCommandFallsBackToItsOwnSlashedCommandOnce() {
        run("location SKYBLOCK hub");
        // With openLastStorage on and the fallback set to /ec itself, the command is sent on as
        // /ec.
        var lastStorage = SkyMeConfigManager.get().misc.commands.lastStorage;
        lastStorage.openLastStorage = true;
        lastStorage.fallbackCommand = "/ec";
        try {
            String out = run("/ec");
            assertTrue(out.contains("[sent] /ec"), out);
        } finally {
            lastStorage.openLastStorage = false;
            lastStorage.fallbackCommand = "ec 1";
        }
    }

    @Test
    void repeatedFullInventoryWarningStopsWhenTurnedOffAndStartsAgainWhenOn() throws InterruptedException {
        List<String> fill = new ArrayList<>();
        List<String> empty = new ArrayList<>();
        // Builds fill and clear commands for slots 0 to 35 except slot 8, 35 slots in all.
        for (int i = 0; i < 36; i++) {
            if (i == 8) continue;
            fill.add("slot " + i + " diamond");
            empty.add("slot " + i + " empty");
        }
        // The warning waits three seconds after joining a world.
        run("location SKYBLOCK hub");
        Thread.sleep(3100);
        var warnings = SkyMeConfigManager.get().misc.warnings;
        warnings.repeatingFullInventoryWarning = true;
        try {
            String sound = "[sound] minecraft:entity.experience_orb.pickup";
            run(fill.toArray(String[]::new));
            String out = run("tick 20");
            assertTrue(out.contains(sound), out);
            // With the warning off, neither the first sound nor the repeat 220 ticks later plays.
            warnings.fullInventoryWarning = false;
            out = run("tick 20", "tick 220");
            assertFalse(out.contains(sound), out);
            // Turned back on, the warning shows again and its repeat follows ten seconds later.
            warnings.fullInventoryWarning = true;
            out = run("tick 20", "tick 220");
            // Two sounds: the warning itself and its repeat.
            assertEquals(2, out.lines().filter(line -> line.startsWith(sound)).count(), out);
        } finally {
            warnings.fullInventoryWarning = true;
            warnings.repeatingFullInventoryWarning = false;
            run(empty.toArray(String[]::new));
            run("tick 20", "tick 220");
        }
    }

    @Test
    void newSpotifySessionPopsItsFirstTrack() throws InterruptedException {
        // The controller takes an injected source in tests; what it reports is switched between ticks.
        SpotifyState[] reading = {SpotifyState.parse(JsonParser.parseString("{\"session\":true,\"title\":\"A\",\"status\":4}").getAsJsonObject(), 0)};
        SpotifyController.useSourceForTesting(new SpotifySource() {
            @Override public SpotifyState state() { return reading[0]; }
            @Override public SpotifyCover.Image cover() { return null; }
            @Override public void send(String verb) { }
            @Override public void tick(boolean warm, boolean viewing) { }
            @Override public void shutdown() { }
        });
        var spotify = SkyMeConfigManager.get().misc.spotify;
        var toasts = Minecraft.getInstance().gui.toastManager().toasts();
        spotify.songPopup = true;
        try {
            // A session with track A, then no session, then a new one with track B, so B is the
            // first track of a new session.
            run("tick");
            reading[0] = SpotifyState.NO_SESSION;
            run("tick");
            reading[0] = SpotifyState.parse(JsonParser.parseString("{\"session\":true,\"title\":\"B\",\"status\":4}").getAsJsonObject(), 0);
            run("tick");
            // Without a new cover the pop-up waits 700 ms for one before showing anyway.
            Thread.sleep(750);
            run("tick");
            assertTrue(toasts.stream().anyMatch(toast -> toast instanceof SpotifyToast), toasts.toString());
        } finally {
            spotify.songPopup = false;
            // Removes the pop-up and clears the injected source so later tests start without them.
            toasts.removeIf(toast -> toast instanceof SpotifyToast);
            SpotifyController.useSourceForTesting(null);
        }
    }
}
