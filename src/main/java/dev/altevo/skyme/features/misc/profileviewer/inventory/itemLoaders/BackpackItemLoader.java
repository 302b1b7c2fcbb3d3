/*
 * Turns a profile's packed backpack contents into one flat item list, one page per backpack slot,
 * and records where each page starts in that list. Slots are read in numeric order. Each slot's
 * items are decoded by the inherited loader and padded with empty stacks to a whole number of
 * nine-slot rows. The page size comes from the item count and, when an icon is supplied, the
 * backpack type it shows. `pages()` describes only the result of the most recent `loadItems` call,
 * so call it after loading.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.util.item.ItemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Loads packed backpack contents into one flattened list, with one page per backpack slot. */
public class BackpackItemLoader extends ItemLoader implements PagedItemLoader {
    /**
     * Known backpack item ids mapped to their slot counts, all multiples of nine.
     */
    private static final Map<String, Integer> SIZES = Map.of(
            "SMALL_BACKPACK", 9,
            "MEDIUM_BACKPACK", 18,
            "LARGE_BACKPACK", 27,
            "GREATER_BACKPACK", 36,
            "JUMBO_BACKPACK", 45);

    /**
     * Optional per-slot icon data keyed by the same slot strings as the packed contents; null
     * means every page falls back to the default title and the item-count size.
     */
    private final @Nullable JsonObject icons;
    /**
     * Rebuilt on each `loadItems` call.
     */
    private final List<PageInfo> pages = new ArrayList<>();

    public BackpackItemLoader() {
        this(null);
    }

    public BackpackItemLoader(@Nullable JsonObject icons) {
        this.icons = icons;
    }

    @Override
    public List<ItemStack> loadItems(JsonObject packedContents) {
        List<ItemStack> flattened = new ArrayList<>();
        pages.clear();
        // Keys are sorted as integers, so "10" comes after "2"; a non-numeric key throws
        // NumberFormatException.
        List<Map.Entry<String, JsonElement>> ordered = packedContents.entrySet().stream()
                .sorted((left, right) -> Integer.compare(Integer.parseInt(left.getKey()), Integer.parseInt(right.getKey())))
                .toList();
        for (Map.Entry<String, JsonElement> entry : ordered) {
            // Each slot's value must be a JSON object, or getAsJsonObject throws.
            List<ItemStack> decoded = super.loadItems(entry.getValue().getAsJsonObject());
            ItemStack icon = icon(entry.getKey());
            int pageSize = backpackSize(icon, decoded.size());
            int start = flattened.size();
            // Stops at pageSize, so decoded items beyond 54 are dropped and missing ones become
            // `ItemStack.EMPTY`.
            for (int i = 0; i < pageSize; i++) {
                flattened.add(i < decoded.size() ? decoded.get(i) : ItemStack.EMPTY);
            }
            // Rows divide exactly, because every page size is a multiple of nine.
            pages.add(new PageInfo(start, pageSize, pageSize / 9, title(icon, Integer.parseInt(entry.getKey()))));
        }
        return flattened;
    }

    @Override
    public List<PageInfo> pages() {
        return pages;
    }

    private ItemStack icon(String slot) {
        // A missing, absent or non-object entry gives an empty icon, which downstream means
        // "unknown type".
        if (icons == null || !icons.has(slot) || !icons.get(slot).isJsonObject()) return ItemStack.EMPTY;
        List<ItemStack> decoded = super.loadItems(icons.getAsJsonObject(slot));
        return decoded.isEmpty() ? ItemStack.EMPTY : decoded.getFirst();
    }

    static int backpackSize(ItemStack icon, int populatedSlots) {
        // Round up to whole rows, between one and six rows
        int decodedSize = Math.clamp((populatedSlots + 8) / 9 * 9L, 9, 54);
        Integer expectedSize = icon.isEmpty() ? null : SIZES.get(ItemUtils.getItemId(icon));
        // A known size wins unless the items overflow it. For example, a LARGE_BACKPACK (27)
        // holding 10 items gives 27, and holding 30 items gives 36.
        return expectedSize == null ? decodedSize : Math.max(expectedSize, populatedSlots > expectedSize ? decodedSize : expectedSize);
    }

    private static Component title(ItemStack icon, int page) {
        // Falls back to a translated generic name when there is no icon; the slot number shown is
        // one-based.
        String name = icon.isEmpty() ? Component.translatable("skyme.profileViewer.inventory.backpack").getString() : icon.getHoverName().getString();
        return Component.literal(name + " (Slot " + (page + 1) + ")");
    }
}
