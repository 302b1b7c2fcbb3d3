/*
 * Drives the item, inventory, container, dungeon, economy and flip-tracker features through the
 * launcher's string script (`run`), then checks the text it returns, which holds chat, sent
 * commands and rendered lines. Where the launcher does not reach a mixin hook, a test calls the
 * hooked static method itself, in the order the mixin would. The tests share one game state:
 * location, slots, the open screen, config and price test data. Many tests therefore undo what
 * they changed, often in a finally block, so a failed assertion does not leak into later tests.
 * The later tests check plain rules, such as calculators, id sorting and terminal colouring,
 * mostly without the launcher.
 */
package dev.altevo.skyme;

import static dev.altevo.skyme.LauncherRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.containers.leap.LeapMessage;
import dev.altevo.skyme.features.containers.terminal.OrderTerminal;
import dev.altevo.skyme.features.inventory.sign.Calculator;
import dev.altevo.skyme.features.inventory.sign.SignCalculator;
import dev.altevo.skyme.features.itemlist.ItemListCalculator;
import dev.altevo.skyme.features.itemlist.ItemListEntries;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.features.items.enchants.EnchantManager;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.features.items.protection.LockSlots;
import dev.altevo.skyme.features.misc.pickuplog.ItemPickupLog;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.shinventory.ShInventory;
import dev.altevo.skyme.features.shinventory.TiaRelayWaypoints;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.price.PriceService;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2DoubleOpenHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Jobs of the items, inventory, containers, auction, economy and flip-tracker parts, driven from the launcher. */
class ItemsJobsTest {
    @Test
    void protectItemCommandTogglesTheHeldItem() {
        // The held item is slot 0, and the #HYPERION suffix gives it the SkyBlock id that
        // protection needs; an id-less stone is refused further down.
        run("location SKYBLOCK hub", "slot 0 diamond_sword#HYPERION &6Hyperion");
        assertTrue(run("/skyme protectItem").contains("Hyperion is now protected."));
        // Running the command a second time toggles protection off, so later tests see the item
        // unprotected.
        assertTrue(run("/skyme protectItem").contains("Hyperion is no longer protected."));
    }

