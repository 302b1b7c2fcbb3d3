/*
 * On a bazaar order list screen, reads each slot's item name and lore to find orders, looks up
 * instant-buy and instant-sell prices, and paints a highlight behind slots that are fully filled
 * or priced worse than the instant market. extract runs each frame and asks colors for the
 * slot-to-color map. colors compares the current slot stacks with those from the last scan and
 * reruns computeColors only when one differs. computeColors calls parseOrder and then
 * highlightColor for each slot, and parseOrder calls productId to resolve the price id. The cache
 * lives in two static fields that every call shares, with no locking.
 */
package dev.altevo.skyme.features.auction;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntMaps;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Highlights rows in the player's own bazaar order list: orders that filled to 100% (needs
 * collecting) in one color, and buy orders priced below instant-sell / sell offers priced above
 * instant-buy (worth re-listing) in another. The scan is cached against the slot stacks, so the
 * lore parsing only reruns when the order list changes.
 */
public final class BazaarOrderHighlights {
    
    /**
     * The stripped hover name must be exactly "BUY " or "SELL " followed by the item name, so
     * "SELL Enchanted Diamond" gives type SELL and name "Enchanted Diamond".
     */
    private static final Pattern ITEM_NAME = Pattern.compile("^(?<type>BUY|SELL) (?<name>.*)$");
    private static final Pattern AMOUNT = Pattern.compile("(?:Order|Offer) amount: (?<amount>[\\d,]+)x");
    /**
     * The progress group takes the first run of non-space text after the ratio, and parseOrder
     * treats only the exact text "100%!" as full.
     */
    private static final Pattern FILLED =
            Pattern.compile("Filled: (?<filled>[\\d,.k]+)/[\\d,.k]+ (?<progress>\\S+)");
    private static final Pattern PRICE_PER_UNIT = Pattern.compile("Price per unit: (?<price>[\\d,.]+) coins");

    public enum OrderType {BUY_ORDER, SELL_OFFER}

    /**
     * The slot is the index into the scanned stack list. productId may be empty when no id
     * resolves, and highlightColor then skips the order.
     */
    public record Order(int slot, OrderType type, String itemName, String productId, boolean isFull,
                        double pricePerUnit) {
    }

    /** Fully filled orders: collect me. */
    public static final int GREEN = 0xFF55FF55;
    /** Sell offers above instant-buy, buy orders below instant-sell: re-list. */
    public static final int GOLD = 0xFFFFAA00;

    /**
     * These are the exact ItemStack objects from the last scan, or null before the first one. They
     * are compared by reference, not by contents.
     */
    private static ItemStack @Nullable [] cachedStacks;
    private static Int2IntMap cachedColors = Int2IntMaps.EMPTY_MAP;

    private BazaarOrderHighlights() {
    }

    /** Matches the player's own order list and the co-op one. */
    public static boolean isOrderInventory(String title) {
        return title.equals("Your Bazaar Orders") || title.equals("Co-op Bazaar Orders");
    }

