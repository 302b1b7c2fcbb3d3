/*
 * Exercises jobs whose input comes from a mixin or a world event. Besides launcher lines, the
 * tests call the handlers, fire Fabric events, place blocks and set config fields directly.
 * drawnInWorld runs the block-outline extraction event on a fresh renderer and returns what the
 * world renderers drew. added reads an entity id back from launcher output. changeWorld fires the
 * level-change event so jobs drop world-bound state. Every test restores what it changed in a
 * finally block: blocks, config fields, HTTP stubs, location, held slot, screens and chat lines.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.config.ArmorCustomizationConfig;
import dev.altevo.skyme.config.ForagingConfig;
import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.capes.CapeHttp;
import dev.altevo.skyme.features.chat.patches.ChatPatches;
import dev.altevo.skyme.features.chat.patches.ChatPatchesConfig;
import dev.altevo.skyme.features.chat.patches.ChatPatchesHooks;
import dev.altevo.skyme.features.chat.patches.accessor.ChatScreenAccess;
import dev.altevo.skyme.features.chat.patches.gui.ContextMenu;
import dev.altevo.skyme.features.customization.ArmorCustomization;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.secrets.DungeonManager;
import dev.altevo.skyme.features.dungeons.secrets.Room;
import dev.altevo.skyme.features.foraging.ForagingUtil;
import dev.altevo.skyme.features.helpers.world.MythologicalRitual;
import dev.altevo.skyme.features.islandhud.LassoHud;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.mixin.chatpatches.ChatPatchesChatComponentMixin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.Gizmo;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.SimpleGizmoCollector;
import net.minecraft.gizmos.TextGizmo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityLinkPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Jobs driven from the launcher or from the handler their mixin calls. */
class CrossAreaJobsTest {
    /**
     * Captures the id the launcher prints for an added entity; the id may be negative.
     */
    private static final Pattern ENTITY = Pattern.compile("\\[launcher\\] entity (-?\\d+) ");

    /** What the world renderers submit for one frame, as the game's block-outline extraction runs them. */
    private static List<Gizmo> drawnInWorld() {
        // A new renderer and state per call means only this frame's gizmos are returned.
        LevelRenderer renderer = new LevelRenderer();
        LevelRenderState state = new LevelRenderState();
        LevelExtractionEvents.AFTER_BLOCK_OUTLINE_EXTRACTION.invoker().afterBlockOutlineExtraction(new LevelExtractionContext() {
            @Override
            public LevelRenderState levelState() {
                return state;
            }

            @Override
            public LevelRenderer levelRenderer() {
                return renderer;
            }

            @Override
            public DeltaTracker deltaTracker() {
                return null;
            }
        }, Minecraft.getInstance().hitResult);
        // Returns the gizmos queued on the main thread, unwrapped from their instances.
        return renderer.mainThreadGizmos().stream().map(SimpleGizmoCollector.GizmoInstance::gizmo).toList();
    }

    /** The id of the entity a launcher "entity" line added. */
    private static int added(String out) {
        Matcher matcher = ENTITY.matcher(out);
        // Fails with the output if no entity line was printed; only the first match is used.
        assertTrue(matcher.find(), out);
        return Integer.parseInt(matcher.group(1));
    }

    /** A new world, as the game's client announces it after a join or a server switch. */
    private static void changeWorld() {
        Minecraft minecraft = Minecraft.getInstance();
        // The same level is announced again; the event alone is what makes jobs clear their world
        // state.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(minecraft, minecraft.level);
    }

