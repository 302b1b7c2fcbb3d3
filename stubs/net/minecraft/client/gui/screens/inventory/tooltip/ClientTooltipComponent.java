// Stand-in for the game's tooltip piece (game not available here): one line or image of a tooltip, with its size; text pieces draw their text.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public interface ClientTooltipComponent {
    static ClientTooltipComponent create(FormattedCharSequence text) {
        return new ClientTextTooltip(text);
    }

    /** A tooltip image: Fabric's callback gives its client piece. */
    static ClientTooltipComponent create(TooltipComponent data) {
        ClientTooltipComponent component = ClientTooltipComponentCallback.EVENT.invoker().getComponent(data);
        if (component == null) throw new IllegalArgumentException("Unknown TooltipComponent");
        return component;
    }

    int getHeight(Font font);

    int getWidth(Font font);

    default boolean showTooltipWithItemInHand() {
        return false;
    }

    default void extractText(GuiGraphicsExtractor graphics, Font font, int x, int y) {
    }

    default void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) {
    }
}
