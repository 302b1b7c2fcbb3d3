/*
 * Computes networth results for item stacks by passing the item id, count and a copy of its custom
 * NBT, a price lookup and the SkyBlock item data map to the external networth calculator. init
 * hooks the item data refresh onto each items resource load, so calculations that run before the
 * first load see an empty map. The map is swapped as a whole through a volatile field, so a reader
 * gets either the old map or the new one. For New Year Cake Bags, the stored cakes are unpacked
 * from compressed NBT and their years are given to the calculator as metadata.
 */
package dev.altevo.skyme.util.price;

import com.google.gson.JsonArray;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.items.enchants.ItemValue;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.function.ToDoubleFunction;

import net.azureaaron.networth.ItemCalculator;
import net.azureaaron.networth.NetworthResult;
import net.azureaaron.networth.data.ModifierValues;
import net.azureaaron.networth.data.SkyblockItemData;
import net.azureaaron.networth.item.ItemMetadataRetriever;
import net.azureaaron.networth.item.SkyblockItemStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class ItemsNetworth {
    // SkyBlock item data for the networth calculator, replaced whenever the items resource updates
    private static volatile Object2ObjectMap<String, SkyblockItemData> itemData = Object2ObjectMaps.emptyMap();

    private ItemsNetworth() {
    }

    public static void init() {
        // Refresh the item data whenever the items resource is loaded
        PriceService.onItemsResource(ItemsNetworth::updateSkyblockItemData);
        ItemValue.init();
    }


    public static @Nullable SkyblockItemData itemData(String itemId) {
        // Returns null when the id is unknown or no item data has loaded yet.
        return itemData.get(itemId);
    }

    // For testing only
    public static Object2ObjectMap<String, SkyblockItemData> installItemDataForTesting(JsonArray data) {
        // Returns the map in place before the swap so a test can hand it back to
        // restoreItemDataForTesting afterwards.
        Object2ObjectMap<String, SkyblockItemData> previous = itemData;
        updateSkyblockItemData(data);
        return previous;
    }
    // For testing only
    public static void restoreItemDataForTesting(Object2ObjectMap<String, SkyblockItemData> previous) {
        itemData = previous;
    }

    static void updateSkyblockItemData(JsonArray response) {
        try {
            // On a parse failure the previous map is kept, so a bad resource leaves earlier data
            // in use.
            itemData = SkyblockItemData.MAP_CODEC.parse(JsonOps.INSTANCE, response).getOrThrow();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Failed to parse SkyBlock items data for the networth calculator!", e);
        }
    }

    static double getPrice(String itemId) {
        // A missing price counts as 0.0, so an unpriced component adds nothing to the total.
        return PriceService.getItemPrice(itemId, true, true).orElse(0.0);
    }

    public static NetworthResult getItemNetworth(ItemStack itemStack) {
        return getItemNetworth(itemStack, itemStack.getCount());
    }

    public static NetworthResult getItemNetworth(ItemStack itemStack, int count) {
        try {
            // The custom data is copied so the calculator and the cake bag reader work on a tag
            // separate from the stack's own.
            return calculate(ItemsItemUtils.getItemId(itemStack), count, ItemsItemUtils.getCustomData(itemStack).copy(), ItemsNetworth::getPrice, ModifierValues.DEFAULT);
        } catch (Exception ignored) {
            // Any failure, such as a stack without a SkyBlock id, gives a zero result with an
            // empty list.
            return new NetworthResult(0, 0, List.of());
        }
    }

    public static NetworthResult calculate(String itemId, int count, CompoundTag extraAttributes, ToDoubleFunction<String> bazaarPrices, ModifierValues modifierOptions) {
        // The same tag is read twice, once as a Dynamic view for the calculator and once by the
        // metadata retriever.
        return ItemCalculator.calculate(SkyblockItemStack.of(itemId, count, new Dynamic<>(NbtOps.INSTANCE, extraAttributes), MetadataRetriever.of(extraAttributes, itemId)), bazaarPrices, itemData, modifierOptions);
    }

    private record MetadataRetriever(IntList cakeBagCakeYears) implements ItemMetadataRetriever {
        static MetadataRetriever of(CompoundTag extraAtt, String itemId) {
            return new MetadataRetriever(getCakeBagCakeYears(extraAtt, itemId));
        }

        // Reads the years of the New Year Cakes stored in a New Year Cake Bag
        private static IntList getCakeBagCakeYears(CompoundTag extraAtt, String itemId) {
            // Items other than the cake bag, or bags without the data key, get an empty list.
            if (itemId.equals("NEW_YEAR_CAKE_BAG") && extraAtt.contains("new_year_cake_bag_data")) {
                try {
                    IntList cakeYears = new IntArrayList();

                    // The byte array holds gzip-compressed NBT. A missing array becomes empty
                    // bytes, which fail to decompress and fall through to the empty list below.
                    for (Tag serializedStack : NbtIo.readCompressed(new ByteArrayInputStream(extraAtt.getByteArray("new_year_cake_bag_data").orElse(new byte[0])), NbtAccounter.unlimitedHeap())
                            .getListOrEmpty("i")) {
                        // Entries that are not compounds or lack tag.ExtraAttributes are skipped.
                        // A cake without a year is recorded as 0.
                        if (serializedStack instanceof CompoundTag c && c.getCompoundOrEmpty("tag").contains("ExtraAttributes")) {
                            cakeYears.add(c.getCompoundOrEmpty("tag").getCompoundOrEmpty("ExtraAttributes").getIntOr("new_years_cake", 0));
                        }
                    }

                    return cakeYears;
                } catch (Exception ignored) {

                }
            }

            return IntList.of();
        }
    }
}
