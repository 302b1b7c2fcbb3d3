// Stand-in for Minecraft's ChestType (game not available here): which half of a double chest a chest block is.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE,
    LEFT,
    RIGHT
}
