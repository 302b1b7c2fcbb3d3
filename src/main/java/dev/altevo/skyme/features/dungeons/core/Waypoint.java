/*
 * Holds one waypoint's fixed position, colour, alpha, line width and see-through flag, plus two
 * mutable flags: enabled and found. extractRendering draws nothing unless the waypoint is enabled
 * and not yet found. It asks the type supplier on every call, so a change of type shows on the
 * next draw without rebuilding waypoints. Filled shapes use the given alpha while outlines are
 * always opaque, and the name is drawn only when a subclass overrides shouldRenderName.
 */
package dev.altevo.skyme.features.dungeons.core;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A named block waypoint drawn in the style its type supplier picks: a box with or without a beacon
 * beam, an outline, or both. Subclasses choose whether the name is drawn.
 */
public class Waypoint {
    public final BlockPos pos;
    /**
     * The block's centre, used to place the name.
     */
    public final Vec3 centerPos;
    public final Component name;
    /**
     * The array is stored as given and passed to every draw call.
     */
    public final float[] colorComponents;
    public final float alpha;
    public final float lineWidth;
    public final boolean throughWalls;
    protected final Supplier<DungeonsExtraConfig.WaypointType> typeSupplier;
    /**
     * Both flags can change after construction. shouldRender needs enabled to be true and found to
     * be false.
     */
    private boolean enabled;
    private boolean found;

    public Waypoint(BlockPos pos, Component name, boolean enabled, Supplier<DungeonsExtraConfig.WaypointType> typeSupplier,
                    float[] colorComponents, float alpha, float lineWidth, boolean throughWalls, boolean found) {
        this.pos = pos;
        this.centerPos = Vec3.atCenterOf(pos);
        this.name = name;
        this.enabled = enabled;
        this.typeSupplier = typeSupplier;
        this.colorComponents = colorComponents;
        this.alpha = alpha;
        this.lineWidth = lineWidth;
        this.throughWalls = throughWalls;
        this.found = found;
    }

    /** Whether the name is drawn above the box; off unless a subclass turns it on. */
    protected boolean shouldRenderName() {
        return false;
    }

    public boolean shouldRender() {
        return enabled && !found;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public boolean isFound() {
        return found;
    }

    /** Draws the waypoint in the current type's style, then the name when shown. */
    public void extractRendering(WorldRender render) {
        if (!shouldRender()) return;
        DungeonsExtraConfig.WaypointType type = typeSupplier.get();
        // The outline box is the full unit block at pos.
        AABB box = new AABB(pos);
        // WAYPOINT types draw a box with a beacon beam, and HIGHLIGHT types draw a plain filled
        // box. The OUTLINED variants add an opaque outline on top, and OUTLINE draws only the
        // outline.
        switch (type) {
            case WAYPOINT -> render.submitFilledBoxWithBeaconBeam(pos, colorComponents, alpha, throughWalls);
            case OUTLINED_WAYPOINT -> {
                render.submitFilledBoxWithBeaconBeam(pos, colorComponents, alpha, throughWalls);
                render.submitOutlinedBox(box, colorComponents, 1.0f, lineWidth, throughWalls);
            }
            case HIGHLIGHT -> render.submitFilledBox(pos, colorComponents, alpha, throughWalls);
            case OUTLINED_HIGHLIGHT -> {
                render.submitFilledBox(pos, colorComponents, alpha, throughWalls);
                render.submitOutlinedBox(box, colorComponents, 1.0f, lineWidth, throughWalls);
            }
            case OUTLINE -> render.submitOutlinedBox(box, colorComponents, 1.0f, lineWidth, throughWalls);
        }
        if (shouldRenderName()) {
            // The name sits one block above the block's centre, 1.5 blocks above its base.
            render.submitText(name, centerPos.add(0, 1, 0), true);
        }
    }
}
