/*
 * Drives mining, Scatha and animation-scene features through the shared LauncherRun by typing the
 * lines a player's game would produce, then searches the returned output. The launcher is shared,
 * so state outlives a test: tests that read render output first clear scenes with stopScenes, and
 * many reset what they changed (sidebar, tab list, spawned entities, config flags) so later tests
 * start clean. Spawned entities are found again through the id in the launcher's "[launcher]
 * entity N armor_stand" echo. Where a feature measures wall-clock time, the test sleeps before the
 * next tick.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.superanimations.Ledger;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Mining, Scatha and Super Animations jobs, driven from the launcher as a player would. */
class MiningJobsTest {
    private static final String SKIP = "key key.skyme.superAnimations.skip";

    /** Stops the playing scene and the (up to three) queued ones, which would hide the HUD. */
    private static void stopScenes() {
        // Four presses cover the playing scene plus up to three queued ones.
        run(SKIP, SKIP, SKIP, SKIP);
    }

    /** The text a render drew, one drawn string after another (scenes draw titles letter by letter). */
    private static String drawn(String out) {
        // "[render]" is eight characters and is followed by three spaces, so substring(11) strips
        // the prefix. Joining with no separator rebuilds titles drawn one letter per line: lines
        // "L", "I", "V", "E" give "LIVE".
        return out.lines().filter(line -> line.startsWith("[render]   ")).map(line -> line.substring(11)).collect(Collectors.joining());
    }

    @Test
    void commissionCompleteShowsATitle() {
        stopScenes();
        // The location comes before the chat line, so the commission message is read while on
        // mining_3; the final render draws the title.
        String out = run("location SKYBLOCK mining_3",
                "chat &6&lTREASURE HOARDER &eCommission Complete! Visit the King to claim your rewards!", "render");
        // The commission name from the colour-coded chat shows in title case: "TREASURE HOARDER"
        // becomes "Treasure Hoarder".
        assertTrue(out.contains("[render]   Treasure Hoarder"), out);
    }

    @Test
    void kingYolkarAskingForAnEggOffersTheBazaar() {
        // The Bazaar offer is checked after twenty ticks have run, not straight after the chat
        // line.
        String out = run("location SKYBLOCK crystal_hollows", "chat [NPC] King Yolkar: Bring me a Goblin Egg, human!", "tick 20");
        assertTrue(out.contains("[SkyMe] Buy a Goblin Egg on the Bazaar"), out);
    }

    @Test
    void professorRobotsMissingPartsOfferTheApparatus() throws InterruptedException {
        String out = run("location SKYBLOCK crystal_hollows", "chat [NPC] Professor Robot: You are still missing components:",
                "chat   Synthetic Heart", "chat   FTX 3070");
        // The offer waits until no part line came for 100 ms.
        Thread.sleep(150);
        // Appended because run resets its buffer on each call; the offer is printed by this later
        // batch.
        out += run("tick 3");
        assertTrue(out.contains("[SkyMe] Or buy a Precursor Apparatus instead"), out);
    }

    @Test
    void pickobulusCooldownFromChatShowsOnTheHud() {
        stopScenes();
        String out = run("location SKYBLOCK mining_3", "chat Pickobulus is now available!", "chat Your pickaxe ability is on cooldown for 40s.",
                "render");
        // Either 40 or 39 passes, because a second can tick over between the cooldown line and the
        // render. (?s) lets .* cross line breaks.
        assertTrue(out.matches("(?s).*Pickobulus: (40|39)s.*"), out);
        // The "now available" line returns the HUD to Ready.
        out = run("chat Pickobulus is now available!", "render");
        assertTrue(out.contains("Pickobulus: Ready"), out);
    }

    @Test
    void pickobulusHudCanHideWhileOnCooldown() {
        stopScenes();
        // The config is one shared object, so the finally block puts the flag back for the tests
        // that follow.
        SkyMeConfigManager.get().mining.pickobulusHelper.hideHudOnCooldown = true;
        try {
            String out = run("location SKYBLOCK mining_3", "chat Pickobulus is now available!", "chat Your pickaxe ability is on cooldown for 40s.",
                    "render");
            assertFalse(out.matches("(?s).*Pickobulus: (40|39)s.*"), out);
        } finally {
            SkyMeConfigManager.get().mining.pickobulusHelper.hideHudOnCooldown = false;
        }
    }

