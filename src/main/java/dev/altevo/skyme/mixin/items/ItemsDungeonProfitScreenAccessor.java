/*
 * Read-only accessors for a container screen's position, size and currently hovered slot.
 */
package dev.altevo.skyme.mixin.items;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface ItemsDungeonProfitScreenAccessor {

    @Accessor("leftPos")
    int skyme$items$dp$getLeftPos();

    @Accessor("topPos")
    int skyme$items$dp$getTopPos();

    @Accessor("imageWidth")
    int skyme$items$dp$getImageWidth();

    @Accessor("imageHeight")
    int skyme$items$dp$getImageHeight();

    /**
     * Null when the mouse is over no slot.
     */
    @Accessor("hoveredSlot")
    @Nullable
    Slot skyme$items$dp$getHoveredSlot();

}
