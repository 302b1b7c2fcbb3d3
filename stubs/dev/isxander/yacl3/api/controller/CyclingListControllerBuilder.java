// Stand-in for YACL's CyclingListControllerBuilder (library not available here): a control cycling through a list of values.
package dev.isxander.yacl3.api.controller;

import java.util.ArrayList;
import java.util.List;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class CyclingListControllerBuilder<T> implements ControllerBuilder<T> {
    private final Option<T> option;
    private final List<T> values = new ArrayList<>();
    private ValueFormatter<T> formatter = value -> Component.literal(String.valueOf(value));

    private CyclingListControllerBuilder(Option<T> option) {
        this.option = option;
    }

    public static <T> CyclingListControllerBuilder<T> create(Option<T> option) {
        return new CyclingListControllerBuilder<>(option);
    }


    public CyclingListControllerBuilder<T> values(Iterable<? extends T> values) {
        this.values.clear();
        values.forEach(this.values::add);
        return this;
    }

    public CyclingListControllerBuilder<T> formatValue(ValueFormatter<T> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    public Controller<T> build() {
        // The collected values never reach the controller in this stub, unlike YACL, whose control
        // steps through that list.
        return new FormattingController<>(option, formatter);
    }
}
