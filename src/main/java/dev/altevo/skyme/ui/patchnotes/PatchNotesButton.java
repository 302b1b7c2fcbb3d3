package dev.altevo.skyme.ui.patchnotes;

import dev.altevo.skyme.ui.SkyMeUi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * The button that opens the patch notes: an icon, followed by its label when there is room.
 */
public final class PatchNotesButton extends AbstractButton {
    private final Runnable action;
    private final boolean showLabel;

    private PatchNotesButton(int x, int y, int width, int height, boolean showLabel, Runnable action) {
        super(x, y, width, height, Component.translatable("skyme.patchNotes.title"));
        this.showLabel = showLabel;
        this.action = action;

        setTooltip(Tooltip.create(Component.translatable("skyme.patchNotes.button.tooltip")));
    }

    /** The width that shows the icon with its label. */
    public static int fullWidth(Font font) {
        // 22 is the icon's 3px inset plus 16px icon plus a 3px gap, matching where the label is
        // drawn; 6 is trailing padding. A 40px label gives 68.
        return 22 + font.width(Component.translatable("skyme.patchNotes.title")) + 6;
    }

    /**
     * Builds the button to fit {@code available} pixels: icon and label when there is room,
     * otherwise a square icon-only button.
     */
    public static PatchNotesButton fitting(Font font, int rightEdge, int y, int height, int available, Runnable action) {
        boolean fullFits = available >= fullWidth(font);
        // Icon-only is square, its width equal to the height.
        int width = fullFits ? fullWidth(font) : height;
        // Anchored at rightEdge, so the button grows leftward as the label appears.
        return new PatchNotesButton(rightEdge - width, y, width, height, fullFits, action);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        boolean active = isHoveredOrFocused();
        SkyMeUi.control(graphics, getX(), getY(), width, height, active, true);
        // Beside the label the icon sits 3px in; alone it is centred, e.g. height 20 puts it 2px
        // from each edge.
        drawIcon(graphics, showLabel ? getX() + 3 : getX() + (width - 16) / 2, getY() + (height - 16) / 2);

        if (!showLabel) {
            return;
        }

        // (height - 8) / 2 centres a line 8px tall.
        graphics.text(
            Minecraft.getInstance().font, getMessage(), getX() + 22,
            getY() + (height - 8) / 2, active ? SkyMeUi.ACCENT : SkyMeUi.TEXT, false
        );
    }

    /**
     * Draws the 16px patch-notes icon, an open book, as plain fills.
     */
    public static void drawIcon(GuiGraphicsExtractor graphics, int x, int y) {
        int wax = SkyMeUi.ACCENT_DIM;
        int vellum = 0xFFF2F5FA;
        int ink = 0xFF9AA4B2;

        graphics.fill(x, y + 2, x + 16, y + 14, wax); //                backing
        graphics.fill(x + 1, y + 3, x + 7, y + 13, vellum); //          left page
        graphics.fill(x + 9, y + 3, x + 15, y + 13, vellum); //         right page
        // The spine is drawn last and runs a pixel past the backing at top and bottom, so it
        // overlaps both pages.
        graphics.fill(x + 7, y + 1, x + 9, y + 15, SkyMeUi.ACCENT_WARM); //      warm spine

        // Text lines on both pages, the last one shorter.
        for (int row = y + 5; row <= y + 11; row += 2) {
            graphics.fill(x + 2, row, x + (row == y + 11 ? 5 : 6), row + 1, ink);
            graphics.fill(x + 10, row, x + (row == y + 11 ? 12 : 14), row + 1, ink);
        }

        // A translucent dark row under the book as a shadow.
        graphics.fill(x, y + 14, x + 16, y + 15, SkyMeUi.withAlpha(0xFF000000, 0x60));
    }

    /** Whether the full icon-and-label button is showing. */
    public boolean showsLabel() {
        return showLabel;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
