// Stand-in for YACL's BooleanControllerBuilder (library not available here): an on/off control.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class BooleanControllerBuilder implements ControllerBuilder<Boolean> {
    private final Option<Boolean> option;
    private boolean coloured;
    private ValueFormatter<Boolean> formatter = value -> Component.literal(value ? "On" : "Off");

    private BooleanControllerBuilder(Option<Boolean> option) {
        this.option = option;
    }

    public static BooleanControllerBuilder create(Option<Boolean> option) {
        return new BooleanControllerBuilder(option);
    }


    public BooleanControllerBuilder coloured(boolean coloured) {
        this.coloured = coloured;
        return this;
    }

    public BooleanControllerBuilder formatValue(ValueFormatter<Boolean> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    public Controller<Boolean> build() {
        // The coloured setting is ignored in this stub, unlike YACL, where coloured shows the
        // value text in green or red.
        return new FormattingController<>(option, formatter);
    }
}
