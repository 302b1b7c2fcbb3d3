/*
 * A button whose isPressed flag starts from the constructor argument and flips on every press.
 */
package dev.altevo.skyme.features.sounds.gui.buttons;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.InputWithModifiers;

public class ToggleButtonWidget extends HoverableButtonWidget {

    public ToggleButtonWidget(String id, int x, int y, int width, int height, Button.OnPress buttonAction, boolean isPressed) {
        super(id, x, y, width, height, buttonAction);
        this.isPressed = isPressed;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // The action runs before the flip, so it still sees the previous pressed state.
        this.onPress.onPress(this);
        this.isPressed = !this.isPressed;
    }
}
