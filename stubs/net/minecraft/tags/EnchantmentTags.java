// Stand-in for the game's EnchantmentTags (game not available here): enchantment tags the mod checks, with membership by enchantment id.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;

public final class EnchantmentTags {
    private static final ResourceKey<Registry<Enchantment>> ENCHANTMENT = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("enchantment"));

    public static final TagKey<Enchantment> CURSE = TagKey.create(ENCHANTMENT, "curse", id -> id.getPath().endsWith("_curse"));

    private EnchantmentTags() {
    }
}
