// Stand-in for the game's input constants (game not available here): key codes (GLFW's), key types and the keys made from them.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_0 = GLFW.GLFW_KEY_0;
    public static final int KEY_1 = GLFW.GLFW_KEY_1;
    public static final int KEY_A = GLFW.GLFW_KEY_A;
    public static final int KEY_C = GLFW.GLFW_KEY_C;
    public static final int KEY_L = GLFW.GLFW_KEY_L;
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_NUMPADENTER = GLFW.GLFW_KEY_KP_ENTER;
    public static final int KEY_TAB = GLFW.GLFW_KEY_TAB;
    public static final int KEY_BACKSPACE = GLFW.GLFW_KEY_BACKSPACE;
    public static final int KEY_DELETE = GLFW.GLFW_KEY_DELETE;
    public static final int KEY_SPACE = GLFW.GLFW_KEY_SPACE;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final int KEY_PAGEUP = GLFW.GLFW_KEY_PAGE_UP;
    public static final int KEY_PAGEDOWN = GLFW.GLFW_KEY_PAGE_DOWN;
    public static final int KEY_HOME = GLFW.GLFW_KEY_HOME;
    public static final int KEY_END = GLFW.GLFW_KEY_END;
    public static final int KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT;
    public static final int KEY_RSHIFT = GLFW.GLFW_KEY_RIGHT_SHIFT;
    public static final int KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL;
    public static final int KEY_RCONTROL = GLFW.GLFW_KEY_RIGHT_CONTROL;
    public static final int KEY_LALT = GLFW.GLFW_KEY_LEFT_ALT;
    public static final int KEY_RALT = GLFW.GLFW_KEY_RIGHT_ALT;
    public static final int KEY_LWIN = GLFW.GLFW_KEY_LEFT_SUPER;
    public static final int KEY_RWIN = GLFW.GLFW_KEY_RIGHT_SUPER;
    public static final int MOUSE_BUTTON_LEFT = GLFW.GLFW_MOUSE_BUTTON_LEFT;
    public static final int MOUSE_BUTTON_RIGHT = GLFW.GLFW_MOUSE_BUTTON_RIGHT;
    public static final int MOUSE_BUTTON_MIDDLE = GLFW.GLFW_MOUSE_BUTTON_MIDDLE;

    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    /** The keys held down, by GLFW key code (the stand-in window has no keyboard; the launcher may set them). */
    private static final Map<Integer, Boolean> HELD = new HashMap<>();

    /**
     * The window is ignored and the state comes from HELD, filled by setKeyDown; the game asks
     * GLFW for the key's state in that window.
     */
    public static boolean isKeyDown(Window window, int key) {
        return HELD.getOrDefault(key, false);
    }

    /** Stand-in only: marks a key held or released. */
    public static void setKeyDown(int key, boolean down) {
        HELD.put(key, down);
    }

    public static Key getKey(KeyEvent event) {
        return event.key() == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.getOrCreate(event.scancode()) : Type.KEYSYM.getOrCreate(event.key());
    }

    /** Reads a key from its saved name, e.g. "key.keyboard.l", "key.keyboard.f8", "key.keyboard.left.control" or "key.mouse.4"; unknown names give UNKNOWN. */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            Key key = type.byName.get(name);
            if (key != null) return key;
        }
        // Keys are made on first use here, so byName only knows a name once its key exists; NAMED
        // and the parsing below cover names of keys not yet made. For example, "key.keyboard.f8"
        // gives GLFW_KEY_F1 + 8 - 1, and "key.mouse.4" gives mouse button 3.
        Integer named = Type.NAMED.get(name);
        if (named != null) return (name.startsWith("key.mouse.") ? Type.MOUSE : Type.KEYSYM).getOrCreate(named);
        String[] parts = name.split("\\.");
        if (parts.length == 3 && parts[0].equals("key")) {
            try {
                if (parts[1].equals("mouse")) return Type.MOUSE.getOrCreate(Integer.parseInt(parts[2]) - 1);
                if (parts[1].equals("keyboard") && parts[2].matches("f([1-9]|1\\d|2[0-5])")) {
                    return Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_F1 + Integer.parseInt(parts[2].substring(1)) - 1);
                }
                if (parts[1].equals("keyboard") && parts[2].length() == 1) {
                    return Type.KEYSYM.getOrCreate(Character.toUpperCase(parts[2].charAt(0)));
                }
            } catch (NumberFormatException ignored) {
                return UNKNOWN;
            }
        }
        return UNKNOWN;
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        /** The game's names of the keys that have one (the others are named by their character, F-key number or code). */
        private static final Map<String, Integer> NAMED = Map.ofEntries(
                Map.entry("key.keyboard.space", GLFW.GLFW_KEY_SPACE), Map.entry("key.keyboard.enter", GLFW.GLFW_KEY_ENTER),
                Map.entry("key.keyboard.escape", GLFW.GLFW_KEY_ESCAPE), Map.entry("key.keyboard.tab", GLFW.GLFW_KEY_TAB),
                Map.entry("key.keyboard.backspace", GLFW.GLFW_KEY_BACKSPACE), Map.entry("key.keyboard.delete", GLFW.GLFW_KEY_DELETE),
                Map.entry("key.keyboard.up", GLFW.GLFW_KEY_UP), Map.entry("key.keyboard.down", GLFW.GLFW_KEY_DOWN),
                Map.entry("key.keyboard.left", GLFW.GLFW_KEY_LEFT), Map.entry("key.keyboard.right", GLFW.GLFW_KEY_RIGHT),
                Map.entry("key.keyboard.page.up", GLFW.GLFW_KEY_PAGE_UP), Map.entry("key.keyboard.page.down", GLFW.GLFW_KEY_PAGE_DOWN),
                Map.entry("key.keyboard.home", GLFW.GLFW_KEY_HOME), Map.entry("key.keyboard.end", GLFW.GLFW_KEY_END),
                Map.entry("key.keyboard.left.shift", GLFW.GLFW_KEY_LEFT_SHIFT), Map.entry("key.keyboard.right.shift", GLFW.GLFW_KEY_RIGHT_SHIFT),
                Map.entry("key.keyboard.left.control", GLFW.GLFW_KEY_LEFT_CONTROL),
                Map.entry("key.keyboard.right.control", GLFW.GLFW_KEY_RIGHT_CONTROL),
                Map.entry("key.keyboard.left.alt", GLFW.GLFW_KEY_LEFT_ALT), Map.entry("key.keyboard.right.alt", GLFW.GLFW_KEY_RIGHT_ALT),
                Map.entry("key.keyboard.left.win", GLFW.GLFW_KEY_LEFT_SUPER), Map.entry("key.keyboard.right.win", GLFW.GLFW_KEY_RIGHT_SUPER),
                Map.entry("key.keyboard.keypad.enter", GLFW.GLFW_KEY_KP_ENTER), Map.entry("key.mouse.left", GLFW.GLFW_MOUSE_BUTTON_LEFT),
                Map.entry("key.mouse.right", GLFW.GLFW_MOUSE_BUTTON_RIGHT), Map.entry("key.mouse.middle", GLFW.GLFW_MOUSE_BUTTON_MIDDLE));

        private final String prefix;
        private final Map<Integer, Key> byValue = new HashMap<>();
        private final Map<String, Key> byName = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return byValue.computeIfAbsent(value, v -> {
                Key key = new Key(this, v, prefix + "." + nameOf(this, v));
                byName.put(key.getName(), key);
                return key;
            });
        }

        private static String nameOf(Type type, int value) {
            String prefix = type == MOUSE ? "key.mouse." : "key.keyboard.";
            for (Map.Entry<String, Integer> named : NAMED.entrySet()) {
                if (named.getValue() == value && named.getKey().startsWith(prefix)) return named.getKey().substring(prefix.length());
            }
            if (type == MOUSE) return String.valueOf(value + 1);
            if (value == GLFW.GLFW_KEY_UNKNOWN) return "unknown";
            if (type == KEYSYM && value >= GLFW.GLFW_KEY_A && value <= GLFW.GLFW_KEY_Z) return String.valueOf((char) value).toLowerCase(Locale.ROOT);
            if (type == KEYSYM && value >= GLFW.GLFW_KEY_0 && value <= GLFW.GLFW_KEY_9) return String.valueOf((char) value);
            if (type == KEYSYM && value >= GLFW.GLFW_KEY_F1 && value <= GLFW.GLFW_KEY_F25) return "f" + (value - GLFW.GLFW_KEY_F1 + 1);
            return String.valueOf(value);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** As the game shows keys: a character key by its character (as the keyboard layout names it), the others by their name's text. */
        public Component getDisplayName() {
            String last = name.substring(name.lastIndexOf('.') + 1);
            // The letter is taken from the saved name, so the keyboard layout is not consulted
            // here, whereas the game asks GLFW for the layout's name of the key.
            if (type == Type.KEYSYM && name.equals("key.keyboard." + last) && last.length() == 1) return Component.literal(last.toUpperCase(Locale.ROOT));
            if (type == Type.MOUSE && !Language.getInstance().has(name)) return Component.translatable("key.mouse", value + 1);
            return Component.translatable(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
