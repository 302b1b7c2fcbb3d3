/*
 * Generated accessor that reads the text field of a single tooltip text line when a
 * ClientTextTooltip is cast to this interface.
 */
package dev.altevo.skyme.mixin.items;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientTextTooltip.class)
public interface TooltipScrollTextAccessor {
    @Accessor
    FormattedCharSequence getText();
}
