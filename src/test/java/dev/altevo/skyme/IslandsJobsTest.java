/*
 * Runs island features through LauncherRun.run: each test sets a location, and often a sidebar,
 * tab list, action bar, held item or entity, then feeds chat lines or ticks and checks the
 * launcher's "[chat]", "[render]", "[sent]" or "[launcher]" output. Many tests show a feature in
 * one location and then check that it disappears or is left alone in another, usually the hub. A
 * few call the mod directly where the game would normally feed it, such as menu packets or the
 * crosshair hit, and clear that state afterwards. State is shared across tests, so sidebars, tab
 * lists, slots and entities are set back at the end.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.rift.village.RiftVillage;
import dev.altevo.skyme.features.rift.village.RiftVillageStorage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Jobs of the island parts (fishing, garden, rift, foraging, locations, helpers, island HUDs, tools), driven from the launcher. */
class IslandsJobsTest {
    @Test
    void trophyFishCatchesAreNumberedOnlyOnTheCrimsonIsle() {
        // Two catches of the same fish in different tiers test the two counts separately.
        String out = run("location SKYBLOCK crimson_isle",
                "chat &6&lTROPHY FISH! &bYou caught a &fLavahorse &8&lBRONZE&b.",
                "chat &6&lTROPHY FISH! &bYou caught a &fLavahorse &6&lGOLD&b.");
        // Strips every section-sign code so the text can be matched without colours.
        String plain = out.replaceAll("§.", "");
        assertTrue(plain.contains("TROPHY FISH! You caught your 1st Lavahorse BRONZE! (1st)"), out);
        // The ordinal after "your" counts catches of that tier, so GOLD is again 1st; the
        // bracketed one counts every catch of the fish, so it is 2nd.
        assertTrue(plain.contains("TROPHY FISH! You caught your 1st Lavahorse GOLD! (2nd)"), out);
        // Outside the Crimson Isle the message passes through unchanged.
        out = run("location SKYBLOCK hub", "chat TROPHY FISH! You caught a Lavahorse GOLD.");
        assertTrue(out.contains("[chat] TROPHY FISH! You caught a Lavahorse GOLD."), out);
    }

    @Test
    void rareSeaCreatureCatchShowsATitleButACommonOneDoesNot() {
        // A common creature gets no title.
        String out = run("location SKYBLOCK hub", "chat A Squid appeared.", "render");
        assertFalse(out.contains("[render]   Squid"), out);
        out = run("chat You have awoken the Deep Sea Protector, prepare for a battle!", "render");
        assertTrue(out.contains("[render]   Deep Sea Protector"), out);
    }

    @Test
    void fishingHudCountsTheCaughtSeaCreatureAndShowsTheReelTimer() throws InterruptedException {
        // The armor stand reading 1.5 is the hook's timer. The catch message comes before the sea
        // walker's nametag is spawned, and that nametag has no body under it.
        String first = run("location SKYBLOCK foraging_1", "entity fishing_bobber", "entity armor_stand &e&l1.5", "chat You caught a Sea Walker.",
                "entity armor_stand &7[Lv2] &cSea Walker &a500&f/&a500&c\u2764", "tick", "render");
        assertTrue(first.contains("[render]   Reel Timer: 1.5"), first);
        // A nametag with no body under it counts as the mob itself on the first tick 2 to 2.05 s after it was seen,
        // so the ticks come back to back from just before then (a slow tick with a render could miss that window).
        Thread.sleep(1900);
        // Sleeping 1.9 s and then ticking nonstop for 0.4 s covers 1.9 s to 2.3 s after the
        // nametag appeared, which contains the 2 to 2.05 s window.
        for (long end = System.currentTimeMillis() + 400; System.currentTimeMillis() < end; ) run("tick");
        String out = run("render");
        // One counted creature out of a cap of 10.
        assertTrue(out.contains("[render]   Alive Creatures: 1/10"), out);
        // Once the creature and the bobber are gone, so is the HUD.
        Matcher spawned = Pattern.compile("\\[launcher] entity (\\d+) ").matcher(first);
        while (spawned.find()) run("entity remove " + spawned.group(1));
        out = run("tick", "render");
        assertFalse(out.contains("Alive Creatures") || out.contains("Reel Timer"), out);
    }

