package dev.altevo.skyme.features.superanimations.render;

import dev.altevo.skyme.SkyMe;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The "item models as 3D parts" toolkit: each part is a paper stack
 * carrying one of the mod's {@code superanimations/*} item models, and
 * parts hang off other parts by name, so characters are part trees whose
 * animation is a set of per-part angles computed each frame.
 *
 * Two layers:
 *  - {@link #whole} — a rig that is a single model, drawn with one
 *    placed transform.
 *  - {@link #part} — parts hang off parts by name; poses rotate a named
 *    part about its pivot; the tree composes parent-first.
 */
public final class Rig {

    /**
     * One node of the part tree. The stack carries the model, the pivot is in model units, and
     * parent names another part or is null for a root.
     */
    private record Part(
            ItemStack stack,
            float px, float py, float pz, // pivot, local model units
            char axis,                   // pose-rotation axis: 'x', 'y' or 'z'
            @Nullable String parent) {}

    private final Map<String, Part> parts = new LinkedHashMap<>();

    /** A paper carrier for the given {@code superanimations/*} model. */
    public static ItemStack model(String name) {
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.ITEM_MODEL, SkyMe.id("superanimations/" + name));
        return stack;
    }

    /** A whole-object rig: one part named {@code all}, pivoted at the box centre. */
    public static Rig whole(String name) {
        // A single root part pivoted at (8, 8, 8), rotating about y.
        return new Rig().part("all", name, 8, 8, 8, 'y', null);
    }

    /**
     * Registers a part. Parts are drawn in insertion order.
     *
     * @param pivotX pivot in model units
     * @param axis   pose-rotation axis: 'x', 'z', anything else means 'y'
     * @param parent parent part name, or {@code null} for the root
     */
    public Rig part(String name, String model, float pivotX, float pivotY, float pivotZ, char axis, @Nullable String parent) {
        // Reusing a name replaces that part but keeps its original draw position, because
        // LinkedHashMap preserves first-insertion order.
        parts.put(name, new Part(model(model), pivotX, pivotY, pivotZ, axis, parent));
        return this;
    }

    /**
     * The root placement of a rig in canvas space: move to (x, y) screen
     * px, scale by {@code size} with Y and Z flipped, then roll/pitch/yaw
     * about a pivot.
     *
     * @param pivotX pivot in model units
     */
    public static Matrix4f place(float x, float y, float size, float yaw, float pitch, float roll,
                                 float pivotX, float pivotY, float pivotZ) {
        // JOML post-multiplies, so points see these steps in reverse order. The pivot moves to the
        // origin, then yaw, pitch and roll apply, then the Y/Z-flipping scale, and finally the
        // screen translation.
        return new Matrix4f()
                .translate(x, y, 0)
                .scale(size, -size, -size)
                .rotateZ(-roll)
                .rotateX(pitch)
                .rotateY(yaw)
                .translate(-pivotX, -pivotY, -pivotZ);
    }

    /** Projects a model-unit point through a root {@link #place} transform (per-part world matrices come from {@link #partPose}). */
    public static Vector3f project(Matrix4f root, float x, float y, float z) {
        return root.transformPosition(x, y, z, new Vector3f());
    }

    /**
     * The world transform for one named part under an {@code angle} set:
     * root placement, parent chain, and the part's own pose rotation (in
     * degrees) about its pivot.
     */
    public Matrix4f partPose(String name, Matrix4f root, ToDoubleFunction<String> angle) {
        // Unknown names return null here and fail on the next line. Parent links must not form a
        // cycle, or the recursion never ends.
        Part p = parts.get(name);
        // Parent-first composition: the parent's full chain is built, then this part's pose
        // rotation is applied on top of it.
        Matrix4f m = p.parent() != null
                ? partPose(p.parent(), root, angle)
                : new Matrix4f(root);
        float radians = (float) Math.toRadians(angle.applyAsDouble(name));
        // A zero angle skips the pivot translation entirely and leaves the parent's matrix
        // unchanged.
        if (radians != 0) {
            m.translate(p.px(), p.py(), p.pz());
            switch (p.axis()) {
                case 'x' -> m.rotateX(radians);
                case 'z' -> m.rotateZ(radians);
                default -> m.rotateY(radians);
            }
            m.translate(-p.px(), -p.py(), -p.pz());
        }
        return m;
    }

    /**
     * Draws the whole tree at the given root placement. {@code angle}
     * answers degrees for named parts per frame; return {@link Double#NaN}
     * from it to hide a part this frame (its children still pose as if
     * it were at 0).
     */
    public void draw(ModelLayer.Batch batch, Matrix4f root, ToDoubleFunction<String> angle) {
        for (Map.Entry<String, Part> entry : parts.entrySet()) {
            // NaN hides only this part. Descendants are still drawn, because their chain maps NaN
            // to 0 below.
            if (Double.isNaN(angle.applyAsDouble(entry.getKey()))) continue;
            Matrix4f m = partPose(entry.getKey(), root,
                    n -> {
                        double a = angle.applyAsDouble(n);
                        return Double.isNaN(a) ? 0. : a;
                    });
            // Model units → item-model space.
            batch.add(entry.getValue().stack(), m.scale(16));
        }
    }

    /** Whole-object draw: identity pose for every part. */
    public void draw(ModelLayer.Batch batch, Matrix4f root) {
        draw(batch, root, n -> 0);
    }
}
