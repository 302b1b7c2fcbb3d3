/*
 * Runs end-to-end checks of dungeon, Kuudra, slayer, combat and Crimson Isle features through
 * LauncherRun.run. Each call feeds scripted commands such as location, chat, sidebar, tick,
 * render, click and close to the launcher and returns its output. Assertions search that text for
 * markers like "[sent]", "[render]", "[chat]" and "[screen]". Client, config and screen state
 * persist from one run to the next, so many tests end with commands that clear the sidebar, tab
 * list or open screen. Tests that change settings put them back in finally blocks.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.config.SafetySwitch;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.containers.partyfinder.PartyFinderScreen;
import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.features.dungeons.termsim.MelodySim;
import dev.altevo.skyme.features.dungeons.termsim.StartScreen;
import dev.altevo.skyme.features.dungeons.termsim.StartsWithSim;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShContainerOverlays;
import dev.altevo.skyme.mixin.misc.tablist.CompactTabListOverlayAccessor;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Jobs of the dungeons, dungeon map, dungeon chat, Kuudra, slayer, combat and Crimson Isle parts, driven from the launcher. */
class DungeonsJobsTest {
    /**
     * As party leader, "!f4" in party chat sends a join command for floor four; after "party
     * member", "!m7" sends none.
     */
    @Test
    void partyQueueCommandMakesTheLeaderJoinTheFloor() {
        // The option is off, behind the safety switch, until the player turns both in the own-risk settings.
        SafetySwitch.turnOff();
        SkyMeConfigManager.get().dungeons.partyQueueCommands = true;
        try {
            String out = run("location SKYBLOCK dungeon_hub", "chat &9Party &8> &b[MVP&c+&b] Friend&f: !f4", "party leader", "tick 20");
            assertTrue(out.contains("[sent] /joininstance CATACOMBS_FLOOR_FOUR"), out);
            // Same party chat form as before; only the player's leader role has changed, so any
            // join sent here would be wrong.
            out = run("chat &9Party &8> &b[MVP&c+&b] Friend&f: !m7", "party member");
            assertFalse(out.contains("[sent] /joininstance"), out);
        } finally {
            // In finally, so a failed assertion still leaves the safety switch on for the other
            // tests.
            SafetySwitch.turnOn();
        }
    }

    @Test
    void terminalSimulatorOpensTheStartScreenOrTheNamedTerminal() {
        // The screen command prints the class of the open screen, so a bare /termsim is expected
        // to open the start screen.
        assertTrue(run("/termsim", "tick", "screen").contains("[screen] dev.altevo.skyme.features.dungeons.termsim.StartScreen"));
        // Closes the simulator so the next run starts with no screen open.
        run("close");
        String out = run("/termsim panes", "tick", "screen");
        assertTrue(out.contains("[screen] dev.altevo.skyme.features.dungeons.termsim.PanesSim"), out);
        run("close");
    }

    @Test
    void dungeonWaypointsCommandListsPacksAndSetsTheType() {
        // /dwp lists the packs; the second command switches the waypoint type to secret.
        String out = run("location SKYBLOCK dungeon", "/dwp", "/skyme dungeonwaypoints type secret");
        assertTrue(out.contains("Dungeon waypoint packs (shown, edited):") && out.contains("default (0 waypoints)"), out);
        assertTrue(out.contains("Waypoint type changed to:"), out);
        // Sets the type back to none so later tests do not see secret waypoints.
        run("/skyme dungeonwaypoints type none");
    }

    @Test
    void secretRoutesCommandReportsTheRecordedRooms() {
        // Nothing is recorded in the test profile, so zero rooms are expected.
        String out = run("location SKYBLOCK dungeon", "/skyme routes");
        assertTrue(out.contains("Secret routes: 0 rooms recorded"), out);
    }

    @Test
    void keyObtainedShowsATitle() {
        // The title appears only in render output, so a tick and a render follow the chat line.
        String out = run("location SKYBLOCK dungeon", "chat [VIP] Someone has obtained Wither Key!", "tick", "render");
        assertTrue(out.contains("Someone received a Wither Key!"), out);
    }

    @Test
    void terminalTrackerSumsUpWhenTheCoreOpens() {
        // One terminal and one lever by the same player are tallied; the Core opening prints that
        // player's totals, with zero devices.
        String out = run("location SKYBLOCK dungeon", "chat Tracked completed a terminal! (3/7)", "chat Tracked activated a lever! (1/2)",
                "chat The Core entrance is opening!");
        assertTrue(out.contains("Tracked §7completed §f1 §7terms, §f0 §7devices, and §f1 §7levers!"), out);
    }

