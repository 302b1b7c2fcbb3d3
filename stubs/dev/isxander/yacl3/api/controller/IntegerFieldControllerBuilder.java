// Stand-in for YACL's IntegerFieldControllerBuilder (library not available here): a text field control for a integer, optionally bounded (bounds kept, not enforced here).
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class IntegerFieldControllerBuilder implements ControllerBuilder<Integer> {
    private final Option<Integer> option;
    private Integer min;
    private Integer max;
    private final ValueFormatter<Integer> formatter = value -> Component.literal(String.valueOf(value));

    private IntegerFieldControllerBuilder(Option<Integer> option) {
        this.option = option;
    }

    public static IntegerFieldControllerBuilder create(Option<Integer> option) {
        return new IntegerFieldControllerBuilder(option);
    }


    public IntegerFieldControllerBuilder min(Integer min) {
        this.min = min;
        return this;
    }

    public IntegerFieldControllerBuilder range(Integer min, Integer max) {
        this.min = min;
        this.max = max;
        return this;
    }

    @Override
    public Controller<Integer> build() {
        // min and max are only stored in this stub and build ignores them, whereas YACL's integer
        // field controller uses them as the field's bounds.
        return new FormattingController<>(option, formatter);
    }
}
