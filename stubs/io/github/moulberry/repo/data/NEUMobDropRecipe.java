// Stand-in for the NEU item-repo parser (library not available here): a mob's drops (mob name, panorama, dropped items).
package io.github.moulberry.repo.data;

import java.util.Collection;
import java.util.List;

public final class NEUMobDropRecipe implements NEURecipe {
    private final String name;
    private final String panorama;
    private final List<NEUIngredient> drops;

    public NEUMobDropRecipe(String name, String panorama, List<NEUIngredient> drops) {
        this.name = name;
        this.panorama = panorama;
        this.drops = drops;
    }

    public String getName() {
        return name;
    }

    public String getPanorama() {
        return panorama;
    }

    public List<NEUIngredient> getDrops() {
        return drops;
    }

    @Override
    public Collection<NEUIngredient> getAllInputs() {
        return List.of();
    }

    @Override
    public Collection<NEUIngredient> getAllOutputs() {
        return drops;
    }
}
