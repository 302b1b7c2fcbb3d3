/*
 * Highlights flowering azalea blocks in magenta, but only in Galatea and only when the Moonglade
 * Marsh config toggle is on.
 */
package dev.altevo.skyme.features.foraging;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;

public final class LushlilacHighlighter extends AbstractBlockHighlighter {
    public static final LushlilacHighlighter INSTANCE = new LushlilacHighlighter();

    private LushlilacHighlighter() {
        // This constructor takes just a block and a dye, with no position filter.
        super(Blocks.FLOWERING_AZALEA, DyeColor.MAGENTA);
    }

    public static void initClass() {
        INSTANCE.init();
    }

    @Override
    protected boolean shouldProcess() {
        return ForagingUtil.isInGalatea() && ForagingUtil.config().moongladeMarsh.enableLushlilacHighlighter;
    }
}
