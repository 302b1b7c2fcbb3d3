// Stand-in for the game's Equippable (game not available here): the equipment slot an item is worn in and its worn model.
package net.minecraft.world.item.equipment;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Optional<ResourceKey<EquipmentAsset>> assetId) {
}
