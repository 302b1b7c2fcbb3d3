// Stand-in for the game's option value (game not available here): keeps one setting's value; set() tells the listener, as the game does.
package net.minecraft.client;

import java.util.function.Consumer;

public class OptionInstance<T> {
    private final String caption;
    private T value;
    private final Consumer<T> onValueUpdate;

    public OptionInstance(String caption, T initialValue) {
        this(caption, initialValue, value -> { });
    }

    public OptionInstance(String caption, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // The value is not checked here. The game validates it against the option's allowed values
        // and uses the initial value in place of an invalid one.
        if (!value.equals(this.value)) {
            this.value = value;
            onValueUpdate.accept(value);
        }
    }

    @Override
    public String toString() {
        return caption;
    }
}
