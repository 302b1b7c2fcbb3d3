// Stand-in for the game's sprite id (game not available here): an atlas and a sprite in it.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

public record SpriteId(Identifier atlasLocation, Identifier texture) {
}
