/*
 * Follows the Living Metal block through block-change events. onBlockChange records where the
 * block vanished (from) and where it reappeared (to), together with the time it reappeared.
 * onRenderWorld then glides a coloured box between the two spots over MOVE_MS, and onParticle
 * reports particles near either spot so they can be hidden. A click on the block at its new place,
 * or a title containing "Living Metal", clears all three static fields the handlers share.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Living Metal: when the metal block moves (it leaves one place and appears at another) the pair is
 * kept and the block drawn gliding from the old to the new place; clicking it or the "Living Metal"
 * title clears it; its particles can be hidden.
 */
final class LivingCaveLivingMetalHelper {
    static final String METAL_BLOCK = "raw_iron_block";
    static final long MOVE_MS = 500;

    private static @Nullable Vec3 from = null;
    private static @Nullable Vec3 to = null;
    private static long movedAt = -2305843009213693952L;

    private LivingCaveLivingMetalHelper() {
    }

    static RiftMountainConfig.LivingMetal config() {
        return RiftMountain.config().livingCave.livingMetal;
    }

    /**
     * A change from metal to another block sets from; a change from another block to metal sets to
     * and stamps movedAt. A change that keeps the block metal, or keeps it non-metal, does
     * nothing, and nothing is recorded outside the Living Cave.
     */
    static void onBlockChange(BlockPos pos, String before, String now) {
        if (!RiftApi.inLivingCave()) return;
        if (before.equals(METAL_BLOCK) && !now.equals(METAL_BLOCK)) {
            from = RiftMountain.vec(pos);
        } else if (now.equals(METAL_BLOCK) && !before.equals(METAL_BLOCK)) {
            to = RiftMountain.vec(pos);
            movedAt = System.currentTimeMillis();
        }
    }

    static void onBlockClick(BlockPos pos, BlockState state, boolean useItem) {
        if (RiftMountain.blockName(state).equals(METAL_BLOCK) && RiftMountain.vec(pos).equals(to)) resetForTesting();
    }

    /**
     * True means the particle lies within 2 blocks (squared distance under 4) of the centre of to
     * or of from. While no to is recorded, nothing is hidden.
     */
    static boolean onParticle(Vec3 position) {
        if (!config().enabled || !config().hideParticles || to == null) return false;
        return to.add(0.5, 0.5, 0.5).distanceToSqr(position) < 4 || from != null && from.add(0.5, 0.5, 0.5).distanceToSqr(position) < 4;
    }

    static void onTitleReceived(String title) {
        if (title.contains("Living Metal")) resetForTesting();
    }

    static void onRenderWorld(WorldRender render) {
        if (!config().enabled || to == null) return;
        // Until a from is known the box sits still at to; otherwise its position comes from
        // movedAt and the MOVE_MS window.
        Vec3 location = from == null ? to : RiftMountain.interpolateOverTime(movedAt, MOVE_MS, from, to);
        RiftMountain.drawColor(render, location, config().color, -1f, false);
    }

    static Vec3 @Nullable [] pairForTesting() {
        return from == null || to == null ? null : new Vec3[] {from, to};
    }

    static void resetForTesting() {
        from = null;
        to = null;
        movedAt = -2305843009213693952L;
    }
}
