// Stand-in for YACL's IntegerSliderControllerBuilder (library not available here): a slider control for a integer in a range with a step.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class IntegerSliderControllerBuilder implements ControllerBuilder<Integer> {
    private final Option<Integer> option;
    private Integer min;
    private Integer max;
    private Integer step;
    private ValueFormatter<Integer> formatter = value -> Component.literal(String.valueOf(value));

    private IntegerSliderControllerBuilder(Option<Integer> option) {
        this.option = option;
    }

    public static IntegerSliderControllerBuilder create(Option<Integer> option) {
        return new IntegerSliderControllerBuilder(option);
    }


    public IntegerSliderControllerBuilder range(Integer min, Integer max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public IntegerSliderControllerBuilder step(Integer step) {
        this.step = step;
        return this;
    }

    public IntegerSliderControllerBuilder formatValue(ValueFormatter<Integer> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    public Controller<Integer> build() {
        // Range and step are ignored in this stub, unlike YACL, whose slider holds the value
        // within the range and moves it by the step.
        return new FormattingController<>(option, formatter);
    }
}
