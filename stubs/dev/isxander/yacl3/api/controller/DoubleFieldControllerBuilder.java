// Stand-in for YACL's DoubleFieldControllerBuilder (library not available here): a text field control for a double, optionally bounded (bounds kept, not enforced here).
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class DoubleFieldControllerBuilder implements ControllerBuilder<Double> {
    private final Option<Double> option;
    private Double min;
    private Double max;
    private final ValueFormatter<Double> formatter = value -> Component.literal(String.valueOf(value));

    private DoubleFieldControllerBuilder(Option<Double> option) {
        this.option = option;
    }

    public static DoubleFieldControllerBuilder create(Option<Double> option) {
        return new DoubleFieldControllerBuilder(option);
    }


    public DoubleFieldControllerBuilder min(Double min) {
        this.min = min;
        return this;
    }

    public DoubleFieldControllerBuilder range(Double min, Double max) {
        this.min = min;
        this.max = max;
        return this;
    }

    @Override
    public Controller<Double> build() {
        // min and max are only stored in this stub and build ignores them, whereas YACL's double
        // field controller uses them as the field's bounds.
        return new FormattingController<>(option, formatter);
    }
}
