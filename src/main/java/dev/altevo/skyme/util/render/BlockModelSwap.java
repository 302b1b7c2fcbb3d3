/*
 * Runs a block state through every registered swapper in registration order, each one receiving
 * the previous one's output. Any exception sets a sticky flag, and from then on apply returns its
 * input unchanged. rebuildChunks tells the level extractor that everything changed, and does
 * nothing when no level is loaded.
 */
package dev.altevo.skyme.util.render;

import dev.altevo.skyme.SkyMe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockModelSwap {
    private static final List<UnaryOperator<BlockState>> SWAPS = new ArrayList<>();
    private static boolean failed = false;

    private BlockModelSwap() {}

    public static void register(UnaryOperator<BlockState> swapper) {
        SWAPS.add(swapper);
    }

    public static BlockState apply(BlockState state) {
        if (failed || state == null) return state;
        try {
            BlockState result = state;
            for (UnaryOperator<BlockState> swapper : SWAPS) result = swapper.apply(result);
            return result;
        } catch (Exception e) {
            // Swaps already applied during this call are discarded, and the untouched original
            // state is returned.
            failed = true;
            SkyMe.LOGGER.error("[SkyMe] Block model swap failed and was turned off until restart", e);
            return state;
        }
    }

    public static void rebuildChunks() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) minecraft.levelExtractor.allChanged();
    }
}
