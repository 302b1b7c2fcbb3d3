/*
 * Drives the running client through LauncherRun.run, which takes text commands (location, slot,
 * block, entity, position, tick, render, chat and others) and returns the launcher's tagged output
 * lines such as "[render]", "[chat]" and "[sound]". Tests assert on that output or read game and
 * mod state directly. Every test shares one client and one config, so each one puts back what it
 * changed (blocks, slots, entities, screens, settings) in a finally block; anything left over
 * would change what later tests see. Entities are removed by the number that entityId pulls from
 * the launcher's spawn line.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.clientvisuals.StepRings;
import dev.altevo.skyme.features.fishing.skyhanni.ShRender;
import dev.altevo.skyme.features.hudkit.HudKit;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.storage.backpackpreview.BackpackPreview;
import dev.altevo.skyme.features.visuals.BuiltinPacks;
import dev.altevo.skyme.features.visuals.QuickJoinHypixel;
import dev.altevo.skyme.ui.SkyMeUiPack;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs the game (the host) makes reachable: fluids, positions, registries, packs, keys, the player list and sounds, driven from the launcher. */
class HostJobsTest {
    /**
     * Returns the number in the last "[launcher] entity N " line, because the greedy leading
     * pattern pushes the match as far right as it can. For "...[launcher] entity 42 spawned" it
     * returns "42". If no such line is present, the whole output comes back unchanged.
     */
    private static String entityId(String out) {
        return out.replaceAll("(?s).*\\[launcher] entity (\\d+) .*", "$1");
    }

    @Test
    void fishingArmorAlertFiresOnceTheHookIsInWater() {
        // A single water block at 3 63 3 lets the bobber be placed either above the water or
        // inside it.
        run("location SKYBLOCK hub", "slot 0 fishing_rod &6Rod|&6&lLEGENDARY FISHING ROD", "block 3 63 3 minecraft:water");
        // At y 70 the bobber hangs in the air seven blocks above the water, which is the dry case.
        String dry = run("entity fishing_bobber 3.5 70 3.5");
        try {
            assertFalse(run("tick 20", "render").contains("Equip fishing armor!"));
            // The dry bobber is removed before the wet one is spawned, so only one hook is in the
            // world.
            run("entity remove " + entityId(dry));
            // y 63.2, x 3.5 and z 3.5 fall inside the water block, which spans 3 to 4, 63 to 64
            // and 3 to 4.
            String wet = run("entity fishing_bobber 3.5 63.2 3.5");
            String out = run("tick 20", "render");
            // The on-screen warning and the sound must both appear in the output of the same
            // ticks.
            assertTrue(out.contains("[render]   §cEquip fishing armor!") && out.contains("[sound] minecraft:entity.experience_orb.pickup 1.00"), out);
            run("entity remove " + entityId(wet));
        } finally {
            // Puts back air and an empty slot, then ticks so the client processes the cleared
            // state before the next test.
            run("block 3 63 3 minecraft:air", "slot 0 empty", "tick 60");
        }
    }

    @Test
    void worldMarkersStartAtTheTeleportedPlayerAndTheSpawnedEntity() {
        String out = run("position 100 70 -50", "entity armor_stand 10 64 10 &eHologram");
        try {
            // x and z equal the teleport target exactly, while y carries the added eye height and
            // so is only checked to lie between 70 and 72.
            Vec3 eye = ShRender.eyeLocation();
            assertEquals(100, eye.x, 1e-9);
            assertEquals(-50, eye.z, 1e-9);
            assertTrue(eye.y > 70 && eye.y < 72, String.valueOf(eye));
            // The stand is looked up by the id taken from its spawn line, and its exact location
            // must equal the spawn coordinates.
            assertEquals(new Vec3(10, 64, 10), ShRender.exactLocation(Minecraft.getInstance().level.getEntity(Integer.parseInt(entityId(out)))));
        } finally {
            run("entity remove " + entityId(out), "position 0 0 0");
        }
    }

    @Test
    void stepsCountOnlyWalkingOnTheGround() {
        // Three logs in a row give solid ground from x 0 to x 3, with the top face at y 64.
        run("block 0 63 0 minecraft:oak_log", "block 1 63 0 minecraft:oak_log", "block 2 63 0 minecraft:oak_log");
        // The feature is turned on directly in the shared config and turned off again in finally.
        SkyMeConfigManager.get().clientVisuals.stepRings.enabled = true;
        try {
            // The first tick at the starting spot sets the position that later moves are measured
            // from.
            run("position 0.5 64 0.5", "tick");
            int before = StepRings.stepsForTesting();
            assertTrue(run("position 2.5 64 0.5").contains("(on the ground)"));
            run("tick");
            // Walking from x 0.5 to x 2.5 covers two blocks and must add exactly two steps.
            assertEquals(before + 2, StepRings.stepsForTesting());
            // The same two-block move at y 90, with nothing underneath, must add nothing.
            run("position 0.5 90 0.5", "tick", "position 2.5 90 0.5", "tick");
            assertEquals(before + 2, StepRings.stepsForTesting());
        } finally {
            SkyMeConfigManager.get().clientVisuals.stepRings.enabled = false;
            run("block 0 63 0 minecraft:air", "block 1 63 0 minecraft:air", "block 2 63 0 minecraft:air", "position 0 0 0");
        }
    }

