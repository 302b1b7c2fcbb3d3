// Stand-in for the game's text label widget (game not available here): shows its message, sized to the text unless given a size.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private final Font font;
    private int color = 0xFFFFFFFF;
    private int maxWidth = Integer.MAX_VALUE;
    private TextOverflow overflow = TextOverflow.CLAMPED;

    public StringWidget(Component message, Font font) {
        this(0, 0, font.width(message.getVisualOrderText()), font.lineHeight, message, font);
    }

    public StringWidget(int width, int height, Component message, Font font) {
        this(0, 0, width, height, message, font);
    }

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
        this.active = false;
    }

    /** Caps the width; wider text is clamped or scrolled. */
    public StringWidget setMaxWidth(int maxWidth, TextOverflow overflow) {
        this.maxWidth = maxWidth;
        this.overflow = overflow;
        this.width = Math.min(width, maxWidth);
        return this;
    }

    public StringWidget setColor(int color) {
        this.color = color;
        return this;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the whole message, ignoring the width cap and overflow mode that the game uses to
        // clamp or scroll wider text.
        graphics.text(font, getMessage(), getX(), getY() + (height - font.lineHeight) / 2, color);
    }

    public enum TextOverflow {
        CLAMPED,
        SCROLLING
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