    @Test
    void dwarvenCoordinatesInChatOfferTheMinesPlaces() {
        String out = run("location SKYBLOCK mining_3", "chat X: 134, Y: 193, Z: 200");
        // Only the start of the mark prompt and one place button are checked, not the whole list
        // of places.
        assertTrue(out.contains("Mark 134 193 200 as: [") && out.contains("[Base Camp]"), out);
    }

    @Test
    void miningWaypointsCommandAddsAndRemoves() {
        String out = run("location SKYBLOCK mining_3", "/skyme miningWaypoints add 1 2 3 Home Base", "/skyme miningWaypoints remove Home Base",
                "/skyme miningWaypoints remove Home Base");
        assertTrue(out.contains("Added a waypoint for Home Base at 1, 2, 3"), out);
        assertTrue(out.contains("Removed: Home Base") && out.contains("No waypoint by that name"), out);
    }

    @Test
    void badSignalRedialsTheLastContact() {
        // The poor-signal line after "Calling Mismyla" makes the feature send /call with that same
        // name; it is looked for after forty ticks.
        String out = run("location SKYBLOCK mining_3", "chat ✆ Calling Mismyla...", "chat ✆ The area around you has poor signal.", "tick 40");
        assertTrue(out.contains("[sent] /call Mismyla"), out);
    }

    @Test
    void fossilMuncherHintIsAnswered() {
        String out = run("location SKYBLOCK mining_3", "chat [NPC] Fossil Muncher: Bring me something shaped like a spiral!");
        assertTrue(out.contains("[SkyMe] The Fossil Muncher wants: Helix Fossil"), out);
        // A Fossil Muncher line with no shape hint gets no "wants:" answer.
        assertFalse(run("chat [NPC] Fossil Muncher: Hello there!").contains("wants:"));
    }

    @Test
    void crystalsPlacesCommandMarksAndRemovesAPlace() {
        String out = run("location SKYBLOCK crystal_hollows", "tick", "/skyme crystalsPlaces add 300 100 400 Jungle Temple",
                "/skyme crystalsPlaces remove Jungle Temple");
        assertTrue(out.contains("Added a waypoint for Jungle Temple at 300, 100, 400") && out.contains("Removed: Jungle Temple"), out);
        // A name that is no Crystal Hollows place marks nothing.
        assertTrue(run("/skyme crystalsPlaces add 1 2 3 Nowhere").contains("-> 0"));
    }

    @Test
    void missingCorpseKeyOffersToCallMismyla() {
        String out = run("location SKYBLOCK mineshaft", "chat You don't have a Tungsten Key to open this corpse!");
        assertTrue(out.contains("[SkyMe] Click to call Mismyla for corpse keys"), out);
    }

    @Test
    void commissionRouteListsTheTabListCommissions() {
        stopScenes();
        // Tab-list lines are separated by "|". The Commissions header is followed by one line per
        // commission, at 0% and 50%.
        String out = run("location SKYBLOCK mining_3", "tablist &3&lCommissions:| &fGoblin Slayer: &c0%| &fMithril Miner: &a50%",
                "tick 21", "render");
        assertTrue(out.contains("Commission Route") && out.contains("Mithril Miner") && out.contains("Goblin Slayer"), out);
        // Clears the tab list so later tests see no commissions.
        run("tablist ", "tick");
    }

    @Test
    void mineshaftColdRisingEstimatesTheCaveIn() throws InterruptedException {
        stopScenes();
        // The first cold reading is -5; the second, about a second later, is -15.
        run("location SKYBLOCK mineshaft", "sidebar SKYBLOCK|&7⏣ &bGlacite Mineshafts|&fCold: &b-5❄", "tick 5");
        Thread.sleep(1000);
        // Cold rises by 10 in roughly a second, which is enough change for the HUD to show time
        // spent and a cave-in estimate.
        String out = run("sidebar SKYBLOCK|&7⏣ &bGlacite Mineshafts|&fCold: &b-15❄", "tick 5", "render");
        assertTrue(out.contains("In mineshaft: ") && out.contains("Cave-in in: "), out);
        // Clears the sidebar so the cold reading does not follow into other tests.
        run("sidebar ");
    }