    @Test
    void customArmorTrimTakesTheGamesMaterialsAndPatterns() {
        // The chestplate carries a SkyBlock id and a uuid, so the armorTrim command has a held
        // item it can work on.
        run("location SKYBLOCK hub", "slot 0 diamond_chestplate#SUPERIOR_DRAGON_CHESTPLATE@0c0ffee0-0000-0000-0000-000000000001 &6Superior Chestplate");
        try {
            // A material and a pattern that the game knows are accepted.
            assertTrue(run("/skyme custom armorTrim minecraft:gold minecraft:rib").contains("[chat] [SkyMe] Armor trim applied to the held item"));
            // An unknown pattern name gets the rejection message instead.
            assertTrue(run("/skyme custom armorTrim minecraft:gold minecraft:nothing").contains("[chat] [SkyMe] Unknown trim material or pattern"));
        } finally {
            run("/skyme custom armorTrim", "slot 0 empty");
        }
    }

    @Test
    void builtInPacksAreSelectableAndTheTitleScreenGetsItsButton() {
        run("close");
        // JUST_BLOCK must already be on before the test touches it, because it is enabled by
        // default.
        assertTrue(BuiltinPacks.isEnabled(BuiltinPacks.JUST_BLOCK), "default-enabled pack not selected");
        BuiltinPacks.setEnabled(BuiltinPacks.JUST_BLOCK, false);
        try {
            assertFalse(BuiltinPacks.isEnabled(BuiltinPacks.JUST_BLOCK));
            // Turning the pack off also removes its id from the game's option list of resource
            // packs.
            assertFalse(Minecraft.getInstance().options.resourcePacks.contains("skyme:justblock"));
        } finally {
            // Turned back on here, so the default-on state that the first assertion checks still
            // holds for later tests.
            BuiltinPacks.setEnabled(BuiltinPacks.JUST_BLOCK, true);
        }
        // The earlier state is remembered so it can be put back exactly, whatever it was.
        boolean ui = SkyMeUiPack.isEnabled();
        SkyMeUiPack.setEnabled(true);
        try {
            List<String> selected = List.copyOf(Minecraft.getInstance().getResourcePackRepository().getSelectedIds());
            // The UI pack must come directly after "vanilla" in load order. For example, vanilla
            // at index 2 requires the pack at index 3; if "vanilla" were missing, the pack would
            // have to be at index 0.
            assertEquals(selected.indexOf("vanilla") + 1, selected.indexOf(SkyMeUiPack.ID), String.valueOf(selected));
        } finally {
            SkyMeUiPack.setEnabled(ui);
        }
        TitleScreen title = new TitleScreen();
        // Setting the screen initialises it, and that is when its buttons are built.
        Minecraft.getInstance().gui.setScreen(title);
        try {
            assertNotNull(QuickJoinHypixel.buttonForTesting(title), "no Hypixel button beside Multiplayer");
            assertTrue(BuiltinPacks.isEnabled(BuiltinPacks.TITLE_SCREEN));
        } finally {
            // Clears the screen so later tests don't start on the title screen.
            Minecraft.getInstance().gui.setScreen(null);
        }
    }

    @Test
    void inventoryKeyOpensTheInventoryWithItsTrophyFishTable() {
        // The inventory key is pressed on the Crimson Isle, and render then reports the open
        // screen's class and its text.
        String out = run("close", "location SKYBLOCK crimson_isle", "key inventory", "render");
        try {
            assertTrue(out.contains("[render] net.minecraft.client.gui.screens.inventory.InventoryScreen:")
                    && out.contains("[render]   §e§lTrophy Fish Display"), out);
        } finally {
            run("close", "location SKYBLOCK hub");
        }
    }

    @Test
    void chatNamesGetTheSymbolsOfTheirTabListEntry() {
        // The tab list holds a header and one player row, with a gray symbol after the player's
        // name.
        run("location SKYBLOCK hub", "tablist Players (1)|&a[302] &bIronSteve &7♲");
        try {
            // A chat sender found in the tab list gets that row's symbol appended after the name.
            assertTrue(run("chat &b[MVP&c+&b] IronSteve&f: hi").contains("[chat] [MVP+] IronSteve §7♲: hi"));
            // A sender with no tab list row is left unchanged.
            assertTrue(run("chat &b[MVP&c+&b] OtherAlex&f: hi").contains("[chat] [MVP+] OtherAlex: hi"));
        } finally {
            run("tablist");
        }
    }

