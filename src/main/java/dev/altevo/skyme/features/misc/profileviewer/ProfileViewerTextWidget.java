/*
 * Works out a viewed profile's money and worth once, at construction, from the Hypixel profile and
 * the member's own profile JSON. Each inventory section is loaded into stacks, priced one item at
 * a time, and kept as a PricedItem tagged with its category. Networth is purse plus bank plus the
 * raw prices of every priced item. The getters, the top-item list and the per-category tooltip all
 * read those stored results. The classic view draws the same figures as five text rows.
 */
package dev.altevo.skyme.features.misc.profileviewer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.BackpackItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.PetsInventoryItemLoader;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.accessories.MagicalPower;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.price.ItemsNetworth;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.azureaaron.networth.Calculation;
import net.azureaaron.networth.NetworthResult;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The viewed profile's money and worth: purse, bank, SkyBlock level, Magical Power and a networth
 * priced item by item over the inventories, backpacks, wardrobe, accessory bag and pets. In the
 * classic view it is the text column under the player model.
 */
public class ProfileViewerTextWidget {
    /**
     * How many items topItems returns.
     */
    private static final int TOP_ITEMS = 5;

    private final String profileName;
    private final int skyblockLevel;
    private final double purse;
    private final double bank;
    private final int magicalPower;
    private final List<PricedItem> pricedItems = new ArrayList<>();
    private final double networth;

    /** One priced item and the category it was found in. */
    public record PricedItem(String category, ItemStack stack, double price, double cosmeticPrice, boolean soulbound) {
        /**
         * The cosmetic share is the sum of the SKIN and DYE calculation prices, kept apart so
         * value can subtract it.
         */
        public static PricedItem of(String category, ItemStack stack, NetworthResult result) {
            double cosmetic = 0;
            for (Calculation calculation : result.calculations()) {
                if (calculation.type() == Calculation.Type.SKIN || calculation.type() == Calculation.Type.DYE) {
                    cosmetic += calculation.price();
                }
            }
            // An item counts as soulbound if its custom data has "donated_museum" or any lore line
            // contains "Soulbound".
            boolean soulbound = ItemUtils.getCustomData(stack).contains("donated_museum")
                    || ItemUtils.getLoreStrings(stack).stream().anyMatch(line -> line.contains("Soulbound"));
            return new PricedItem(category, stack, result.price(), cosmetic, soulbound);
        }

        /** What the item counts for when cosmetics and soulbound items are (not) included. */
        public double value(boolean cosmetics, boolean soulbound) {
            // Example: price 10M with 3M of cosmetics gives value(true, true) = 10M and
            // value(false, true) = 7M; a soulbound item gives 0 whenever soulbound is false. The
            // subtraction never drops below 0.
            if (this.soulbound && !soulbound) return 0;
            return cosmetics ? price : Math.max(0, price - cosmeticPrice);
        }
    }

    /** One of the most valuable items. */
    public record TopItem(ItemStack stack, double price) {}

    public ProfileViewerTextWidget(JsonObject hypixelProfile, JsonObject playerProfile) {
        this.profileName = string(hypixelProfile, "cute_name", "?");
        JsonObject leveling = object(playerProfile, "leveling");
        // The level is the experience divided by 100, rounded down: 12,345 experience gives level
        // 123. Missing data gives 0.
        this.skyblockLevel = leveling != null && leveling.get("experience") instanceof JsonElement xp
                ? (int) (xp.getAsLong() / 100) : 0;
        JsonObject currencies = object(playerProfile, "currencies");
        // A missing section or key counts as 0 coins, for both the purse and the bank.
        this.purse = currencies != null && currencies.get("coin_purse") instanceof JsonElement coins ? coins.getAsDouble() : 0;
        JsonObject banking = object(hypixelProfile, "banking");
        this.bank = banking != null && banking.get("balance") instanceof JsonElement balance ? balance.getAsDouble() : 0;

        JsonObject inventory = object(playerProfile, "inventory");
        // bag_contents may be absent; object passes null on, and null sections then flow into the
        // loaders.
        JsonObject bags = object(inventory, "bag_contents");
        // One loader serves the plain sections; backpacks and pets use their own loaders.
        ItemLoader loader = new ItemLoader();
        price("Inventory", loader.loadItems(object(inventory, "inv_contents")));
        price("Armor", loader.loadItems(object(inventory, "inv_armor")));
        price("Equipment", loader.loadItems(object(inventory, "equipment_contents")));
        price("Ender Chest", loader.loadItems(object(inventory, "ender_chest_contents")));
        JsonObject backpacks = object(inventory, "backpack_contents");
        // Backpacks are priced only when the section exists.
        if (backpacks != null) price("Backpacks", new BackpackItemLoader().loadItems(backpacks));
        price("Wardrobe", loader.loadItems(object(inventory, "wardrobe_contents")));
        JsonObject talismanBag = object(bags, "talisman_bag");
        // The accessory stacks are kept, because the Magical Power calculation reuses them after
        // pricing.
        List<ItemStack> accessories = loader.loadItems(talismanBag);
        price("Accessories", accessories);
        price("Pets", new PetsInventoryItemLoader().loadItems(playerProfile));

        // Stays -1 when the bag is absent or the calculation throws; the failure is logged.
        int power = -1;
        if (talismanBag != null) {
            try {
                power = MagicalPower.compute(playerProfile, accessories).total;
            } catch (Exception e) {
                ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't work out the Magical Power", e);
            }
        }
        this.magicalPower = power;

        // Networth sums each item's full price, including cosmetics and soulbound items, not
        // value().
        double items = 0;
        for (PricedItem item : pricedItems) items += item.price();
        this.networth = purse + bank + items;
    }