    @Test
    void doubleHookMessageIsFoldedIntoTheNextCatch() {
        // The double hook line is hidden and its text is added to the front of the following catch
        // message.
        String out = run("location SKYBLOCK hub", "chat &e&lIt's a Double Hook! &r&eWoot woot!", "chat You caught a Sea Walker.");
        assertTrue(out.contains("[launcher] the mod hid the message"), out);
        assertTrue(out.contains("[chat] §e§lDOUBLE HOOK! You caught a Sea Walker."), out);
    }

    @Test
    void trackerResetCommandsAskForConfirmation() {
        // Each reset command only asks for confirmation, so running all three resets nothing.
        String out = run("/skymeresetfishingtracker", "/skymeresetseacreaturetracker", "/skymeresettimitetracker");
        assertTrue(out.contains("reset your total Fishing Profit Tracker? Click here to confirm."), out);
        assertTrue(out.contains("reset your total Sea Creature Tracker? Click here to confirm."), out);
        assertTrue(out.contains("reset your total Timite Tracker? Click here to confirm."), out);
    }

    @Test
    void pestSpawnAndKillInTheGardenShowOnTheDashboard() {
        // The first message sets the count to zero; the second adds one pest in plot 3.
        String out = run("location SKYBLOCK garden", "chat There are not any Pests on your Garden right now! Keep farming!",
                "chat &6&lYUCK! &7A &2\ue07f &7Pest has appeared in &aPlot &7- &b3&7!", "tick 20", "render");
        assertTrue(out.contains("§ePests: §c1§7/§c8 §7in §b3"), out);
        // Holding a vacuum adds the per-plot pest list to the render.
        out = run("slot 0 stick#SKYMART_VACUUM &aSkyMart Vacuum|&9&lRARE VACUUM", "render");
        assertTrue(out.contains("[render]   §6Pests") && out.contains("[render]    §bPlot 3§7: §c1 pest"), out);
        // A kill message lowers the count to 0 and removes plot 3 from the list.
        out = run("chat You received 3x Enchanted Wheat for killing a Mite!", "tick 20", "render");
        assertTrue(out.contains("§ePests: §c0§7/§c8") && !out.contains("Plot 3§7:"), out);
        run("slot 0 air");
    }

    @Test
    void gardenTabListFeedsTheDashboardAndTheContestHud() {
        // One tab list carries visitors, next visitor time, pests, cooldown and a contest, all
        // read in the same pass.
        String out = run("location SKYBLOCK garden", "tablist Area: Garden|Visitors: (3)| Maxwell|Next Visitor: 3m 20s|Pests:| Alive: 2| Cooldown: 1m 33s"
                + "|Jacob's Contest: 12m left| \u25cb Wheat| \u25cb Carrot", "tick 40", "render");
        assertTrue(out.contains("§eVisitors: §b3 §7(next in §b3m 20s§7)"), out);
        // Only the start of the cooldown is matched, because the time may have moved on during the
        // 40 ticks.
        assertTrue(out.contains("§eCooldown: §b1m 3"), out);
        assertTrue(out.contains("§eJacob's Contest: 12m left"), out);
        // Without a Visitors widget, and with 8 pests alive, which is the cap shown in the 1/8
        // earlier.
        out = run("tablist Area: Garden|Pests:| Alive: 8", "tick 40", "render");
        assertTrue(out.contains("§eVisitors: §cenable the Visitors widget in /widget"), out);
        // At the cap, the cooldown is replaced by a Max Pests note.
        assertTrue(out.contains("§eCooldown: §b§cMax Pests!"), out);
        run("tablist");
    }

