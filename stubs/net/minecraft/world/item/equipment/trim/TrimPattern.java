// Stand-in for the game's TrimPattern (game not available here): an armour trim pattern; held as its asset id and description.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record TrimPattern(Identifier assetId, Component description) {
}
