// Stand-in for the NEU item-repo parser (library not available here): one pet type's own leveling (max level, costs appended or replacing, offsets).
package io.github.moulberry.repo.constants;

import java.util.List;
import java.util.Map;

import io.github.moulberry.repo.data.Rarity;

public final class PetLevelingBehaviourOverride {
    private final Integer maxLevel;
    private final PetExpModifierType petExpCostModifierType;
    private final List<Integer> petExpCostModifier;
    private final Map<Rarity, Integer> petLevelStartOffset;

    public PetLevelingBehaviourOverride(Integer maxLevel, PetExpModifierType petExpCostModifierType, List<Integer> petExpCostModifier,
            Map<Rarity, Integer> petLevelStartOffset) {
        this.maxLevel = maxLevel;
        this.petExpCostModifierType = petExpCostModifierType;
        this.petExpCostModifier = petExpCostModifier;
        this.petLevelStartOffset = petLevelStartOffset;
    }

    public Integer getMaxLevel() {
        return maxLevel;
    }

    public PetExpModifierType getPetExpCostModifierType() {
        return petExpCostModifierType;
    }

    public List<Integer> getPetExpCostModifier() {
        return petExpCostModifier;
    }

    public Map<Rarity, Integer> getPetLevelStartOffset() {
        return petLevelStartOffset;
    }

    public enum PetExpModifierType {
        APPEND,
        REPLACE
    }
}
