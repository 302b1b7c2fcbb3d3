// Stand-in for YACL's SearchFieldWidget (library not available here): the text field above a category's options; each change filters them.
package dev.isxander.yacl3.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class SearchFieldWidget extends EditBox {
    private final Consumer<String> onChange;

    public SearchFieldWidget(Font font, int x, int y, int width, int height, Component message, Consumer<String> onChange) {
        super(font, x, y, width, height, message);
        this.onChange = onChange;
    }

    @Override
    public void setValue(String value) {
        // Only setValue calls onChange; text typed into the box doesn't, unlike YACL's field.
        super.setValue(value);
        onChange.accept(getValue());
    }
}
