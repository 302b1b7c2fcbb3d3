/*
 * Exposes the graphics class's setTooltipForNextFrameInternal method under a prefixed name. A
 * caller can then queue a tooltip for the next frame with its own component list, position,
 * positioner, optional background identifier and unique-texture flag. Calls go through a
 * GuiGraphicsExtractor cast to this interface.
 */
package dev.altevo.skyme.mixin.items.fancytooltips;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GuiGraphicsExtractor.class)
public interface FancyTooltipsGraphicsInvoker {
    @Invoker("setTooltipForNextFrameInternal")
    void skyme$fancyTooltips$setTooltip(Font font, List<ClientTooltipComponent> list, int x, int y, ClientTooltipPositioner positioner, @Nullable Identifier background, boolean uniqueTexture);
}
