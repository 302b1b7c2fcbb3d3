// Stand-in for YACL's ButtonOption (library not available here): a button entry whose value is the action it runs with the settings screen and itself.
package dev.isxander.yacl3.api;

import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import dev.isxander.yacl3.gui.YACLScreen;
import dev.isxander.yacl3.impl.OptionImpl;

import net.minecraft.network.chat.Component;

public final class ButtonOption implements Option<BiConsumer<YACLScreen, ButtonOption>> {
    private final Option<BiConsumer<YACLScreen, ButtonOption>> button;
    private final Component text;

    private ButtonOption(Component name, OptionDescription description, Component text, BiConsumer<YACLScreen, ButtonOption> action) {
        this.text = text;
        this.button = new OptionImpl<>(name, description, StateManager.createInstant(action, () -> action, ignored -> {
        }), option -> () -> new Controller<>() {
            @Override
            public Option<BiConsumer<YACLScreen, ButtonOption>> option() {
                return option;
            }

            @Override
            public Component formatValue() {
                return text;
            }
        }, true, List.of());
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    /** The text on the button. */
    public Component text() {
        return text;
    }

    public BiConsumer<YACLScreen, ButtonOption> action() {
        return button.pendingValue();
    }

    @Override
    public Component name() {
        return button.name();
    }

    @Override
    public OptionDescription description() {
        return button.description();
    }

    @Override
    public Controller<BiConsumer<YACLScreen, ButtonOption>> controller() {
        return button.controller();
    }

    @Override
    public Binding<BiConsumer<YACLScreen, ButtonOption>> binding() {
        return button.binding();
    }

    @Override
    public StateManager<BiConsumer<YACLScreen, ButtonOption>> stateManager() {
        return button.stateManager();
    }

    @Override
    public boolean available() {
        return button.available();
    }

    @Override
    public void setAvailable(boolean available) {
        button.setAvailable(available);
    }

    @Override
    public Collection<OptionFlag> flags() {
        return button.flags();
    }

    /**
     * Unlike YACL's builder, this one has no available setting, so every built button starts
     * available (true is passed above) until setAvailable is called.
     */
    public static final class Builder {
        private Component name = Component.empty();
        private OptionDescription description = OptionDescription.EMPTY;
        private Component text = Component.empty();
        private BiConsumer<YACLScreen, ButtonOption> action = (screen, button) -> {
        };

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder text(Component text) {
            this.text = text;
            return this;
        }

        public Builder action(BiConsumer<YACLScreen, ButtonOption> action) {
            this.action = action;
            return this;
        }

        public Builder action(Consumer<YACLScreen> action) {
            this.action = (screen, button) -> action.accept(screen);
            return this;
        }

        public ButtonOption build() {
            return new ButtonOption(name, description, text, action);
        }
    }
}
