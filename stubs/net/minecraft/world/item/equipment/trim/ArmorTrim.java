// Stand-in for the game's ArmorTrim (game not available here): the material and pattern of an armour piece's trim.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.core.Holder;

public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
}
