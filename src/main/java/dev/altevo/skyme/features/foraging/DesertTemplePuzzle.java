/*
 * Every 10 client ticks, rebuilds the list of all chiseled sandstone positions in a 21×7×21 box
 * around the player's block. Each frame, the list is outlined in green. When the feature is off,
 * or there is no level or player, the list becomes empty so nothing stays drawn.
 */
package dev.altevo.skyme.features.foraging;

import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;

/** Torrhus Canyon desert temple puzzles: the chiseled sandstone tiles to step on or press near the player are outlined. */
public final class DesertTemplePuzzle {
    /**
     * ±10 gives 21 blocks per horizontal axis; with y at ±3 that is 21 × 21 × 7 = 3087 lookups per
     * scan.
     */
    static final int RADIUS = 10;

    private static List<BlockPos> tiles = List.of();
    private static int ticks = 0;

    private DesertTemplePuzzle() {
    }

    static boolean enabled() {
        return ForagingUtil.isInTorrhusCanyon() && ForagingUtil.config().torrhusCanyon.solveDesertTemplePuzzles;
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The counter advances on every tick, and every tenth tick runs a scan.
            if (++ticks % 10 == 0) scan(client);
        });
        WorldRender.register(render -> {
            if (!enabled()) return;
            for (BlockPos pos : tiles) render.submitOutlinedBox(pos, WorldRender.rgb(0x55FF55), 1f, true);
        });
    }

    static void scan(Minecraft client) {
        if (!enabled() || client.level == null || client.player == null) {
            tiles = List.of();
            return;
        }
        List<BlockPos> found = new ArrayList<>();
        BlockPos center = client.player.blockPosition();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -RADIUS; z <= RADIUS; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    // Compares only the registry path, so the namespace is not checked.
                    if (BuiltInRegistries.BLOCK.getKey(client.level.getBlockState(pos).getBlock()).getPath().equals("chiseled_sandstone")) found.add(pos);
                }
            }
        }
        // The whole list is swapped in at once, so render never sees a list that is half built.
        tiles = found;
    }
}
