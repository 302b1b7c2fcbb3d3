/*
 * Splits a click into two steps: onPress only sets isPressed, while onRelease checks isHovered
 * before running the action.
 */
package dev.altevo.skyme.features.sounds.gui.buttons;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Button that fires when released over it.
 */
public class TriggerButtonWidget extends HoverableButtonWidget {

    public TriggerButtonWidget(String id, int x, int y, int width, int height, Button.OnPress buttonAction) {
        super(id, x, y, width, height, buttonAction);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        this.isPressed = true;
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        if (this.isHovered) {
            this.onPress.onPress(this);
        }
        // Cleared even when the release lands off the button, so dragging away cancels the action
        // without leaving the button held.
        this.isPressed = false;
    }
}
