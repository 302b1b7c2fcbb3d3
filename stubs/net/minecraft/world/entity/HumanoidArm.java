// Stand-in for Minecraft's HumanoidArm (game not available here): the left or right arm.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}
