// Stand-in for Minecraft's Gizmos (game not available here): submits world shapes and labels to the collector in use; without one they are dropped.
package net.minecraft.gizmos;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private static SimpleGizmoCollector collector;

    private Gizmos() {
    }

    /** Sends every shape submitted until the returned collection is closed to the given collector. */
    public static TemporaryCollection withCollector(SimpleGizmoCollector target) {
        SimpleGizmoCollector previous = collector;
        collector = target;
        return () -> collector = previous;
    }

    public static GizmoProperties cuboid(AABB box, GizmoStyle style) {
        return submit(new Cuboid(box, style));
    }

    public static GizmoProperties line(Vec3 from, Vec3 to, int argb, float width) {
        return submit(new Line(from, to, argb, width));
    }

    public static GizmoProperties arrow(Vec3 from, Vec3 to, int argb, float width) {
        return submit(new Arrow(from, to, argb, width));
    }

    public static GizmoProperties rect(Vec3 a, Vec3 b, Vec3 c, Vec3 d, GizmoStyle style) {
        return submit(new Rect(a, b, c, d, style));
    }

    public static GizmoProperties billboardText(String text, Vec3 pos, TextGizmo.Style style) {
        return submit(new TextGizmo(text, pos, style));
    }

    private static GizmoProperties submit(Gizmo gizmo) {
        return collector != null ? collector.add(gizmo) : new GizmoProperties();
    }

    public interface TemporaryCollection extends AutoCloseable {
        @Override
        void close();
    }

    public record Cuboid(AABB box, GizmoStyle style) implements Gizmo {
    }

    public record Line(Vec3 from, Vec3 to, int color, float width) implements Gizmo {
    }

    public record Arrow(Vec3 from, Vec3 to, int color, float width) implements Gizmo {
    }

    public record Rect(Vec3 a, Vec3 b, Vec3 c, Vec3 d, GizmoStyle style) implements Gizmo {
    }
}
