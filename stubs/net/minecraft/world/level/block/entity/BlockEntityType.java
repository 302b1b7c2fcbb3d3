// Stand-in for Minecraft's BlockEntityType (game not available here): a block entity type, named by its registry path.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
    private final String name;

    public BlockEntityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
