// Stand-in for YACL's ColorPickerWidget (library not available here): the colour picker popup's areas (picker, preview, gradients) and drag state; drawing does nothing.
package dev.isxander.yacl3.gui.controllers;

import dev.isxander.yacl3.api.utils.Dimension;
import dev.isxander.yacl3.api.utils.MutableDimension;
import dev.isxander.yacl3.gui.YACLScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;

public class ColorPickerWidget extends ControllerPopupWidget<ColorController> {
    private static final int PICKER_SIZE = 100;

    protected MutableDimension<Integer> colorPickerDim;
    protected MutableDimension<Integer> previewColorDim;
    protected MutableDimension<Integer> saturationLightDim;
    protected MutableDimension<Integer> hueGradientDim;
    protected MutableDimension<Integer> alphaGradientDim;
    private final ColorController controller;
    private final ColorController.ColorControllerElement entryWidget;
    private boolean charTyped;
    private boolean hueSliderDown;
    private boolean satLightGradientDown;
    private boolean alphaSliderDown;

    public ColorPickerWidget(ColorController controller, YACLScreen screen, Dimension<Integer> dim,
            ColorController.ColorControllerElement entryWidget) {
        super(controller, screen, dim, entryWidget);
        this.controller = controller;
        this.entryWidget = entryWidget;
        setDimension(dim);
    }

    /** Lays the picker out below the control: preview, saturation/light square, hue bar and (with alpha) an alpha bar. */
    @Override
    public void setDimension(Dimension<Integer> dim) {
        super.setDimension(dim);
        int x = dim.xLimit() - PICKER_SIZE;
        int y = dim.yLimit() + 7;
        colorPickerDim = Dimension.ofInt(x, y, PICKER_SIZE, PICKER_SIZE);
        previewColorDim = Dimension.ofInt(x + 5, y + 5, 20, PICKER_SIZE - 10);
        saturationLightDim = Dimension.ofInt(x + 30, y + 5, PICKER_SIZE - 35, PICKER_SIZE - 30);
        hueGradientDim = Dimension.ofInt(x + 30, y + PICKER_SIZE - 20, PICKER_SIZE - 35, 7);
        alphaGradientDim = controller.allowAlpha() ? Dimension.ofInt(x + 30, y + PICKER_SIZE - 10, PICKER_SIZE - 35, 7) : null;
    }

    /**
     * Draws nothing in this stub; YACL's picker paints the preview, the gradients and the slider
     * thumbs here.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
    }

    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Only records which area was pressed; YACL also sets the pending colour from the click
        // position.
        if (!inside(colorPickerDim, click.x(), click.y())) return false;
        hueSliderDown = inside(hueGradientDim, click.x(), click.y());
        satLightGradientDown = inside(saturationLightDim, click.x(), click.y());
        alphaSliderDown = alphaGradientDim != null && inside(alphaGradientDim, click.x(), click.y());
        return true;
    }

    private static boolean inside(Dimension<Integer> dim, double x, double y) {
        return x >= dim.x() && x < dim.xLimit() && y >= dim.y() && y < dim.yLimit();
    }

    @Override
    public void close() {
        entryWidget.removeColorPicker();
    }
}
