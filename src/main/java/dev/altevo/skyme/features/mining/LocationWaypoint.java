package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.core.Waypoint;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.Collection;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * A {@link Waypoint} for a mining location, named after its label. Two render styles share the
 * waypoint: the {@link #extractRendering nametag} with distance, and a compact
 * {@link #extractCompact box} marker.
 */
public class LocationWaypoint extends Waypoint {
    /**
     * Floor for the focus cone. The cone atan(1/d) falls below 1.5 degrees past a horizontal
     * distance of about 38 blocks, since 1/tan(1.5 deg) is about 38.2, so far waypoints keep this
     * minimum target.
     */
    private static final double MIN_FOCUS_ANGLE = Math.toRadians(1.5);
    /** Half-width in blocks of the target each waypoint presents to the crosshair. */
    private static final double FOCUS_HALF_WIDTH = 1.0;
    /** Distance per block of glow size; {@link #MAX_SIZE} caps the size. */
    private static final double GROW_DISTANCE = 25;

    /**
     * The glow box side stops growing at 5 blocks, which is reached at a distance of 125.
     */
    private static final double MAX_SIZE = 5.0;
    /** How much bigger the focused waypoint's label draws. */
    private static final float FOCUSED_TEXT_SCALE = 2.0f;
    private final String locationName;
    private final String label;
    private final int color;

    public LocationWaypoint(String name, int color, BlockPos blockPos) {
        this(name, name, color, blockPos);
    }

    /**
     * {@code name} is the location's name; {@code label} is what the waypoint shows, coloured
     * {@code color}.
     */
    public LocationWaypoint(String name, String label, int color, BlockPos blockPos) {
        super(blockPos, Component.literal(label).withColor(color),
                true,
                () -> DungeonsExtraConfig.WaypointType.WAYPOINT,
                WorldRender.rgb(color),
                0.5f, 5,
                true, false
        );
        this.locationName = name;
        this.label = label;
        this.color = color;
    }

    public String locationName() {
        return locationName;
    }

    public String label() {
        return label;
    }

    public int color() {
        return color;
    }

    @Override
    protected boolean shouldRenderName() {
        return true;
    }

    @Override
    public void extractRendering(WorldRender render) {
        extractLabel(render, true, false);
    }

    /** Draws the compact waypoint - see {@link #extractCompact(WorldRender, boolean, boolean)}. */
    public void extractCompact(WorldRender render, boolean focused) {
        extractCompact(render, focused, false);
    }

    /**
     * Draws the compact waypoint. A {@code focused} one draws a filled box and its enlarged label,
     * with the distance when {@code crystalsWaypoints.distanceWhenLookedAt} is on. An unfocused one
     * draws a box with a beacon beam or, when {@code glowing}, a pulsing glow.
     */
    public void extractCompact(WorldRender render, boolean focused, boolean glowing) {
        if (focused) {
            render.submitFilledBox(this.pos, this.colorComponents, this.alpha, true);
            extractLabel(render, MiningUtil.config().crystalsWaypoints.distanceWhenLookedAt, true);
        } else if (glowing) {
            extractGlow(render);
        } else {
            render.submitFilledBoxWithBeaconBeam(this.pos, this.colorComponents, this.alpha, true);
        }
    }

    /**
     * The glowing waypoint: a beacon box with two halos around it that grow with the view distance
     * and pulse gently.
     */
    private void extractGlow(WorldRender render) {
        double distance = WorldRender.camera().position().distanceTo(this.centerPos);
        // At a distance of 60 the side is 2.4 blocks. Under 25 it stays at 1, and past 125 it
        // stays at 5.
        double size = Math.clamp(distance / GROW_DISTANCE, 1.0, MAX_SIZE);
        // The pulse swings between 0.7 and 1.0, with a period of 2π·400 ms, about 2.5 s.
        float pulse = 0.85f + 0.15f * (float) Math.sin(System.currentTimeMillis() / 400.0);
        AABB box = AABB.ofSize(this.centerPos, size, size, size);
        // Boosting alpha by 1.2 could go past 1, so it is capped there.
        render.submitFilledBoxWithBeaconBeam(box, this.colorComponents, Math.min(1.0f, this.alpha * 1.2f * pulse), true);
        // The halos extend 30% and then 70% of the size on each side, and they get fainter further
        // out.
        render.submitFilledBox(box.inflate(size * 0.3), this.colorComponents, this.alpha * 0.35f * pulse, true);
        render.submitFilledBox(box.inflate(size * 0.7), this.colorComponents, this.alpha * 0.15f * pulse, true);
    }

    private void extractLabel(WorldRender render, boolean showDistance, boolean scaled) {
        double distance = WorldRender.camera().position().distanceTo(this.centerPos);
        // Constant on-screen height past distance 10; the scaled variant doubles the text size.
        float scale = Math.max((float) distance / 10.0F, 1.0f) * (scaled ? FOCUSED_TEXT_SCALE : 1.0f);
        // The extra 1 spaces the distance line below the label.
        int lineHeight = Minecraft.getInstance().font.lineHeight + 1;

        // When scaled the label is lifted by its own height, more when the distance line shows
        double offset = scaled ? 0.5 + (showDistance ? 1.6 : 0.6) * lineHeight * scale * 0.025 : 1;
        Vec3 textPos = this.centerPos.add(0, offset, 0);
        render.submitText(this.name, textPos, scale, true);
        if (showDistance) {
            render.submitText(distanceText(distance), textPos, scale, lineHeight, true);
        }
    }

    /** The distance caption: "12m" in yellow. */
    public static Component distanceText(double distance) {
        // Rounded to the nearest metre, so 12.5 shows as "13m".
        return Component.literal(Math.round(distance) + "m").withStyle(ChatFormatting.YELLOW);
    }

    /**
     * The waypoint (of {@code focusPool}) the crosshair rests on: the one with the smallest angle to
     * the look direction, within {@code max(atan(1/d), 1.5 deg)} where {@code d} is the horizontal
     * distance. Waypoints the look ray passes below are skipped.
     */
    public static <T extends LocationWaypoint> @Nullable T focused(Collection<T> focusPool, Vec3 origin, Vector3fc look) {
        T focused = null;
        // If the pool is empty or no waypoint falls inside its cone, the result is null.
        double bestAngle = Double.MAX_VALUE;
        final double lookX = look.x(), lookY = look.y(), lookZ = look.z();
        // The 3D branch below treats look as a unit vector, because its dot product goes straight
        // into acos.
        double horizontal = Math.sqrt(lookX * lookX + lookZ * lookZ);
        for (T waypoint : focusPool) { // horizontal offsets and distance
            double dx = waypoint.centerPos.x - origin.x, dz = waypoint.centerPos.z - origin.z;
            double flatDistance = Math.sqrt(dx * dx + dz * dz);
            double angle;
            // Below 0.5 blocks the horizontal bearing is unstable, and a near-zero horizontal
            // would divide by almost nothing.
            if (flatDistance < 0.5 || horizontal < 1e-3) {
                // Waypoint nearly straight above or below, or near-vertical aim: use the full 3D angle.
                Vec3 direction = waypoint.centerPos.subtract(origin).normalize();
                angle = Math.acos(Math.clamp(direction.x * lookX + direction.y * lookY + direction.z * lookZ, -1.0, 1.0));
            } else {
                // Only the yaw difference counts here. Pitch is handled only by the below-waypoint
                // check.
                angle = Math.acos(Math.clamp((dx * lookX + dz * lookZ) / (flatDistance * horizontal), -1.0, 1.0));
                // lookY/horizontal is the slope of the look ray. For example, a slope of -0.1 over
                // 30 blocks from y 100 reaches 97, which is below 98 for a waypoint block at y 99,
                // so that waypoint is skipped.
                if (origin.y + lookY / horizontal * flatDistance < waypoint.pos.getY() - 1) continue; // the look ray passes below the waypoint
            }
            // At 10 blocks the cone is atan(0.1), about 5.7 degrees. The strict < keeps the
            // earlier waypoint on a tie.
            if (angle <= Math.max(Math.atan2(FOCUS_HALF_WIDTH, flatDistance), MIN_FOCUS_ANGLE) && angle < bestAngle) {
                bestAngle = angle;
                focused = waypoint;
            }
        }
        return focused;
    }
}
