/*
 * Swaps the hard-coded label colour literal in container screens for the value
 * SkyMeUiPack.labelColor() returns, read every time the labels are drawn.
 */
package dev.altevo.skyme.mixin.ui;

import dev.altevo.skyme.ui.SkyMeUiPack;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Draws the vanilla menu labels in {@link SkyMeUiPack#labelColor()}, so they stay readable on the
 * Dark Mode sprites.
 */
@Mixin(AbstractContainerScreen.class)
public class UiPackLabelColorMixin {
    /**
     * Only an int constant equal to this literal inside extractLabels is replaced. Other colours
     * in that method are left as they are.
     */
    @ModifyConstant(method = "extractLabels", constant = @Constant(intValue = 0xFF404040))
    private int skyme$labelColor(int color) {
        return SkyMeUiPack.labelColor();
    }
}
