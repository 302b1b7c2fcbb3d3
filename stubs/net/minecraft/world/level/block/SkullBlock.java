// Stand-in for Minecraft's SkullBlock (game not available here): a head block and the kinds of heads.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class SkullBlock extends Block {
    public SkullBlock(String id) {
        super(id, Shapes.box(0.25, 0, 0.25, 0.75, 0.5, 0.75), true);
    }

    public interface Type {
    }

    public enum Types implements Type {
        SKELETON, WITHER_SKELETON, PLAYER, ZOMBIE, CREEPER, PIGLIN, DRAGON
    }
}
