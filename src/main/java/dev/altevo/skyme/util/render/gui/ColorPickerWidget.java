/*
 * Holds the colour as hue, saturation and brightness floats. setARGBColor converts a colour in,
 * and getARGBColor converts it out with alpha forced to 255. The widget's width splits into the
 * square, a 4 px gap and a 10 px hue bar. onClick decides once, from the x position, whether the
 * drag edits hue or saturation and brightness. pick maps the mouse into 0..1 for that choice and
 * reports the colour, and onRelease reports it once more with done true.
 */
package dev.altevo.skyme.util.render.gui;

import java.awt.Color;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * An opaque colour picker: a saturation/brightness square for the current hue and a hue bar on its
 * right. Clicking or dragging in either picks a colour; the listener hears every change, with
 * {@code done} set once the mouse is released.
 */
public final class ColorPickerWidget extends AbstractWidget {
    private static final int BAR_WIDTH = 10;
    private static final int GAP = 4;
    private static final int STEPS = 32;

    /** Hears a colour change: the ARGB colour, and whether the drag is over. */
    @FunctionalInterface
    public interface ColorChangeListener {
        void onColorChange(int argb, boolean done);
    }

    /**
     * All three values stay in 0..1, and hue 0 is red at the top of the bar.
     */
    private float hue;
    private float saturation = 1f;
    private float brightness = 1f;
    /**
     * Fixed at click time, so a drag that crosses from the square to the bar keeps editing what it
     * started on.
     */
    private boolean draggingHue;
    private ColorChangeListener listener = (argb, done) -> {};

    public ColorPickerWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.empty());
    }

    public void setARGBColor(int argb) {
        // Alpha is dropped, since only the RGB bytes are read.
        float[] hsb = Color.RGBtoHSB((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, null);
        hue = hsb[0];
        saturation = hsb[1];
        brightness = hsb[2];
    }

    public int getARGBColor() {
        // The alpha bits are forced on, so the result is always opaque.
        return 0xFF000000 | (Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF);
    }

    public void setOnColorChange(ColorChangeListener listener) {
        this.listener = listener;
    }

    private int squareWidth() {
        return getWidth() - BAR_WIDTH - GAP;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        int x = getX();
        int y = getY();
        int w = squareWidth();
        int h = getHeight();
        // The square in STEPS columns: each column fades from white at the top to black at the
        // bottom through its saturation's colour.
        for (int i = 0; i < STEPS; i++) {
            // Column edges come from w * i / STEPS in integers, so the 32 columns cover the width
            // without gaps even when w is not a multiple of 32.
            int left = x + w * i / STEPS;
            int right = x + w * (i + 1) / STEPS;
            // Sampled at the column centre, so column 0 shows saturation 1/64.
            float sat = (i + 0.5f) / STEPS;
            // Each column runs from full brightness at the top to black at the bottom, matching
            // brightness = 1 - fy in pick.
            graphics.fillGradient(left, y, right, y + h,
                    0xFF000000 | Color.HSBtoRGB(hue, sat, 1f), 0xFF000000);
        }
        // The hue bar, top to bottom.
        int barX = x + w + GAP;
        for (int i = 0; i < STEPS; i++) {
            int top = y + h * i / STEPS;
            int bottom = y + h * (i + 1) / STEPS;
            graphics.fill(barX, top, barX + BAR_WIDTH, bottom, 0xFF000000 | Color.HSBtoRGB((i + 0.5f) / STEPS, 1f, 1f));
        }
        // Markers at the picked point and hue.
        int px = x + Math.round(saturation * (w - 1));
        int py = y + Math.round((1f - brightness) * (h - 1));
        graphics.fill(px - 1, py - 1, px + 2, py + 2, 0xFFFFFFFF);
        int hy = y + Math.round(hue * (h - 1));
        graphics.fill(barX - 1, hy, barX + BAR_WIDTH + 1, hy + 1, 0xFFFFFFFF);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Anything at or to the right of the square's edge, gap included, counts as the hue bar.
        draggingHue = event.x() >= getX() + squareWidth();
        pick(event.x(), event.y(), false);
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
        pick(event.x(), event.y(), false);
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        // The only place done is true; clicks and drags report false.
        listener.onColorChange(getARGBColor(), true);
    }

    private void pick(double mouseX, double mouseY, boolean done) {
        // Dividing by height - 1 maps the last pixel row to 1, and Math.max keeps a height of 1 or
        // less from dividing by zero. For example, height 101 with the mouse 50 px down gives 0.5.
        float fy = (float) Math.clamp((mouseY - getY()) / Math.max(1, getHeight() - 1), 0.0, 1.0);
        if (draggingHue) {
            // In the bar, y gives the hue directly, from 0 at the top to 1 at the bottom.
            hue = fy;
        } else {
            saturation = (float) Math.clamp((mouseX - getX()) / Math.max(1, squareWidth() - 1), 0.0, 1.0);
            // The top of the square is brightness 1 and the bottom is 0.
            brightness = 1f - fy;
        }
        listener.onColorChange(getARGBColor(), done);
    }

    /**
     * Left empty, so the widget adds no narration.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
