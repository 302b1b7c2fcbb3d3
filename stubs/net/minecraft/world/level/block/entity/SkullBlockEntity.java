// Stand-in for Minecraft's SkullBlockEntity (game not available here): a placed head with the profile of its owner.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.state.BlockState;

public class SkullBlockEntity extends BlockEntity {
    private ResolvableProfile owner;

    public SkullBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityTypes.SKULL, pos, state);
    }

    public ResolvableProfile getOwnerProfile() {
        return owner;
    }

    public void setOwner(ResolvableProfile owner) {
        this.owner = owner;
    }
}
