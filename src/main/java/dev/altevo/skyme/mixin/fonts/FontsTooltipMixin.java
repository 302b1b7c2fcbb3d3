/*
 * Wraps GuiGraphicsExtractor.tooltip so that tooltip drawing runs with FontPlace.TOOLTIPS pushed,
 * then pops it in finally. All six arguments, including a background identifier that may be null,
 * go to the vanilla method unchanged.
 */
package dev.altevo.skyme.mixin.fonts;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.altevo.skyme.features.fonts.FontPlace;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;

/** Opens a {@link dev.altevo.skyme.features.fonts.FontPlace} scope around tooltip rendering. */
@Mixin(GuiGraphicsExtractor.class)
public abstract class FontsTooltipMixin {

    @WrapMethod(method = "tooltip")
    private void skyme$fontsTooltip(
            Font font, List<ClientTooltipComponent> components, int mouseX, int mouseY,
            ClientTooltipPositioner positioner, @Nullable Identifier background, Operation<Void> original
    ) {
        // Because this push happens inside the tooltip call, it is the latest push for the whole
        // tooltip, even when a HUD or chat place was pushed before it.
        FontPlace.push(FontPlace.TOOLTIPS);
        try {
            original.call(font, components, mouseX, mouseY, positioner, background);
        } finally {
            FontPlace.pop();
        }
    }
}
