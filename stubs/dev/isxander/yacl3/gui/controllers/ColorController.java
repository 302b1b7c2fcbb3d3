// Stand-in for YACL's ColorController (library not available here): the control of a colour option (hex text, optional alpha) and its entry widget.
package dev.isxander.yacl3.gui.controllers;

import java.awt.Color;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.utils.Dimension;
import dev.isxander.yacl3.gui.YACLScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ColorController implements Controller<Color> {
    private final Option<Color> option;
    private final boolean allowAlpha;

    public ColorController(Option<Color> option, boolean allowAlpha) {
        this.option = option;
        this.allowAlpha = allowAlpha;
    }

    @Override
    public Option<Color> option() {
        return option;
    }

    public boolean allowAlpha() {
        return allowAlpha;
    }

    @Override
    public Component formatValue() {
        Color color = option.pendingValue();
        return Component.literal(allowAlpha ? String.format("#%08X", color.getRGB()) : String.format("#%06X", color.getRGB() & 0xFFFFFF));
    }

    /** The colour control in the option list; it opens and removes the colour picker popup. */
    public static class ColorControllerElement extends ControllerWidget<ColorController> {
        private ColorPickerWidget colorPickerWidget;

        public ColorControllerElement(ColorController control, YACLScreen screen, Dimension<Integer> dim) {
            super(control, screen, dim);
        }

        public void createColorPicker() {
            colorPickerWidget = new ColorPickerWidget(control, screen, getDimension(), this);
            Minecraft.getInstance().gui.setScreen(new PopupControllerScreen(screen, colorPickerWidget));
        }

        public void removeColorPicker() {
            colorPickerWidget = null;
        }
    }
}
