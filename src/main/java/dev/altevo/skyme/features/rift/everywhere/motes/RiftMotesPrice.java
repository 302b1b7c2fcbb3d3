package dev.altevo.skyme.features.rift.everywhere.motes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Motes NPC sell prices for items, loaded from the items resource. The NPC price is
 * {@code motesSellPrice + 5 * stacks * motesSellPrice / 100}, where {@code stacks} is the
 * configured McGrubber stack count.
 */
public final class RiftMotesPrice {
    /** Matches the lore line marking Rift-exportable/exported items. */
    static final Pattern RIFT_EXPORTABLE =
            Pattern.compile("§5§kX§5 Rift-Export(?:able|ed) §kX");

    /**
     * The whole table is swapped for an immutable copy and never edited in place, so readers
     * always see a complete table.
     */
    private static volatile Map<String, Double> motesPrice = Map.of();
    private static boolean initialized = false;

    private RiftMotesPrice() {
    }

    static void init() {
        if (initialized) return;
        initialized = true;
        PriceService.onItemsResource(RiftMotesPrice::load);
    }

    /** Parse the items json into item id -> motesSellPrice. */
    static void load(JsonArray array) {
        Map<String, Double> map = new HashMap<>();
        for (JsonElement element : array) {
            if (!element.isJsonObject()) continue;
            JsonObject object = element.getAsJsonObject();
            // Entries without an id or price are skipped. For a duplicate id, the later entry
            // wins.
            if (!object.has("id") || !object.has("motes_sell_price")) continue;
            if (!object.get("motes_sell_price").isJsonPrimitive()) continue;
            // A non-numeric string price throws here, and the whole load aborts before the old
            // table is replaced.
            map.put(object.get("id").getAsString(), object.get("motes_sell_price").getAsDouble());
        }
        motesPrice = Map.copyOf(map);
    }

    /** Configured McGrubber stack count used for the NPC price bonus. */
    static int burgerStacks() {
        return SkyMeConfigManager.get().items.tooltips.mcGrubberStacks;
    }

    /**
     * NPC motes sell price for an item id, including the McGrubber bonus, or null when unknown.
     */
    public static @Nullable Double motesNpcPrice(String itemId) {
        Double price = motesPrice.get(itemId);
        if (price == null) return null;
        int stacks = burgerStacks();
        // For example, price 100 with 5 stacks gives 100 + 5*5*100/100.0 = 125.0. With 0 stacks,
        // the base price is returned.
        return price + stacks * 5 * price / 100.0;
    }

    /** NPC sell price for a stack: unit price × count, or null if the item isn't priced. */
    public static @Nullable Double motesNpcPrice(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // Rift-exportable items that were already transferred aren't priced.
        if (isRiftExportable(stack) && wasRiftTransferred(stack)) return null;
        String id = ItemUtils.getItemId(stack);
        if (id.isEmpty()) return null;
        Double price = motesNpcPrice(id);
        if (price == null) return null;
        // For example, a unit price of 125.0 with 64 items gives 8000.0.
        return price * stack.getCount();
    }

    /** True when the item carries the Rift-exportable marker lore line. */
    static boolean isRiftExportable(ItemStack stack) {
        for (String line : MiscItems.lore(stack)) {
            // matches() needs the entire line, formatting codes included, to fit the pattern.
            if (RIFT_EXPORTABLE.matcher(line).matches()) {
                return true;
            }
        }
        return false;
    }

    /** True when the item's custom data carries the rift_transferred flag. */
    static boolean wasRiftTransferred(ItemStack stack) {
        return MiscItems.customData(stack).getBooleanOr("rift_transferred", false);
    }

    /** For tests: inject the price table. */
    public static void setPricesForTesting(@Nullable Map<String, Double> prices) {
        // A null map clears the table.
        motesPrice = prices == null ? Map.of() : Map.copyOf(prices);
    }

    /** For tests: read the current price table. */
    public static Map<String, Double> pricesForTesting() {
        return motesPrice;
    }
}