    @Test
    void greenhouseLayoutPasteTakesAShareCodeOrTenRowsOfTen() {
        // A share code: raw deflate, base64url, of "palette|palette|body" with one key per cell.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        // The first palette is "0", the second is empty, and the body is 100 cells of key "a", one
        // for each cell of a ten by ten grid.
        deflater.setInput(("0||" + "a".repeat(100)).getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] buffer = new byte[256];
        // deflate returns the number of bytes written; copyOf keeps only those before they are
        // encoded with the URL-safe base64 alphabet.
        String code = Base64.getUrlEncoder().encodeToString(Arrays.copyOf(buffer, deflater.deflate(buffer)));
        assertTrue(run("/skymegreenhouse paste " + code).contains("Greenhouse layout previewed here."));
        // The plain form has ten comma-separated crop names per row, and rows are joined with
        // slashes.
        String row = String.join(",", Collections.nCopies(10, "Wheat"));
        String out = run("/skymegreenhouse paste " + String.join("/", Collections.nCopies(10, row)));
        assertTrue(out.contains("Greenhouse layout previewed here."), out);
        // Nine rows are not a full grid and get the rejection message.
        out = run("/skymegreenhouse paste " + String.join("/", Collections.nCopies(9, row)));
        assertTrue(out.contains("That is not a greenhouse layout."), out);
        run("/skymegreenhouse clear");
    }

    @Test
    void skyMutationsButtonOnMutationMenus() {
        // In the hub, the Crop Analyzer menu gets the button but the Crop Guide does not; in the
        // garden, the Crop Guide gets it as well.
        String out = run("location SKYBLOCK hub", "container 6 Crop Analyzer", "tick", "render");
        assertTrue(out.contains("[render]   Sky Mutations"), out);
        run("close");
        out = run("container 6 Crop Guide", "tick", "render");
        assertFalse(out.contains("Sky Mutations"), out);
        run("close");
        out = run("location SKYBLOCK garden", "container 6 Crop Guide", "tick", "render");
        assertTrue(out.contains("[render]   Sky Mutations"), out);
        run("close");
    }

    @Test
    void newYearCakeReminderOnLateWinterDays() {
        // The sidebar date is Late Winter 29th, which brings up the reminder.
        String out = run("location SKYBLOCK hub", "sidebar SKYBLOCK|Late Winter 29th|&7\u23e3 &bVillage", "tick 20");
        assertTrue(out.contains("Reminder: claim your §dNew Year Cake §bfrom the Baker!"), out);
        // Leaves a sidebar with no date, so later tests get no reminder.
        run("sidebar SKYBLOCK|Purse: 1,000|Hub");
    }

    @Test
    void relicFoundInTheSpidersDenIsCounted() {
        // In combat_1 the relic is counted out of 28; in the hub the same message is not counted.
        String out = run("location SKYBLOCK combat_1", "chat &5&lRELIC! &dYou found a Relic!");
        assertTrue(out.contains("[SkyMe] §5Relics found: §d1§5/28"), out);
        out = run("location SKYBLOCK hub", "chat &5&lRELIC! &dYou found a Relic!");
        assertFalse(out.contains("Relics found"), out);
    }

    @Test
    void riftTimerIsReadFromTheActionBarInTheRift() {
        // The time is read from the action bar text that comes before "Left"; the motes part is
        // ignored.
        String out = run("location SKYBLOCK rift", "actionbar &a12m 34s\u0444 Left     &b200 Motes", "render");
        assertTrue(out.contains("§eRift Timer: §a12m 34s"), out);
        out = run("location SKYBLOCK hub", "render");
        assertFalse(out.contains("Rift Timer"), out);
    }

    @Test
    void verminVacuumedInTheWestVillageAreCounted() {
        // West Village in the sidebar and a vacuum held: the vacuum message is hidden from chat
        // and counted in the tracker.
        String out = run("location SKYBLOCK rift", "sidebar SKYBLOCK|Late Spring 3rd| &7\u0444 &aWest Village", "slot 0 stick#TURBOMAX_VACUUM &aTurbomax Vacuum",
                "tick 5", "chat &6&lVERMIN VACUUMED! &7You vacuumed a &aSilverfish&7!", "render");
        assertTrue(out.contains("[launcher] the mod hid the message"), out);
        assertTrue(out.contains("§e§lVermin Tracker") && out.contains(" §7Silverfish: §a1"), out);
        // Moving to another rift area hides the tracker.
        out = run("sidebar SKYBLOCK|Late Spring 3rd| &7\u0444 &aWizard Tower", "tick 5", "render");
        assertFalse(out.contains("Vermin Tracker"), out);
        run("slot 0 air", "sidebar SKYBLOCK|Purse: 1,000|Hub");
    }

