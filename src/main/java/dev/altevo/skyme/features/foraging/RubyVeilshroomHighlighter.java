/*
 * Highlights crimson fungus blocks in purple, but only in Torrhus Canyon and only when its config
 * toggle is on.
 */
package dev.altevo.skyme.features.foraging;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;

public final class RubyVeilshroomHighlighter extends AbstractBlockHighlighter {
    public static final RubyVeilshroomHighlighter INSTANCE = new RubyVeilshroomHighlighter();

    private RubyVeilshroomHighlighter() {
        // This constructor takes just a block and a dye, unlike the honeyhive filters.
        super(Blocks.CRIMSON_FUNGUS, DyeColor.PURPLE);
    }

    public static void initClass() {
        INSTANCE.init();
    }

    @Override
    protected boolean shouldProcess() {
        return ForagingUtil.isInTorrhusCanyon() && ForagingUtil.config().torrhusCanyon.enableRubyVeilshroomHighlighter;
    }
}
