/*
 * Lets a Bazaar search drive slot highlighting across the Bazaar menus. searchForBazaarItem runs
 * the bz command and stores the cleaned item name in currentSearchedItem. onFullyOpened decides
 * whether the open container is a Bazaar menu and records the product shown. onBackgroundDrawn
 * then highlights chest slots whose cleaned name equals the search. onChat clears the search when
 * a matching [Bazaar] transaction line arrives. These steps share only static fields, so
 * onFullyOpened must run before drawing for the highlight to appear, and onClose turns it off
 * again.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.attribute.ShardMaxTooltip;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Port of SkyHanni's {@code BazaarApi} purchase helper + {@code BazaarPurchaseHelper}: running
 * `bz <item>` stores the searched item and highlights matching slots while the Bazaar menus are
 * open, clearing the mark once the [Bazaar] chat confirms the transaction.
 */
public final class BazaarPurchaseHelper {
    /**
     * Example: "[Bazaar] Bought 1,280x Enchanted Coal for 12,345.6 coins." captures item
     * "Enchanted Coal", which onChat compares with the stored search.
     */
    private static final Pattern TRANSACTION = Pattern.compile(
        "\\[Bazaar] (?<type>Bought|Buy Order Setup!|Sold|Sell Offer Setup!|Order Flipped!) "
            + "[\\d,]+x (?<item>.*) for (?<coins>[\\d,.]+) coins.*");
    /**
     * Each title must match whole, since checkIfInBazaar uses matches() and not find().
     */
    private static final List<Pattern> INVENTORY_NAMES = List.of(
        Pattern.compile("Bazaar \u279c .*"),
        Pattern.compile("How many do you want\\?"),
        Pattern.compile("How much do you want to pay\\?"),
        Pattern.compile("Confirm Buy Order"),
        Pattern.compile("Confirm Instant Buy"),
        Pattern.compile("At what price are you selling\\?"),
        Pattern.compile("Confirm Sell Offer"),
        Pattern.compile("Order options"));
    private static final Pattern BAZAAR_ORDERS = Pattern.compile("Your Bazaar Orders|Co-op Bazaar Orders");
    /** No-trade suffixes on the tab profile line. */
    private static final Pattern TAB_PROFILE = Pattern.compile("Profile: [\\w\\s]+?(?<symbols>[ \u2672\u24b7\u2600]*)");

    /**
     * Gates highlighting; onFullyOpened sets it for every opened inventory and onClose resets it.
     */
    static boolean inBazaarInventory = false;
    /**
     * Empty means there is nothing to highlight.
     */
    static String currentSearchedItem = "";
    /**
     * The id and name are both empty while no product page has been recorded.
     */
    private static String openedProductId = "";
    private static String openedProductName = "";

    private BazaarPurchaseHelper() {
    }

    public static void searchForBazaarItemId(String itemName, Number price) {
        // The name is stripped here and again by removeColor inside searchForBazaarItem.
        searchForBazaarItem(ShInvUtil.itemNameWithoutColor(itemName), price);
    }

