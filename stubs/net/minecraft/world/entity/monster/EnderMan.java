// Stand-in for Minecraft's EnderMan (game not available here): an enderman with its carried block.
package net.minecraft.world.entity.monster;

import java.util.Optional;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class EnderMan extends Mob implements Enemy {
    private static final EntityDataAccessor<Optional<BlockState>> DATA_CARRY_STATE = new EntityDataAccessor<>(16);

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
        entityData.define(DATA_CARRY_STATE, Optional.empty());
    }

    public BlockState getCarriedBlock() {
        return entityData.get(DATA_CARRY_STATE).orElse(null);
    }

    public void setCarriedBlock(BlockState state) {
        entityData.set(DATA_CARRY_STATE, Optional.ofNullable(state));
    }

    /** Moves the enderman to the given spot; false when it cannot go there. */
    protected boolean teleport(double x, double y, double z) {
        // Always moves and returns true, unlike Minecraft, which can fail when there is no safe
        // spot to land.
        setPos(x, y, z);
        return true;
    }
}
