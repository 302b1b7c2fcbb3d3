/*
 * Calls ItemLoader.loadItems once for each of three sub-objects and pads or trims each list to a
 * fixed size. The result is therefore always exactly 44 stacks, with any missing slot as
 * ItemStack.EMPTY. The lists are then reordered into screen order. Pets met here land in the
 * inherited pets list, which load clears before calling this override.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Loads a whole player inventory object ({@code inv_contents}, {@code inv_armor},
 * {@code equipment_contents}) as one list laid out like the screen: 0-26 the main slots 10-36,
 * 27-35 the hotbar, 36-39 helmet to boots, 40-43 necklace, cloak, belt, gloves.
 */
public class InventoryItemLoader extends ItemLoader {

    @Override
    public List<ItemStack> loadItems(@Nullable JsonObject inventory) {
        // Padding to 36 first keeps both subList calls in range even when inv_contents is absent
        // or short.
        List<ItemStack> contents = pad(super.loadItems(object(inventory, "inv_contents")), 36);
        List<ItemStack> out = new ArrayList<>(44);
        // The API lists the hotbar first; the screen draws it as the last row.
        out.addAll(contents.subList(9, 36));
        out.addAll(contents.subList(0, 9));
        // Armour comes boots first; the screen wants the helmet on top.
        out.addAll(pad(super.loadItems(object(inventory, "inv_armor")).reversed(), 4));
        // The equipment keeps the API's order, padded to four.
        out.addAll(pad(super.loadItems(object(inventory, "equipment_contents")), 4));
        return out;
    }

    private static List<ItemStack> pad(List<ItemStack> stacks, int size) {
        // A longer list is cut to size and a shorter one filled with EMPTY: two stacks padded to 4
        // give those two and then two EMPTY.
        List<ItemStack> padded = new ArrayList<>(stacks.subList(0, Math.min(size, stacks.size())));
        while (padded.size() < size) padded.add(ItemStack.EMPTY);
        return padded;
    }
}
