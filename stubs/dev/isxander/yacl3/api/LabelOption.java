// Stand-in for YACL's LabelOption (library not available here): a line of text among the options; its value is the text.
package dev.isxander.yacl3.api;

import java.util.Collection;
import java.util.List;

import dev.isxander.yacl3.impl.OptionImpl;

import net.minecraft.network.chat.Component;

/**
 * YACL declares LabelOption as an interface with a label() accessor; here it is a final class
 * without label(), so the text comes from pendingValue() or the controller.
 */
public final class LabelOption implements Option<Component> {
    private final Option<Component> label;

    private LabelOption(Component text) {
        this.label = new OptionImpl<>(text, OptionDescription.EMPTY, StateManager.createInstant(text, () -> text, ignored -> {
        }), option -> () -> new Controller<>() {
            @Override
            public Option<Component> option() {
                return option;
            }

            @Override
            public Component formatValue() {
                return option.pendingValue();
            }
        }, true, List.of());
    }

    public static LabelOption create(Component text) {
        return new LabelOption(text);
    }

    @Override
    public Component name() {
        return label.name();
    }

    @Override
    public OptionDescription description() {
        return label.description();
    }

    @Override
    public Controller<Component> controller() {
        return label.controller();
    }

    @Override
    public Binding<Component> binding() {
        return label.binding();
    }

    @Override
    public StateManager<Component> stateManager() {
        return label.stateManager();
    }

    @Override
    public boolean available() {
        return label.available();
    }

    @Override
    public void setAvailable(boolean available) {
        label.setAvailable(available);
    }

    @Override
    public Collection<OptionFlag> flags() {
        return label.flags();
    }
}
