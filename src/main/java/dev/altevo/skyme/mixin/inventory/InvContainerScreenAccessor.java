/*
 * Provides read-only accessors for private fields of container screens.
 */
package dev.altevo.skyme.mixin.inventory;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the position, width and hovered slot of container screens to feature code. */
@Mixin(AbstractContainerScreen.class)
public interface InvContainerScreenAccessor {
	/**
	 * leftPos and topPos are the screen coordinates of the container image's top-left corner.
	 * imageWidth is in the same units, so the right edge is getX plus getImageWidth.
	 */
	@Accessor("leftPos")
	int skyme$inventory$getX();

	@Accessor("topPos")
	int skyme$inventory$getY();

	@Accessor("imageWidth")
	int skyme$inventory$getImageWidth();

	/**
	 * This is null when the mouse is over no slot.
	 */
	@Accessor("hoveredSlot")
	@Nullable Slot skyme$inventory$getHoveredSlot();
}
