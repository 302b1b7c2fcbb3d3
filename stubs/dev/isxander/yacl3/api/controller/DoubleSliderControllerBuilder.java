// Stand-in for YACL's DoubleSliderControllerBuilder (library not available here): a slider control for a double in a range with a step.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class DoubleSliderControllerBuilder implements ControllerBuilder<Double> {
    private final Option<Double> option;
    private Double min;
    private Double max;
    private Double step;
    private ValueFormatter<Double> formatter = value -> Component.literal(String.valueOf(value));

    private DoubleSliderControllerBuilder(Option<Double> option) {
        this.option = option;
    }

    public static DoubleSliderControllerBuilder create(Option<Double> option) {
        return new DoubleSliderControllerBuilder(option);
    }


    public DoubleSliderControllerBuilder range(Double min, Double max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public DoubleSliderControllerBuilder step(Double step) {
        this.step = step;
        return this;
    }

    public DoubleSliderControllerBuilder formatValue(ValueFormatter<Double> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    public Controller<Double> build() {
        // Range and step are ignored in this stub, unlike YACL, whose slider holds the value
        // within the range and moves it by the step.
        return new FormattingController<>(option, formatter);
    }
}
