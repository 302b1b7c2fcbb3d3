// Stand-in for YACL's ListOption (library not available here): an option whose value is a list, shown as a group with one option per entry.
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

public final class ListOption<T> implements OptionGroup, Option<List<T>> {
    private final Option<List<T>> list;
    private final Function<Option<T>, ControllerBuilder<T>> entryController;
    private final T initial;
    private final boolean collapsed;

    private ListOption(Component name, OptionDescription description, StateManager<List<T>> stateManager,
            Function<Option<T>, ControllerBuilder<T>> entryController, T initial, boolean available, boolean collapsed) {
        this.collapsed = collapsed;
        this.entryController = entryController;
        this.initial = initial;
        this.list = new OptionImpl<>(name, description, stateManager, option -> () -> new Controller<>() {
            @Override
            public Option<List<T>> option() {
                return option;
            }

            @Override
            public Component formatValue() {
                return Component.literal(option.pendingValue().size() + " entries");
            }
        }, available, List.of());
    }

    public static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    public static <T> Builder<T> createBuilder(Class<T> type) {
        return new Builder<>();
    }

    @Override
    public Component name() {
        return list.name();
    }

    @Override
    public OptionDescription description() {
        return list.description();
    }

    @Override
    public boolean collapsed() {
        return collapsed;
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    /** One option per entry of the pending list; setting one replaces that entry. */
    @Override
    public List<? extends Option<?>> options() {
        // The entries are rebuilt from the pending list on each call and give no way to add,
        // remove or reorder entries, which YACL's list offers. There are also no minimum or
        // maximum entry counts.
        List<Option<T>> entries = new ArrayList<>();
        List<T> values = pendingValue();
        for (int i = 0; i < values.size(); i++) {
            int index = i;
            entries.add(new OptionImpl<>(Component.literal(String.valueOf(i + 1)), OptionDescription.EMPTY,
                    StateManager.createInstant(initial, () -> pendingValue().get(index), value -> {
                        List<T> changed = new ArrayList<>(pendingValue());
                        changed.set(index, value);
                        requestSet(changed);
                    }), entryController, available(), List.of()));
        }
        return entries;
    }

    @Override
    public Controller<List<T>> controller() {
        return list.controller();
    }

    @Override
    public Binding<List<T>> binding() {
        return list.binding();
    }

    @Override
    public StateManager<List<T>> stateManager() {
        return list.stateManager();
    }

    @Override
    public boolean available() {
        return list.available();
    }

    @Override
    public void setAvailable(boolean available) {
        list.setAvailable(available);
    }

    @Override
    public Collection<OptionFlag> flags() {
        return list.flags();
    }

    public static final class Builder<T> {
        private Component name = Component.empty();
        private OptionDescription description = OptionDescription.EMPTY;
        private StateManager<List<T>> stateManager;
        private Function<Option<T>, ControllerBuilder<T>> controller;
        private T initial;
        private boolean available = true;
        private boolean collapsed;

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        /** Binds the list; the entry type follows the binding. */
        @SuppressWarnings("unchecked")
        public <V> Builder<V> binding(List<V> defaultValue, Supplier<List<V>> getter, Consumer<List<V>> setter) {
            Builder<V> self = (Builder<V>) this;
            self.stateManager = StateManager.createSimple(defaultValue, getter, setter);
            return self;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Builder<T> initial(T initial) {
            this.initial = initial;
            return this;
        }

        public Builder<T> available(boolean available) {
            this.available = available;
            return this;
        }

        public Builder<T> collapsed(boolean collapsed) {
            this.collapsed = collapsed;
            return this;
        }

        /**
         * Only the binding and the controller are checked. An unset initial stays null and becomes
         * each entry's default, while YACL's builder also requires an initial value.
         */
        public ListOption<T> build() {
            if (stateManager == null) throw new IllegalStateException("List option " + name.getString() + " has no binding");
            if (controller == null) throw new IllegalStateException("List option " + name.getString() + " has no controller");
            return new ListOption<>(name, description, stateManager, controller, initial, available, collapsed);
        }
    }
}
