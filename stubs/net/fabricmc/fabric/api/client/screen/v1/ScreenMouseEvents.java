// Stand-in for Fabric API's screen mouse events (library not available here): per-screen click, release and scroll events.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.client.screen.ScreenHooks;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Only these mouse events exist here; Fabric API also has afterMouseClick, beforeMouseRelease,
 * afterMouseRelease, beforeMouseScroll and afterMouseScroll, which this stub lacks.
 */
public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ScreenHooks.of(screen).allowMouseClick;
    }

    public static Event<BeforeMouseClick> beforeMouseClick(Screen screen) {
        return ScreenHooks.of(screen).beforeMouseClick;
    }

    public static Event<AllowMouseRelease> allowMouseRelease(Screen screen) {
        return ScreenHooks.of(screen).allowMouseRelease;
    }

    public static Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return ScreenHooks.of(screen).allowMouseScroll;
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent click);
    }

    @FunctionalInterface
    public interface BeforeMouseClick {
        void beforeMouseClick(Screen screen, MouseButtonEvent click);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(Screen screen, MouseButtonEvent click);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
