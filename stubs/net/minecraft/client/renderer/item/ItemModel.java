// Stand-in for the game's baked item model (game not available here): compared by identity to tell a known model from the missing one.
package net.minecraft.client.renderer.item;

public interface ItemModel {
}
