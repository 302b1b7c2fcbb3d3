/*
 * Keeps the three most recent dead bushes that appeared in the Dreadfarm, newest last. Block
 * changes add or drop positions, a left click drops one, and leaving the Rift clears the list. The
 * render draws the newest bush and, optionally, the older ones linked in the order they appeared.
 */
package dev.altevo.skyme.features.rift.village;

import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Wilted Berberis (Dreadfarm): each dead bush that appears is remembered, the newest highlighted
 * (optionally only on farmland); breaking it clears it, and the respawn sequence keeps the last few.
 */
final class RiftWiltedBerberisHelper {
    /**
     * Cap on the list: with bushes appearing at A, B, C and D, the list ends as B, C, D.
     */
    private static final int SEQUENCE = 3;
    private static final List<BlockPos> spawned = new ArrayList<>();

    private RiftWiltedBerberisHelper() {
    }

    static RiftVillageConfig.WiltedBerberis config() {
        return RiftVillage.config().wiltedBerberis;
    }

    static void init() {
    }

    static boolean active() {
        return config().enabled && RiftApi.inRift() && RiftApi.inDreadfarm();
    }

    static String name(@Nullable BlockState state) {
        // A null state gives an empty name, which matches none of the block names checked.
        return state == null ? "" : BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
    }

    static void onBlockChange(BlockPos pos, @Nullable BlockState oldState, BlockState newState) {
        if (!active()) return;
        boolean nowBush = name(newState).equals("dead_bush");
        // Only a change into a dead bush counts; a bush replaced by a bush is ignored.
        if (nowBush && !name(oldState).equals("dead_bush")) {
            // The block below is checked, so with the option on, a bush standing on any other
            // block is not remembered.
            if (config().onlyOnFarmland && !name(VillageUtil.blockStateAt(Vec3.atLowerCornerOf(pos.below()))).equals("farmland")) return;
            // Removing first moves an already listed position to the newest end instead of listing
            // it twice.
            spawned.remove(pos);
            // Stored as an immutable copy, so a mutable position passed in cannot change the
            // stored entry later.
            spawned.add(pos.immutable());
            while (spawned.size() > SEQUENCE) spawned.removeFirst();
        } else if (!nowBush) {
            // Any other block at a listed position, such as the broken bush turning to air, drops
            // it.
            spawned.remove(pos);
        }
    }

    static void onLeftClickBlock(BlockPos pos) {
        spawned.remove(pos);
    }

    static void onTick() {
        if (!RiftApi.inRift()) spawned.clear();
    }

    static void onRenderWorld(WorldRender render) {
        if (!active() || spawned.isEmpty()) return;
        BlockPos newest = spawned.getLast();
        VillageUtil.drawWaypointFilled(render, Vec3.atLowerCornerOf(newest), 0xFF55FF55, true, false, true);
        if (!config().respawnSequence) return;
        // Walks from the second newest back to the oldest, drawing each in yellow with a line to
        // the bush that appeared after it.
        for (int i = spawned.size() - 2; i >= 0; i--) {
            Vec3 position = Vec3.atLowerCornerOf(spawned.get(i));
            VillageUtil.drawWaypointFilled(render, position, 0x80FFFF55, true, false, true);
            VillageUtil.draw3DLine(render, position.add(0.5, 0.5, 0.5), Vec3.atLowerCornerOf(spawned.get(i + 1)).add(0.5, 0.5, 0.5), 0xFFFFFF55, 2, true);
        }
    }
}