    @Test
    void timiteShotWithTheTimeGunShowsItsTimer() {
        // Sets up the rift, a Mountaintop sidebar, a Time Gun in slot 0 and one purple glass block
        // at 10 100 10.
        run("location SKYBLOCK rift", "sidebar SKYBLOCK|&7⏣ &bThe Mountaintop", "tick 25", "slot 0 blaze_rod#TIME_GUN &5Time Gun",
                "block 10 100 10 minecraft:purple_stained_glass");
        try {
            // Using the empty spot above the glass must not start a timer.
            assertFalse(run("use 10 101 10", "render").contains("Timite evolves"));
            String out = run("use 10 100 10", "render");
            assertTrue(out.contains("[render]   §5Timite evolves in §e"), out);
        } finally {
            run("block 10 100 10 minecraft:air", "slot 0 empty", "sidebar", "location SKYBLOCK hub", "tick");
        }
    }

    @Test
    void keystrokesNameTheMovementKeys() {
        run("close");
        // The overlay is enabled straight in the HUD config and disabled again in finally.
        HudKit.config().keystrokes.enabled = true;
        try {
            String out = run("render");
            assertTrue(out.contains("[render]   W") && out.contains("[render]   A") && out.contains("[render]   D"), out);
        } finally {
            HudKit.config().keystrokes.enabled = false;
        }
    }

    @Test
    void importedFreezeKeyTakesTheGamesKeyName() {
        run("close");
        // The mapping is found by its translation key among all registered key mappings.
        KeyMapping freeze = KeyMapping.all().get("key.skyme.storage.freezeBackpackPreview");
        try {
            // Takes a game key name and binds the mapping to that key, here left control.
            BackpackPreview.importFreezeKey("key.keyboard.left.control");
            assertEquals(GLFW.GLFW_KEY_LEFT_CONTROL, KeyMappingHelper.getBoundKeyOf(freeze).getValue());
        } finally {
            freeze.setKey(freeze.getDefaultKey());
            // After the default is set back, resetMapping rebuilds the game's key lookup table so
            // the restored binding takes effect.
            KeyMapping.resetMapping();
        }
    }

    @Test
    void hexInArmourLoreTakesItsColourInTheTooltip() {
        // Lore line one is the hex colour line, which comes straight after the name in the
        // tooltip.
        run("location SKYBLOCK hub", "slot 5 leather_chestplate#DYED_CHESTPLATE &6Chestplate|&7Color: &f#FF8800|&6&lLEGENDARY CHESTPLATE");
        try {
            Minecraft minecraft = Minecraft.getInstance();
            List<Component> lines = minecraft.player.getInventory().getItem(5).getTooltipLines(Item.TooltipContext.EMPTY, minecraft.player,
                    TooltipFlag.NORMAL);
            // Looks for the tooltip part whose text is exactly the hex code; orElseThrow fails the
            // test if the line was not split so that the code sits in a part of its own.
            Component hex = lines.get(1).getSiblings().stream().filter(part -> part.getString().equals("#FF8800")).findFirst().orElseThrow();
            // That part must be coloured with the value written in the lore, 0xFF8800.
            assertEquals(0xFF8800, hex.getStyle().getColor().getValue());
        } finally {
            run("slot 5 empty");
        }
    }

    @Test
    void rareCatchSoundPlaysAtItsOwnVolume() {
        run("location SKYBLOCK hub");
        // Set to 40 percent, so the sound line must show 0.40.
        SkyMeSound.RARE_CATCH.setPercent(40);
        try {
            String out = run("chat &cThe Water Hydra has come to test your strength.");
            assertTrue(out.contains(" 0.40"), out);
            SkyMeSound.RARE_CATCH.setMuted(true);
            // Muting overrides the percent, and the same message then plays at 0.00.
            assertTrue(run("chat &cThe Water Hydra has come to test your strength.").contains(" 0.00"));
        } finally {
            SkyMeSound.RARE_CATCH.setMuted(false);
            // Unmuted and set back to full volume for later tests.
            SkyMeSound.RARE_CATCH.setPercent(100);
            run("tick 100");
        }
    }

    @Test
    void sidebarLineAddedLaterIsReadInItsScorePlace() {
        run("location SKYBLOCK hub", "sidebar SKYBLOCK|&7⏣ &bHub|Slayer Quest|&cRevenant Horror IV", "tick 25");
        // The server adds the boss line under the quest (score 0, below the others' 3, 2 and 1).
        Scoreboard scoreboard = Minecraft.getInstance().level.getScoreboard();
        // The entry name is made only of formatting codes and so shows nothing; the visible text
        // comes from the team prefix, as on a real sidebar.
        PlayerTeam team = scoreboard.addPlayerTeam("boss line");
        try {
            team.setPlayerPrefix(Component.literal("Slay the boss!"));
            scoreboard.addPlayerToTeam("§f§f§r", team);
            // Score 0 places the new line below the scores 3, 2 and 1 given to the launcher's
            // lines.
            scoreboard.setScore("§f§f§r", scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR), 0, null);
            String out = run("tick 25", "render");
            // After 25 more ticks the prefix text appears in the render, preceded by §c.
            assertTrue(out.contains("§cSlay the boss!"), out);
        } finally {
            // The team is removed and the sidebar rebuilt, so later tests don't read the extra
            // line.
            scoreboard.removePlayerTeam(team);
            run("sidebar SKYBLOCK|&7⏣ &bHub", "tick 100");
        }
    }
}
