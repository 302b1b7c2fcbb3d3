// Stand-in for the game's block model lookup for entities (game not available here): nothing is looked up; it is handed around only.
package net.minecraft.client.renderer.block;

public class BlockModelResolver {
}