    private void price(String category, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            // Empty slots are skipped; only items with a positive price are kept.
            if (stack.isEmpty()) continue;
            try {
                NetworthResult result = ItemsNetworth.getItemNetworth(stack);
                if (result.price() > 0) pricedItems.add(PricedItem.of(category, stack, result));
            } catch (Exception ignored) {
                // An item that can't be priced counts for nothing.
            }
        }
    }

    public String profileName() {
        return profileName;
    }

    public int skyblockLevel() {
        return skyblockLevel;
    }

    public double purse() {
        return purse;
    }

    public double bank() {
        return bank;
    }

    /** The accessory bag's Magical Power, -1 when the bag can't be seen. */
    public int magicalPower() {
        return magicalPower;
    }

    public double networth() {
        return networth;
    }

    public List<PricedItem> pricedItems() {
        // Returns the live internal list rather than a copy.
        return pricedItems;
    }

    public List<TopItem> topItems() {
        // The five highest-priced items, most valuable first.
        return pricedItems.stream()
                .sorted(Comparator.comparingDouble(PricedItem::price).reversed())
                .limit(TOP_ITEMS)
                .map(item -> new TopItem(item.stack(), item.price()))
                .toList();
    }

    /** The networth by category, largest first. */
    public List<Component> networthTooltip() {
        Map<String, Double> byCategory = new LinkedHashMap<>();
        // The LinkedHashMap totals prices per category, e.g. two Armor items worth 1M and 2M
        // become "Armor: 3M".
        for (PricedItem item : pricedItems) byCategory.merge(item.category(), item.price(), Double::sum);
        // Purse and Bank join the breakdown only when positive, and the whole list is then sorted
        // by value, largest first.
        if (purse > 0) byCategory.merge("Purse", purse, Double::sum);
        if (bank > 0) byCategory.merge("Bank", bank, Double::sum);
        List<Component> lines = new ArrayList<>();
        byCategory.entrySet().stream()
                .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                .forEach(entry -> lines.add(Component.literal(entry.getKey() + ": ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(PvKit.compact(entry.getValue())).withStyle(ChatFormatting.GOLD))));
        return lines;
    }

    /** The classic view's text column: level, purse, bank, networth (hover for the breakdown), MP. */
    public void extractRenderState(GuiGraphicsExtractor g, Font font, int x, int y, int mouseX, int mouseY) {
        int colour = PvStyle.labelColor();
        // The five rows sit 10 pixels apart, starting at y.
        g.text(font, "Level: " + skyblockLevel, x, y, colour, false);
        g.text(font, "Purse: " + PvKit.compact(purse), x, y + 10, colour, false);
        g.text(font, "Bank: " + PvKit.compact(bank), x, y + 20, colour, false);
        String worth = "NW: " + PvKit.compact(networth);
        g.text(font, worth, x, y + 30, colour, false);
        // A Magical Power of -1 is shown as "?".
        g.text(font, "MP: " + (magicalPower >= 0 ? PvKit.full(magicalPower) : "?"), x, y + 40, colour, false);
        // The breakdown tooltip appears only while the mouse is over the "NW:" text, measured by
        // its rendered width and 9 pixels high.
        if (mouseX >= x && mouseX < x + font.width(worth) && mouseY >= y + 30 && mouseY < y + 39) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(Component.literal("Networth: " + PvKit.full(networth) + " coins").withStyle(ChatFormatting.GOLD));
            tooltip.addAll(networthTooltip());
            PvKit.tooltip(g, tooltip, mouseX, mouseY);
        }
    }

    private static @Nullable JsonObject object(@Nullable JsonObject data, String key) {
        // Returns null when data is null, the key is missing or the value is not an object, so
        // lookups can be chained through absent sections.
        return data != null && data.get(key) instanceof JsonObject object ? object : null;
    }

    private static String string(JsonObject data, String key, String fallback) {
        // Any JSON primitive is read as a string; a missing key or non-primitive value gives the
        // fallback.
        return data.get(key) instanceof JsonElement element && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }
}
