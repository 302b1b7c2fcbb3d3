// Stand-in for the game's block model (game not available here): a model the block renderer would draw; it holds nothing here.
package net.minecraft.client.renderer.block.dispatch;

public interface BlockStateModel {
}