    @Test
    void threeWeirdosNamesTheHonestOne() {
        // Baxter's "not in my chest" line marks him as the honest one, so his chest is named.
        String out = run("location SKYBLOCK dungeon", "chat [NPC] Baxter: The reward is not in my chest!");
        assertTrue(out.contains("Three Weirdos: open Baxter's chest!"), out);
        // Hope's claim does not mark Hope as honest, so no Three Weirdos message is expected.
        assertFalse(run("chat [NPC] Hope: The reward is in my chest!").contains("Three Weirdos"));
    }

    @Test
    void triviaTicksTheRightAnswer() {
        // The question is followed by its options; only ⓐ Stalker is expected to get the tick.
        String out = run("location SKYBLOCK dungeon", "chat      What is the status of The Watcher?", "chat      ⓐ Stalker", "chat      ⓑ Professor");
        assertTrue(out.contains("ⓐ Stalker ✔") && out.contains("ⓑ Professor") && !out.contains("ⓑ Professor ✔"), out);
        // The solved message ends the puzzle, so no trivia state is left for later tests.
        run("chat PUZZLE SOLVED! Someone answered Oruo the Omniscient's questions correctly!");
    }

    @Test
    void secretsAreCutFromTheActionBarIntoTheHud() {
        // The "5/10 Secrets" segment is cut from the action bar, leaving health and mana, and its
        // count is drawn on the HUD instead.
        String out = run("location SKYBLOCK dungeon", "actionbar §c100/100❤     §75/10 Secrets     §b50/50✎", "tick 2", "render");
        assertTrue(out.contains("[actionbar] §c100/100❤     §b50/50✎") && out.contains("[render]   5/10"), out);
    }

    @Test
    void duplicateClassBeforeTheRunShowsATitle() {
        // The launcher applies no mixins, so the tab order accessor the mod sorts with is not there;
        // the tab list the launcher set is handed over as the stand-in's overlay lists it.
        // The alert is for the wait before the run: any run an earlier line started is completed first.
        run("location SKYBLOCK dungeon", "sidebar SKYBLOCK|&7⏣ &cThe Catacombs &7(F7)", "tick 25", "chat &r        The Catacombs - Floor VII",
                "sidebar ", "tablist &bParty (2)|[12] Player (Mage XX)|[30] Friend (Mage XL)");
        // Pins the launcher's tab list entries, read through the overlay accessor, so the class
        // check sees Friend's Mage.
        DungeonsTabList.pinForTesting(((CompactTabListOverlayAccessor) Minecraft.getInstance().gui.hud.getTabList()).skyme$getPlayerInfos());
        try {
            String out = run("tick 20", "render");
            assertTrue(out.contains("Duplicate class Mage! Also taken by Friend"), out);
        } finally {
            // Unpins and empties the tab list in finally, so later tests start from a clean tab
            // list.
            DungeonsTabList.pinForTesting(null);
            run("tablist ");
        }
    }

    @Test
    void fragRunAndScoreHudsStartWithMortOnFloorSeven() {
        // Mort's line marks the run start on an F7 sidebar; the Frag Runs HUD and the score line
        // should then render.
        String out = run("location SKYBLOCK dungeon", "sidebar SKYBLOCK|&7⏣ &cThe Catacombs &7(F7)", "tick 25",
                "chat [NPC] Mort: Here, I found this map when I first entered the dungeon.", "tick 25", "render");
        assertTrue(out.contains("[render]   Frag Runs") && out.contains("[render]   §7Current"), out);
        assertTrue(out.contains("§7Score: §f"), out);
        // The floor line ends the run and the empty sidebar clears the location for later tests.
        run("chat &r        The Catacombs - Floor VII", "sidebar ");
    }

    @Test
    void fivePuzzleRunWarnsOnceOfAPossibleTrinity() {
        // A five-puzzle tab list on F5 triggers the Trinity hint once the run starts.
        String out = run("location SKYBLOCK dungeon", "tablist &e&lParty &f(5)|&b&lPuzzles: &f(5)", "sidebar SKYBLOCK|&7⏣ &cThe Catacombs &7(F5)", "tick 25",
                "chat [NPC] Mort: Here, I found this map when I first entered the dungeon.", "tick", "render");
        assertTrue(out.contains("[render]   §dPossible Trinity"), out);
        // Equal first and last positions mean the chat warning does not appear twice.
        assertTrue(out.indexOf("watch out for possible Trinity room!") == out.lastIndexOf("watch out for possible Trinity room!"), out);
        run("chat &r        The Catacombs - Floor V", "tablist ", "sidebar ");
    }