    @Test
    void lockKeyOverTheInventorysHotbarSlotGuardsTheHeldItem() {
        // Closing first means the screen opened by the inventory key is a fresh one, and it is
        // then read back as the current container screen.
        run("close", "location SKYBLOCK hub", "slot 0 diamond_sword &6Sword", "key inventory");
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) Minecraft.getInstance().gui.screen();
        // Looks up the menu slot that maps to player inventory index 0, the hotbar slot with the
        // sword, instead of assuming its menu index.
        Slot held = screen.getMenu().slots.stream()
                .filter(slot -> slot.container instanceof Inventory && slot.getContainerSlot() == 0).findFirst().orElseThrow();
        // The key event carries the lock key's bound code, so the test follows whatever key is
        // configured.
        KeyEvent lockKey = new KeyEvent(LockSlots.lockSlotKey.key.getValue(), 0, 0);
        // What the container screen's mixin calls: the hover highlight over the held item's slot, then the key press.
        LockSlots.renderSlotHighlightFront(new GuiGraphicsExtractor(Minecraft.getInstance()), held.x, held.y, held);
        ItemProtection.onContainerKeyPressed(screen, held, lockKey);
        // The drop check then runs with no screen open, as a drop from the hotbar would.
        run("close");
        try {
            // What the player's drop mixin calls.
            assertTrue(LockSlots.shouldCancelDrop());
        } finally {
            // Repeats the highlight-then-press pair to toggle the lock off again, so later tests
            // get an unlocked slot 0.
            run("key inventory");
            LockSlots.renderSlotHighlightFront(new GuiGraphicsExtractor(Minecraft.getInstance()), held.x, held.y, held);
            ItemProtection.onContainerKeyPressed(screen, held, lockKey);
            run("close", "slot 0 empty");
        }
    }

    @Test
    void leapMessageGoesToPartyChatInADungeon() {
        // The expected line is the party-chat command the launcher recorded as sent, with the name
        // taken from the teleport message.
        String out = run("location SKYBLOCK dungeon", "chat You have teleported to Friend!", "tick 20");
        assertTrue(out.contains("[sent] /pc [SkyMe] Spirit leaping to Friend!"), out);
    }

    @Test
    void bazaarOrderTooltipShowsTheTotals() {
        // Lore lines are split on |; the order is 64 units at 1,000 coins each, fully filled.
        String out = run("location SKYBLOCK hub", "container 3 Your Bazaar Orders",
                "slot 10 paper &aBUY Enchanted Diamond|&7Order amount: &a64&7x|&7Filled: &664&7/64 &a&l100%!||&7Price per unit: &61,000.0 coins",
                "render 10");
        run("close");
        // 64 × 1,000 gives the 64,000 total cost, and 64 of 64 filled leaves 0 to buy.
        assertTrue(out.contains("Total cost: 64,000 coins") && out.contains("Left to buy: 0"), out);
    }

    @Test
    void croesusRunMenuListsEachChestsProfitAgainForANewList() {
        // The contents add no value here, so the chest's profit is minus its 5,000,000 cost.
        String out = run("location SKYBLOCK hub", "container 6 Master Mode Catacombs - Floor VII",
                "slot 10 player_head &aBedrock Chest|&7Contents|&6Necron's Handle||&7Cost|&65,000,000 Coins", "tick", "render");
        assertTrue(out.contains("Bedrock Chest: -5,000,000 Coins"), out);
        // The same slot with a new cost must be worked out again; a result kept from the first
        // list would still read -5,000,000.
        out = run("slot 10 player_head &aBedrock Chest|&7Contents|&6Necron's Handle||&7Cost|&62,000,000 Coins", "tick", "render");
        run("close");
        assertTrue(out.contains("Bedrock Chest: -2,000,000 Coins"), out);
    }

    @Test
    void rewardChestShowsItsProfit() {
        // Slot 31 holds the open button, whose lore carries the chest's cost.
        String out = run("location SKYBLOCK hub", "container 6 Bedrock Chest",
                "slot 31 chest &aOpen Reward Chest|&7Cost|&65,000,000 Coins", "tick", "render");
        run("close");
        assertTrue(out.contains("Profit: -5,000,000 Coins"), out);
    }

    @Test
    void accessoryBagCheckPanelCountsTheBag() {
        // The "(1/2)" in the title is the page count the panel reports.
        String out = run("location SKYBLOCK hub", "container 6 Accessory Bag (1/2)",
                "slot 10 player_head#TALISMAN_OF_COINS &fTalisman of Coins|&7Some|&f&lCOMMON ACCESSORY", "tick", "render");
        run("close");
        assertTrue(out.contains("Accessory Bag Check") && out.contains("pages 1/2") && out.contains("Recomb 1"), out);
    }

    @Test
    void accessoriesHelperDropsAnAccessoryOnceItsBagPageIsRecorded() {
        // Saves the profile id, because the chat line below sets a new one; finally puts it back.
        String profileId = ItemsChatState.profileId();
        // The test data makes FEATHER_TALISMAN the only known accessory, priced at 1,000, so it is
        // the cheapest one to get.
        PriceService.setAccessoriesForTesting(JsonParser.parseString("{\"FEATHER_TALISMAN\":{}}").getAsJsonObject());
        PriceService.setTestData(null, new Object2DoubleOpenHashMap<>(Map.of("FEATHER_TALISMAN", 1_000.0)), null, null, null);
        try {
            // The first frame is drawn before the bag's items arrive.
            String out = run("location SKYBLOCK hub", "chat Profile ID: accessories-helper-test", "container 6 Accessory Bag", "render");
            assertTrue(out.contains("Cheapest to get") && out.contains("Feather Talisman"), out);
            run("slot 10 player_head#FEATHER_TALISMAN &fTalisman|&f&lCOMMON ACCESSORY", "tick");
            // What the container screen's mixin calls each frame: the solver's highlights, which record the page.
            AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) Minecraft.getInstance().gui.screen();
            ContainerSolverManager.extractHighlights(new GuiGraphicsExtractor(Minecraft.getInstance()), screen);
            out = run("render");
            // Once the page holding it is recorded, the owned talisman is no longer listed as one
            // to get.
            assertFalse(out.contains("Feather Talisman"), out);
        } finally {
            run("close");
            // Clears both test price sources before restoring the profile id.
            PriceService.setTestData(null, null, null, null, null);
            PriceService.setAccessoriesForTesting(new JsonObject());
            ItemsChatState.setForTesting(ItemsChatState.profileName(), profileId);
        }
    }

    @Test
    void guardianPetCheckWarnsAtTheTableUntilSilenced() {
        // Summoning a pet that is not a Guardian makes the active pet the wrong one for the table.
        run("location SKYBLOCK hub", "chat You summoned your Ender Dragon!");
        String out = run("container 6 Experimentation Table", "tick", "close");
        assertTrue(out.contains("[SkyMe] Your Guardian pet is not active!"), out);
        // Once silenced, reopening the table gives no warning even though the pet is unchanged.
        assertTrue(run("/skyme guardianCheck continue").contains("Guardian pet check silenced"));
        out = run("container 6 Experimentation Table", "tick", "close");
        assertFalse(out.contains("Guardian pet is not active"), out);
        // Switches the active pet to a Guardian before the test ends.
        run("chat You summoned your Guardian!");
    }

    @Test
    void flipTrackerPricesABazaarFlip() {
        // Buying 64 for 64,000 and selling for 80,000 is 16,000 apart, yet +15k is expected, so
        // the reported profit is less than the plain difference.
        run("location SKYBLOCK hub", "chat [Bazaar] Bought 64x Enchanted Gold for 64,000 coins!",
                "chat [Bazaar] Sold 64x Enchanted Gold for 80,000 coins!");
        String out = run("/skyme flips expected");
        assertTrue(out.contains("+15k  Enchanted Gold"), out);
    }

    @Test
    void missingEnchantsDropOneJustApplied() {
        run("location SKYBLOCK hub");
        // Builds a SkyBlock sword whose custom data holds an id, a uuid and an empty enchantments
        // tag, so no enchantment is on it yet.
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        CompoundTag data = new CompoundTag();
        data.putString("id", "ASPECT_OF_THE_END");
        data.putString("uuid", "5f6c1c44-0000-4000-8000-000000000001");
        data.put("enchantments", new CompoundTag());
        sword.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        List<Component> tooltip = List.of(Component.literal("Aspect of the End"), Component.literal("LEGENDARY SWORD"));
        // Parsing the tooltip fills the cached missing-enchant list for this item.
        EnchantManager.parseEnchants(new ArrayList<>(tooltip), sword);
        assertTrue(missing().contains("Critical"), missing());
        // The item gains Critical and keeps its uuid.
        CustomData.update(DataComponents.CUSTOM_DATA, sword, tag -> tag.getCompoundOrEmpty("enchantments").putInt("critical", 6));
        // Parsed again with the same uuid, the list must follow the new enchantment instead of
        // keeping the earlier result.
        EnchantManager.parseEnchants(new ArrayList<>(tooltip), sword);
        String after = missing();
        // Marks the cache dirty after reading it, so later tests do not see this sword's list.
        EnchantManager.markCacheDirty();
        assertFalse(after.contains("Critical"), after);
    }

    /**
     * Joins the cached missing-enchant lines into one newline-separated string, used both for the
     * checks and for failure messages.
     */
    private static String missing() {
        StringBuilder text = new StringBuilder();
        EnchantManager.getCachedMissingEnchantsComponent().forEach(line -> text.append(line.getString()).append('\n'));
        return text.toString();
    }

    @Test
    void sackDisplayPricesItemsBelowOneCoin() {
        // The NPC price stands for the price server's answer.
        PriceService.setNpcForTesting(new Object2DoubleOpenHashMap<>(Map.of("WHEAT", 0.5)));
        try {
            // The Stored line in the lore gives the count, 1,000 of a 60k capacity.
            run("location SKYBLOCK hub", "container 6 Agronomy Sack", "slot 10 wheat#WHEAT &aWheat|&7Stored: &e1,000&7/60k");
            // What the packet mixin calls: the sack's window opens and its contents arrive.
            AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) Minecraft.getInstance().gui.screen();
            // Both packets carry the open menu's container id, so the feature matches them to this
            // screen.
            int window = screen.getMenu().containerId;
            MiscInventory.onOpenScreen(new ClientboundOpenScreenPacket(window, MenuType.GENERIC_9x6, Component.literal("Agronomy Sack")));
            // Sends each slot's current item as the window's contents, with an empty carried item.
            MiscInventory.onContainerContent(new ClientboundContainerSetContentPacket(window, 0,
                    screen.getMenu().slots.stream().map(Slot::getItem).toList(), ItemStack.EMPTY));
            String out = run("tick 2", "render");
            // 1,000 at 0.5 coins each.
            assertTrue(out.contains("Total price: §6500"), out);
        } finally {
            run("close");
            // Closes the feature's own sack state as well as the screen, then drops the test NPC
            // price.
            MiscInventory.close();
            PriceService.setNpcForTesting(null);
        }
    }

    @Test
    void pickupLogKeepsQuietAboutAHeldItemWithAQuantitySuffix() throws InterruptedException {
        run("location SKYBLOCK hub", "tick 10");
        // The log waits three seconds after joining a world before it compares inventories.
        Thread.sleep(3100);
        // What a death, revive or world join does: the next scan takes a new baseline.
        ItemPickupLog.resetPreviousInventory();
        // The display name ends in a "&8x64" quantity suffix on top of a stack count of 64.
        run("slot 3 wheat*64 &fWheat &8x64");
        String out = run("tick 20", "render");
        run("slot 3 empty");
        // Takes a new baseline again after emptying the slot, so the removal is not logged in
        // later tests.
        ItemPickupLog.resetPreviousInventory();
        run("tick 10");
        assertFalse(out.contains("Wheat"), out);
    }

    @Test
    void tradeGuardValuesBothSides() {
        // The title with the two names spaced apart marks a trade window, and slot 0 counts on the
        // player's side.
        String out = run("location SKYBLOCK hub", "container 6 You                  Friend",
                "slot 0 diamond_sword#HYPERION &6Hyperion", "tick 5", "render");
        run("close");
        // The Hyperion has no price here, so its value is 0, while the player's side holds one
        // item.
        assertTrue(out.contains("Your item value: 0 coins") && out.contains("yours: 1, theirs: 0"), out);
    }

    @Test
    void terminalHudFollowsGoldorTasks() {
        // The Goldor line starts tracking; each activation line carries the player, the kind of
        // task and the running count.
        run("location SKYBLOCK dungeon", "chat [BOSS] Goldor: Who dares trespass into my domain?",
                "chat Friend activated a terminal! (1/7)", "chat Buddy activated a lever! (2/7)");
        String out = run("render");
        // The HUD shows the latest count and who did the last task.
        assertTrue(out.contains("Goldor Tasks") && out.contains("2/7") && out.contains("Last: Buddy (lever)"), out);
        // The Core entrance line ends the phase and the HUD goes away.
        out = run("chat The Core entrance is opening!", "render");
        assertFalse(out.contains("Goldor Tasks"), out);
    }

    @Test
    void blankNamedFillerShowsNoTooltip() {
        // The first pane's name is only colour codes and a space, so it counts as blank; the
        // second has a real name. Both panes have lore.
        String filler = run("location SKYBLOCK hub", "container 3 Chest", "slot 10 gray_stained_glass_pane &7 |&7Filler lore",
                "slot 11 gray_stained_glass_pane &7Named|&7Named lore", "render 10");
        String named = run("render 11");
        run("close");
        assertFalse(filler.contains("Filler lore"), filler);
        assertTrue(named.contains("Named lore"), named);
    }

    @Test
    void recentBazaarItemsFollowTheBazaarMenus() {
        // A bazaar item page, known by its title and the item in slot 13, is recorded as recent.
        run("location SKYBLOCK hub", "container 6 Bazaar ➜ Enchanted Redstone", "slot 13 redstone#ENCHANTED_REDSTONE &aEnchanted Redstone",
                "slot 10 paper &aBuy Instantly", "tick", "close");
        // A category page opened afterwards lists it among the recent items.
        String out = run("container 6 Bazaar ➜ Mining", "tick", "render");
        run("close");
        assertTrue(out.contains("Recent") && out.contains("Enchanted Redstone"), out);
    }

    @Test
    void flipInvestmentAndMarketCommandsOpenTheirScreens() {
        // Each command opens its screen one tick later, and "screen" reports the open screen's
        // class name.
        assertTrue(run("/skyme flips history", "tick", "screen").contains("FlipHistoryScreen"));
        run("close");
        assertTrue(run("/skyme market Hyperion", "tick", "screen").contains("MarketItemScreen"));
        run("close");
        assertTrue(run("/skyme investments", "tick", "screen").contains("InvestmentsScreen"));
        run("close");
    }

    // Rules the jobs rest on.

    @Test
    void itemProtectionIsRefusedOffSkyblockOrWithoutAnId() {
        // An item with no #id is refused even on SkyBlock.
        run("location SKYBLOCK hub", "slot 0 stone &7Stone");
        assertTrue(run("/skyme protectItem").contains("[SkyMe] This item cannot be protected."));
        // With an id but off SkyBlock, the location check refuses it instead.
        run("location MAIN", "slot 0 diamond_sword#HYPERION &6Hyperion");
        assertTrue(run("/skyme protectItem").contains("[SkyMe] Item protection only works on SkyBlock."));
    }

    @Test
    void leapMessageOnlyForAPlayerNameInADungeon() {
        // Only a player name counts as a target; a place such as the Wither Door gives null.
        assertEquals("Friend", LeapMessage.leapTargetForTesting("You have teleported to Friend!"));
        assertNull(LeapMessage.leapTargetForTesting("You have teleported to the Wither Door!"));
        // A player name outside a dungeon sends nothing.
        String out = run("location SKYBLOCK hub", "chat You have teleported to Friend!");
        assertFalse(out.contains("[sent]"), out);
    }

    @Test
    void signCalculatorEvaluatesSuffixesAndReportsBadInput() throws Exception {
        // 2st + 1k = 1,128, so st stands for 64 and k for 1,000: 2 × 64 + 1,000.
        assertEquals(1128, Calculator.calculate("2st+1k"));
        // A leading = is skipped and x multiplies: 3 × 4 = 12.
        assertEquals(12, Calculator.calculate("=3x4"));
        // Blank input throws, with the invalid-equation translation key as the message.
        Calculator.CalculatorException blank = assertThrows(Calculator.CalculatorException.class, () -> Calculator.calculate(" "));
        assertEquals("skyme.config.inventory.signCalculator.invalidEquation", blank.getMessage());
        // An unknown bazaar id throws, naming the id in the first argument.
        Calculator.CalculatorException unknown = assertThrows(Calculator.CalculatorException.class, () -> Calculator.calculate("bz(NOT_AN_ITEM)"));
        assertEquals("Unknown item NOT_AN_ITEM", unknown.args[0]);
    }

    @Test
    void signCalculatorPreviewsAgainWhenTheEqualsIsTypedBack() {
        run("location SKYBLOCK hub");
        // Resetting before and after keeps state left by other callers out of this preview and
        // this test's state out of later ones.
        SignCalculator.reset();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Minecraft.getInstance());
        // What the sign screen's mixin calls each frame: the player deletes the "=", then types it back.
        for (String line : List.of("=2+3", "2+3", "=2+3")) {
            SignCalculator.extractCalculator(graphics, line, 0, 0);
        }
        SignCalculator.reset();
        // The last drawn text belongs to the retyped "=2+3", so typing the = back must show the
        // preview again.
        assertEquals("2+3 = 5", graphics.drawnText().getLast());
    }

    @Test
    void itemListSortsNumberedIdsTheSameWhateverTheirBuildOrder() {
        List<String> ids = List.of("STEM_1_5", "STEM_10", "STEM_9");
        Set<List<String>> orders = new HashSet<>();
        // Tries all six orders of the three ids; the third index, 3 - first - second, is the one
        // not yet used.
        for (int first = 0; first < 3; first++) {
            for (int second = 0; second < 3; second++) {
                if (second == first) continue;
                List<String> sorted = new ArrayList<>(List.of(ids.get(first), ids.get(second), ids.get(3 - first - second)));
                sorted.sort(ItemListEntries::compareIds);
                orders.add(sorted);
            }
        }
        // A comparator that does not depend on input order gives the same sorted list every time,
        // so the set holds one list.
        assertEquals(1, orders.size(), orders.toString());
    }

    @Test
    void itemListCalculatorPricesACountAndANestedPriceCall() {
        // Every lookup returns 5, whatever the kind and id.
        ItemListCalculator.PriceLookup prices = (kind, id) -> OptionalDouble.of(5);
        // A number before a call multiplies it: 2 × 5 = 10.
        assertEquals(10, ItemListCalculator.evaluate("2bz(ENCHANTED_GOLD)", Map.of(), prices, 0));
        // round around a nested price call gives 5.
        assertEquals(5, ItemListCalculator.evaluate("round(bz(ENCHANTED_GOLD))", Map.of(), prices, 0));
    }

    @Test
    void itemListCalculatorResultIsTypedBackInALocaleWithADecimalComma() {
        // Saves the format locale, switches to German and restores the saved one in finally.
        Locale format = Locale.getDefault(Locale.Category.FORMAT);
        Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY);
        try {
            // Shown as "= 1.234,5".
            assertEquals("= 1234.5", ItemListCalculator.replacement(new ItemListCalculator.Result(true, 1234.5, "", false), true));
        } finally {
            Locale.setDefault(Locale.Category.FORMAT, format);
        }
    }

    @Test
    void orderTerminalMarksTheNextThreeRedPanes() {
        // The red panes hold counts 3, 1, 4 and 5; the lime pane, count 2, is left out.
        OrderTerminal terminal = new OrderTerminal();
        Int2ObjectOpenHashMap<ItemStack> slots = new Int2ObjectOpenHashMap<>();
        slots.put(10, new ItemStack(Items.STAINED_GLASS_PANE.red(), 3));
        slots.put(11, new ItemStack(Items.STAINED_GLASS_PANE.red(), 1));
        slots.put(12, new ItemStack(Items.STAINED_GLASS_PANE.lime(), 2));
        slots.put(13, new ItemStack(Items.STAINED_GLASS_PANE.red(), 4));
        slots.put(14, new ItemStack(Items.STAINED_GLASS_PANE.red(), 5));
        // The three lowest red counts are marked in order, 1, 3 and 4 (slots 11, 10, 13), with
        // alpha falling from 0xE0 to 0xA0 to 0x60; slot 14's count of 5 is not marked.
        assertEquals(List.of(new ColorHighlight(11, 0xE000FF00), new ColorHighlight(10, 0xA000FF00), new ColorHighlight(13, 0x6000FF00)),
                terminal.getColors(slots));
    }

    @Test
    void tiaRelayAnnouncementSetsTheWaypointAndMutesItsSound() {
        // Tia's line names the first relay, which sets the waypoint.
        run("location SKYBLOCK hub",
                "chat §e[NPC] §dTia the Fairy§f: §b✆ §f§r§fThe first relay is on a branch of the large tree on the north-east of the fairy pond.");
        assertEquals("1st Relay", TiaRelayWaypoints.waypointNameForTesting());
        // A sound at the relay's spot is muted (true), while a sound elsewhere plays.
        assertTrue(ShInventory.onPlaySound(new Vec3(144, 108, 93)));
        assertFalse(ShInventory.onPlaySound(new Vec3(0, 70, 0)));
        // Outside this area the same spot is no longer muted.
        run("location SKYBLOCK mining_3");
        assertFalse(ShInventory.onPlaySound(new Vec3(144, 108, 93)));
        // Finishing the maintenance clears the waypoint.
        run("chat §aYou completed the maintenance on the relay!");
        assertNull(TiaRelayWaypoints.waypointNameForTesting());
    }
}
