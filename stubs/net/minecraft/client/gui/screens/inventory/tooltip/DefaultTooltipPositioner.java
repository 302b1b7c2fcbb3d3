// Stand-in for the game's default tooltip placement (game not available here): right of and above the cursor, kept on screen.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

public class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }

    @Override
    public Vector2ic positionTooltip(int screenWidth, int screenHeight, int x, int y, int tooltipWidth, int tooltipHeight) {
        Vector2i position = new Vector2i(x + 12, y - 12);
        if (position.x + tooltipWidth > screenWidth) position.x = Math.max(x - 24 - tooltipWidth, 4);
        if (position.y + tooltipHeight + 3 > screenHeight) position.y = screenHeight - tooltipHeight - 3;
        return position;
    }
}
