// Stand-in for YACL's FloatSliderControllerBuilder (library not available here): a slider control for a float in a range with a step.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class FloatSliderControllerBuilder implements ControllerBuilder<Float> {
    private final Option<Float> option;
    private Float min;
    private Float max;
    private Float step;
    private ValueFormatter<Float> formatter = value -> Component.literal(String.valueOf(value));

    private FloatSliderControllerBuilder(Option<Float> option) {
        this.option = option;
    }

    public static FloatSliderControllerBuilder create(Option<Float> option) {
        return new FloatSliderControllerBuilder(option);
    }


    public FloatSliderControllerBuilder range(Float min, Float max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public FloatSliderControllerBuilder step(Float step) {
        this.step = step;
        return this;
    }

    public FloatSliderControllerBuilder formatValue(ValueFormatter<Float> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    public Controller<Float> build() {
        // Range and step are ignored in this stub, unlike YACL, whose slider holds the value
        // within the range and moves it by the step.
        return new FormattingController<>(option, formatter);
    }
}