    @Test
    void slayerQuestCompletionIsCountedAndItsRngMeterKept() {
        SlayerConfig.RngMeterDisplay meter = Slayers.config().skyhanni.rngMeterDisplay;
        // The meter is on and the empty warning off only for this test; both are put back in
        // finally.
        meter.enabled = true;
        meter.warnEmpty = false;
        try {
            // The profile line names the profile and the sidebar puts the quest at its boss stage.
            // The completion and RNG lines then feed the kill count and the stored XP that render
            // shows.
            String out = run("location SKYBLOCK hub", "chat You are playing on profile: Apple",
                    "sidebar SKYBLOCK|Slayer Quest|&cRevenant Horror IV|&cSlay the boss!", "tick 25",
                    "chat  SLAYER QUEST COMPLETE!", "chat   RNG Meter - 12,345 Stored XP", "render");
            assertTrue(out.contains("Bosses killed: §e1") && out.contains("RNG Meter: §e12,345 XP"), out);
        } finally {
            meter.enabled = false;
            meter.warnEmpty = true;
            run("sidebar SKYBLOCK|&7⏣ &bHub", "tick 25");
        }
    }

    @Test
    void dungeonRoomWhoseFingerprintHasTheTopBitGetsItsOwnName() {
        Level level = Minecraft.getInstance().level;
        Vec3 was = Minecraft.getInstance().player.position();
        // A floor at y 66 over the tile at (-200, -200) reads c2d84353a0291ac2 in all four turns.
        for (int x = -200; x < -169; x++) {
            for (int z = -200; z < -169; z++) level.setBlock(new BlockPos(x, 66, z), Blocks.BEDROCK.defaultBlockState(), 3);
        }
        try {
            run("location SKYBLOCK dungeon", "position -185 70 -185", "tick");
            Room room = DungeonManager.getCurrentRoom();
            // The name must be room- followed by the fingerprint's 16 hex digits even with its top
            // bit set.
            assertEquals("room-c2d84353a0291ac2", room == null ? null : room.getName());
        } finally {
            for (int x = -200; x < -169; x++) {
                for (int z = -200; z < -169; z++) level.setBlock(new BlockPos(x, 66, z), Blocks.AIR.defaultBlockState(), 3);
            }
            // Clears the floor and puts back the player, location and tick so later tests see the
            // old world.
            run("position " + was.x + " " + was.y + " " + was.z, "location SKYBLOCK hub", "tick");
        }
    }

    @Test
    void corpseAlertIsSilentOnceEveryCorpseIsFound() {
        // The sound engine's map of playing instances, read after the alert to check that no pling
        // is sounding.
        var playing = Minecraft.getInstance().getSoundManager().skyme$getSoundEngine().skyme$getInstanceToChannel();
        // The tablist says the Tungsten corpse is not looted, and the armor stand wearing a
        // mineral helmet is the corpse.
        String out = run("location SKYBLOCK mineshaft", "tablist  Tungsten: NOT LOOTED", "tick 20", "entity armor_stand+player_head#MINERAL_HELMET");
        int corpse = added(out);
        try {
            out = run("tick 10", "render");
            assertTrue(out.contains("Tungsten Corpse!"), out);
            // The title shows, but the note block pling is not among the playing sounds.
            assertTrue(playing.keySet().stream().noneMatch(sound -> sound.getIdentifier().equals(SoundEvents.NOTE_BLOCK_PLING.value().location())));
        } finally {
            // Removes the corpse, clears the tablist and announces a new world so the corpse job
            // forgets this mineshaft.
            run("entity remove " + corpse, "tablist ", "location SKYBLOCK hub", "tick");
            changeWorld();
        }
    }

