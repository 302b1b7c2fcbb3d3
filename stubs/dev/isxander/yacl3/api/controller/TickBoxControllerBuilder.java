// Stand-in for YACL's TickBoxControllerBuilder (library not available here): a tick box control.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class TickBoxControllerBuilder implements ControllerBuilder<Boolean> {
    private final Option<Boolean> option;
    private final ValueFormatter<Boolean> formatter = value -> Component.literal(value ? "On" : "Off");

    private TickBoxControllerBuilder(Option<Boolean> option) {
        this.option = option;
    }

    public static TickBoxControllerBuilder create(Option<Boolean> option) {
        return new TickBoxControllerBuilder(option);
    }


    @Override
    public Controller<Boolean> build() {
        return new FormattingController<>(option, formatter);
    }
}
