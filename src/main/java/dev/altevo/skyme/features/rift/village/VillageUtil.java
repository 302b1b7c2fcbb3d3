package dev.altevo.skyme.features.rift.village;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Shared helpers for Rift features: a per-feature failure guard, player/world
 * queries, distance math, and world drawing.
 */
public final class VillageUtil {

    /** Tiny expansion so boxes don't z-fight with the block they sit on. */
    public static final double EXPAND = 0.002f;

    /**
     * Holds each feature name that has already failed once. The shown code never removes entries,
     * so a name stays silenced for the rest of the session.
     */
    private static final Set<String> FAILED = new HashSet<>();

    private VillageUtil() {
    }

    /**
     * Runs {@code action}; on the first failure from {@code feature} logs a single
     * error, then swallows that feature's further exceptions so it cannot spam logs.
     */
    public static void safe(String feature, Runnable action) {
        try {
            action.run();
        } catch (Exception ex) {
            // add returns true only for a name's first failure, so later failures are dropped
            // without logging. The action still runs on every call.
            if (FAILED.add(feature)) {
                SkyMe.LOGGER.error("[SkyMe] Rift feature '{}' failed (further errors are not logged)", feature, ex);
            }
        }
    }

    public static @Nullable LocalPlayer player() {
        return Minecraft.getInstance().player;
    }

    public static Vec3 playerLocation() {
        LocalPlayer p = player();
        // With no player this is the origin, so distances are measured from (0, 0, 0).
        return p == null ? Vec3.ZERO : p.position();
    }

    public static double distanceToPlayer(Vec3 location) {
        return location.distanceTo(playerLocation());
    }

    /** Floors the location to whole blocks. */
    public static Vec3 roundToBlock(Vec3 location) {
        // Floor rather than truncation, so negative coordinates round down: -0.5 becomes -1.
        return new Vec3(Math.floor(location.x), Math.floor(location.y), Math.floor(location.z));
    }

