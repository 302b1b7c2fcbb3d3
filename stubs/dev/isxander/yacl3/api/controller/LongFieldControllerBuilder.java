// Stand-in for YACL's LongFieldControllerBuilder (library not available here): a text field control for a long, optionally bounded (bounds kept, not enforced here).
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class LongFieldControllerBuilder implements ControllerBuilder<Long> {
    private final Option<Long> option;
    private Long min;
    private final ValueFormatter<Long> formatter = value -> Component.literal(String.valueOf(value));

    private LongFieldControllerBuilder(Option<Long> option) {
        this.option = option;
    }

    public static LongFieldControllerBuilder create(Option<Long> option) {
        return new LongFieldControllerBuilder(option);
    }


    public LongFieldControllerBuilder min(Long min) {
        this.min = min;
        return this;
    }

    @Override
    public Controller<Long> build() {
        return new FormattingController<>(option, formatter);
    }
}