    @Test
    void verminBinPluralCountsJoinTheVacuumedOnes() {
        run("location SKYBLOCK rift");
        // A fresh profile, so the only counts are the bin's 3 and the one vacuumed here; finally
        // sets it back to null.
        RiftVillageStorage.setProfileForTesting(new RiftVillageStorage.ProfileData());
        boolean was = RiftVillage.config().verminTracker.onlyShowSession;
        // Total counts are shown rather than this session's, so the bin's stored count takes part.
        RiftVillage.config().verminTracker.onlyShowSession = false;
        try {
            run("sidebar SKYBLOCK|Late Spring 3rd| &7\u0444 &aWest Village", "slot 0 stick#TURBOMAX_VACUUM &aTurbomax Vacuum",
                    "container 3 Vermin Bin", "slot 13 paper &aVermin|&7Spiders Vermin: &a3");
            // The menu packets reach MiscInventory through a mixin: fed here as it would feed them.
            AbstractContainerMenu menu = Minecraft.getInstance().player.containerMenu;
            // The packet uses the open menu's container id so the slot packets that follow are
            // matched to this Vermin Bin.
            MiscInventory.onOpenScreen(new ClientboundOpenScreenPacket(menu.containerId, MenuType.GENERIC_9x3, Component.literal("Vermin Bin")));
            MiscInventory.onContainerSetSlot(new ClientboundContainerSetSlotPacket(menu.containerId, 0, 13, menu.getSlot(13).getItem()));
            MiscInventory.onContainerSetSlot(new ClientboundContainerSetSlotPacket(menu.containerId, 0, 27, ItemStack.EMPTY));
            run("close");
            // Both the screen and the mod's own menu tracking are closed before the vacuum message
            // arrives.
            MiscInventory.close();
            String out = run("tick 5", "chat &6&lVERMIN VACUUMED! &7You vacuumed a &aSpider&7!", "render");
            // The bin's 3 spiders plus the one just vacuumed give 4 under the singular name, and
            // the plural "Spiders" line is gone.
            assertTrue(out.contains(" §7Spider: §a4") && !out.contains("Spiders"), out);
        } finally {
            RiftVillage.config().verminTracker.onlyShowSession = was;
            RiftVillageStorage.setProfileForTesting(null);
            run("slot 0 air", "sidebar SKYBLOCK|Purse: 1,000|Hub");
        }
    }

    @Test
    void agaricusCapTimesTheMushroomLookedAtFromAbove() {
        run("location SKYBLOCK rift", "sidebar SKYBLOCK|Late Spring 3rd| \u0444 Dreadfarm", "slot 0 red_mushroom#AGARICUS_CAP &aAgaricus Cap",
                "block 10 70 10 minecraft:brown_mushroom");
        // The crosshair rests on the mushroom's top face.
        Minecraft.getInstance().hitResult = new BlockHitResult(new Vec3(10.5, 71.0, 10.5), Direction.UP, new BlockPos(10, 70, 10), false);
        try {
            String out = run("tick 20", "render");
            // A freshly looked-at mushroom is drawn in the world as a text gizmo starting at 0s.
            assertTrue(out.contains("TextGizmo[text=§r§c0s"), out);
        } finally {
            // Clears the hit result by hand, since it was set by hand.
            Minecraft.getInstance().hitResult = null;
            run("block 10 70 10 minecraft:air", "slot 0 air", "sidebar SKYBLOCK|Purse: 1,000|Hub", "location SKYBLOCK hub");
            // The timed mushroom is forgotten on a world change.
            ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(Minecraft.getInstance(), Minecraft.getInstance().level);
        }
    }

    @Test
    void punchcardResetCommandClearsTheList() {
        assertTrue(run("/skyme rift resetPunchcard").contains("Punchcard list reset."));
    }

