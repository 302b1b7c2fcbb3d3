/*
 * A compact button that runs a stored action when pressed and is set up through chained setters
 * for a selection check, a pixel-art icon and a text colour. Each frame it draws either an accent
 * fill, when the selection check reports true, or the shared control background. On top it draws
 * either the icon, one pixel per '#' cell and centred, or the centred message. The icon grids at
 * the end are string rows: 5x5, 8x7 and 7x7.
 */
package dev.altevo.skyme.features.sounds.ui;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

final class SkyButton extends AbstractButton {

    private final Runnable action;
    /**
     * Polled on every draw, so the highlight follows outside state without any further call; while
     * null the button is never highlighted.
     */
    private @Nullable Supplier<Boolean> selected;
    /**
     * Zero means no custom colour, so the default text colour is used; a colour whose int value is
     * zero cannot be chosen.
     */
    private int textColor;
    /**
     * Each row is one pixel line and each '#' is one pixel; centring uses the length of the first
     * row as the icon width.
     */
    private String @Nullable [] icon;

    /**
     * Starts at 0,0, so the owning layout must position the button before it is drawn.
     */
    SkyButton(int width, int height, Component message, Runnable action) {
        super(0, 0, width, height, message);
        this.action = action;
    }

    SkyButton selected(Supplier<Boolean> selected) {
        this.selected = selected;
        return this;
    }

    SkyButton icon(String[] icon) {
        this.icon = icon;
        return this;
    }

    SkyButton textColor(int color) {
        this.textColor = color;
        return this;
    }

    /**
     * Adds 6 px padding on each side of the text, e.g. a text 30 px wide gives a button 42 px
     * wide.
     */
    static int widthFor(Component message) {
        return Minecraft.getInstance().font.width(message) + 12;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean highlighted = selected != null && selected.get();
        if (highlighted) {
            int fill = SkyMeUi.pick(SkyMeUi.ACCENT, SkyMeUi.ACCENT_DIM);
            SkyMeUi.roundedFill(graphics, getX(), getY(), width, height, fill);
            // Inset by one pixel, so the rounded outer fill stays visible as a border while the
            // inner colour changes on hover or focus.
            graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1,
                    isHoveredOrFocused() ? SkyMeUi.pick(0xFF2A78B4, 0xFF3A93C0) : fill);
        } else {
            SkyMeUi.control(graphics, getX(), getY(), width, height, isHoveredOrFocused(), this.active);
        }
        Font font = Minecraft.getInstance().font;
        // Priority is selected, then inactive (muted), then the custom colour if non-zero, then
        // the default text colour.
        int color = highlighted ? SkyMeUi.TEXT_ON_DARK
                : !this.active ? SkyMeUi.TEXT_MUTED : textColor != 0 ? textColor : SkyMeUi.TEXT;
        if (icon != null) {
            // Integer centring, e.g. a 20 px button and a 5-wide icon gives an offset of (20-5)/2
            // = 7.
            int artX = getX() + (width - icon[0].length()) / 2;
            int artY = getY() + (height - icon.length) / 2;
            for (int row = 0; row < icon.length; row++) {
                for (int col = 0; col < icon[row].length(); col++) {
                    // Any other character, such as a space, leaves that pixel undrawn.
                    if (icon[row].charAt(col) == '#') {
                        graphics.fill(artX + col, artY + row, artX + col + 1, artY + row + 1, color);
                    }
                }
            }
        } else {
            // Uses 8 as the text height, e.g. height 20 puts the text 6 px below the top.
            graphics.text(font, getMessage(), getX() + (width - font.width(getMessage())) / 2,
                    getY() + (height - 8) / 2, color, false);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    // 5x5 icons.
    static final String[] PLAY = {
            "#    ",
            "###  ",
            "#####",
            "###  ",
            "#    ",
    };

    static final String[] STOP = {
            "#####",
            "#####",
            "#####",
            "#####",
            "#####",
    };

    // 8x7 icons.
    static final String[] SPEAKER = {
            "   #    ",
            "  ##  # ",
            "####   #",
            "####   #",
            "####   #",
            "  ##  # ",
            "   #    ",
    };

    static final String[] MUTED = {
            "   #    ",
            "  ##    ",
            "#### # #",
            "####  # ",
            "#### # #",
            "  ##    ",
            "   #    ",
    };

    // 7x7 icon.
    static final String[] RESET = {
            "  ###  ",
            " #   # ",
            "#     #",
            "#      ",
            "#   #  ",
            " #  ## ",
            "  #### ",
    };
}
