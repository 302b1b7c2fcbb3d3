// Stand-in for the game's EquipmentAsset (game not available here): marker type for keys naming worn-armour models.
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
