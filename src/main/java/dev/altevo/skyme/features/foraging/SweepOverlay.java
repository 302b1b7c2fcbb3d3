package dev.altevo.skyme.features.foraging;

import dev.altevo.skyme.config.ForagingConfig;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Sweep overlay: with an axe in hand on a foraging island, the logs connected to the looked-at log
 * (what the axe's sweep can fell, at most 64) are filled in the configured colour. Throwing axes count
 * only when the thrown-ability overlay is on.
 */
public final class SweepOverlay {
    static final int MAX_LOGS = 64;

    private SweepOverlay() {
    }

    static ForagingConfig.SweepOverlay config() {
        return ForagingUtil.config().sweepOverlay;
    }

    public static void init() {
        WorldRender.register(SweepOverlay::render);
    }

    static boolean holdingAxe() {
        var player = Minecraft.getInstance().player;
        if (player == null) return false;
        String id = String.valueOf(MiscItems.internalName(player.getMainHandItem()));
        if (id.contains("THROW")) return config().enableThrownAbilityOverlay;
        return id.contains("AXE") && !id.contains("PICKAXE");
    }

    static boolean isLog(String name) {
        return name.endsWith("_log") || name.endsWith("_wood") || name.endsWith("_stem");
    }

    private static void render(WorldRender render) {
        Minecraft mc = Minecraft.getInstance();
        if (!config().enableSweepOverlay || !ForagingUtil.isInForagingIsland() || mc.level == null || !holdingAxe()) return;
        if (!(mc.hitResult instanceof BlockHitResult hit)) return;
        BlockPos start = hit.getBlockPos();
        if (!isLog(BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(start).getBlock()).getPath())) return;
        Set<BlockPos> logs = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        logs.add(start);
        while (!queue.isEmpty() && logs.size() < MAX_LOGS) {
            BlockPos pos = queue.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos next = pos.offset(dx, dy, dz);
                        if (logs.size() < MAX_LOGS && !logs.contains(next)
                                && isLog(BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(next).getBlock()).getPath())) {
                            logs.add(next);
                            queue.add(next);
                        }
                    }
                }
            }
        }
        int colour = config().sweepOverlayColor;
        for (BlockPos pos : logs) render.submitFilledBox(pos, WorldRender.rgb(colour), ((colour >>> 24) & 0xFF) / 255f, false);
    }
}
