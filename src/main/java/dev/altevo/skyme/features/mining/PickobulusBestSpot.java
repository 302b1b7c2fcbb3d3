package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.items.enchants.EnchantManager;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Pickobulus best spot: while the looked-at block is a target ore, a mining tool is held and
 * Pickobulus is ready or nearly so, flood-fills the connected target cluster (BFS over the six
 * neighbours, at most {@link #MAX_CLUSTER} blocks, within {@link #MAX_DISTANCE} Chebyshev of the
 * seed), scores every full-shaped, air-adjacent cluster block by how many target blocks the blast
 * would break (via {@link PickobulusHelper#simulateBreak}), and marks the best. The checks run
 * every other tick; the flood-fill is recomputed when the looked-at block changes or after
 * {@link #RECHECK_TICKS} on the same block. */
public final class PickobulusBestSpot {

    /**
     * The cap counts the seed, so a fill visits at most 64 blocks including the looked-at one.
     */
    static final int MAX_CLUSTER = 64;
    private static final int MAX_DISTANCE = 8;
    private static final double REACH = 20.0;
    /** "Ready or soon" horizon (ms): marker shows once Pickobulus finishes within this (or is up). */
    private static final long SOON = 10_000;
    /** Client ticks before the same looked-at block is recomputed. */
    private static final int RECHECK_TICKS = 40;

    private static final float[] GREEN = WorldRender.rgb(0x55FF55);

    private static @Nullable BlockPos lookedAt;
    private static @Nullable BlockPos best;
    private static int bestScore = 0;
    private static int sinceCompute = 0;
    private static int ticks = 0;

    private PickobulusBestSpot() {
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // Only even ticks do any work, which is why update advances sinceCompute by 2.
            if (++ticks % 2 != 0) {
                return;
            }
            try {
                update();
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Pickobulus best spot failed", e);
                clear();
            }
        });
        WorldRender.init();
        WorldRender.register(PickobulusBestSpot::extractRendering);
    }

    private static void clear() {
        lookedAt = null;
        best = null;
        bestScore = 0;
    }

    /** True when Pickobulus is up or finishing within {@link #SOON} (the timer when known,
     * otherwise whether a Pickobulus item is held). */
    static boolean readySoon(LocalPlayer player) {
        if (PickobulusTimer.known()) {
            // remaining is 0 once ready, so "<= SOON" covers both ready and nearly ready. For
            // example, 8000 ms left still shows the marker.
            return PickobulusTimer.remaining(System.currentTimeMillis()) <= SOON;
        }
        // Without timer state, the only hint is whether a Pickobulus item is held.
        return PickobulusHelper.holdsPickobulus(player);
    }

    /** One refresh: re-check the look target and rescore when the looked-at block changes (or
     * every {@link #RECHECK_TICKS} for the same block). */
    static void update() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        MiningOres.Area area = MiningOres.area();
        // Every failed precondition clears the state, so the renderer stops drawing immediately.
        if (!MiningUtil.config().pickobulusHelper.bestSpotMarker || player == null || level == null
                || !area.any() || MiningUtil.isInBaseCamp()
                || !EnchantManager.isMiningTool(player.getMainHandItem()) || !readySoon(player)) {
            clear();
            return;
        }

        BlockPos pos = lookedAtBlock(player, level);
        // A raycast miss gives a null pos and therefore a null ore, which takes the clear path
        // below.
        MiningOres.Ore ore = pos == null ? null : MiningOres.oreAt(level.getBlockState(pos), area);
        if (ore == null) {
            clear();
            return;
        }
        // update runs every second tick, so RECHECK_TICKS = 40 means a recompute after 20 updates
        // on the same block.
        sinceCompute += 2;
        // The same block inside the window keeps the previous best. A different block, or lookedAt
        // cleared to null, always recomputes.
        if (pos.equals(lookedAt) && sinceCompute < RECHECK_TICKS) {
            return;
        }
        lookedAt = pos;
        sinceCompute = 0;
        compute(level, pos, ore, area);
    }

    /** The vanilla block raycast: the looked-at block within {@link #REACH}, or null on a miss. */
    private static @Nullable BlockPos lookedAtBlock(LocalPlayer player, ClientLevel level) {
        Vec3 eye = player.getEyePosition();
        // The ray runs REACH blocks from the eye along the view vector. It hits block outlines and
        // ignores fluids.
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(player.getViewVector(1.0F).scale(REACH)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
    }

    /** Whether a state belongs to the mined target: any gemstone counts for gemstone targets;
     * everything else must resolve to the same ore. */
    static boolean matches(BlockState state, MiningOres.Ore ore, MiningOres.Area area) {
        if (ore.isGemstone()) {
            // Any gemstone state matches a gemstone target, so mixed gemstone blocks form one
            // cluster and score together.
            return PickobulusHelper.isGemstone(state);
        }
        return MiningOres.oreAt(state, area) == ore;
    }

    static boolean isFullBlock(ClientLevel level, BlockPos pos) {
        // Blocks without a full-cube shape are never offered as candidates.
        return Block.isShapeFullBlock(level.getBlockState(pos).getShape(level, pos));
    }

    /** Flood-fill + score and store the best candidate: more target blocks broken wins; on a tie
     * the candidate closer to the looked-at block wins. */
    static void compute(ClientLevel level, BlockPos pos, MiningOres.Ore ore, MiningOres.Area area) {
        // With no candidates, best stays null and bestScore stays 0.
        best = null;
        bestScore = 0;
        for (BlockPos candidate : candidates(level, pos, ore, area)) {
            if (!isFullBlock(level, candidate)) {
                continue;
            }
            int score = score(level, candidate, ore, area);
            // bestScore starts at 0 and a tie needs an existing best, so a spot is kept only if it
            // breaks at least one target block. On equal score and equal distance, the earlier
            // candidate stays.
            if (score > bestScore || score == bestScore && best != null && candidate.distSqr(pos) < best.distSqr(pos)) {
                // An immutable copy is stored because the marker outlives this loop.
                best = candidate.immutable();
                bestScore = score;
            }
        }
    }

    private static int chebyshev(BlockPos a, BlockPos b) {
        // This is the largest per-axis difference. For example, an offset of (3, -5, 2) gives 5.
        return Math.max(Math.abs(a.getX() - b.getX()), Math.max(Math.abs(a.getY() - b.getY()), Math.abs(a.getZ() - b.getZ())));
    }

    static int score(ClientLevel level, BlockPos pos, MiningOres.Ore ore, MiningOres.Area area) {
        int count = 0;
        // Only blast positions matching the target count. Other blocks caught in the blast add
        // nothing.
        for (BlockPos broken : PickobulusHelper.simulateBreak(pos)) {
            if (matches(level.getBlockState(broken), ore, area)) {
                count++;
            }
        }
        return count;
    }

    /** The candidate positions: cluster blocks with at least one air neighbour. Starting from the
     * looked-at pos, the fill expands into matching neighbours within {@link #MAX_DISTANCE} of the
     * seed until {@link #MAX_CLUSTER} blocks have been collected. */
    static List<BlockPos> candidates(ClientLevel level, BlockPos pos, MiningOres.Ore ore, MiningOres.Area area) {
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        List<BlockPos> candidates = new ArrayList<>();
        // The seed is added without a matches check. Callers pass a position already resolved to
        // the target ore.
        visited.add(pos);
        queue.add(pos);
        // Neighbours are only added while visited is under MAX_CLUSTER, so visited never exceeds
        // it. The queue is therefore always drained, and every collected block is checked for
        // exposure.
        while (!queue.isEmpty() && visited.size() <= MAX_CLUSTER) {
            BlockPos current = queue.poll();
            boolean exposed = false;
            for (Direction direction : Direction.values()) {
                BlockPos neighbour = current.relative(direction);
                // An air neighbour makes the current block a candidate. Air itself never enters
                // the fill.
                if (level.getBlockState(neighbour).isAir()) {
                    exposed = true;
                } else if (visited.size() < MAX_CLUSTER
                        && !visited.contains(neighbour)
                        && chebyshev(neighbour, pos) <= MAX_DISTANCE
                        && matches(level.getBlockState(neighbour), ore, area)) {
                    visited.add(neighbour);
                    queue.add(neighbour);
                }
            }
            if (exposed) {
                candidates.add(current);
            }
        }
        return candidates;
    }

    private static void extractRendering(WorldRender render) {
        // The field is read once, so the null check and the drawing use the same position.
        BlockPos target = best;
        ClientLevel level = Minecraft.getInstance().level;
        // The config is rechecked here so that switching the marker off hides it before the next
        // update.
        if (target == null || level == null || bestScore <= 0 || !MiningUtil.config().pickobulusHelper.bestSpotMarker) {
            return;
        }
        AABB box = WorldRender.getBlockBoundingBox(level, target);
        if (box == null) {
            return;
        }
        render.submitFilledBox(box, GREEN, 0.35F, true);
        render.submitOutlinedBox(box, GREEN, 3.0F, true);
        Vec3 labelPos = new Vec3(box.getCenter().x, box.maxY + 0.4, box.getCenter().z);
        // The label grows with camera distance but never shrinks below 1. For example, 25 blocks
        // away gives a scale of 2.5.
        float scale = Math.max((float) WorldRender.camera().position().distanceTo(labelPos) / 10.0F, 1.0F);
        render.submitText(
                Component.translatable("skyme.mining.pickobulus.bestSpot", bestScore).withStyle(ChatFormatting.GREEN),
                labelPos, scale, true);
    }

    // ===== Test hooks =====

    /** Force a fresh recalculation against the current look target, bypassing the same-block
     * recheck throttle. */
    public static void updateForTesting() {
        // Clearing lookedAt makes the same-block check fail, forcing compute.
        lookedAt = null;
        update();
    }

    public static @Nullable BlockPos bestForTesting() {
        return best;
    }

    public static int scoreForTesting() {
        return bestScore;
    }

    public static void resetForTesting() {
        clear();
    }

    /** Break score of one candidate against a Ruby target (test convenience). */
    public static int scoreAtForTesting(BlockPos pos) {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0 : score(level, pos, MiningOres.Ore.RUBY, new MiningOres.Area(false, false, true, false));
    }
}
