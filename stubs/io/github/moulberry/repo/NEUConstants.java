// Stand-in for the NEU item-repo parser (library not available here): the repo constants read from constants/pets.json and constants/petnums.json.
package io.github.moulberry.repo;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.moulberry.repo.constants.PetLevelingData;
import io.github.moulberry.repo.constants.PetNumbers;
import io.github.moulberry.repo.data.Rarity;

/**
 * This stub reads only the pet leveling table and the pet numbers, whereas the library's constants
 * object also gives other repo constants.
 */
public final class NEUConstants {
    private final NEURepository repository;
    private PetLevelingData petLevelingData;
    private Map<String, Map<Rarity, PetNumbers>> petNumbers = Map.of();

    NEUConstants(NEURepository repository) {
        this.repository = repository;
    }

    void reload() {
        NEURepoFile pets = repository.file("constants/pets.json");
        petLevelingData = pets == null ? null : PetLevelingData.parse(pets.json(JsonObject.class));
        Map<String, Map<Rarity, PetNumbers>> numbers = new HashMap<>();
        NEURepoFile petnums = repository.file("constants/petnums.json");
        if (petnums != null) {
            for (Map.Entry<String, JsonElement> pet : petnums.json(JsonObject.class).entrySet()) {
                if (!pet.getValue().isJsonObject()) continue;
                Map<Rarity, PetNumbers> byRarity = new EnumMap<>(Rarity.class);
                for (Map.Entry<String, JsonElement> rarity : pet.getValue().getAsJsonObject().entrySet()) {
                    Rarity parsed = Rarity.byName(rarity.getKey());
                    if (parsed != Rarity.UNKNOWN && rarity.getValue().isJsonObject()) {
                        byRarity.put(parsed, new PetNumbers(rarity.getValue().getAsJsonObject()));
                    }
                }
                numbers.put(pet.getKey(), byRarity);
            }
        }
        petNumbers = numbers;
    }

    /** The pet leveling table, or null when the repo has no constants/pets.json. */
    public PetLevelingData getPetLevelingData() {
        return petLevelingData;
    }

    /** Pet type to its stat numbers per rarity. */
    public Map<String, Map<Rarity, PetNumbers>> getPetNumbers() {
        return petNumbers;
    }
}
