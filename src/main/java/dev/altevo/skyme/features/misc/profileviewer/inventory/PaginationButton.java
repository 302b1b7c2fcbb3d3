/*
 * A clickable "<" or ">" widget that turns the page of a shared ProfileViewerPage. The constructor
 * fixes the button's size and label from isNext. onPress forwards each click to the page's
 * nextPage or previousPage. extractContents draws the label in a highlight colour while the button
 * is hovered, otherwise in the style's label colour. The button stores no page number; all paging
 * state lives in the page it was given.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerPage;
import dev.altevo.skyme.features.misc.profileviewer.PvStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** The "<" or ">" under a paged view; a click turns its page back or on. */
public class PaginationButton extends AbstractButton {
    /**
     * The page whose paging a click moves; the button only holds a reference to it.
     */
    private final ProfileViewerPage page;
    private final boolean isNext;

    public PaginationButton(ProfileViewerPage page, int x, int y, boolean isNext) {
        // The 12 by 17 box is the click area; the one-character label is drawn inside it at a 3,5
        // offset.
        super(x, y, 12, 17, Component.literal(isNext ? ">" : "<"));
        this.page = page;
        this.isNext = isNext;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        if (isNext) {
            page.nextPage();
        } else {
            page.previousPage();
        }
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // A hovered or keyboard-focused button uses a fixed highlight colour; otherwise it follows
        // the viewer style.
        int colour = isHoveredOrFocused() ? 0xFFFFFF55 : PvStyle.labelColor();
        // Positions are taken from getX and getY on every draw, so the label follows the button if
        // it is moved.
        graphics.text(Minecraft.getInstance().font, getMessage(), getX() + 3, getY() + 5, colour, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Narrates the button like any plain button, reading its "<" or ">" label.
        this.defaultButtonNarrationText(output);
    }
}