    public static void extract(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        if (!SkyblockState.skyblockFeaturesActive() || !SkyMeConfigManager.get().auctionBazaar.bazaar.orderHelper) return;
        if (!(screen instanceof ContainerScreen) || !(screen.getMenu() instanceof ChestMenu menu) ||
                !isOrderInventory(screen.getTitle().getString())) return;
        List<Slot> slots = menu.slots;
        // Only the chest rows are scanned, so the player inventory slots after them are ignored.
        // For example, a 6-row chest scans slots 0 to 53, and min keeps the count within the slot
        // list.
        Int2IntMap colors = colors(slots, Math.min(slots.size(), menu.getRowCount() * 9));
        boolean custom = SkyMeUi.custom();
        for (Int2IntMap.Entry entry : colors.int2IntEntrySet()) {
            Slot slot = slots.get(entry.getIntKey());
            // In the custom UI the stored color only picks between two palette tones, and any
            // value other than GREEN gets the gold tone.
            if (custom) {
                SkyMeUi.slotHighlight(graphics, slot.x, slot.y, 16,
                        entry.getIntValue() == GREEN ? 0xFF5BE38A : 0xFFFFC857);
            } else {
                // The stored colors carry alpha FF, so the fill is opaque over the 16x16 slot.
                graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, entry.getIntValue());
            }
        }
    }

    private static Int2IntMap colors(List<Slot> slots, int count) {
        // A hit needs the same slot count and the very same stack object in every slot. New stack
        // objects with identical contents force a rescan, while a stack changed in place does not.
        boolean hit = cachedStacks != null && cachedStacks.length == count;
        if (hit) {
            for (int i = 0; i < count; i++) {
                if (cachedStacks[i] != slots.get(i).getItem()) {
                    hit = false;
                    break;
                }
            }
        }
        // Prices are read only during a rescan, so a price change shows up only after the slot
        // stacks change.
        if (hit) return cachedColors;
        ItemStack[] stacks = new ItemStack[count];
        for (int i = 0; i < count; i++) stacks[i] = slots.get(i).getItem();
        cachedStacks = stacks;
        cachedColors = computeColors(List.of(stacks));
        return cachedColors;
    }

    /** Slot index -> highlight color for the given order list stacks. */
    public static Int2IntMap computeColors(List<ItemStack> stacks) {
        Int2IntMap highlights = new Int2IntOpenHashMap();
        for (int i = 0; i < stacks.size(); i++) {
            Order order = parseOrder(i, stacks.get(i));
            if (order == null) continue;
            Integer color = highlightColor(order);
            if (color != null) highlights.put(i, color.intValue());
        }
        return highlights;
    }

    /**
     * Returns null unless both instant prices exist, so even a fully filled order stays unmarked
     * for a product without bazaar prices.
     */
    static @Nullable Integer highlightColor(Order order) {
        if (order.productId().isEmpty()) return null;
        var instantBuy = PriceService.instantBuyPrice(order.productId());
        var instantSell = PriceService.instantSellPrice(order.productId());
        if (instantBuy.isEmpty() || instantSell.isEmpty()) return null;
        // A full order is marked GREEN before any price comparison, so it never turns GOLD.
        if (order.isFull()) return GREEN;
        // For example, a buy order at 9.5 with instant-sell at 10 is GOLD, and a sell offer at 12
        // with instant-buy at 11 is also GOLD.
        boolean betterElsewhere = switch (order.type()) {
            case BUY_ORDER -> order.pricePerUnit() < instantSell.getAsDouble();
            case SELL_OFFER -> order.pricePerUnit() > instantBuy.getAsDouble();
        };
        return betterElsewhere ? GOLD : null;
    }

    /** The order's lore fields; null for anything that isn't a bazaar order item. */
    public static @Nullable Order parseOrder(int slot, ItemStack stack) {
        if (stack.isEmpty()) return null;
        // Formatting codes are stripped first, because colour codes would stop the anchored title
        // pattern from matching.
        String title = ChatFormatting.stripFormatting(stack.getHoverName().getString()).trim();
        Matcher titleMatcher = ITEM_NAME.matcher(title);
        if (!titleMatcher.matches()) return null;
        OrderType type = titleMatcher.group("type").equals("BUY") ? OrderType.BUY_ORDER : OrderType.SELL_OFFER;
        String itemName = titleMatcher.group("name");
        Integer amount = null;
        Double pricePerUnit = null;
        boolean isFull = false;
        boolean parsedFilled = false;
        // Each field keeps only its first matching lore line. Because of the else-if chain, a
        // single line can fill at most one field.
        for (String line : ItemUtils.getLoreStrings(stack)) {
            line = ChatFormatting.stripFormatting(line).trim();
            Matcher m;
            if (amount == null && (m = AMOUNT.matcher(line)).matches()) {
                // Commas are removed before parsing, so "1,280x" gives 1280.
                amount = Integer.parseInt(m.group("amount").replace(",", ""));
            } else if (pricePerUnit == null && (m = PRICE_PER_UNIT.matcher(line)).matches()) {
                pricePerUnit = Double.parseDouble(m.group("price").replace(",", ""));
            } else if (!parsedFilled && (m = FILLED.matcher(line)).matches()) {
                parsedFilled = true;
                // The Filled line is optional. Without it the order counts as not full.
                isFull = m.group("progress").equals("100%!");
            }
        }
        // An item needs both an amount line and a price line to count as an order.
        if (amount == null || pricePerUnit == null) return null;
        return new Order(slot, type, itemName, productId(stack, itemName), isFull, pricePerUnit);
    }

    /** The stack's API id when it has bazaar prices, else an id looked up from the item name. */
    static String productId(ItemStack stack, String itemName) {
        // The stack's own API id is kept only when the bazaar has a price entry for it.
        String id = ItemsItemUtils.getSkyblockApiId(stack);
        if (!id.isEmpty() && PriceService.bazaar(id) != null) {
            return id;
        }
        // Otherwise the id is looked up by the name, with a trailing " Pet" (four characters)
        // removed, so "Tiger Pet" is looked up as "Tiger". If that lookup finds nothing, the stack
        // id is returned, possibly empty.
        String fromName = SkyblockItemIndex.idOf(itemName.endsWith(" Pet") ? itemName.substring(0, itemName.length() - 4) : itemName);
        return fromName != null ? fromName : id;
    }
}
