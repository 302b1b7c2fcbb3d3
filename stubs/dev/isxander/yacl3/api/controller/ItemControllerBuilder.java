// Stand-in for YACL's ItemControllerBuilder (library not available here): a control naming an item.
package dev.isxander.yacl3.api.controller;

import net.minecraft.world.item.Item;
import dev.isxander.yacl3.api.Controller;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.impl.controller.FormattingController;

import net.minecraft.network.chat.Component;

public final class ItemControllerBuilder implements ControllerBuilder<Item> {
    private final Option<Item> option;
    private final ValueFormatter<Item> formatter = value -> Component.literal(String.valueOf(value));

    private ItemControllerBuilder(Option<Item> option) {
        this.option = option;
    }

    public static ItemControllerBuilder create(Option<Item> option) {
        return new ItemControllerBuilder(option);
    }


    @Override
    public Controller<Item> build() {
        return new FormattingController<>(option, formatter);
    }
}