    @Test
    void rareCorpseInSightShowsItsTitle() {
        stopScenes();
        // The tab list names a Vanguard corpse as not looted. An armor stand holding paper tagged
        // VANGUARD_HELMET, placed at 3 0 3, is the corpse in sight.
        String out = run("location SKYBLOCK mineshaft", "tablist &b&lCorpses:| &fVanguard: &cNOT LOOTED", "tick 20",
                "entity armor_stand+paper#VANGUARD_HELMET 3 0 3", "tick 12", "render");
        assertTrue(out.contains("Vanguard Corpse!"), out);
        // The regex's greedy leading .* keeps the last "entity N armor_stand" echo in the output.
        // That id is removed and the tab list is cleared.
        run("entity remove " + out.replaceAll("(?s).*\\[launcher] entity (\\d+) armor_stand.*", "$1"), "tablist ");
    }

    @Test
    void metalDetectorReadingsFromFourSpotsLocateTheTreasure() {
        // The treasure sits at 500.5 60.5 500.5; each reading is the action bar distance from where the player stands.
        String out = run("location SKYBLOCK crystal_hollows", "chat You found Scavenged Goblet with your Metal Detector!",
                "position 510 64 500", "actionbar &6TREASURE: &b10.1m", "position 500 64 510", "actionbar &6TREASURE: &b10.1m",
                "position 490 70 500", "actionbar &6TREASURE: &b14.2m", "position 500 64 490", "actionbar &6TREASURE: &b11.1m", "position 0 0 0");
        // Worked numbers: from 510 64 500 the offsets are 9.5, 3.5 and 0.5, so the distance is
        // √102.75 ≈ 10.1. From 490 70 500 it is √200.75 ≈ 14.2, and from 500 64 490 it is √122.75
        // ≈ 11.1. The answer is printed without the halves.
        assertTrue(out.contains("[SkyMe] Treasure at 500 60 500"), out);
    }

    @Test
    void returningToAVisitedHollowsLobbyAlertsUnlessWarpedThere() {
        // The world clock dates the lobby; the server name tells lobbies apart.
        String out = run("time 100000", "location @mini12A SKYBLOCK crystal_hollows", "tick 20", "location @mini3B SKYBLOCK mining_3", "tick 20",
                "location @mini12A SKYBLOCK crystal_hollows", "tick 20");
        // mini12A is visited, then left for mini3B, then joined again, so the return raises the
        // alert.
        assertTrue(out.contains("You have been in this lobby before: mini12A"), out);
        // Here the return to mini5C follows a party summon, which counts as being warped there, so
        // no alert may show.
        out = run("location @mini5C SKYBLOCK crystal_hollows", "tick 20", "location @mini3B SKYBLOCK mining_3", "tick 20",
                "chat Party Leader summoned you to their server!", "location @mini5C SKYBLOCK crystal_hollows", "tick 20");
        assertFalse(out.contains("lobby before"), out);
        // Leaves the Hollows and sets the clock back so the lobby record does not affect later
        // tests.
        run("location SKYBLOCK hub", "tick 20", "time 0");
    }

    @Test
    void corpseLootReportsItsProfit() {
        stopScenes();
        // A line of 64 bars opens and closes the loot message; the lines between two bars are read
        // as one loot report.
        String bar = "chat &a&l" + "▬".repeat(64);
        String out = run("location SKYBLOCK mineshaft", bar, "chat &b&l  VANGUARD CORPSE LOOT! ", "chat ", "chat &a&l  REWARDS",
                "chat     &bGlacite Powder &8x2,450", "chat     &9Mithril Plate", bar);
        // Both the per-corpse line and the profit line must appear for the Vanguard corpse.
        assertTrue(out.contains("Vanguard Corpse: ") && out.contains("Vanguard Corpse §7profit: "), out);
        stopScenes();
    }

