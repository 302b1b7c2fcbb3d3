/*
 * Highlights certain carpets near the player in the Dwarven Mines. Every 15 client ticks, tick()
 * scans all blocks within Manhattan distance 15 of the player. It stores each gray, light blue or
 * light gray carpet that sits on a sea lantern in a shared set. The render callback then draws a
 * filled box in the configured color at each stored position. Positions stay in the set until
 * reset() clears it, which runs on each server join.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.util.render.WorldRender;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CarpetHighlighter {

    /**
     * The bounds come once from a default gray carpet at the origin, so they start at zero and
     * give the size of the box drawn at every stored position.
     */
    private static final AABB CARPET_SHAPE = Blocks.CARPET.gray().defaultBlockState()
            .getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).bounds();

    private static final Vec3 CARPET_BOUNDING_BOX = new Vec3(CARPET_SHAPE.getXsize(), CARPET_SHAPE.getYsize(), CARPET_SHAPE.getZsize());
    private static final int SEARCH_RADIUS = 15;
    private static final int TICK_INTERVAL = 15;

    private static final Set<BlockPos> CARPET_LOCATIONS = new HashSet<>();

    /**
     * Set by each scan and read by rendering, so leaving the island hides the highlights within
     * one interval even though the stored positions remain.
     */
    private static boolean isLocationValid = false;
    private static int ticks = 0;

    private CarpetHighlighter() {
    }

    public static void init() {
        WorldRender.init();
        WorldRender.register(CarpetHighlighter::extractRendering);
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            // With an interval of 15, tick() runs on ticks 15, 30, 45 and so on.
            ticks++;
            if (ticks % TICK_INTERVAL == 0) {
                tick();
            }
        });
        ClientPlayConnectionEvents.JOIN.register((_, _, _) -> reset());
    }

    private static void extractRendering(WorldRender render) {
        // Both gates are checked again at draw time, so turning the option off hides the boxes at
        // once rather than after the next scan.
        if (!isLocationValid || !MiningUtil.config().dwarvenMines.enableCarpetHighlighter) {
            return;
        }

        int carpetHighlightColor = MiningUtil.config().dwarvenMines.carpetHighlightColor;
        // The color int is split into RGB components and a separate alpha, which the box
        // submission takes as distinct arguments.
        float[] fs = WorldRender.rgb(carpetHighlightColor);
        float alphaFloat = ARGB.alphaFloat(carpetHighlightColor);
        for (BlockPos pos : CARPET_LOCATIONS) {
            // atLowerCornerOf puts the box at the block's minimum corner, matching the carpet
            // shape, which also starts at zero.
            render.submitFilledBox(Vec3.atLowerCornerOf(pos), CARPET_BOUNDING_BOX, fs, alphaFloat, false);
        }
    }

    public static void tick() {
        // Updated before the other checks, so it is refreshed even when the feature is off or no
        // world is loaded.
        isLocationValid = MiningUtil.isInDwarvenMinesIsland();
        Minecraft instance = Minecraft.getInstance();

        if (!isLocationValid || !MiningUtil.config().dwarvenMines.enableCarpetHighlighter || instance.level == null || instance.player == null) {
            return;
        }

        for (BlockPos pos : BlockPos.withinManhattan(instance.player.blockPosition(), SEARCH_RADIUS, SEARCH_RADIUS, SEARCH_RADIUS)) {
            if (checkForCarpet(pos)) {
                // The withinManhattan iterator reuses one mutable position, so each hit is copied
                // with immutable() before it goes into the hash set.
                CARPET_LOCATIONS.add(pos.immutable());
            }
        }
    }

    private static boolean checkForCarpet(BlockPos pos) {
        BlockState blockState = Minecraft.getInstance().level.getBlockState(pos);
        if (!(blockState.is(Blocks.CARPET.gray()) ||
                blockState.is(Blocks.CARPET.lightBlue()) ||
                blockState.is(Blocks.CARPET.lightGray()))
        ) {
            return false;
        }
        // A matching carpet counts only when the block directly below it is a sea lantern.
        return (Minecraft.getInstance().level.getBlockState(pos.below()).is(Blocks.SEA_LANTERN));
    }

    public static void reset() {
        isLocationValid = false;
        CARPET_LOCATIONS.clear();
    }

    public static Set<BlockPos> carpetsForTesting() {
        // Returns the live set, so callers see later scans and clears.
        return CARPET_LOCATIONS;
    }
}
