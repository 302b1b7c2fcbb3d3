// Stand-in for the game's cycling button (game not available here): steps through its values on each press and tells the listener of the new value.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private final boolean displayOnlyValue;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, T initial, Function<T, Component> valueStringifier,
            OnValueChange<T> onValueChange, boolean displayOnlyValue) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.displayOnlyValue = displayOnlyValue;
        this.value = initial;
        this.index = Math.max(0, values.indexOf(initial));
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    public static Builder<Boolean> booleanBuilder(Component on, Component off, boolean initialValue) {
        return new Builder<Boolean>(value -> value ? on : off, initialValue).withValues(List.of(Boolean.TRUE, Boolean.FALSE));
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return booleanBuilder(CommonComponents.OPTION_ON, CommonComponents.OPTION_OFF, initialValue);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        this.index = Math.max(0, values.indexOf(value));
        updateMessage();
    }

    private void updateMessage() {
        Component shown = valueStringifier.apply(value);
        // The stub joins name and value with a literal ": ", whereas the game builds this label
        // from a translated option-value text.
        setMessage(displayOnlyValue ? shown : name.copy().append(": ").append(shown));
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // With no values, a press does nothing in this stub; the game's builder refuses to create
        // a cycle button without values.
        if (values.isEmpty()) return;
        index = Math.floorMod(index + (input.hasShiftDown() ? -1 : 1), values.size());
        value = values.get(index);
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        private List<T> values = List.of();
        private boolean displayOnlyValue;

        Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(List.of(values));
        }

        public Builder<T> withValues(List<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            // No check for empty values here, unlike the game, which throws an
            // IllegalStateException on create.
            return new CycleButton<>(x, y, width, height, name, values, initialValue, valueStringifier, onValueChange, displayOnlyValue);
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (button, value) -> { });
        }
    }
}
