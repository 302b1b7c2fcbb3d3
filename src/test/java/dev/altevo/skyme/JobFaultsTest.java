/*
 * Regression tests that drive each scenario through LauncherRun.run, which takes launcher lines
 * (location, sidebar, chat, tick, entity, slot, render and commands) and returns the launcher's
 * text output for the assertions to search. Where the launcher cannot produce an event, the test
 * calls the handler that the game's mixin would call, with the live Minecraft level and HUD. Game
 * state carries over between run calls and between tests. Each test therefore puts back what it
 * changed in a finally block: location, sidebar, slots, spawned entities, config fields and the
 * data injected through the ForTesting setters, which are reset to null, false or -1.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.chat.patches.ChatPatches;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;
import dev.altevo.skyme.features.combat.mobs.ArachneSpawnTimer;
import dev.altevo.skyme.features.combat.tracker.CombatProfileStorage;
import dev.altevo.skyme.features.combat.tracker.ItemTracker;
import dev.altevo.skyme.features.dungeons.glow.MobGlow;
import dev.altevo.skyme.features.garden.extras.CropMilestones;
import dev.altevo.skyme.features.mining.skyhanni.CorpseTracker;
import dev.altevo.skyme.features.misc.profileviewer.modern.home.HomeRecords;
import dev.altevo.skyme.features.misc.profileviewer.skills.SkillsPage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.slayer.SlayerEntityHooks;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.util.price.PriceService;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.zombie.Zombie;

import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Faults seen when jobs were run, each driven from the launcher or the handler its mixin calls. */
class JobFaultsTest {
    /**
     * Launcher line that presses the mod's superAnimations skip key; the slayer-quest tests send
     * it four times before their scenario.
     */
    private static final String SKIP = "key key.skyme.superAnimations.skip";

    @Test
    void rngesusDropDuringASlayerQuestPlaysTheFinale() {
        // Gives the dropped Scythe Blade a known NPC price of 5,000,000, so the drop is valued
        // without any price lookup.
        PriceService.setNpcForTesting(new Object2DoubleOpenHashMap<>(Map.of("SCYTHE_BLADE", 5_000_000.0)));
        try {
            String out = run(SKIP, SKIP, SKIP, SKIP, "location SKYBLOCK combat_1", "sidebar SKYBLOCK|Slayer Quest|&cRevenant Horror IV|Slay the boss!", "tick 25",
                    "chat &d&lPRAY TO RNGESUS DROP! &6Scythe Blade", "tick", "render");
            assertTrue(out.contains("[render]   LIVE CAM"), out);
        } finally {
            // Clears the injected prices, then ends the quest with a purse-only sidebar and
            // returns to the hub so later tests start with no slayer state.
            PriceService.setNpcForTesting(null);
            run(SKIP, SKIP, SKIP, SKIP, "sidebar SKYBLOCK|Purse: 0", "location SKYBLOCK hub", "tick 25");
        }
    }

