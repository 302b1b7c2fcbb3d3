// Stand-in for the game's input with modifier keys (game not available here): which of Shift, Control and Alt were held (GLFW modifier bits).
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

public interface InputWithModifiers {
    /** The key, character or button of the input. */
    int input();

    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    default boolean hasAltDown() {
        return (modifiers() & GLFW.GLFW_MOD_ALT) != 0;
    }

    /** Control, or Command on macOS (the stand-in treats both as Control). */
    default boolean hasControlDownWithQuirk() {
        return hasControlDown() || (modifiers() & GLFW.GLFW_MOD_SUPER) != 0;
    }
}