    @Test
    void sweepDetailsLeaveChatForTheGalateaHud() {
        // Three chat lines: the sweep header, tree toughness and the axe throw penalty.
        String out = run("location SKYBLOCK foraging_2", "chat &aSweep Details: &21,000\u222e Sweep", "chat &7  Oak Tree Toughness: &a1.5 &a2.0 Logs",
                "chat &c  Axe throw: -20% Sweep &a1.6 Logs", "render");
        // Every line is taken out of chat and shown on the HUD instead.
        assertFalse(out.contains("[chat]"), out);
        assertTrue(out.contains("Tree Type: Oak") && out.contains("Toughness: 1.5"), out);
        // 1,000 less 20% gives 800, with the unpenalised 1,000 in brackets; Logs takes the 1.6
        // from the penalty line rather than 2.0.
        assertTrue(out.contains("Sweep: 800 (1,000)") && out.contains("Logs: 1.6") && out.contains("Throw Penalty: -20.0%"), out);
        // In the Dwarven Mines the same header stays in chat unchanged.
        out = run("location SKYBLOCK mining_3", "chat &aSweep Details: &21,000.5\u222e Sweep");
        assertTrue(out.contains("[chat] Sweep Details: 1,000.5\u222e Sweep"), out);
    }

    @Test
    void pickobulusHudCountsTheCooldownInTheDwarvenMines() {
        // Using the ability starts a 60s countdown.
        String out = run("location SKYBLOCK mining_3", "chat You used your Pickobulus Pickaxe Ability!", "render");
        assertTrue(out.contains("Pickobulus: 60s"), out);
        // A cooldown message replaces the countdown with its own time.
        out = run("chat This ability is on cooldown for 12s.", "render");
        assertTrue(out.contains("Pickobulus: 12s"), out);
        // After the available message the HUD shows Ready, even though a later cooldown message
        // arrives.
        out = run("chat Pickobulus is now available!", "chat This ability is on cooldown for 30s.", "render");
        assertTrue(out.contains("Pickobulus: Ready"), out);
    }

    @Test
    void tabListSectionsShowAsWidgetsInTheDwarvenMines() {
        // A line holding only a space separates sections; DONE and percentages follow the
        // commission names.
        String out = run("location SKYBLOCK mining_3", "tablist &3&lInfo|&9&lCommissions:| Mithril Miner: &a50%| Goblin Slayer: &aDONE| "
                + "|&9&lPowders:| Mithril: &21,234| Gemstone: &d5,678", "tick 90", "render");
        // Each commission name and its progress are separate rendered lines, and DONE is shown as
        // 100.00%.
        assertTrue(out.contains("[render]   Commissions\n[render]   Mithril Miner\n[render]   50.00%\n[render]   Goblin Slayer\n[render]   100.00%"), out);
        assertTrue(out.contains("[render]   Powders\n[render]   Mithril: 1,234\n[render]   Gemstone: 5,678"), out);
        // The widgets are gone after leaving the mines.
        assertFalse(run("location SKYBLOCK hub", "tick 2", "render").contains("Commissions"));
        run("tablist");
    }

    @Test
    void powderGainedInTheMinesCountsOnTheHud() {
        String out = run("location SKYBLOCK mining_3", "chat You received +500 Mithril Powder", "render");
        assertTrue(out.contains("Mithril +500"), out);
    }

    @Test
    void safariShardChecklistShowsOnlyInTheSafari() {
        String out = run("location SKYBLOCK safari", "tick", "render");
        // Every shard starts at 0 of 1 in the safari checklist.
        assertTrue(out.contains("§8Cavern §7- §c0/1") && out.contains("§bIcy §7- §c0/1"), out);
        assertFalse(run("location SKYBLOCK hub", "tick", "render").contains("Cavern"));
    }

    @Test
    void guardianHealthIsListedOnlyInDungeons() {
        String out = run("location SKYBLOCK dungeon", "entity armor_stand &cHealthy Guardian &a1.2M&c\u2764", "tick", "render");
        assertTrue(out.contains("[render]   Healthy Guardian 1.2M\u2764"), out);
        assertFalse(run("location SKYBLOCK hub", "tick", "render").contains("Healthy Guardian"));
        // Removes the nametag stand this test spawned.
        Matcher spawned = Pattern.compile("\\[launcher] entity (\\d+) ").matcher(out);
        while (spawned.find()) run("entity remove " + spawned.group(1));
    }

