package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.util.render.BlockModelSwap;

import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A cosmetic: the gray, light-gray and light-blue carpets on the Dwarven Mines
 * island render as red carpet instead. Only the block model is swapped, and
 * the chunks are rebuilt whenever the swap turns on or off.
 */
public final class RedCarpets {
    private RedCarpets() {
    }

    /** The carpets that all render as red carpet on Dwarven Mines. */
    static final Set<Block> DWARVEN_MINES_CARPETS = Set.of(
            Blocks.CARPET.gray(),
            Blocks.CARPET.lightGray(),
            Blocks.CARPET.lightBlue());
    /**
     * This is written on the client tick and read in onBlockModel. Volatile makes the latest value
     * visible to any thread reading it.
     */
    private static volatile boolean active = false;

    public static void init() {
        BlockModelSwap.register(RedCarpets::onBlockModel);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            boolean shouldBeActive = MiningUtil.config().dwarvenMines.redCarpets
                    && MiningUtil.isInDwarvenMinesIsland();
            // Chunks already built keep their old models until rebuilt. Rebuilding only on a
            // change avoids rebuilding on every tick.
            if (shouldBeActive != active) {
                active = shouldBeActive;
                BlockModelSwap.rebuildChunks();
            }
        });
    }

    static BlockState onBlockModel(BlockState state) {
        if (active && state != null && DWARVEN_MINES_CARPETS.contains(state.getBlock())) {
            return Blocks.CARPET.red().defaultBlockState();
        }
        return state;
    }

    /** Test hook: swap decision for a state without the tick listener. */
    public static BlockState modelForTesting(BlockState state, boolean activeState) {
        boolean wasActive = active;
        // The config option still applies here. The finally block restores the tick-driven value
        // even if the lookup throws.
        active = activeState && MiningUtil.config().dwarvenMines.redCarpets;
        try {
            return onBlockModel(state);
        } finally {
            active = wasActive;
        }
    }
}
