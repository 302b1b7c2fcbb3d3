/*
 * Gives read access to a container screen's leftPos, topPos and imageWidth fields, under
 * skyme$-prefixed names, for any AbstractContainerScreen cast to this interface.
 */
package dev.altevo.skyme.mixin.kuudra;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface KuudraContainerScreenAccessor {
    @Accessor("leftPos")
    int skyme$getLeftPos();

    @Accessor("topPos")
    int skyme$getTopPos();

    @Accessor("imageWidth")
    int skyme$getImageWidth();
}
