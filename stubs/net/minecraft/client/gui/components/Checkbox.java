// Stand-in for the game's checkbox (game not available here): a labelled box that flips its value when pressed and tells the listener; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class Checkbox extends AbstractButton implements dev.altevo.skyme.mixin.helpers.HelpersWorldCheckboxAccessor {
    private boolean selected;
    private final @Nullable OnValueChange onValueChange;
    private final Font font;

    Checkbox(int x, int y, Component message, Font font, boolean selected, @Nullable OnValueChange onValueChange) {
        super(x, y, 17 + 4 + font.width(message), 17, message);
        this.font = font;
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        selected = !selected;
        if (onValueChange != null) onValueChange.onValueChange(this, selected);
    }

    public boolean selected() {
        return selected;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // This stub draws only the label, offset past the box; the game's checkbox also draws the
        // box sprite, which shows whether it is selected.
        graphics.text(font, getMessage(), getX() + 21, getY() + 4, 0xFFE0E0E0);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public interface OnValueChange {
        void onValueChange(Checkbox checkbox, boolean value);
    }

    public static class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private boolean selected;
        private @Nullable OnValueChange onValueChange;
        private @Nullable Tooltip tooltip;

        Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Builder tooltip(@Nullable Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Checkbox build() {
            Checkbox checkbox = new Checkbox(x, y, message, font, selected, onValueChange);
            checkbox.setTooltip(tooltip);
            return checkbox;
        }
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