    @Test
    void scathaSpawningNearbyStartsTheSpawnCooldown() {
        stopScenes();
        // An armor stand named like a level 5 Scatha appears at 3 0 3; after five ticks the HUD
        // shows a spawn cooldown of 30 or 29 seconds.
        String out = run("location SKYBLOCK crystal_hollows", "tick", "entity armor_stand 3 0 3 &c[Lv5] &cScatha &a10&c/10❤", "tick 5",
                "render");
        assertTrue(out.contains("Scatha Farming") && out.matches("(?s).*Spawn cooldown: (30|29)s.*"), out);
        run("entity remove " + out.replaceAll("(?s).*\\[launcher] entity (\\d+) armor_stand.*", "$1"));
    }

    @Test
    void killedScathaThenPetDropCountsAndPlaysTheCleaver() {
        stopScenes();
        String spawned = run("location SKYBLOCK crystal_hollows", "tick", "entity armor_stand 3 0 3 &c[Lv5] &cScatha &a10&c/10❤", "tick 5");
        String id = spawned.replaceAll("(?s).*\\[launcher] entity (\\d+) armor_stand.*", "$1");
        // Attacking the stand and then removing it counts as a kill. The pet drop that follows
        // resets the count to 0 and plays a scene whose text includes "LIVE CAM".
        String out = run("attack " + id, "entity remove " + id, "tick 3", "chat &d&lPET DROP! &5Scatha &b(+230% &b✯ Magic Find&b)", "tick", "render");
        assertTrue(out.contains("Scathas since the last pet: 0") && drawn(out).contains("LIVE CAM"), out);
        stopScenes();
    }

    @Test
    void scathaKilledJustAfterItsPetIsNoBustWhileAnimationsAreOff() throws InterruptedException {
        stopScenes();
        boolean was = SkyMeConfigManager.get().superAnimations.enabled;
        SkyMeConfigManager.get().superAnimations.enabled = false;
        try {
            String spawned = run("location SKYBLOCK crystal_hollows", "tick", "entity armor_stand 3 0 3 &c[Lv5] &cScatha &a10&c/10❤", "tick 5");
            String id = spawned.replaceAll("(?s).*\\[launcher] entity (\\d+) armor_stand.*", "$1");
            int busts = Ledger.get("scatha").busts;
            // Here the pet drop arrives before the kill, the reverse of the test above.
            run("chat &d&lPET DROP! &5Scatha &b(+230% &b✯ Magic Find&b)", "attack " + id, "entity remove " + id, "tick 3");
            // Over two seconds pass before the last tick, so any late bust decision has already
            // been made when the counts are compared.
            Thread.sleep(2100);
            run("tick");
            // With animations off, a kill right after its pet drop must leave the Scatha bust
            // count unchanged.
            assertTrue(Ledger.get("scatha").busts == busts, "busts " + busts + " -> " + Ledger.get("scatha").busts);
        } finally {
            SkyMeConfigManager.get().superAnimations.enabled = was;
        }
    }

    @Test
    void scathaPetDropLineGainsItsRarity() {
        String out = run("location SKYBLOCK crystal_hollows", "chat &d&lPET DROP! &5Scatha &b(+230% &b✯ Magic Find&b)");
        // The pet drop line is rewritten to carry its rarity label.
        assertTrue(out.contains("EPIC §5Scatha"), out);
    }

    @Test
    void scathaCommandsAnswerAndOpenTheirScreens() {
        assertTrue(run("/skyme scatha setpets 1 2 3").contains("[SkyMe] Scatha pets set: 1 rare, 2 epic, 3 legendary"));
        String out = run("/skyme scatha profilestats");
        assertTrue(out.contains("Effective Magic Find: ") && out.contains("[Update from /stats]"), out);
        assertTrue(run("/skyme scatha streak").contains("[SkyMe] Farming streak (days): "));
        // The tick lets the screen open, then "screen" prints the class of the open screen.
        assertTrue(run("/skyme scatha achievements", "tick", "screen").contains("ScathaScreen"));
        // Closes the screen so the next command and test start with none open.
        run("close");
        assertTrue(run("/skyme scatha money", "tick", "screen").contains("ScathaMoneyScreen"));
        run("close");
    }

