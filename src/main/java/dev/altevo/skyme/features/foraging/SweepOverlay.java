/*
 * Each frame, when the feature is enabled on a foraging island and an axe is held, flood-fills
 * from the looked-at block through log, wood and stem blocks touching in any of the 26 directions.
 * It stops once the set holds SweepDetailsWidget.lastLogs() blocks, then draws each block as a
 * filled box in the configured colour. Nothing is drawn while lastLogs is below 1, when no block
 * is aimed at, or when the aimed block is not a log.
 */
package dev.altevo.skyme.features.foraging;

import dev.altevo.skyme.config.ForagingConfig;
import dev.altevo.skyme.features.islandhud.SweepDetailsWidget;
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
 * are filled in the configured colour, as many as the last sweep felled (the Sweep Details "N Logs").
 * After an axe throw they show only when the thrown-ability overlay is on.
 */
public final class SweepOverlay {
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
        // String.valueOf turns a null name into the text "null", which contains neither word
        // checked below.
        String id = String.valueOf(MiscItems.internalName(player.getMainHandItem()));
        // PICKAXE is excluded because it also contains "AXE".
        return id.contains("AXE") && !id.contains("PICKAXE");
    }

    static boolean isLog(String name) {
        // Matches by registry-path suffix, so oak_log, stripped_oak_wood and crimson_stem all
        // count.
        return name.endsWith("_log") || name.endsWith("_wood") || name.endsWith("_stem");
    }

    private static void render(WorldRender render) {
        Minecraft mc = Minecraft.getInstance();
        if (!config().enableSweepOverlay || !ForagingUtil.isInForagingIsland() || mc.level == null || !holdingAxe()) return;
        int max = SweepDetailsWidget.lastLogs();
        // && binds tighter than ||, so after a throw the overlay is skipped only when the
        // thrown-ability overlay is off.
        if (max < 1 || !(mc.hitResult instanceof BlockHitResult hit) || SweepDetailsWidget.lastWasThrow() && !config().enableThrownAbilityOverlay) return;
        BlockPos start = hit.getBlockPos();
        if (!isLog(BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(start).getBlock()).getPath())) return;
        Set<BlockPos> logs = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        logs.add(start);
        // The search is breadth-first, so the cap keeps the logs fewest steps from the start. With
        // max 3, the result is the start block plus the first two log neighbours found.
        while (!queue.isEmpty() && logs.size() < max) {
            BlockPos pos = queue.poll();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    // The offset (0,0,0) is the block itself, which is already in logs and so is
                    // skipped.
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos next = pos.offset(dx, dy, dz);
                        if (logs.size() < max && !logs.contains(next)
                                && isLog(BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(next).getBlock()).getPath())) {
                            logs.add(next);
                            queue.add(next);
                        }
                    }
                }
            }
        }
        int colour = config().sweepOverlayColor;
        // Opacity comes from the colour's top byte divided by 255.
        for (BlockPos pos : logs) render.submitFilledBox(pos, WorldRender.rgb(colour), ((colour >>> 24) & 0xFF) / 255f, false);
    }
}
