// Stand-in for Minecraft's TextGizmo (game not available here): a text label facing the camera at a point in the world.
package net.minecraft.gizmos;

import java.util.OptionalDouble;
import net.minecraft.world.phys.Vec3;

public record TextGizmo(String text, Vec3 pos, Style style) implements Gizmo {
    public record Style(int color, float scale, OptionalDouble adjustLeft) {
    }
}
