/*
 * Generated getters for the screen's left and top position and its image width and height.
 * Together they give the rectangle the container background occupies.
 */
package dev.altevo.skyme.mixin.helpers;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Container bounds for quick-nav button placement. */
@Mixin(AbstractContainerScreen.class)
public interface HelpersNavContainerScreenAccessor {
    @Accessor("leftPos") int skyme$navGetLeftPos();

    @Accessor("topPos") int skyme$navGetTopPos();

    @Accessor("imageWidth") int skyme$navGetImageWidth();

    @Accessor("imageHeight") int skyme$navGetImageHeight();
}
