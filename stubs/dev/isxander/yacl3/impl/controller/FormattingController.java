// Stand-in for YACL's plain controllers (library not available here): shows an option's pending value through a formatter.
package dev.isxander.yacl3.impl.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.controller.ValueFormatter;

import net.minecraft.network.chat.Component;

public class FormattingController<T> implements Controller<T> {
    private final Option<T> option;
    private final ValueFormatter<T> formatter;

    public FormattingController(Option<T> option, ValueFormatter<T> formatter) {
        this.option = option;
        this.formatter = formatter;
    }

    @Override
    public Option<T> option() {
        return option;
    }

    @Override
    public Component formatValue() {
        return formatter.format(option.pendingValue());
    }
}
