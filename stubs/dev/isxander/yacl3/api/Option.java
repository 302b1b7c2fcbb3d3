// Stand-in for YACL's Option (library not available here): one setting with name, description, state (pending value + binding), controller, flags, availability.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import dev.isxander.yacl3.api.controller.ControllerBuilder;
import dev.isxander.yacl3.impl.OptionImpl;

import net.minecraft.network.chat.Component;

/**
 * Unlike YACL's Option, this stub has no forgetPendingValue, no isPendingValueDefault and no
 * listeners for value changes.
 */
public interface Option<T> {
    Component name();

    OptionDescription description();

    Controller<T> controller();

    Binding<T> binding();

    StateManager<T> stateManager();

    boolean available();

    void setAvailable(boolean available);

    Collection<OptionFlag> flags();

    default T pendingValue() {
        return stateManager().get();
    }

    default void requestSet(T value) {
        stateManager().set(value);
    }

    default void requestSetDefault() {
        stateManager().resetToDefault();
    }

    /** Whether the pending value differs from the stored one. */
    default boolean changed() {
        return !stateManager().isSynced();
    }

    /** Stores the pending value if it changed; true when it did. */
    default boolean applyValue() {
        if (!changed()) return false;
        stateManager().apply();
        return true;
    }

    static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    static <T> Builder<T> createBuilder(Class<T> type) {
        return new Builder<>();
    }

    final class Builder<T> {
        private Component name = Component.empty();
        private OptionDescription description = OptionDescription.EMPTY;
        private StateManager<T> stateManager;
        private Function<Option<T>, ControllerBuilder<T>> controller;
        private boolean available = true;
        private final List<OptionFlag> flags = new ArrayList<>();

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        /** Binds the option; the value type follows the binding. */
        @SuppressWarnings("unchecked")
        public <V> Builder<V> binding(V defaultValue, Supplier<V> getter, Consumer<V> setter) {
            return binding(Binding.generic(defaultValue, getter, setter));
        }

        @SuppressWarnings("unchecked")
        public <V> Builder<V> binding(Binding<V> binding) {
            return stateManager(StateManager.createSimple(binding));
        }

        @SuppressWarnings("unchecked")
        public <V> Builder<V> stateManager(StateManager<V> stateManager) {
            Builder<V> self = (Builder<V>) this;
            self.stateManager = stateManager;
            return self;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Builder<T> available(boolean available) {
            this.available = available;
            return this;
        }

        public Builder<T> flag(OptionFlag... flags) {
            this.flags.addAll(List.of(flags));
            return this;
        }

        public Option<T> build() {
            if (stateManager == null) throw new IllegalStateException("Option " + name.getString() + " has no binding");
            if (controller == null) throw new IllegalStateException("Option " + name.getString() + " has no controller");
            return new OptionImpl<>(name, description, stateManager, controller, available, flags);
        }
    }
}