    @Test
    void ownDeathGivesARecap() {
        // The player's own death line produces a chat recap and a Death Recap HUD.
        String out = run("location SKYBLOCK dungeon", "chat &r ☠ You were killed by Zombie.", "tick 2", "render");
        assertTrue(out.contains("Death recap§7: Killed by Zombie"), out);
        assertTrue(out.contains("[render]   ☠ Death Recap") && out.contains("[render]   Killed by Zombie"), out);
    }

    @Test
    void skyblockXpIsCopiedToChat() {
        // Only the SkyBlock XP segment of the action bar is copied to chat, with the mod's prefix.
        String out = run("location SKYBLOCK hub", "actionbar §c100/100❤   §b+5 SkyBlock XP §7(Accessory Bag)§b (12/100)   §b50/50✎");
        assertTrue(out.contains("[chat] [SkyMe] §e§b+5 SkyBlock XP §7(Accessory Bag)§b (12/100)"), out);
    }

    @Test
    void slayerQuestTimeIsToldOnCompletion() {
        // The five ticks between start and completion give the elapsed time that is reported.
        String out = run("location SKYBLOCK hub", "chat  SLAYER QUEST STARTED!", "tick 5", "chat  SLAYER QUEST COMPLETE!");
        assertTrue(out.contains("Slayer quest done in"), out);
    }

    @Test
    void kuudraSupplyLineTellsTheTime() {
        // Elle's fish-up line starts the supply timer; the later recovery is reported with its
        // time.
        String out = run("location SKYBLOCK kuudra", "chat [NPC] Elle: Okay adventurers, I will go and fish up Kuudra!", "tick 20",
                "chat Friend recovered one of Elle's supplies! (2/6)");
        assertTrue(out.contains("Friend §a§lrecovered a supply in"), out);
    }

    @Test
    void kuudraSplitsAreTimedForTheTierOnTheSidebar() {
        // The sidebar tier (T5) names the Kuudra split HUD; Elle's supplies line closes the supply
        // phase and reports its time.
        String out = run("location SKYBLOCK kuudra", "sidebar SKYBLOCK|&7⏣ &cKuudra's Hollow &8(T5)", "tick 25", "chat Starting in 1 second.",
                "chat [NPC] Elle: Okay adventurers, I will go and fish up Kuudra!", "tick 5", "chat [NPC] Elle: OMG! Great work collecting my supplies!",
                "tick", "render");
        assertTrue(out.contains("§2Supplies §7took"), out);
        assertTrue(out.contains("§c§lKuudra T5") && out.contains("[render]   §bBuild"), out);
        // Moves the sidebar back to the hub with ticks so it is read again and the Kuudra state
        // ends.
        run("sidebar SKYBLOCK|&7⏣ &bHub", "tick 25");
    }

    @Test
    void skyMallNewsIsHiddenOffTheMiningIslands() {
        // On the hub the Sky Mall news is hidden, and the launcher reports the hidden message.
        assertTrue(run("location SKYBLOCK hub", "chat §bNew day! §r§eYour §r§2Sky Mall §r§ebuff changed!").contains("the mod hid the message"));
    }

    @Test
    void crimsonDailyBoardShowsOnlyOnTheCrimsonIsle() {
        // The board renders on the Crimson Isle and not on the hub.
        assertTrue(run("location SKYBLOCK crimson_isle", "tick 25", "render").contains("§c§lCrimson Daily"));
        assertFalse(run("location SKYBLOCK hub", "tick 25", "render").contains("Crimson Daily"));
    }

    @Test
    void slayerHudShowsTheQuestFromTheSidebar() {
        // The sidebar's quest lines are parsed into the slayer HUD; "Revenant Horror IV" shows as
        // Revenant with tier IV.
        String out = run("location SKYBLOCK hub", "sidebar SKYBLOCK|&7⏣ &bHub|Slayer Quest|&cRevenant Horror IV|&7(&e100&7/&c2,400&7) Combat XP",
                "tick 25", "render");
        assertTrue(out.contains("§cRevenant §fIV"), out);
        run("sidebar SKYBLOCK|&7⏣ &bHub", "tick 25");
    }