    /** Distance that ignores the vertical axis (X/Z only). */
    public static double distanceIgnoreY(Vec3 from, Vec3 to) {
        double dx = from.x - to.x;
        double dz = from.z - to.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Internal SkyBlock item name of the worn helmet. */
    public static @Nullable String helmetInternalName() {
        LocalPlayer p = player();
        return p == null ? null : MiscItems.internalName(p.getItemBySlot(EquipmentSlot.HEAD));
    }

    /** Internal SkyBlock item name held in the main hand. */
    public static @Nullable String itemInHandId() {
        LocalPlayer p = player();
        return p == null ? null : MiscItems.internalName(p.getMainHandItem());
    }

    public static BlockPos blockPos(Vec3 loc) {
        return BlockPos.containing(loc);
    }

    /** Block state at {@code loc}, or air if the world is not loaded. */
    public static BlockState blockStateAt(Vec3 loc) {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? Blocks.AIR.defaultBlockState() : level.getBlockState(blockPos(loc));
    }

    /**
     * The block the player is currently looking at, rounded to whole coordinates,
     * or {@code null} when not pointing at a block.
     */
    public static @Nullable Vec3 targetedBlock() {
        Minecraft mc = Minecraft.getInstance();
        HitResult hit = mc.hitResult;
        if (hit == null || hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        return Vec3.atLowerCornerOf(((BlockHitResult) hit).getBlockPos());
    }

    /** The block directly under the player's feet (position nudged slightly down first). */
    public static Vec3 blockBelowPlayer() {
        // Dropping 1/16 first makes a player standing exactly on a block top floor into that
        // block, not the air at their feet. For example, y 64.0 becomes 63.9375 and floors to 63.
        return roundToBlock(playerLocation().add(0.0, -0.0625, 0.0));
    }

    /** World-space eye position, or {@link Vec3#ZERO} when there is no player. */
    public static Vec3 playerEyeLocation() {
        LocalPlayer p = player();
        if (p == null) {
            return Vec3.ZERO;
        }
        return p.position().add(0.0, p.getEyeHeight(), 0.0);
    }

    /**
     * True when there is an unobstructed line of sight from the player's eyes to
     * {@code location} within 150 blocks.
     */
    public static boolean canBeSeen(Vec3 location) {
        LocalPlayer p = player();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (p == null || level == null) {
            return false;
        }
        Vec3 eyes = playerEyeLocation();
        // Targets 150 blocks away or more are rejected without a raycast.
        if (eyes.distanceTo(location) >= 150.0) {
            return false;
        }
        BlockHitResult hit = level.clip(new ClipContext(eyes, location,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS;
    }

    /**
     * True when {@link #canBeSeen(Vec3)} holds for any vertical offset of
     * {@code location} in the range {@code minY}..{@code maxY} (inclusive).
     */
    public static boolean canBeSeen(Vec3 location, int minY, int maxY) {
        // Tries offsets bottom-up and stops at the first visible one, making up to maxY - minY + 1
        // raycasts. It returns false when minY > maxY.
        for (int y = minY; y <= maxY; y++) {
            if (canBeSeen(location.add(0.0, y, 0.0))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a filled waypoint box with a distance-based alpha and, when far enough
     * away, a beacon beam.
     *
     * @param fadeOut when true the box fades with distance;
     *                otherwise alpha grows with distance
     */
    public static void drawWaypointFilled(WorldRender render, Vec3 position, int argb, boolean throughWalls, boolean beam, boolean fadeOut) {
        Vec3 camera = WorldRender.camera().position();
        double distanceSq = camera.distanceToSqr(position);
        float alpha;
        if (fadeOut) {
            // For example, at distanceSq 100 (10 blocks) fading gives 0.5 and growing gives 0.6.
            // Fading hits the 0.2 floor from distanceSq 160 (about 12.6 blocks). Growing stays at
            // 0.2 below distanceSq 20 and reaches 1.0 at distanceSq 180.
            alpha = (float) Math.clamp(1.0 - 0.005f * distanceSq, 0.2f, 1.0);
        } else {
            alpha = (float) Math.clamp(0.1f + 0.005f * distanceSq, 0.2f, 1.0);
        }
        AABB box = new AABB(position.x, position.y, position.z,
                position.x + 1.0, position.y + 1.0, position.z + 1.0).inflate(EXPAND);
        drawFilledBoundingBox(render, box, argb, alpha, throughWalls);
        // A squared distance over 25 means more than 5 blocks away. The beam starts one block
        // above the box.
        if (distanceSq > 25 && beam) {
            render.submitBeaconBeam(BlockPos.containing(position.x, position.y + 1.0, position.z),
                    WorldRender.rgb(argb));
        }
    }

    /** Draws a filled AABB in {@code argb} at {@code opacity}. */
    public static void drawFilledBoundingBox(WorldRender render, AABB aabb, int argb, float opacity, boolean throughWalls) {
        float[] rgb = WorldRender.rgb(argb);
        // The unsigned shift keeps a high alpha byte from going negative. For example, alpha byte
        // 0x80 at opacity 0.5 gives about 0.25. The colour is darkened to 90%.
        render.submitFilledBox(aabb,
                new float[]{rgb[0] * 0.9f, rgb[1] * 0.9f, rgb[2] * 0.9f},
                ((argb >>> 24) / 255f) * opacity, throughWalls);
    }

    /** Draws a single line segment in world space. */
    public static void draw3DLine(WorldRender render, Vec3 from, Vec3 to, int argb, int lineWidth, boolean throughWalls) {
        // The last argument is the negation of throughWalls, while the box call passes
        // throughWalls directly.
        render.submitLinesFromPoints(new Vec3[]{from, to}, WorldRender.rgb(argb),
                (argb >>> 24) / 255f, lineWidth, !throughWalls);
    }

    /**
     * Draws an upright cylinder (side wall plus bottom and top caps) at {@code base},
     * the top cap sitting {@code height} above it.
     */
    public static void drawCylinderInWorld(WorldRender render, int argb, Vec3 base, float radius, float height) {
        // 64 segments per ring, shared by the wall and both caps.
        render.submitCylinder(base, radius, height, 64, argb, false);
        render.submitFilledCircle(base, radius, 64, argb, false);
        render.submitFilledCircle(base.add(0.0, height, 0.0), radius, 64, argb, false);
    }

    /** Draws the given text at a world position via {@link CombatUtils#drawDynamicText}. */
    public static void drawDynamicText(WorldRender render, Vec3 location, String text, double maxDistance, boolean shadow) {
        CombatUtils.drawDynamicText(render, location, text, maxDistance, 0.0f, shadow);
    }
}
