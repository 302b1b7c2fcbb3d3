// Stand-in for Minecraft's GameType (game not available here): the game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