    /** SkyHanni {@code BazaarApi.searchForBazaarItem}: run `bz <item>` + price to clipboard. */
    public static void searchForBazaarItem(String itemName, Number price) {
        if (!SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        if (noTradeMode()) {
            return;
        }
        // Not done in dungeons or Kuudra.
        String mode = SkyblockState.mode();
        if (mode.equals("dungeon") || mode.equals("kuudra")) {
            return;
        }
        String cleanName = MiscText.removeColor(itemName);
        CommandLinks.run("bz " + cleanName);
        // With a null price the clipboard is left untouched; 1500 becomes "1500".
        if (price != null) {
            Minecraft.getInstance().keyboardHandler.setClipboard(price.toString());
        }
        // Stored only after the command runs and after every early return has passed, so a blocked
        // search keeps the previous item.
        currentSearchedItem = cleanName;
    }

    /** Whether the tab profile line shows a no-trade mode symbol. */
    static boolean noTradeMode() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) {
            return false;
        }
        // The first tab line that matches TAB_PROFILE decides the result; with no match, trading
        // is assumed allowed. "Profile: Banana" yields empty symbols and so false.
        for (PlayerInfo info : mc.getConnection().getListedOnlinePlayers()) {
            if (info.getTabListDisplayName() == null) {
                continue;
            }
            Matcher matcher = TAB_PROFILE.matcher(MiscText.removeColor(info.getTabListDisplayName().getString()).trim());
            if (!matcher.matches()) {
                continue;
            }
            String symbols = matcher.group("symbols");
            return symbols.contains("\u2672") || symbols.contains("\u24b7") || symbols.contains("\u2600");
        }
        return false;
    }

    static void onFullyOpened(MiscInventory.Inventory inventory) {
        inBazaarInventory = checkIfInBazaar(inventory);
        // In the product menu slot 10 is "Buy Instantly" and slot 13 holds the product itself.
        ItemStack itemSlot = inventory.items().get(10);
        ItemStack anchorSlot = inventory.items().get(13);
        // When the page is not a product page but still a Bazaar menu (such as a quantity prompt),
        // the last product is kept, so later menus can still refer to it.
        if (itemSlot != null && anchorSlot != null
                && MiscText.removeColor(itemSlot.getHoverName().getString()).equals("Buy Instantly")) {
            String itemId = MiscItems.internalName(anchorSlot);
            // A missing internal name is stored as "" so the fields are never null.
            setOpenedProduct(itemId == null ? "" : itemId, MiscItems.cleanName(anchorSlot));
        } else if (!inBazaarInventory) {
            setOpenedProduct("", "");
        }
    }

    /** Records both the id and the display name of the opened product. */
    private static void setOpenedProduct(String id, String name) {
        openedProductId = id;
        openedProductName = name;
    }

    /** The opened product's shard id, or null. */
    public static @Nullable String openedShard() {
        return ShardMaxTooltip.shardNamed(openedProductId, openedProductName);
    }

    /** Compares both the id and the cleaned display name against the opened product. */
    static boolean isOpenedProduct(String itemName) {
        // Without this guard, an item whose cleaned name is empty would match an empty recorded
        // name.
        if (openedProductId.isEmpty() && openedProductName.isEmpty()) {
            return false;
        }
        // Either the raw argument equals the stored id, or its cleaned name equals the stored
        // display name.
        return itemName.equals(openedProductId)
            || MiscText.removeColor(ShInvUtil.itemNameWithoutColor(itemName)).equals(openedProductName);
    }

    static void onClose() {
        inBazaarInventory = false;
    }

    /** SkyHanni {@code BazaarApi.checkIfInBazaar}: recognise the bz menus by structure or title. */
    private static boolean checkIfInBazaar(MiscInventory.Inventory inventory) {
        Map<Integer, ItemStack> items = inventory.items();
        int size = inventory.slotCount;
        // These are the back-button positions; in a 54-slot menu they are slots 49 and 48. The
        // lore is compared with its colour code, so the colour must match exactly.
        for (int slot : new int[]{size - 5, size - 6}) {
            ItemStack item = items.get(slot);
            if (item == null) {
                continue;
            }
            List<String> lore = MiscItems.lore(item);
            if (MiscText.removeColor(item.getHoverName().getString()).equals("Go Back")
                    && !lore.isEmpty() && lore.getFirst().equals("§7To Bazaar")) {
                return true;
            }
        }
        ItemStack custom = items.get(16);
        // Unlike the Go Back check, the hover name is compared without removing colour.
        if (custom != null && custom.getHoverName().getString().equals("Custom Amount")) {
            List<String> lore = MiscItems.lore(custom);
            if (!lore.isEmpty() && lore.getFirst().equals("§8Buy Order Quantity")) {
                return true;
            }
        }
        if (BAZAAR_ORDERS.matcher(inventory.title).matches()) {
            return true;
        }
        for (Pattern pattern : INVENTORY_NAMES) {
            if (pattern.matcher(inventory.title).matches()) {
                return true;
            }
        }
        return false;
    }

    /** SkyHanni {@code onBackgroundDrawn} for the purchaseHelper block. */
    static void onBackgroundDrawn(GuiGraphicsExtractor gfx, AbstractContainerScreen<?> screen) {
        if (!inBazaarInventory || !ShInventory.config().bazaar.purchaseHelper
                || currentSearchedItem.isEmpty()) {
            return;
        }
        // Only chest-style container screens carry the grid that this loop indexes.
        if (!(screen instanceof ContainerScreen)
                || !(screen.getMenu() instanceof ChestMenu chest)) {
            return;
        }
        // Slots at or past rows × 9 belong to the player inventory, so the loop stops there.
        int containerSize = chest.getRowCount() * 9;
        for (Slot slot : chest.slots) {
            if (slot.index >= containerSize) {
                break;
            }
            // Only indexes 9 to 44 are checked, which skips the top row and, in a 6-row chest, the
            // bottom row (45 to 53).
            if (slot.index < 9 || slot.index > 44) {
                continue;
            }
            if (MiscItems.cleanName(slot.getItem()).equals(currentSearchedItem)) {
                // Opaque light green in ARGB.
                ShInvUtil.highlight(gfx, slot, 0xFF55FF55);
            }
        }
    }

    static void onChat(String message) {
        Matcher matcher = TRANSACTION.matcher(message);
        if (!matcher.matches()) {
            return;
        }
        // Only an exact match clears the search, so another item's transaction leaves the
        // highlight in place.
        if (currentSearchedItem.equals(matcher.group("item"))) {
            currentSearchedItem = "";
        }
    }

    /** Test hooks. */
    public static void setSearchedItemForTesting(String item) {
        currentSearchedItem = item;
    }

    public static void setOpenedProductForTesting(String id, String name) {
        setOpenedProduct(id, name);
    }

    /**
     * Reports the flag that onFullyOpened sets and onClose clears.
     */
    public static boolean inBazaarForTesting() {
        return inBazaarInventory;
    }
}
