// Stand-in for the game's tooltip placement (game not available here): where a tooltip of a size goes for a mouse position.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2ic;

public interface ClientTooltipPositioner {
    Vector2ic positionTooltip(int screenWidth, int screenHeight, int x, int y, int tooltipWidth, int tooltipHeight);
}
