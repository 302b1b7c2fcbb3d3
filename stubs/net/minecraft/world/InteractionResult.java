// Stand-in for Minecraft's InteractionResult (game not available here): the outcome of using or attacking something.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    FAIL,
    PASS
}
