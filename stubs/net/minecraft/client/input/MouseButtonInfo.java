// Stand-in for the game's mouse button info (game not available here): which button and the modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return button;
    }
}