    @Test
    void recordSyncKeepsTerminalTimesUnderTheTerminalCap() throws InterruptedException {
        Map<String, Float> pbs = DungeonsUtil.config().terminalTimes.pbs;
        String profileId = ItemsChatState.profileId();
        // The records server offers a 15-minute Panes time (under either name) and a 30-second Numbers time.
        byte[] answer = "{\"records\":{\"term.PANES\":900000,\"t.PANES\":900000,\"t.NUMBERS\":30000}}".getBytes(StandardCharsets.UTF_8);
        // Only a GET to a path ending in /records gets the answer; any other request gets 404 with
        // an empty body.
        CapeHttp.stubForTesting = request -> request.method().equals("GET") && request.uri().getPath().endsWith("/records")
                ? new CapeHttp.Response(200, answer) : new CapeHttp.Response(404, new byte[0]);
        try {
            // The profile id line starts the sync. 100 ticks, then up to 100 polls 20 ms apart,
            // give the background answer time to land.
            run("location SKYBLOCK hub", "chat Profile ID: 0123456789abcdef0123456789abcdef", "tick 100");
            for (int i = 0; i < 100 && !pbs.containsKey("NUMBERS"); i++) {
                Thread.sleep(20);
                run("tick");
            }
            // 30000 ms is stored as 30 seconds; 900000 ms, 15 minutes, is over the cap, so PANES
            // stays unset under both names.
            assertEquals(30f, pbs.get("NUMBERS"));
            assertNull(pbs.get("PANES"));
        } finally {
            CapeHttp.stubForTesting = null;
            pbs.remove("NUMBERS");
            // The chat line changed the profile id, so the one read before the test is put back.
            ItemsChatState.setForTesting(ItemsChatState.profileName(), profileId);
        }
    }

    @Test
    void sweepOverlayFillsAsManyLogsAsTheLastSweepFelled() {
        Minecraft minecraft = Minecraft.getInstance();
        Identifier oakLog = Identifier.withDefaultNamespace("oak_log");
        Block log = BuiltInRegistries.BLOCK.getValue(oakLog);
        // Registers oak_log when the registry lacks it, so the log column can be placed.
        if (log == null) BuiltInRegistries.BLOCK.register(oakLog, log = new Block("oak_log"));
        for (int y = 70; y < 80; y++) minecraft.level.setBlock(new BlockPos(10, y, 10), log.defaultBlockState(), 3);
        // The crosshair rests on the lowest log of the column at x 10, which runs from y 70 to 79.
        minecraft.hitResult = new BlockHitResult(new Vec3(10.5, 70.5, 10.5), Direction.UP, new BlockPos(10, 70, 10), false);
        ForagingConfig.SweepOverlay config = ForagingUtil.config().sweepOverlay;
        // Counts the boxes whose min x is 10, the log column, in one drawn frame.
        LongSupplier filled = () -> drawnInWorld().stream().filter(gizmo -> gizmo instanceof Gizmos.Cuboid box && box.box().minX == 10).count();
        try {
            // With the Sweet Axe held, 35 sweep against toughness 10 fells 3.5 logs, and only
            // whole logs are filled, so 3 boxes.
            run("location SKYBLOCK foraging_2", "slot 0 iron_axe#SWEET_AXE Sweet Axe", "chat Sweep Details: 35∮ Sweep", "chat   Oak Tree Toughness: 10 3.5 Logs");
            assertEquals(3, filled.getAsLong());
            // An axe throw fells fewer, and shows only with the thrown-ability overlay on.
            run("chat Sweep Details: 35∮ Sweep", "chat   Oak Tree Toughness: 10 3.5 Logs", "chat   Axe throw: -50% Sweep 1.75 Logs");
            // The throw halves it to 1.75 logs, which fills 1 box.
            assertEquals(1, filled.getAsLong());
            config.enableThrownAbilityOverlay = false;
            assertEquals(0, filled.getAsLong());
        } finally {
            // Restores the overlay flag, crosshair, blocks, slot and location.
            config.enableThrownAbilityOverlay = true;
            minecraft.hitResult = null;
            for (int y = 70; y < 80; y++) minecraft.level.setBlock(new BlockPos(10, y, 10), Blocks.AIR.defaultBlockState(), 3);
            run("slot 0 air", "location SKYBLOCK hub");
        }
    }

