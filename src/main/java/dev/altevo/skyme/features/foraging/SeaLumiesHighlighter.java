/*
 * Configures the shared block highlighter with a sea-pickle test and lime outlines, and exposes
 * one instance whose initClass registers its events. The minimum count is read from the config on
 * every test, so a changed setting takes effect as blocks are rescanned or updated.
 */
package dev.altevo.skyme.features.foraging;

import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SeaPickleBlock;

/** Sea Lumies (sea pickles) in Galatea with at least the configured number of pickles in one block. */
public final class SeaLumiesHighlighter extends AbstractBlockHighlighter {
    public static final SeaLumiesHighlighter INSTANCE = new SeaLumiesHighlighter();

    private SeaLumiesHighlighter() {
        super((level, pos) -> true,
                state -> state.is(Blocks.SEA_PICKLE)
                        && state.getValueOrElse(SeaPickleBlock.PICKLES, 0) >= ForagingUtil.config().moongladeMarsh.seaLumiesMinimumCount,
                WorldRender.rgb(DyeColor.LIME.getTextColor()));
    }

    public static void initClass() {
        INSTANCE.init();
    }

    @Override
    protected boolean shouldProcess() {
        return ForagingUtil.isInGalatea() && ForagingUtil.config().moongladeMarsh.enableSeaLumiesHighlighter;
    }
}
