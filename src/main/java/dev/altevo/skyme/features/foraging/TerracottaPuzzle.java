/*
 * Every 10 ticks, collects every block whose registry path ends in _terracotta within a 17×7×17
 * box around the player and counts how often each name appears. It keeps the positions whose name
 * differs from the most frequent one, and those positions are outlined in red each frame. The list
 * is swapped in whole after each scan and emptied when the feature is off or there is no level or
 * player.
 */
package dev.altevo.skyme.features.foraging;

import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Forest temple terracotta puzzle (Galatea): the terracotta tiles near the player must all be one
 * colour; those differing from the most common colour are outlined red.
 */
public final class TerracottaPuzzle {
    /**
     * ±8 gives 17 blocks per horizontal axis.
     */
    static final int RADIUS = 8;

    private static List<BlockPos> wrong = List.of();
    private static int ticks = 0;

    private TerracottaPuzzle() {
    }

    static boolean enabled() {
        return ForagingUtil.isInGalatea() && ForagingUtil.config().moongladeMarsh.solveForestTemplePuzzle;
    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (++ticks % 10 == 0) scan(client);
        });
        WorldRender.register(render -> {
            if (!enabled()) return;
            for (BlockPos pos : wrong) render.submitOutlinedBox(pos, WorldRender.rgb(0xFF5555), 1f, true);
        });
    }

    static void scan(Minecraft client) {
        if (!enabled() || client.level == null || client.player == null) {
            wrong = List.of();
            return;
        }
        Map<BlockPos, String> tiles = new HashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        BlockPos center = client.player.blockPosition();
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -RADIUS; z <= RADIUS; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    String name = BuiltInRegistries.BLOCK.getKey(client.level.getBlockState(pos).getBlock()).getPath();
                    // Glazed terracotta names such as red_glazed_terracotta also end with this
                    // suffix. Plain "terracotta" does not, because it has no underscore.
                    if (!name.endsWith("_terracotta")) continue;
                    tiles.put(pos, name);
                    counts.merge(name, 1, Integer::sum);
                }
            }
        }
        // With 10 white and 3 red tiles, white is the common name and the 3 red tiles are marked.
        // On a tie, which name wins depends on the map's iteration order. With no tiles the result
        // is "", and nothing is marked.
        String common = counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse("");
        List<BlockPos> result = new ArrayList<>();
        tiles.forEach((pos, name) -> {
            if (!name.equals(common)) result.add(pos);
        });
        wrong = result;
    }
}