    @Test
    void lassoShowsOnlyTheLassosOwnTag() {
        Minecraft minecraft = Minecraft.getInstance();
        // The mob's name tag, a REEL! tag above it and an unrelated tree tag nearby are added as
        // armor stands.
        int mob = added(run("location SKYBLOCK foraging_2", "entity armor_stand 20 70 20 Mochibear"));
        int reel = added(run("entity armor_stand 20 72 20 &aREEL!"));
        int tree = added(run("entity armor_stand 21 71 22 Fig Tree 45%"));
        // What the mixin hands on: the link of the mob to the player, then the tags' data.
        LassoHud.onEntityAttach(new ClientboundSetEntityLinkPacket(mob, minecraft.player.getId()));
        try {
            LassoHud.onEntityUpdate((ArmorStand) minecraft.level.getEntity(reel));
            LassoHud.onEntityUpdate((ArmorStand) minecraft.level.getEntity(tree));
            String out = run("render");
            // The mob name and REEL! show; the Fig Tree tag does not.
            assertTrue(out.contains("Mochibear") && out.contains("REEL!") && !out.contains("Fig Tree 45%"), out);
        } finally {
            // Holder 0 unlinks the mob so the lasso HUD is off again.
            LassoHud.onEntityAttach(new ClientboundSetEntityLinkPacket(mob, 0));
            run("entity remove " + mob, "entity remove " + reel, "entity remove " + tree, "location SKYBLOCK hub");
        }
    }

    @Test
    void burrowWaypointsGoWithTheWorld() {
        run("location SKYBLOCK hub");
        // What the particle mixin hands on: the start-burrow particles over a burrow.
        MythologicalRitual.onParticleSafely(new ClientboundLevelParticlesPacket(ParticleTypes.ENCHANTED_HIT, false, false, 5.5, 71, 5.5, 0, 0, 0, 0, 5));
        assertTrue(drawnInWorld().stream().anyMatch(gizmo -> gizmo instanceof TextGizmo text && text.text().contains("Start")));
        // After a world change the Start waypoint must be gone.
        changeWorld();
        assertFalse(drawnInWorld().stream().anyMatch(gizmo -> gizmo instanceof TextGizmo text && text.text().contains("Start")));
    }

    @Test
    void chatSearchBoxShowsOnlyTheResultsAndKeepsItsDraft() {
        Minecraft minecraft = Minecraft.getInstance();
        ChatComponent chat = minecraft.gui.hud.getChat();
        List<GuiMessage> results = new ArrayList<>();
        run("chat zebra crossing", "chat quokka smile", "chat lazy zebra");
        // The box the chat screen's init hook adds, searching as the mixin does.
        EditBox box = ChatPatchesHooks.searchBox(minecraft.font, 240, query -> ChatPatchesHooks.search(query, results));
        try {
            box.setValue("ZEBRA");
            // The uppercase query matches both lowercase zebra lines and leaves out quokka; the
            // newest line comes first.
            assertEquals(List.of("lazy zebra", "zebra crossing"), chat.trimmedMessages.stream().map(line -> line.parent().content().getString()).toList());
            // The next chat screen's box starts with that search (searchDrafting).
            assertEquals("ZEBRA", ChatPatchesHooks.searchBox(minecraft.font, 240, query -> { }).getValue());
        } finally {
            // Clearing the search and rescaling the chat rebuild the full line list for later
            // tests.
            box.setValue("");
            chat.rescaleChat();
        }
    }

