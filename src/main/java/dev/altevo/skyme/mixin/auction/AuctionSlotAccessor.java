/*
 * Exposes Slot's x and y as setters through Mixin accessors; @Mutable allows the final position
 * fields to be reassigned after the slot is built.
 */
package dev.altevo.skyme.mixin.auction;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the fancy auction house move container slots onto its own layout. */
@Mixin(Slot.class)
public interface AuctionSlotAccessor {
	@Mutable
	@Accessor("x")
	void skyme$setX(int x);

	@Mutable
	@Accessor("y")
	void skyme$setY(int y);
}
