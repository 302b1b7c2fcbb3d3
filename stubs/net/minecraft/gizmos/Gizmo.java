// Stand-in for Minecraft's Gizmo (game not available here): a debug shape or label to draw in the world.
package net.minecraft.gizmos;

public interface Gizmo {
}
