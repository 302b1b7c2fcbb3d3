// Stand-in for the NEU item-repo parser (library not available here): the pet leveling table of constants/pets.json (costs, rarity offsets, per-pet overrides).
package io.github.moulberry.repo.constants;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.moulberry.repo.data.Rarity;

public final class PetLevelingData {
    private final List<Integer> petExpCostForLevel;
    private final Map<Rarity, Integer> petLevelStartOffset;
    private final Map<String, PetLevelingBehaviourOverride> petLevelingBehaviourOverrides;

    public PetLevelingData(List<Integer> petExpCostForLevel, Map<Rarity, Integer> petLevelStartOffset,
            Map<String, PetLevelingBehaviourOverride> petLevelingBehaviourOverrides) {
        this.petExpCostForLevel = petExpCostForLevel;
        this.petLevelStartOffset = petLevelStartOffset;
        this.petLevelingBehaviourOverrides = petLevelingBehaviourOverrides;
    }

    /**
     * Reads pets.json: "pet_levels" (XP per level), "pet_rarity_offset" (rarity to start index) and
     * "custom_pet_leveling" (pet type to max_level, pet_levels, type 2 = replace / else append, rarity_offset).
     */
    public static PetLevelingData parse(JsonObject json) {
        Map<String, PetLevelingBehaviourOverride> overrides = new HashMap<>();
        if (json.get("custom_pet_leveling") instanceof JsonObject custom) {
            for (Map.Entry<String, JsonElement> entry : custom.entrySet()) {
                if (!(entry.getValue() instanceof JsonObject pet)) continue;
                Integer maxLevel = pet.has("max_level") ? pet.get("max_level").getAsInt() : null;
                List<Integer> levels = pet.has("pet_levels") ? ints(pet.get("pet_levels")) : null;
                PetLevelingBehaviourOverride.PetExpModifierType type = levels == null ? null
                        : pet.has("type") && pet.get("type").getAsInt() == 2
                                ? PetLevelingBehaviourOverride.PetExpModifierType.REPLACE
                                : PetLevelingBehaviourOverride.PetExpModifierType.APPEND;
                Map<Rarity, Integer> offsets = pet.has("rarity_offset") ? offsets(pet.get("rarity_offset")) : null;
                overrides.put(entry.getKey(), new PetLevelingBehaviourOverride(maxLevel, type, levels, offsets));
            }
        }
        return new PetLevelingData(json.has("pet_levels") ? ints(json.get("pet_levels")) : null,
                json.has("pet_rarity_offset") ? offsets(json.get("pet_rarity_offset")) : null, overrides);
    }

    private static List<Integer> ints(JsonElement element) {
        List<Integer> out = new ArrayList<>();
        if (element instanceof JsonArray array) {
            for (JsonElement value : array) out.add(value.getAsInt());
        }
        return out;
    }

    private static Map<Rarity, Integer> offsets(JsonElement element) {
        Map<Rarity, Integer> out = new EnumMap<>(Rarity.class);
        if (element instanceof JsonObject object) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                Rarity rarity = Rarity.byName(entry.getKey());
                if (rarity != Rarity.UNKNOWN) out.put(rarity, entry.getValue().getAsInt());
            }
        }
        return out;
    }

    public List<Integer> getPetExpCostForLevel() {
        return petExpCostForLevel;
    }

    public Map<Rarity, Integer> getPetLevelStartOffset() {
        return petLevelStartOffset;
    }

    public Map<String, PetLevelingBehaviourOverride> getPetLevelingBehaviourOverrides() {
        return petLevelingBehaviourOverrides;
    }
}
