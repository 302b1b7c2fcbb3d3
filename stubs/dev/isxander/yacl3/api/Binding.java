// Stand-in for YACL's Binding (library not available here): an option's default value with the getter and setter of the stored value.
package dev.isxander.yacl3.api;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface Binding<T> {
    T getValue();

    void setValue(T value);

    T defaultValue();

    static <T> Binding<T> generic(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
        return new Binding<>() {
            @Override
            public T getValue() {
                return getter.get();
            }

            @Override
            public void setValue(T value) {
                setter.accept(value);
            }

            @Override
            public T defaultValue() {
                return defaultValue;
            }
        };
    }
}
