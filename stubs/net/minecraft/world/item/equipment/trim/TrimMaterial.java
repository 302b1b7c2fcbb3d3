// Stand-in for the game's TrimMaterial (game not available here): an armour trim material; held as its description.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.network.chat.Component;

public record TrimMaterial(Component description) {
}
