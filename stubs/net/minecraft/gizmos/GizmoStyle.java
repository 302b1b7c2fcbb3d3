// Stand-in for Minecraft's GizmoStyle (game not available here): the stroke colour and width and the fill colour of a shape.
package net.minecraft.gizmos;

public record GizmoStyle(int stroke, float strokeWidth, int fill) {
    public static GizmoStyle fill(int argb) {
        return new GizmoStyle(0, 0.0F, argb);
    }

    public static GizmoStyle stroke(int argb, float width) {
        return new GizmoStyle(argb, width, 0);
    }
}