    @Test
    void navigationListsTheBundledNpcsMissingFromTheHubMap() throws IOException {
        // A hub route map with one place and none of the bundled NPCs, as the repo would leave in the run's config.
        run("location SKYBLOCK dynamic", "tick");
        Path map = FabricLoader.getInstance().getConfigDir().resolve("skyme/repo/island_graphs/HUB.json");
        Files.createDirectories(map.getParent());
        Files.writeString(map, "{\"0\": {\"Position\": \"-30:70:-80\", \"Name\": \"Village\", \"Tags\": [\"area\"]}}");
        try {
            // The player stands on the map's only place, Village, before /smnav lists its entries.
            String out = run("location SKYBLOCK hub", "position -30 70 -80", "tick", "/smnav");
            // Both names come only from the bundled NPC list, since the written map holds none of
            // them.
            assertTrue(out.contains("Bazaar") && out.contains("Elizabeth"), out);
        } finally {
            Files.delete(map);
            // Repeats the dynamic-then-hub change after the file is gone, so no later test sees
            // the one-place map.
            run("position 0 0 0", "location SKYBLOCK dynamic", "tick", "location SKYBLOCK hub", "tick");
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void corpseProfitShowsOnlyOnTheMiningIslands() {
        run(SKIP, SKIP, SKIP, SKIP, "location SKYBLOCK mineshaft", "tick");
        // The test totals stand for a known profile's stored corpse loot.
        var corpses = (ItemTracker<CorpseTracker.Data>) CorpseTracker.shownTracker();
        corpses.setTotalForTesting(new CorpseTracker.Data());
        try {
            // The mineshaft counts as a mining island, so the injected totals produce a Corpses
            // profit line.
            assertTrue(run("tick", "render", "render").contains("Profit §7· §fCorpses"));
            // The same totals stay set, so a missing line in the hub can only come from the island
            // check.
            String out = run("location SKYBLOCK hub", "tick", "render", "render");
            assertFalse(out.contains("Corpses"), out);
        } finally {
            corpses.setTotalForTesting(null);
        }
    }

    @Test
    void invincibleTarantulaGlowsInItsOwnColour() {
        run("location SKYBLOCK combat_1", "sidebar SKYBLOCK|Slayer Quest|&cTarantula Broodfather IV|Slay the boss!", "tick 25");
        // The server spawns the boss mob under its tags; the launcher spawns only stands, so the mob is made here.
        Zombie boss = new Zombie(new EntityType<>("spider", 1.4F, 0.9F), Minecraft.getInstance().level);
        // Placed just under the two stands spawned next, which sit at heights 71.5 and 71.2 over
        // the same x and z.
        boss.setPos(20, 70, 20);
        Minecraft.getInstance().level.addEntity(boss);
        String out = run("entity armor_stand 20 71.5 20 &c☠ &bTarantula Broodfather &e1M&c❤ &6IMMUNE", "entity armor_stand 20 71.2 20 &fYOUR SLAYER BOSS");
        // Each launcher line reads "[launcher] entity <id> ...", so the third space-separated word
        // is the entity id, in spawn order.
        var stands = out.lines().filter(line -> line.startsWith("[launcher] entity ")).map(line -> line.split(" ")[2]).toList();
        try {
            // The name-tag packet handler's mixin calls this hook; the outline mixin asks MobGlow.
            SlayerEntityHooks.onArmorStandUpdate((ArmorStand) Minecraft.getInstance().level.getEntity(Integer.parseInt(stands.getFirst())));
            // The mask keeps only the low 24 RGB bits of the configured colour, so the alpha byte
            // does not take part in the comparison.
            assertEquals(Slayers.config().skyhanni.spider.highlightInvincibleColor & 0xFFFFFF, MobGlow.computeColour(boss));
        } finally {
            // Removes both stands and the zombie by id before leaving the quest, because the level
            // outlives the test.
            run("entity remove " + stands.get(0), "entity remove " + stands.get(1), "entity remove " + boss.getId(), "sidebar SKYBLOCK|Purse: 0",
                    "location SKYBLOCK hub", "tick 25");
        }
    }

    /** The viewer builds its pages from the looked-up JSON (no servers here), so these pages are built from it as the viewer does. */
    @Test
    void profileViewerPagesShowTheNetworkLevelAndTheCoopSocial() {
        run("tick");
        // Empty JSON objects leave every record blank except the player data set below.
        HomeRecords records = new HomeRecords(new JsonObject(), new JsonObject());
        records.setPlayer(JsonParser.parseString("{\"player\": {\"networkExp\": 5000000}}").getAsJsonObject());
        // Expects HomeRecords to turn 5,000,000 network experience into level 60.84.
        assertTrue(records.textsForTesting().contains("Network Level 60.84"), records.textsForTesting().toString());
        // Social is the co-op's sum: 100 + 200 XP is level 3, the member's own 100 only level 1.
        JsonObject profile = JsonParser.parseString("{\"members\": {\"a\": {\"player_data\": {\"experience\": {\"SKILL_SOCIAL\": 100}}},"
                + " \"b\": {\"player_data\": {\"experience\": {\"SKILL_SOCIAL\": 200}}}}}").getAsJsonObject();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Minecraft.getInstance());
        // Member "a" is passed as the viewed member, so "Social 3" can only come from the co-op
        // total and not from that member's 100 XP.
        new SkillsPage(profile, profile.getAsJsonObject("members").getAsJsonObject("a")).extractRenderState(graphics, -1, -1, 0, 0, 0);
        assertTrue(graphics.drawnText().contains("§aSocial 3"), graphics.drawnText().toString());
    }

    @Test
    void chatPatchesCountsARepeatedMessageUp() {
        run("tick");
        ChatComponent chat = Minecraft.getInstance().gui.hud.getChat();
        // The chat HUD's addMessage mixin builds each message through this handler.
        for (int i = 0; i < 3; i++) chat.addMessage(ChatPatches.modifyMessage(chat, Component.literal("Repeated line")));
        // Takes the first entry of allMessages as the newest message and removes formatting codes,
        // so endsWith sees plain text.
        String newest = ChatFormatting.stripFormatting(chat.allMessages.getFirst().content().getString());
        // Removes the test lines before the assertion, so the shared chat is cleaned even when the
        // check fails.
        ChatPatchesHooks.removeMessages(chat, message -> message.content().getString().startsWith("Repeated line"), 1);
        assertTrue(newest.endsWith("(x3)"), newest);
    }

    @Test
    void customizeScreenOpensTheDyeRuneAndRarityPopups() {
        // The slot line gives the item type, then its id after #, a uuid-like value after @, and
        // the display name; the command then opens the customize screen for it.
        run("location SKYBLOCK hub", "slot 0 leather_chestplate#FARM_SUIT_CHESTPLATE@1234-abcd &aFarm Suit Chestplate", "/skyme custom renameItem", "tick");
        // Buttons are kept in child order, with Select Model at index 0.
        var buttons = Minecraft.getInstance().gui.screen().children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
        try {
            // The buttons after Select Model: dye, rune, rarity (dye and rarity share a label, so each is clicked by place).
            for (int i = 1; i <= 3; i++) {
                buttons.get(i).onClick(new MouseButtonEvent(0, 0, new MouseButtonInfo(0, 0)), false);
                // Prints the open screen, which should be the popup, then closes it so the next
                // button is clicked on the customize screen.
                String out = run("screen", "close");
                assertTrue(out.contains("SelectPopup"), out);
            }
        } finally {
            // Closes any screen still open and empties slot 0 for later tests.
            run("close", "slot 0 empty");
        }
    }

    @Test
    void livingMetalSuitHudIsDrawnOnce() {
        // Slot 39 holds the helmet, whose lore line carries the 50% progress shown on the HUD.
        String out = run("location SKYBLOCK rift", "slot 39 diamond_helmet#LIVING_METAL_HELMET &aLiving Metal Helmet|&7Living Metal Progress: 50%",
                "tick 40", "render");
        // Cleans up before the assertion, so a failure still leaves the helmet slot empty.
        run("slot 39 empty", "location SKYBLOCK hub", "tick 20");
        // A split limit of -1 keeps trailing empty parts, so the count is right even when the
        // output ends with the phrase: "a X b X" splits into three parts, giving two.
        assertEquals(1, out.split("Living Metal Suit Progress", -1).length - 1, out);
    }

    @Test
    void cropMilestoneLevelUpShowsTheNewTier() throws IOException {
        // Milestone sizes as the repo leaves them on disk (the bundled copy has none): sixteen tiers of 20,000 wheat.
        run("tick");
        Path garden = FabricLoader.getInstance().getConfigDir().resolve("skyme/repo/Garden.json");
        Files.createDirectories(garden.getParent());
        // Builds an array of sixteen 20000 entries: fifteen "20000, " items and a final "20000".
        Files.writeString(garden, "{\"crop_milestones\": {\"wheat\": [" + "20000, ".repeat(15) + "20000]}}");
        // Read again from disk; counters kept in memory stand for a known profile's.
        MiscRepo.registerLazySkyHanniConstant("Garden");
        // Drops any cached Garden constant, so the next use reads the file just written.
        MiscRepo.releaseConstant("Garden");
        CropMilestones.setForTesting(true, 0);
        try {
            String out = run("location SKYBLOCK garden", "slot 0 golden_hoe#THEORETICAL_HOE_WHEAT_1 &aEuclid's Wheat Hoe", "tick 20",
                    "chat &b&lGARDEN MILESTONE &3Wheat &813➜&314", "tick 20", "render");
            // The chat reports 13➜14, and the HUD is expected to show the tier after it, 14➜15,
            // with 0 of the 20,000 needed for that tier.
            assertTrue(out.contains("§814➜§315") && out.contains("§e0§8/§e20,000"), out);
        } finally {
            CropMilestones.setForTesting(false, -1);
            Files.delete(garden);
            // Releases the cached copy again after deleting the file, so the test's milestone
            // sizes do not stay in memory.
            MiscRepo.releaseConstant("Garden");
            run("slot 0 empty", "location SKYBLOCK hub", "tick 20");
        }
    }

    @Test
    void rngMeterDropChosenBetweenQuestsIsKeptForItsSlayer() {
        SlayerConfig.RngMeterDisplay meter = Slayers.config().skyhanni.rngMeterDisplay;
        // Keeps the player's setting to restore it, since the display is turned on only for this
        // test.
        boolean was = meter.enabled;
        meter.enabled = true;
        try {
            // The drop is chosen on profile Apple while no quest is running, and only afterwards
            // does the sidebar start a Tarantula quest and the RNG Meter line arrive.
            String out = run("location SKYBLOCK combat_1", "chat You are playing on profile: Apple", "sidebar SKYBLOCK|Purse: 0", "tick 25",
                    "chat You set your Tarantula Broodfather RNG Meter drop to Digested Mosquito!",
                    "sidebar SKYBLOCK|Slayer Quest|&cTarantula Broodfather IV|&cSlay the boss!", "tick 25", "chat   RNG Meter - 1,000 Stored XP", "render");
            assertTrue(out.contains("Goal: §fDigested Mosquito"), out);
        } finally {
            meter.enabled = was;
            // The choice is stored per profile under TARANTULA, so it is removed to keep it out of
            // later tests.
            CombatProfileStorage.profileSpecific().slayerRngMeter.remove("TARANTULA");
            run("sidebar SKYBLOCK|Purse: 0", "location SKYBLOCK hub", "tick 25");
        }
    }

    @Test
    void arachneTimerStopsAtHerBossLineThoughChatHidesIt() {
        // The fourth of four callings is what starts the wait for Arachne.
        run("location SKYBLOCK combat_1", "tick", "chat &e☄ &bSteve &eplaced an Arachne's Calling! Something is awakening! &e(4/4)");
        // The particle packet handler's mixin hands the altar's spot on.
        ArachneSpawnTimer.onParticle(new ClientboundLevelParticlesPacket(ParticleTypes.CLOUD, false, false, -282, 50, -178, 0, 0, 0, 0, 1));
        try {
            assertTrue(run("render").contains("Arachne in"));
            String out = run("chat &c[BOSS] Arachne: You dare to call me, the queen of the dark?", "render");
            // The boss line must stop the timer even though the mod hides it from chat.
            assertTrue(out.contains("the mod hid the message") && !out.contains("Arachne in"), out);
        } finally {
            run("location SKYBLOCK hub", "tick");
        }
    }
}
