/*
 * Lists the six supply spots with fixed drop-off and pick-up block positions. The active flag
 * lives on each enum constant, so it is one shared value per spot for the whole client. It keeps
 * its state across runs until setActive changes it.
 */
package dev.altevo.skyme.features.kuudra.core;

import net.minecraft.core.BlockPos;

/**
 * The six supply spots of a Kuudra run (named after the markings players use), each with the pile it is
 * delivered to and where its crate is picked up; None stands for no spot. A spot is active until its
 * pile reports the supplies received.
 */
public enum KuudraSupply {
    Shop(new BlockPos(-98, 78, -112), new BlockPos(-81, 76, -143)),
    Equals(new BlockPos(-98, 78, -99), new BlockPos(-65, 76, -87)),
    xCannon(new BlockPos(-110, 78, -106), new BlockPos(-143, 76, -125)),
    X(new BlockPos(-106, 78, -112), new BlockPos(-135, 76, -138)),
    Triangle(new BlockPos(-94, 78, -106), new BlockPos(-67, 77, -122)),
    Slash(new BlockPos(-106, 78, -99), new BlockPos(-113, 77, -68)),
    /**
     * None has no real positions and is the only constant for which hasPile is false.
     */
    None(BlockPos.ZERO, BlockPos.ZERO);

    public final BlockPos dropOffSpot;
    public final BlockPos pickUpSpot;
    private boolean active = true;

    KuudraSupply(BlockPos dropOffSpot, BlockPos pickUpSpot) {
        this.dropOffSpot = dropOffSpot;
        this.pickUpSpot = pickUpSpot;
    }

    /** Whether this is a real spot with a pile to deliver to. */
    public boolean hasPile() {
        return this != None;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
