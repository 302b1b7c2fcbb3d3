// Stand-in for YACL's StringControllerBuilder (library not available here): a text field control.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class StringControllerBuilder implements ControllerBuilder<String> {
    private final Option<String> option;
    private final ValueFormatter<String> formatter = Component::literal;

    private StringControllerBuilder(Option<String> option) {
        this.option = option;
    }

    public static StringControllerBuilder create(Option<String> option) {
        return new StringControllerBuilder(option);
    }


    @Override
    public Controller<String> build() {
        return new FormattingController<>(option, formatter);
    }
}
