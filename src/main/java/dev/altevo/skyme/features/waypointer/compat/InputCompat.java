/*
 * Collects GLFW key, modifier and mouse-button codes as named constants and sends key-state
 * polling to Minecraft's InputConstants, so screen code can compare event codes and query the
 * keyboard through one class.
 */
package dev.altevo.skyme.features.waypointer.compat;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import org.lwjgl.glfw.GLFW;

public final class InputCompat {
    /**
     * Every constant here is the raw GLFW key code, the same value that keyboard events carry, so
     * handlers can compare an event's key directly with these fields.
     */
    public static final int KEY_SPACE = GLFW.GLFW_KEY_SPACE;
    public static final int KEY_EQUAL = GLFW.GLFW_KEY_EQUAL;
    public static final int KEY_MINUS = GLFW.GLFW_KEY_MINUS;
    public static final int KEY_ENTER = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_TAB = GLFW.GLFW_KEY_TAB;
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;
    public static final int KEY_PAGE_UP = GLFW.GLFW_KEY_PAGE_UP;
    public static final int KEY_PAGE_DOWN = GLFW.GLFW_KEY_PAGE_DOWN;
    public static final int KEY_DELETE = GLFW.GLFW_KEY_DELETE;
    public static final int KEY_HOME = GLFW.GLFW_KEY_HOME;
    public static final int KEY_END = GLFW.GLFW_KEY_END;
    public static final int KEY_LEFT_SHIFT = GLFW.GLFW_KEY_LEFT_SHIFT;
    public static final int KEY_LEFT_CONTROL = GLFW.GLFW_KEY_LEFT_CONTROL;
    public static final int KEY_RIGHT_SHIFT = GLFW.GLFW_KEY_RIGHT_SHIFT;
    public static final int KEY_RIGHT_CONTROL = GLFW.GLFW_KEY_RIGHT_CONTROL;
    public static final int KEY_MENU = GLFW.GLFW_KEY_MENU;
    public static final int KEY_F5 = GLFW.GLFW_KEY_F5;
    public static final int KEY_F = GLFW.GLFW_KEY_F;
    public static final int KEY_U = GLFW.GLFW_KEY_U;
    public static final int KEY_Y = GLFW.GLFW_KEY_Y;
    public static final int KEY_Z = GLFW.GLFW_KEY_Z;
    public static final int KEY_A = GLFW.GLFW_KEY_A;
    public static final int KEY_KP_ENTER = GLFW.GLFW_KEY_KP_ENTER;
    public static final int KEY_KP_ADD = GLFW.GLFW_KEY_KP_ADD;
    public static final int KEY_KP_SUBTRACT = GLFW.GLFW_KEY_KP_SUBTRACT;

    /**
     * Modifiers are bit flags combined in one int, so test them with a mask: with Shift and
     * Control held, (mods & MOD_SHIFT) != 0 is true and so is the Control test.
     */
    public static final int MOD_SHIFT = GLFW.GLFW_MOD_SHIFT;
    public static final int MOD_CONTROL = GLFW.GLFW_MOD_CONTROL;

    public static final int MOUSE_BUTTON_LEFT = GLFW.GLFW_MOUSE_BUTTON_LEFT;

    private InputCompat() {
    }

    /**
     * This reads the key's current pressed state from the window at call time rather than waiting
     * for an event, so it suits checks such as whether Shift is held during a click.
     */
    public static boolean isKeyDown(Window window, int key) {
        return InputConstants.isKeyDown(window, key);
    }

    /**
     * KEYSYM marks codes as GLFW key symbols, matching the constants above, rather than scancodes
     * or mouse buttons.
     */
    public static InputConstants.Type keyboardType() {
        return InputConstants.Type.KEYSYM;
    }
}
