// Stand-in for YACL's StateManager (library not available here): holds an option's pending value; simple ones write on apply, instant ones on every set.
package dev.isxander.yacl3.api;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface StateManager<T> {
    /** The pending value. */
    T get();

    /** Changes the pending value (an instant manager also stores it at once). */
    void set(T value);

    /** Stores the pending value through the binding. */
    void apply();

    /** Sets the pending value to the binding's default. */
    void resetToDefault();

    /** Whether the pending value equals the stored one. */
    boolean isSynced();

    Binding<T> binding();

    static <T> StateManager<T> createSimple(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
        return createSimple(Binding.generic(defaultValue, getter, setter));
    }

    static <T> StateManager<T> createSimple(Binding<T> binding) {
        return new StateManager<>() {
            private T pending = binding.getValue();

            @Override
            public T get() {
                return pending;
            }

            @Override
            public void set(T value) {
                pending = value;
            }

            @Override
            public void apply() {
                binding.setValue(pending);
            }

            @Override
            public void resetToDefault() {
                pending = binding.defaultValue();
            }

            @Override
            public boolean isSynced() {
                return Objects.equals(pending, binding.getValue());
            }

            @Override
            public Binding<T> binding() {
                return binding;
            }
        };
    }

    static <T> StateManager<T> createInstant(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
        return createInstant(Binding.generic(defaultValue, getter, setter));
    }

    static <T> StateManager<T> createInstant(Binding<T> binding) {
        return new StateManager<>() {
            @Override
            public T get() {
                return binding.getValue();
            }

            @Override
            public void set(T value) {
                binding.setValue(value);
            }

            @Override
            public void apply() {
            }

            @Override
            public void resetToDefault() {
                binding.setValue(binding.defaultValue());
            }

            @Override
            public boolean isSynced() {
                return true;
            }

            @Override
            public Binding<T> binding() {
                return binding;
            }
        };
    }
}
