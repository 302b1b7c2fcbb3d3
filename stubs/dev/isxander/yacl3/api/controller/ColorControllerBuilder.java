// Stand-in for YACL's ColorControllerBuilder (library not available here): a colour control, with or without alpha.
package dev.isxander.yacl3.api.controller;

import java.awt.Color;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.gui.controllers.ColorController;

public final class ColorControllerBuilder implements ControllerBuilder<Color> {
    private final Option<Color> option;
    private boolean allowAlpha;

    private ColorControllerBuilder(Option<Color> option) {
        this.option = option;
    }

    public static ColorControllerBuilder create(Option<Color> option) {
        return new ColorControllerBuilder(option);
    }

    public ColorControllerBuilder allowAlpha(boolean allowAlpha) {
        this.allowAlpha = allowAlpha;
        return this;
    }

    @Override
    public Controller<Color> build() {
        return new ColorController(option, allowAlpha);
    }
}