    @Test
    void mathTeacherQuestionIsAnswered() {
        // 12 x 4 gives 48.
        assertTrue(run("chat &e&lQUICK MATHS! &r&7Solve: &e12 x 4").contains("[SkyMe] §6Answer: §a48"));
        // Subtraction with a negative result, 7-10 = -3.
        assertTrue(run("chat QUICK MATHS! Solve: 7-10").contains("[SkyMe] §6Answer: §a-3"));
        // Division by zero gives no answer line at all.
        assertFalse(run("chat QUICK MATHS! Solve: 12 / 0").contains("Answer"));
    }

    @Test
    void treasureHunterCoordinatesGetAWaypointLinkInTheBarn() {
        String out = run("location SKYBLOCK farming_1", "chat [NPC] Treasure Hunter: I buried it at 12, 70, -5");
        assertTrue(out.contains("[chat] [NPC] Treasure Hunter: I buried it at 12, 70, -5 [Set Waypoint]"), out);
    }

    @Test
    void positionsInChatGetAWaypointLink() {
        // Only the message that contains coordinates gets the link; the newline check shows
        // nothing was appended to the plain one.
        String out = run("location SKYBLOCK hub", "chat &9Party &8> &bFriend&f: x: 12, y: 70, z: -5", "chat &9Party &8> &bFriend&f: hello");
        assertTrue(out.contains("[chat] Party > Friend: x: 12, y: 70, z: -5 [Set Waypoint]"), out);
        assertTrue(out.contains("[chat] Party > Friend: hello\n"), out);
    }

    @Test
    void waypointCommandSetsANamedWaypoint() {
        assertTrue(run("/skymewaypoint 1 2 3 home").contains("Waypoint set at 1 2 3 (home)."));
        // Removes the waypoint for later tests.
        run("/skymewaypoint clear");
    }

    @Test
    void whySnipeChecksTheAuctionIdAndTheKey() {
        // Too short to be an auction id.
        assertTrue(run("/skyme tools whysnipe abc").contains("[SkyMe] That is not an auction id"));
        // 32 hex digits are accepted as an id, and the next check is for the missing key.
        assertTrue(run("/skyme tools whysnipe 0123456789abcdef0123456789abcdef").contains("[SkyMe] Connect a SkyMe Tools key first"));
        // A dashed uuid after /viewauction is accepted too, with upper case letters.
        assertTrue(run("/skyme tools whysnipe /viewauction 01234567-89AB-CDEF-0123-456789ABCDEF").contains("[SkyMe] Connect a SkyMe Tools key first"));
    }

    @Test
    void toolsItemCommandOpensTheItemTab() {
        String out = run("/skyme tools item hyperion", "tick", "render");
        assertTrue(out.contains("[render] dev.altevo.skyme.features.tools.ToolsScreen:"), out);
        assertTrue(out.contains("[render]   Sells For"), out);
        run("close");
    }

    @Test
    void toolsTabButtonsSwitchTheTable() {
        // press clicks a button by its label, here switching the tab.
        String out = run("/skyme tools", "tick", "press Shard Salvage", "render");
        assertTrue(out.contains("[render]   Per Essence"), out);
        out = run("press Planners", "render");
        assertTrue(out.contains("[render]   Minions") && out.contains("[render]   Payback"), out);
        run("close");
    }

    @Test
    void toolsConnectCommandOpensTheKeyScreenOverTheTools() {
        // The key screen opens over the tools, so closing it goes back to the tools screen and a
        // second close is needed.
        assertTrue(run("/skyme tools connect", "tick", "screen").contains("[screen] dev.altevo.skyme.features.tools.ToolsConnectScreen"));
        assertTrue(run("close").contains("[screen] now dev.altevo.skyme.features.tools.ToolsScreen"));
        run("close");
    }

    @Test
    void professorRevealStartsTheFireFreezeCountdownThoughTheBossLineIsHidden() {
        // The boss line is hidden from chat, yet the countdown still starts from it.
        String out = run("location SKYBLOCK dungeon", "chat &c[BOSS] The Professor&f: Oh? You found my Guardians' one weakness?", "tick 2", "render");
        assertTrue(out.contains("Fire Freeze in"), out);
    }
}
