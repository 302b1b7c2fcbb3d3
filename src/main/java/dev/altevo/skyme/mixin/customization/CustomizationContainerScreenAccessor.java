/*
 * Exposes the protected leftPos and topPos of any container screen, the screen position of its
 * vanilla layout, to customization code.
 */
package dev.altevo.skyme.mixin.customization;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface CustomizationContainerScreenAccessor {

    @Accessor("leftPos")
    int skyme$customize$getLeftPos();

    @Accessor("topPos")
    int skyme$customize$getTopPos();
}
