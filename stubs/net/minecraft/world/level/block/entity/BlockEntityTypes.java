// Stand-in for Minecraft's BlockEntityTypes (game not available here): the block entity types the mod names.
package net.minecraft.world.level.block.entity;

public final class BlockEntityTypes {
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>("chest");
    public static final BlockEntityType<BlockEntity> BEACON = new BlockEntityType<>("beacon");
    public static final BlockEntityType<SignBlockEntity> SIGN = new BlockEntityType<>("sign");
    public static final BlockEntityType<SkullBlockEntity> SKULL = new BlockEntityType<>("skull");

    private BlockEntityTypes() {
    }
}