    @Test
    void blazeDaggerAttunementIsShownDuringTheBoss() {
        // With an Inferno Demonlord boss on the sidebar, the attunement named in chat is drawn on
        // the HUD.
        String out = run("location SKYBLOCK crimson_isle", "sidebar SKYBLOCK|&7⏣ &cBlazing Volcano|Slayer Quest|&cInferno Demonlord IV|Slay the boss!",
                "tick 25", "chat Strike using the &6AURIC &fattunement on your dagger!", "tick", "render");
        assertTrue(out.contains("[render]   AURIC"), out);
        run("sidebar SKYBLOCK|&7⏣ &bHub", "tick 25");
    }

    @Test
    void dragonProfitTrackerResetAsksToConfirm() {
        // The reset command only asks for a confirming click; it resets nothing yet.
        String out = run("/skymeresetdragonprofittracker");
        assertTrue(out.contains("reset your total Dragon Profit Tracker? Click here to confirm."), out);
    }

    @Test
    void pabloAsksForAFlowerFromTheSacks() {
        // Pablo's request names a flower, which the mod offers to take from sacks.
        String out = run("location SKYBLOCK crimson_isle", "chat [NPC] Pablo: Are you available? I desperately need a Flaming Heart today.", "tick 2");
        assertTrue(out.contains("Flaming Heart from sacks!"), out);
    }

    @Test
    void removedDeployableShowsATitle() {
        // A removal line for a deployable gives a title naming it.
        String out = run("location SKYBLOCK hub", "chat Your previous Radiant Power Orb was removed!", "tick", "render");
        assertTrue(out.contains("Removed: Radiant Power Orb"), out);
    }

    @Test
    void terminalHudKeepsAGateDestroyedBeforeTheSectionsLastTask() {
        // The gate falls before the section's last lever (2/2), and the HUD should still show it
        // as destroyed.
        run("location SKYBLOCK dungeon", "chat [BOSS] Goldor: Who dares trespass into my domain?", "chat Friend activated a terminal! (1/2)",
                "chat The gate has been destroyed!", "chat Buddy activated a lever! (2/2)");
        // Rendered before the Core opening, which ends the phase; that line is run before
        // asserting so no state is left even if the check fails.
        String out = run("render");
        run("chat The Core entrance is opening!");
        assertTrue(out.contains("Goldor Tasks") && out.contains("Destroyed"), out);
    }

    @Test
    void melodySimulatorMovesTheBottomMarkerWithTheTarget() {
        // Copies the saved personal bests so the simulator's runs can be undone afterwards.
        Map<String, Float> pbs = new HashMap<>(SkyMeConfigManager.get().dungeonsExtra.terminalSimulator.pbs);
        try {
            MelodySim sim = null;
            int before = 0;
            int magenta = 0;
            // The new target column is drawn at random; the click is tried again until it moves.
            for (int tries = 0; tries < 50 && magenta == before; tries++) {
                run("/termsim melody 0", "tick");
                sim = (MelodySim) Minecraft.getInstance().gui.screen();
                before = sim.stateForTesting()[0];
                sim.alignForTesting();
                run("click 16");
                magenta = sim.stateForTesting()[0];
            }
            // Fifth row (index 4) at the magenta column; column 3 gives slot 39.
            ItemStack bottom = sim.getMenu().slots.get(4 * 9 + magenta).getItem();
            assertTrue(bottom.is(Items.STAINED_GLASS_PANE.pick(DyeColor.MAGENTA)), bottom.toString());
        } finally {
            closeAndRestoreSimulatorBests(pbs);
        }
    }

    /** Closes the simulator and puts back the personal bests it may have recorded. */
    private static void closeAndRestoreSimulatorBests(Map<String, Float> pbs) {
        // Closes first so the simulator cannot record a best after the bests are restored.
        run("close");
        SkyMeConfigManager.get().dungeonsExtra.terminalSimulator.pbs.clear();
        SkyMeConfigManager.get().dungeonsExtra.terminalSimulator.pbs.putAll(pbs);
        // Writes the restored bests to the saved config as well as to memory.
        SkyMeConfigManager.save();
    }

