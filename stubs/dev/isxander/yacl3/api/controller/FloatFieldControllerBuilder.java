// Stand-in for YACL's FloatFieldControllerBuilder (library not available here): a text field control for a float.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class FloatFieldControllerBuilder implements ControllerBuilder<Float> {
    private final Option<Float> option;
    private final ValueFormatter<Float> formatter = value -> Component.literal(String.valueOf(value));

    private FloatFieldControllerBuilder(Option<Float> option) {
        this.option = option;
    }

    public static FloatFieldControllerBuilder create(Option<Float> option) {
        return new FloatFieldControllerBuilder(option);
    }


    @Override
    public Controller<Float> build() {
        return new FormattingController<>(option, formatter);
    }
}
