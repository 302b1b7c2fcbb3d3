// Stand-in for the game's BlockTags (game not available here): block tags the mod checks, with membership by block id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LOGS = TagKey.create(Registries.BLOCK, "logs",
            id -> id.getPath().matches("[a-z_]+_(log|wood|stem|hyphae)"));

    private BlockTags() {
    }
}
