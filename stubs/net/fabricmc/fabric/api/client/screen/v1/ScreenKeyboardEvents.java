// Stand-in for Fabric API's screen keyboard events (library not available here): per-screen key press, release and typing events.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.client.screen.ScreenHooks;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Only these keyboard events exist here; Fabric API also has per-screen beforeKeyRelease and
 * afterKeyRelease events, which this stub lacks.
 */
public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {
    }

    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ScreenHooks.of(screen).allowKeyPress;
    }

    public static Event<BeforeKeyPress> beforeKeyPress(Screen screen) {
        return ScreenHooks.of(screen).beforeKeyPress;
    }

    public static Event<AfterKeyPress> afterKeyPress(Screen screen) {
        return ScreenHooks.of(screen).afterKeyPress;
    }

    public static Event<AllowKeyRelease> allowKeyRelease(Screen screen) {
        return ScreenHooks.of(screen).allowKeyRelease;
    }

    public static Event<BeforeCharType> beforeCharType(Screen screen) {
        return ScreenHooks.of(screen).beforeCharType;
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent key);
    }

    @FunctionalInterface
    public interface BeforeKeyPress {
        void beforeKeyPress(Screen screen, KeyEvent key);
    }

    @FunctionalInterface
    public interface AfterKeyPress {
        void afterKeyPress(Screen screen, KeyEvent key);
    }

    @FunctionalInterface
    public interface AllowKeyRelease {
        boolean allowKeyRelease(Screen screen, KeyEvent key);
    }

    @FunctionalInterface
    public interface BeforeCharType {
        void beforeCharType(Screen screen, CharacterEvent character);
    }
}
