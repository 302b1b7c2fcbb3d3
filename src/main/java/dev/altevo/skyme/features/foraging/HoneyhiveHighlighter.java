/*
 * Highlights bee nests in Torrhus Canyon that are full of honey, skipping any nest that has a
 * birch fence directly above it. It passes a position filter, a block-state filter and a blue
 * colour to the shared highlighter base, and it only runs while the canyon and the config toggle
 * are both active.
 */
package dev.altevo.skyme.features.foraging;

import dev.altevo.skyme.util.render.WorldRender;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class HoneyhiveHighlighter extends AbstractBlockHighlighter {
    /**
     * Reads the block above each candidate; a birch fence there excludes the nest.
     */
    private static final BiPredicate<ClientLevel, BlockPos> POS_PREDICATE = (level, pos) ->
            !level.getBlockState(pos.above()).is(Blocks.BIRCH_FENCE);

    /**
     * Level 5 is the only accepted honey level. A state without the property falls back to 0, so
     * it never matches.
     */
    private static final Predicate<BlockState> STATE_PREDICATE = state ->
            state.is(Blocks.BEE_NEST) && (int) state.getValueOrElse(BeehiveBlock.HONEY_LEVEL, 0) == 5;

    public static final HoneyhiveHighlighter INSTANCE = new HoneyhiveHighlighter();

    private HoneyhiveHighlighter() {
        // Converts the blue dye's text colour into the renderer's RGB form.
        super(POS_PREDICATE, STATE_PREDICATE, WorldRender.rgb(DyeColor.BLUE.getTextColor()));
    }

    public static void initClass() {
        INSTANCE.init();
    }

    @Override
    protected boolean shouldProcess() {
        return ForagingUtil.isInTorrhusCanyon() && ForagingUtil.config().torrhusCanyon.enableHoneyhiveHighlighter;
    }
}