    @Test
    void startsWithSimulatorFinishesOnLetterBDespiteTheBlackPanes() {
        Map<String, Float> pbs = new HashMap<>(SkyMeConfigManager.get().dungeonsExtra.terminalSimulator.pbs);
        try {
            // The letter is drawn at random; about one draw in ten is B.
            for (int tries = 0; tries < 500 && !(Minecraft.getInstance().gui.screen() instanceof StartsWithSim sim
                    && sim.getTitle().getString().endsWith("'B'?")); tries++) {
                run("/termsim starts_with 0", "tick");
            }
            AbstractContainerScreen<?> sim = (AbstractContainerScreen<?>) Minecraft.getInstance().gui.screen();
            assertTrue(sim.getTitle().getString().endsWith("'B'?"), sim.getTitle().getString());
            // The first 45 slots are the playing grid; every item whose registry path starts with
            // b is clicked.
            for (int slot = 0; slot < 45; slot++) {
                ItemStack stack = sim.getMenu().slots.get(slot).getItem();
                // Black panes are excluded by hand because their registry path also begins with b.
                if (!stack.is(Items.STAINED_GLASS_PANE.pick(DyeColor.BLACK)) && BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().startsWith("b")) {
                    run("click " + slot);
                }
            }
            // Back on the start screen means the terminal counted as finished.
            assertTrue(Minecraft.getInstance().gui.screen() instanceof StartScreen, String.valueOf(Minecraft.getInstance().gui.screen()));
        } finally {
            closeAndRestoreSimulatorBests(pbs);
        }
    }

    @Test
    void partyFinderClickInTheSearchFieldJoinsNoPartyScrolledUnderIt() {
        run("location SKYBLOCK dungeon_hub", "container 6 Party Finder");
        // Fills slots 10 to 43 with party heads so scrolling has entries to move under the search
        // field.
        for (int slot = 10; slot < 44; slot++) run("slot " + slot + " player_head &bLeader" + slot + "'s Party|&7Floor: Floor VII");
        // The game's screen factory, patched by a mixin the launcher does not apply, puts the finder in place of the chest.
        Minecraft client = Minecraft.getInstance();
        AbstractContainerScreen<?> chest = (AbstractContainerScreen<?>) client.gui.screen();
        // Builds the finder on the chest's menu and title, then puts it in place of the chest.
        PartyFinderScreen finder = new PartyFinderScreen((ChestMenu) chest.getMenu(), client.player.getInventory(), chest.getTitle());
        client.gui.setScreen(finder);
        run("tick");
        // Scrolls by one step so party entries move under the search field.
        finder.mouseScrolled(0, 0, 0, -1);
        // Pressing Search must report the press and send no slot click to a party beneath it.
        String out = run("press Search");
        run("close");
        assertTrue(out.contains("pressed 'Search'") && !out.contains("[click]"), out);
    }

    @Test
    void croesusWarnsOnceOfSixtyRunsSpreadOverItsPages() {
        // The mixins that draw the chest and pass on its clicks are not applied; the test calls what they call.
        Minecraft client = Minecraft.getInstance();
        StringBuilder out = new StringBuilder();
        // Run counts per page: totals reach 28, 56, then 60, so the limit is reached only on the
        // last page.
        int[] pages = {28, 28, 4};
        for (int page = 0; page < pages.length; page++) {
            // Each page is a new Croesus container with the Next Page arrow in slot 53, as paging
            // opens a new screen.
            out.append(run("container 6 Croesus", "slot 53 arrow Next Page"));
            // Every run is an unopened Floor VII run, so each one counts toward the total.
            for (int slot = 0; slot < pages[page]; slot++) run("slot " + slot + " player_head The Catacombs - Floor VII|No chests opened yet");
            AbstractContainerScreen<?> croesus = (AbstractContainerScreen<?>) client.gui.screen();
            ShContainerOverlays.extractBackground(new GuiGraphicsExtractor(client, -1, -1), croesus);
            // Next Page is clicked on every page but the last, so the next container counts as a
            // page change rather than a new visit.
            if (page < pages.length - 1) ShContainerOverlays.onSlotClick(croesus.getMenu().slots.get(53), 53);
        }
        // Closing without paging ends the visit; its output is kept in case a warning comes out
        // then.
        out.append(run("close"));
        // The warning must appear exactly once across all pages and the close.
        assertTrue(out.indexOf("Croesus holds 60 runs") >= 0 && out.indexOf("Croesus holds 60 runs") == out.lastIndexOf("Croesus holds 60 runs"), out.toString());
    }
}