    @Test
    void scathaBestiaryMenuFeedsTheProfileStats() {
        // The container title names the Stoneworm bestiary page. Slot 4 carries a +2 Magic Find
        // bonus, slot 23 the Scatha kills and slot 50 the rank.
        run("location SKYBLOCK crystal_hollows", "tick", "container 6 Crystal Hollows ➜ Stoneworm",
                "slot 4 paper Stoneworm|&7Bonus: &b+2✯ Magic Find", "slot 23 paper Scatha|&7Kills: &a12", "slot 50 paper Rank|&7#1,234", "tick 5",
                "close");
        String out = run("/skyme scatha profilestats");
        // The bestiary bonus read from slot 4 shows up in the profile stats as 2.
        assertTrue(out.contains(" - Bestiary Magic Find: 2"), out);
    }

    @Test
    void scathaOverlayCommandTogglesTheOverlay() {
        String first = run("/skyme scatha overlay");
        String second = run("/skyme scatha overlay");
        // Either order passes, since the overlay's starting state depends on what earlier tests
        // left in the shared launcher.
        assertTrue(first.contains("Scatha overlay hidden") && second.contains("Scatha overlay shown") || first.contains("Scatha overlay shown") && second.contains("Scatha overlay hidden"),
                first + second);
    }

    @Test
    void nucleusLootBundleSpinsTheWheel() {
        stopScenes();
        String bar = "chat &3&l" + "▬".repeat(64);
        // The Crystal Nucleus bundle sits between two bar lines, like the corpse loot above.
        String out = run("location SKYBLOCK crystal_hollows", bar, "chat &b&l  CRYSTAL NUCLEUS LOOT BUNDLE", "chat &e&l REWARDS",
                "chat     &2Mithril Powder &8x2,450", "chat     &5Divan's Alloy", "chat     &9Prehistoric Egg", bar, "tick", "render");
        assertTrue(drawn(out).contains("WHEEL TIME!"), out);
        // One skip ends the wheel scene, and no other scene with "LIVE CAM" follows it.
        assertFalse(drawn(run(SKIP, "render")).contains("LIVE CAM"));
    }

    @Test
    void diceRollPlaysAScene() {
        stopScenes();
        String out = run("location SKYBLOCK hub", "chat Your High Class Archfiend Dice rolled a 7! Bonus: +10❤", "tick", "render");
        assertTrue(drawn(out).contains("LIVE CAM"), out);
        assertFalse(drawn(run(SKIP, "render")).contains("LIVE CAM"));
    }

    @Test
    void griffinFeatherDigPlaysTheDianaBust() {
        stopScenes();
        String out = run("location SKYBLOCK hub", "chat &6&lRARE DROP! &fYou dug out a &aGriffin Feather&f!", "tick", "render");
        assertTrue(drawn(out).contains("LIVE CAM"), out);
        stopScenes();
    }

    @Test
    void simulatedVaultShowsTheSuperpairsScene() throws InterruptedException {
        stopScenes();
        String out = run("location SKYBLOCK dynamic", "/skyme simulate vault", "tick");
        // The sleep lets the vault scene reach its "Superpairs complete" text before the render.
        Thread.sleep(600);
        out += run("render");
        assertTrue(out.contains("You claimed the Superpairs rewards!") && drawn(out).contains("Superpairs complete"), out);
        stopScenes();
    }

    @Test
    void ledgerCommandShowsTheStamps() throws InterruptedException {
        stopScenes();
        run("location SKYBLOCK hub", "/skyme ledger", "tick");
        // The ledger scene needs a few seconds before its stamps page is drawn.
        Thread.sleep(3500);
        String out = run("render");
        assertTrue(drawn(out).contains("Every Cutscene") && drawn(out).contains("Cutscenes seen") && drawn(out).contains("STAMPS"), out);
        stopScenes();
    }

    @Test
    void simulatedDropsUseTheMagicFindLastSeenInChat() {
        String out = run("location SKYBLOCK hub", "chat RARE DROP! Ender Pearl (+345% ✯ Magic Find)", "/skyme simulate raredrop");
        // The Magic Find remembered from the RARE DROP line is reused, printed without the percent
        // sign.
        assertTrue(out.contains("(+345 ✯ Magic Find)"), out);
        // A chat line that only mentions Magic Find, outside a drop, does not replace the
        // remembered 345.
        out = run("chat Someone said +999% ✯ Magic Find", "/skyme simulate raredrop");
        assertTrue(out.contains("(+345 ✯ Magic Find)"), out);
        stopScenes();
    }
}
