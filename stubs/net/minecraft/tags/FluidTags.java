// Stand-in for the game's FluidTags (game not available here): fluid tags the mod checks, with membership by fluid id.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private static final ResourceKey<Registry<Fluid>> FLUID = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("fluid"));

    public static final TagKey<Fluid> WATER = TagKey.create(FLUID, "water", id -> id.getPath().matches("(flowing_)?water"));
    public static final TagKey<Fluid> LAVA = TagKey.create(FLUID, "lava", id -> id.getPath().matches("(flowing_)?lava"));

    private FluidTags() {
    }
}
