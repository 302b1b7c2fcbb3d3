/*
 * Previews which blocks a Pickobulus blast would break around the looked-at block. Each world
 * render, extractRendering checks the config flag, SkyBlock state, player, level and held tool. It
 * then takes the crosshair's block hit and runs simulateBreak on it. Every non-air position in the
 * result gets a cyan outline. holdsPickobulus and isGemstone are public static checks usable on
 * their own.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Pickobulus preview: while a Pickobulus tool is held, outlines the blocks the blast would break
 * around the looked-at block. The blast takes every block within {@link #RADIUS} of its centre.
 */
public final class PickobulusHelper {
    /**
     * With radius 2.5 the sphere keeps integer offsets whose squared length is at most 6.25, i.e.
     * up to 6. That gives 81 positions: 1 + 6 + 12 + 8 + 6 + 24 + 24 for squared lengths 0 through
     * 6.
     */
    static final double RADIUS = 2.5;
    private static final float[] PREVIEW = WorldRender.rgb(0xFF55FFFF);

    private PickobulusHelper() {}

    public static void init() {
        WorldRender.init();
        WorldRender.register(PickobulusHelper::extractRendering);
    }

    /** Whether the main hand holds a tool whose lore offers the Pickobulus ability. */
    public static boolean holdsPickobulus(Player player) {
        // Matches by substring in each cleaned lore line; an item with no lore yields false.
        for (String line : MiscItems.cleanLore(player.getMainHandItem())) {
            if (line.contains("Ability: Pickobulus")) return true;
        }
        return false;
    }

    /** Whether the block is a gemstone of the mining area the player is in. */
    public static boolean isGemstone(BlockState state) {
        // oreAt returns null for blocks that are not ores of the area, which counts as not a
        // gemstone.
        MiningOres.Ore ore = MiningOres.oreAt(state, MiningOres.area());
        return ore != null && ore.isGemstone();
    }

    /** Every position the blast centred on {@code pos} breaks. */
    public static List<BlockPos> simulateBreak(BlockPos pos) {
        List<BlockPos> broken = new ArrayList<>();
        // ceil(2.5) = 3, so the loops scan a 7x7x7 cube and the distance test trims it to the
        // sphere.
        int reach = (int) Math.ceil(RADIUS);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    // The squared length is an int compared against the double 6.25. An offset
                    // with any coordinate of 3 is always excluded, since 9 > 6.25.
                    if (x * x + y * y + z * z <= RADIUS * RADIUS) broken.add(pos.offset(x, y, z));
                }
            }
        }
        return broken;
    }

    private static void extractRendering(WorldRender render) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!MiningUtil.config().pickobulusHelper.enablePickobulusHelper || !SkyblockState.skyblockFeaturesActive()
                || minecraft.player == null || minecraft.level == null || !holdsPickobulus(minecraft.player)) return;
        // Only an actual block hit gives a centre; looking at an entity or at nothing draws no
        // preview.
        if (!(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        for (BlockPos broken : simulateBreak(hit.getBlockPos())) {
            // Air positions are skipped, so outlines appear only on blocks that exist.
            if (!minecraft.level.getBlockState(broken).isAir()) render.submitOutlinedBox(broken, PREVIEW, 0.4f, false);
        }
    }
}
