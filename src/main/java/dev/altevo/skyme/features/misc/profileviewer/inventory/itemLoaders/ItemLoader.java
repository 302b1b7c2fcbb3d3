/*
 * Turns the API's item containers into item stacks. load clears pets and then calls loadItems,
 * which subclasses override and reuse through super. loadItems base64-decodes the data, reads it
 * as gzipped NBT and passes each compound of list "i" through stack. A pet is rebuilt as a Pet and
 * recorded in the shared pets list, which hasUnresolvedPets scans so a caller can reload once the
 * repo knows it. Any other item starts from the repo stack for its id, or from ContainerData's
 * stack, and then gets its saved name, lore, dye, skull texture and ExtraAttributes applied. A
 * read failure is logged and returns the stacks read so far.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.inventory.Pet;
import dev.altevo.skyme.features.misc.profileviewer.inventory.PetInfo;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.features.storage.backpackpreview.ContainerData;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * Turns one of the profile API's item containers ({@code {"type":0,"data":"<base64 gzipped NBT>"}})
 * into item stacks, one per slot, empty slots included. Items keep their SkyBlock name, lore, count,
 * skull skin, dye colour and attributes; pets are rebuilt from their pet info.
 */
public class ItemLoader {
    /** Every pet this loader built since the last {@link #load}. */
    protected final List<Pet> pets = new ArrayList<>();

    /** A fresh load: forgets the pets of the last one. */
    public List<ItemStack> load(JsonObject data) {
        // Cleared first so hasUnresolvedPets reflects only this load; calling loadItems directly
        // keeps adding to the old list.
        pets.clear();
        return loadItems(data);
    }

    /** Whether a pet was built before the repo knew it, so a later load would draw it better. */
    public boolean hasUnresolvedPets() {
        for (Pet pet : pets) {
            if (!pet.isResolved()) return true;
        }
        return false;
    }

    /** The container's stacks in slot order; an absent container or one without data gives none. */
    public List<ItemStack> loadItems(@Nullable JsonObject container) {
        List<ItemStack> stacks = new ArrayList<>();
        // The pattern match makes a missing or non-primitive "data" give an empty list instead of
        // throwing.
        if (container == null || !(container.get("data") instanceof JsonPrimitive data)) return stacks;
        try {
            // NbtAccounter.unlimitedHeap puts no size limit on the NBT read.
            CompoundTag root = NbtIo.readCompressed(new ByteArrayInputStream(
                    Base64.getDecoder().decode(data.getAsString())), NbtAccounter.unlimitedHeap());
            ListTag items = root.getListOrEmpty("i");
            for (int i = 0; i < items.size(); i++) {
                // Empty compounds become ItemStack.EMPTY, so list positions stay equal to slot
                // numbers.
                stacks.add(stack(items.getCompoundOrEmpty(i)));
            }
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read an item container", e);
        }
        return stacks;
    }

    private ItemStack stack(CompoundTag item) {
        // An empty compound marks an empty slot.
        if (item.isEmpty()) return ItemStack.EMPTY;
        CompoundTag tag = item.getCompoundOrEmpty("tag");
        CompoundTag attributes = tag.getCompoundOrEmpty("ExtraAttributes");
        String id = attributes.getStringOr("id", "");

        String petInfo = attributes.getStringOr("petInfo", "");
        // A pet is rebuilt from its petInfo JSON rather than its saved display, so its level and
        // icon come from the repo.
        if (id.equals("PET") && !petInfo.isEmpty()) {
            try {
                Pet pet = new Pet(PetInfo.parse(petInfo));
                pets.add(pet);
                ItemStack icon = pet.getIcon().copy();
                // The pet's ExtraAttributes go on the copy, just as every other item gets them at
                // the end.
                icon.set(DataComponents.CUSTOM_DATA, CustomData.of(attributes));
                return icon;
            } catch (Exception e) {
                // If petInfo fails to parse, the item falls through to the normal item path below.
                ProfileViewerScreen.LOGGER.debug("[SkyMe Profile Viewer] Couldn't read pet info {}", petInfo, e);
            }
        }

        ItemStack repo = id.isEmpty() ? null : NeuItemStacks.getItemStack(id);
        // An id the repo doesn't know, or an empty id, takes ContainerData's stack. It is copied
        // so the count and components set below leave the source stack unchanged.
        ItemStack stack = repo != null && !repo.isEmpty() ? repo.copy() : ContainerData.compactorItemStack(id).copy();
        // A missing Count, or one below 1, gives a stack of 1.
        stack.setCount(Math.max(1, item.getIntOr("Count", 1)));

        CompoundTag display = tag.getCompoundOrEmpty("display");
        String name = display.getStringOr("Name", "");
        // The name and lore are legacy formatted strings, converted to components by fromLegacy.
        if (!name.isEmpty()) stack.set(DataComponents.CUSTOM_NAME, NeuItemStacks.fromLegacy(name));
        ListTag loreTag = display.getListOrEmpty("Lore");
        if (!loreTag.isEmpty()) {
            List<Component> lore = new ArrayList<>();
            for (int i = 0; i < loreTag.size(); i++) lore.add(NeuItemStacks.fromLegacy(loreTag.getStringOr(i, "")));
            stack.set(DataComponents.LORE, new ItemLore(lore));
        }
        // The contains check is needed because getIntOr would otherwise default to 0, which is
        // itself a valid colour.
        if (display.contains("color")) stack.set(DataComponents.DYED_COLOR, new DyedItemColor(display.getIntOr("color", 0)));

        // Reads SkullOwner.Properties.textures[0].Value; any missing step yields "" through the
        // OrEmpty getters.
        String texture = tag.getCompoundOrEmpty("SkullOwner").getCompoundOrEmpty("Properties")
                .getListOrEmpty("textures").getCompoundOrEmpty(0).getStringOr("Value", "");
        if (!texture.isEmpty()) {
            ItemStack head = ProfileViewerUtils.createSkull(texture);
            // Only the profile component is taken from the built skull, so the item keeps its own
            // type.
            stack.set(DataComponents.PROFILE, head.get(DataComponents.PROFILE));
        }
        if (!attributes.isEmpty()) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(attributes));
        return stack;
    }

    /** The JSON object under {@code key}, or null. */
    protected static @Nullable JsonObject object(@Nullable JsonObject data, String key) {
        // A key that holds a non-object value, such as an array or a JSON null, also gives null.
        JsonElement element = data != null ? data.get(key) : null;
        return element instanceof JsonObject object ? object : null;
    }
}
