/*
 * Registers a world-render callback that runs each frame. When the held item's internal name is
 * the wand and the crosshair is on a block, it flood-fills from that block to find the placements.
 * Each placement is drawn as a white filled box at the configured opacity. Nothing is kept between
 * frames.
 */
package dev.altevo.skyme.features.helpers.world;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Builder's Wand preview: the blocks the wand would place (the connected face of blocks of the looked-at
 * kind, each with free space in front, at most 241) are drawn as translucent boxes.
 */
public final class BuildersWandPreview {
    static final String WAND = "BUILDERS_WAND";
    static final int MAX_BLOCKS = 241;

    private BuildersWandPreview() {
    }

    public static void init() {
        WorldRender.register(BuildersWandPreview::render);
    }

    private static void render(WorldRender render) {
        var config = WorldHelpers.config().buildersWand;
        Minecraft mc = Minecraft.getInstance();
        // Stops when the feature is off, Skyblock features are inactive, or there is no player or
        // level.
        if (!config.enableBuildersWandPreview || !SkyblockState.skyblockFeaturesActive() || mc.player == null || mc.level == null) return;
        if (!WAND.equals(MiscItems.internalName(mc.player.getMainHandItem()))) return;
        if (!(mc.hitResult instanceof BlockHitResult hit)) return;
        float[] rgb = WorldRender.rgb(0xFFFFFF);
        for (BlockPos pos : placements(mc.level, hit.getBlockPos(), hit.getDirection())) {
            render.submitFilledBox(pos, rgb, config.previewOpacity, false);
        }
    }

    /**
     * A breadth-first search across the layer at right angles to the clicked face. A position
     * counts when its state equals the start block's and the block in front of it along the face
     * is air; the result holds those front positions. Neighbours of positions that fail are never
     * queued, so the fill stops at other blocks. Example: the top face of a 3x3 stone floor with
     * air above gives the 9 positions one block higher.
     */
    static Set<BlockPos> placements(ClientLevel level, BlockPos start, Direction face) {
        BlockState kind = level.getBlockState(start);
        Set<BlockPos> seen = new HashSet<>();
        Set<BlockPos> result = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        seen.add(start);
        // The cap is checked on every loop, so the result never holds more than 241 positions.
        while (!queue.isEmpty() && result.size() < MAX_BLOCKS) {
            BlockPos pos = queue.poll();
            BlockPos front = pos.relative(face);
            // Compares the full block state, properties included, so the same block with a
            // different property does not join the fill.
            if (!level.getBlockState(pos).equals(kind) || !level.getBlockState(front).isAir()) continue;
            result.add(front);
            for (Direction direction : Direction.values()) {
                // Skipping neighbours along the face's axis keeps the search in one layer.
                if (direction.getAxis() == face.getAxis()) continue;
                BlockPos next = pos.relative(direction);
                // seen.add returns false for positions already queued, so each position enters the
                // queue at most once.
                if (seen.add(next)) queue.add(next);
            }
        }
        return result;
    }
}
