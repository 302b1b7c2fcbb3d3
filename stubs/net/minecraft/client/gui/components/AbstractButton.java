// Stand-in for the game's button base (game not available here): a widget that runs onPress when clicked or when Enter/Space is pressed on it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Runs onPress on a click, or on a selection key while active; unlike the game's button, the
 * default sprite draws nothing.
 */
public abstract class AbstractButton extends AbstractWidget {
    protected static final int TEXT_MARGIN = 2;

    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /** The plain button look: the message in the middle of the button. */
    protected void extractDefaultSprite(GuiGraphicsExtractor graphics) {
    }

    protected void extractDefaultLabel(ActiveTextCollector output) {
        extractScrollingStringOverContents(output, getMessage(), TEXT_MARGIN);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !event.isSelection()) return false;
        onPress(event);
        return true;
    }
}
