// Stand-in for Minecraft's Biome (game not available here): a biome; levels here report one biome everywhere.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Biome {
    public static final Holder<Biome> PLAINS = new Holder.Reference<>(
            ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains")), new Biome());
}
