// Stand-in for YACL's AbstractWidget (library not available here): a widget occupying a Dimension; drawing does nothing.
package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.utils.Dimension;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

public abstract class AbstractWidget implements GuiEventListener, Renderable, NarratableEntry {
    private Dimension<Integer> dim;
    private boolean focused;

    protected AbstractWidget(Dimension<Integer> dim) {
        this.dim = dim;
    }

    public Dimension<Integer> getDimension() {
        return dim;
    }

    public void setDimension(Dimension<Integer> dim) {
        this.dim = dim;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public abstract void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);

    /** Draws a control's frame from (x1, y1) to (x2, y2); plain here, draws nothing. */
    protected void drawButtonRect(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, boolean hovered, boolean enabled) {
    }

    /** The click sound; there is no sound output here. */
    protected void playDownSound() {
    }
}
