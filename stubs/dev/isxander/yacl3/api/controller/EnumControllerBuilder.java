// Stand-in for YACL's EnumControllerBuilder (library not available here): a control cycling through the constants of an enum (named by NameableEnum when they are).
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.NameableEnum;
import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class EnumControllerBuilder<E extends Enum<E>> implements ControllerBuilder<E> {
    private final Option<E> option;
    private Class<E> enumClass;
    private ValueFormatter<E> formatter = value -> value instanceof NameableEnum nameable ? nameable.getDisplayName() : Component.literal(value.toString());

    private EnumControllerBuilder(Option<E> option) {
        this.option = option;
    }

    public static <E extends Enum<E>> EnumControllerBuilder<E> create(Option<E> option) {
        return new EnumControllerBuilder<>(option);
    }


    public EnumControllerBuilder<E> enumClass(Class<E> enumClass) {
        this.enumClass = enumClass;
        return this;
    }

    public EnumControllerBuilder<E> formatValue(ValueFormatter<E> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    public Controller<E> build() {
        // The enum class is ignored in this stub, unlike YACL, whose control cycles through that
        // class's constants.
        return new FormattingController<>(option, formatter);
    }
}
