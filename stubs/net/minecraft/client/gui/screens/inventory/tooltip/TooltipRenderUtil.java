// Stand-in for the game's tooltip background drawing (game not available here): draws nothing.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public class TooltipRenderUtil {
    /**
     * Draws nothing in this stub, unlike the game, which draws the tooltip background.
     */
    public static void extractTooltipBackground(GuiGraphicsExtractor graphics, int x, int y, int width, int height, @Nullable Identifier style) {
    }
}
