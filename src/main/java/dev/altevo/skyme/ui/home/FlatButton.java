package dev.altevo.skyme.ui.home;

import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** A flat button — neutral control fill, highlighted on hover and focus. */
public final class FlatButton extends AbstractButton {

    /** The callback to run on activation. */
    private final Runnable action;

    /**
     * Creates a flat button.
     *
     * @param x      the x position
     * @param y      the y position
     * @param width  the width
     * @param height the height
     * @param label  the button label
     * @param action the callback run on activation
     */
    public FlatButton(int x, int y, int width, int height, Component label, Runnable action) {
        super(x, y, width, height, label);
        this.action = action;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        this.action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The hover highlight is gated on active, so a disabled button never lights up, even while
        // it is hovered or has focus.
        SkyMeUi.control(graphics, this.getX(), this.getY(), this.width, this.height, this.active && this.isHoveredOrFocused(), this.active);

        Font font = Minecraft.getInstance().font;
        // Centres the label. x = left + (width - text width) / 2, and y uses a fixed 8 px line
        // height: a 20 px tall button puts the text 6 px down. Odd remainders round down.
        graphics.text(font, this.getMessage(), this.getX() + (this.width - font.width(this.getMessage())) / 2,
                this.getY() + (this.height - 8) / 2, this.active ? SkyMeUi.TEXT : SkyMeUi.TEXT_MUTED, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
