/*
 * Exposes the position and width fields of container screens. Callers can read the screen's left
 * and top edges and move it horizontally.
 */
package dev.altevo.skyme.mixin.containers;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenPositionAccessor {
    @Accessor("leftPos")
    int skyme$museum$getLeftPos();

    /**
     * Only leftPos has a setter, so this accessor can change the horizontal position only.
     */
    @Accessor("leftPos")
    void skyme$museum$setLeftPos(int leftPos);

    @Accessor("topPos")
    int skyme$museum$getTopPos();

    @Accessor("imageWidth")
    int skyme$museum$getImageWidth();
}
