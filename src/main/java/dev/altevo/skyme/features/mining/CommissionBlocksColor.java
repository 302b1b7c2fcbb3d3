/*
 * Each frame, tints the blocks within 6 of the player that are ores named by an unfinished
 * commission. wantedOres turns the tab list's commission rows into lower-case ore names.
 * extractRendering scans the cube around the player, asks MiningOres which ore each block is in
 * the current area, and submits a box for each wanted one.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tints the blocks near the player that count for an unfinished mining commission (the ore named
 * in a commission of the tab list), in the chosen dye colour (gemstones in their own with ore colours on). Sneaking hides the tint when the
 * quick toggle is on.
 */
public final class CommissionBlocksColor {
    /**
     * Half the edge of the scanned cube: 13 × 13 × 13 = 2197 blocks are checked each frame.
     */
    private static final int RANGE = 6;

    private CommissionBlocksColor() {}

    public static void init() {
        WorldRender.init();
        WorldRender.register(CommissionBlocksColor::extractRendering);
    }

    /** The ores named by unfinished commissions, lower case ("mithril", "titanium", ...). */
    static List<String> wantedOres() {
        List<String> ores = new ArrayList<>();
        for (String[] row : CommissionKillGlow.tabCommissions()) {
            // row[0] is the commission text and row[1] its status; rows marked "DONE" add nothing.
            if ("DONE".equals(row[1])) continue;
            String name = row[0].toLowerCase(Locale.ROOT);
            for (MiningOres.Ore ore : MiningOres.all()) {
                // Ore constants are lower-cased with underscores as spaces and matched as
                // substrings, so a row "Mithril Miner" adds "mithril"; one row may add several
                // names, and a name may be added twice.
                String oreName = ore.name().toLowerCase(Locale.ROOT).replace('_', ' ');
                if (name.contains(oreName)) ores.add(oreName);
            }
        }
        return ores;
    }

    private static void extractRendering(WorldRender render) {
        var config = MiningUtil.config().commissionBlocks;
        Minecraft minecraft = Minecraft.getInstance();
        if (!config.enabled || !SkyblockState.skyblockFeaturesActive() || minecraft.player == null || minecraft.level == null
                || !MiningUtil.isInDwarvenMinesIsland()) return;
        // Sneaking hides the tint only when the quick toggle is on.
        if (config.sneakQuickToggle && minecraft.player.isCrouching()) return;
        List<String> wanted = wantedOres();
        // With no unfinished ore commission, the scan is skipped entirely.
        if (wanted.isEmpty()) return;
        float[] rgb = WorldRender.rgb(config.color.getTextColor());
        // Read once per frame and passed to every ore lookup below.
        MiningOres.Area area = MiningOres.area();
        BlockPos center = minecraft.player.blockPosition();
        for (int x = -RANGE; x <= RANGE; x++) {
            for (int y = -RANGE; y <= RANGE; y++) {
                for (int z = -RANGE; z <= RANGE; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    BlockState state = minecraft.level.getBlockState(pos);
                    MiningOres.Ore ore = MiningOres.oreAt(state, area);
                    // The ore name is built the same way as in wantedOres so the two compare.
                    if (ore != null && wanted.contains(ore.name().toLowerCase(Locale.ROOT).replace('_', ' '))) {
                        // With ore colours on, a gemstone takes its own colour instead of the chosen dye.
                        render.submitFilledBox(pos, config.oreColors && ore.gemstoneColor != null
                                ? WorldRender.rgb(ore.gemstoneColor.getTextColor()) : rgb, 0.3f, false);
                    }
                }
            }
        }
    }
}
