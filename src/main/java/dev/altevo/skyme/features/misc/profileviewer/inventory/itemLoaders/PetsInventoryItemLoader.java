/*
 * Builds a pet list from a profile's "pets_data.pets" array and returns one icon per pet. Pets are
 * ordered by highest tier first, then by highest level. A pet that fails to parse is logged and
 * skipped. A failure reading the surrounding data keeps whatever pets were already read. Each call
 * replaces the snapshot that the testing accessors read from.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.inventory.Pet;
import dev.altevo.skyme.features.misc.profileviewer.inventory.PetInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class PetsInventoryItemLoader extends ItemLoader {
    /**
     * Immutable snapshot of the last call's sorted pets.
     */
    private List<Pet> lastPets = List.of();

    @Override
    public List<ItemStack> loadItems(JsonObject profileData) {
        List<Pet> loaded = new ArrayList<>();
        // A missing "pets_data" yields null and an empty result.
        try {
            JsonObject data = profileData.getAsJsonObject("pets_data");
            if (data != null && data.has("pets")) {
                for (JsonElement petElement : data.get("pets").getAsJsonArray()) {
                    try {
                        loaded.add(new Pet(PetInfo.parse(petElement.getAsJsonObject())));
                    } catch (Exception e) {
                        ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read pet {}", petElement, e);
                    }
                }
            }
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.error("[SkyMe Profile Viewer] Failed to load pets", e);
        }
        // reversed() applies to the whole chain, so both tier and level sort descending.
        loaded.sort(Comparator.comparingInt(Pet::getTier)
                .thenComparingInt(Pet::getLevel)
                .reversed());
        lastPets = List.copyOf(loaded);
        // Appends to the inherited pets list; it is not cleared here.
        pets.addAll(loaded);
        List<ItemStack> icons = new ArrayList<>();
        for (Pet pet : loaded) icons.add(pet.getIcon());
        return icons;
    }

    public List<String> petsForTesting() {
        return lastPets.stream().map(Pet::textForTesting).toList();
    }

    public List<Pet> petObjectsForTesting() {
        return lastPets;
    }
}
