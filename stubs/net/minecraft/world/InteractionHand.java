// Stand-in for Minecraft's InteractionHand (game not available here): the hand used.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