    @Test
    void chatContextMenuCopiesWithTheTimeFormatRepliesAndAsksBeforeDeleting() {
        Minecraft minecraft = Minecraft.getInstance();
        ChatComponent chat = minecraft.gui.hud.getChat();
        ChatPatchesConfig config = ChatPatches.config();
        // The line as the chat HUD's addMessage hook builds it.
        chat.addMessage(ChatPatches.modifyMessage(chat, Component.literal("Party > Bob: meet at the hub")));
        // getFirst is the message just added.
        GuiMessage message = chat.allMessages.getFirst();
        ChatScreen screen = new ChatScreen("", false);
        minecraft.gui.setScreen(screen);
        ContextMenu menu = ((ChatScreenAccess) screen).skyme$getContextMenu();
        // The quoted at is literal text, so a copy starts with at, then hours and minutes.
        config.contextTimeFormat = "'at' HH:mm";
        try {
            menu.open(message, 10, 10, false);
            assertEquals(List.of("Copy", "Copy with time", "Reply", "Delete"), menu.options().stream().map(option -> option.label().getString()).toList());
            // The menu opens at y 10; clicks at y 23, 35 and 47 land on the second, third and
            // fourth options, as the check after each click shows.
            menu.mouseClicked(11, 23);
            assertTrue(run("clipboard").matches("(?s).*\\[clipboard] at \\d\\d:\\d\\d Party > Bob: meet at the hub\\R.*"));
            menu.open(message, 10, 10, false);
            menu.mouseClicked(11, 35);
            assertTrue(run("render").contains("@Bob"));
            menu.open(message, 10, 10, false);
            menu.mouseClicked(11, 47);
            // Delete asks first: the confirm screen is open and the message stays in the chat
            // until Yes is pressed.
            assertTrue(run("screen").contains("ConfirmScreen") && chat.allMessages.contains(message));
            run("press Yes");
            assertFalse(chat.allMessages.contains(message));
        } finally {
            // Puts the time format back and closes the chat screen.
            config.contextTimeFormat = "HH:mm:ss";
            run("close");
        }
    }

    @Test
    void customizeButtonsShowTheDyeRuneAndRarityJustPicked() {
        ArmorCustomizationConfig config = ArmorCustomization.config();
        // A rune is stored for the item's UUID beforehand, so the rune button starts on
        // MINING_FORTUNE II.
        config.customRunes.put("5678-cdef", new ArmorCustomizationConfig.Rune("MINING_FORTUNE", 2));
        try {
            String out = run("location SKYBLOCK hub", "slot 0 leather_chestplate#FARM_SUIT_CHESTPLATE@5678-cdef &aFarm Suit Chestplate",
                    "/skyme custom renameItem", "tick", "press Rarity: Default", "press EPIC", "press Dye: Default", "press red",
                    "press Rune: MINING_FORTUNE II", "press Remove rune", "render");
            assertTrue(out.contains("Rarity: EPIC") && out.contains("Dye: #B02E26") && out.contains("Rune: No rune"), out);
        } finally {
            // The presses stored a rarity and a dye for the UUID as well, so all three entries are
            // dropped.
            config.customRarities.remove("5678-cdef");
            config.customDyeColors.remove("5678-cdef");
            config.customRunes.remove("5678-cdef");
            run("close", "slot 0 empty");
        }
    }

    @Test
    void chatPatchesPicksNoLineRightOfTheChat() {
        ChatComponent chat = Minecraft.getInstance().gui.hud.getChat();
        run("chat a line to right-click");
        // The chat HUD's mixin as the game applies it: its shadows are the HUD's own members.
        ChatPatchesChatComponentMixin applied = new ChatPatchesChatComponentMixin() {
            @Override
            public double getScale() {
                return chat.getScale();
            }

            @Override
            public int getWidth() {
                return chat.getWidth();
            }

            @Override
            public int getLineHeight() {
                return chat.getLineHeight();
            }

            @Override
            public int getLinesPerPage() {
                return chat.getLinesPerPage();
            }
        };
        applied.allMessages = chat.allMessages;
        applied.trimmedMessages = chat.trimmedMessages;
        // The newest line's middle row, as the chat screen's right click hands it on.
        double scale = chat.getScale();
        // For example, at scale 1 with a scaled height of 240 and no shift, (200 - 0 - 4) x 1
        // gives y 196.
        double y = (Math.floor((Minecraft.getInstance().getWindow().getGuiScaledHeight() - 40) / scale) - ChatPatches.config().calcDynamicChatShift() - 4) * scale;
        // Index 0 is the newest line; an x beyond the chat width plus 20 gets -1, meaning no line.
        assertEquals(0, applied.skyme$getGuiMessageIndex(10, y));
        assertEquals(-1, applied.skyme$getGuiMessageIndex(chat.getWidth() + 20, y));
    }
}
