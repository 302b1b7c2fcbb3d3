/*
 * A waypoint block with its name, colour and draw type, plus the code that measures distance to it
 * and submits its shapes to the world renderer. The type decides which of a filled box, a beacon
 * beam and an outline are drawn. The position is final; the name, colour and type can be changed
 * in place.
 */
package dev.altevo.skyme.features.helpers.world.waypoint;

import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** A block waypoint: its position, name, ARGB colour and how it is drawn. */
public class Waypoint {
    /**
     * Labels are looked up from translation keys built from each constant's name, so renaming a
     * constant needs a matching key.
     */
    public enum Type {
        WAYPOINT, OUTLINED_WAYPOINT, HIGHLIGHT, OUTLINED_HIGHLIGHT, OUTLINE;

        @Override
        public String toString() {
            return I18n.get("skyme.helpers.world.waypoints.waypointType." + name());
        }
    }

    public final BlockPos pos;
    public String name;
    public int color;
    public Type type;

    public Waypoint(BlockPos pos, String name, int color, Type type) {
        this.pos = pos;
        this.name = name;
        this.color = color;
        this.type = type;
    }

    /**
     * Measures from the block centre; e.g. pos (10, 64, 10) is measured from (10.5, 64.5, 10.5).
     */
    public double distanceTo(Vec3 position) {
        return Vec3.atCenterOf(pos).distanceTo(position);
    }

    /** Draws the waypoint: a filled box (with a beam for the waypoint types), an outline, and its name above. */
    public void render(WorldRender render) {
        float[] rgb = WorldRender.rgb(color);
        // Alpha comes from the top byte of the ARGB colour. A colour written with only RGB digits
        // has a zero top byte, so it falls back to 0.5 instead of being invisible.
        float alpha = ((color >>> 24) & 0xFF) / 255f;
        if (alpha == 0) alpha = 0.5f;
        switch (type) {
            case WAYPOINT, OUTLINED_WAYPOINT -> render.submitFilledBoxWithBeaconBeam(pos, rgb, alpha, true);
            case HIGHLIGHT, OUTLINED_HIGHLIGHT -> render.submitFilledBox(pos, rgb, alpha, true);
            // OUTLINE fills nothing here; its outline comes from the check below.
            case OUTLINE -> { }
        }
        if (type == Type.OUTLINED_WAYPOINT || type == Type.OUTLINED_HIGHLIGHT || type == Type.OUTLINE) {
            // The outline always uses alpha 1, whatever the colour's own alpha.
            render.submitOutlinedBox(pos, rgb, 1f, true);
        }
        // The label sits 1.5 above the block centre, which is 2 blocks above the block's base.
        if (!name.isEmpty()) render.submitText(Component.literal(name), Vec3.atCenterOf(pos).add(0, 1.5, 0), true);
    }
}
