// Stand-in for the game's equipment asset models (game not available here): none are loaded; it is handed around only.
package net.minecraft.client.resources.model;

public class EquipmentAssetManager {
}
