// Stand-in for Minecraft's CactusBlock (game not available here): cactus.
package net.minecraft.world.level.block;

public class CactusBlock extends Block {
    public CactusBlock(String id) {
        super(id);
    }
}
