// Stand-in for Fabric API's screen hooks (library not available here): per-screen events and the calls the game makes when a screen opens, ticks, draws or closes.
package net.fabricmc.fabric.impl.client.screen;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenHooks {
    private static final Map<Screen, PerScreen> EVENTS = Collections.synchronizedMap(new WeakHashMap<>());

    private ScreenHooks() {
    }

    /**
     * Events are made on first request for any screen, even one never initialised, and a null
     * screen is kept as a map key. Behind the public per-screen getters, Fabric API instead throws
     * NullPointerException for a null screen and IllegalStateException for a screen whose events
     * were never set up by init.
     */
    public static PerScreen of(Screen screen) {
        return EVENTS.computeIfAbsent(screen, _ -> new PerScreen());
    }

    /** Each init starts the screen with fresh per-screen events, then runs BEFORE_INIT. */
    public static void beforeInit(Minecraft client, Screen screen, int width, int height) {
        EVENTS.put(screen, new PerScreen());
        ScreenEvents.BEFORE_INIT.invoker().beforeInit(client, screen, width, height);
    }

    public static void afterInit(Minecraft client, Screen screen, int width, int height) {
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, screen, width, height);
    }

    public static void removed(Screen screen) {
        if (screen == null) return;
        of(screen).remove.invoker().onRemove(screen);
    }

    public static void afterTick(Screen screen) {
        of(screen).afterTick.invoker().afterTick(screen);
    }

    public static void beforeExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        of(screen).beforeExtract.invoker().beforeExtract(screen, graphics, mouseX, mouseY, delta);
    }

    public static void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        of(screen).afterExtract.invoker().afterExtract(screen, graphics, mouseX, mouseY, delta);
    }

    /** The events one screen holds until its next init. */
    public static final class PerScreen {
        public final Event<ScreenEvents.Remove> remove = EventFactory.createArrayBacked(ScreenEvents.Remove.class, listeners -> screen -> {
            for (ScreenEvents.Remove listener : listeners) listener.onRemove(screen);
        });
        public final Event<ScreenEvents.AfterTick> afterTick = EventFactory.createArrayBacked(ScreenEvents.AfterTick.class, listeners -> screen -> {
            for (ScreenEvents.AfterTick listener : listeners) listener.afterTick(screen);
        });
        public final Event<ScreenEvents.BeforeExtract> beforeExtract = EventFactory.createArrayBacked(ScreenEvents.BeforeExtract.class,
                listeners -> (screen, graphics, mouseX, mouseY, delta) -> {
                    for (ScreenEvents.BeforeExtract listener : listeners) listener.beforeExtract(screen, graphics, mouseX, mouseY, delta);
                });
        public final Event<ScreenEvents.AfterExtract> afterExtract = EventFactory.createArrayBacked(ScreenEvents.AfterExtract.class,
                listeners -> (screen, graphics, mouseX, mouseY, delta) -> {
                    for (ScreenEvents.AfterExtract listener : listeners) listener.afterExtract(screen, graphics, mouseX, mouseY, delta);
                });
        public final Event<ScreenMouseEvents.AllowMouseClick> allowMouseClick = EventFactory.createArrayBacked(ScreenMouseEvents.AllowMouseClick.class,
                listeners -> (screen, click) -> {
                    for (ScreenMouseEvents.AllowMouseClick listener : listeners) {
                        if (!listener.allowMouseClick(screen, click)) return false;
                    }
                    return true;
                });
        public final Event<ScreenMouseEvents.BeforeMouseClick> beforeMouseClick = EventFactory.createArrayBacked(ScreenMouseEvents.BeforeMouseClick.class,
                listeners -> (screen, click) -> {
                    for (ScreenMouseEvents.BeforeMouseClick listener : listeners) listener.beforeMouseClick(screen, click);
                });
        public final Event<ScreenMouseEvents.AllowMouseRelease> allowMouseRelease = EventFactory.createArrayBacked(ScreenMouseEvents.AllowMouseRelease.class,
                listeners -> (screen, click) -> {
                    for (ScreenMouseEvents.AllowMouseRelease listener : listeners) {
                        if (!listener.allowMouseRelease(screen, click)) return false;
                    }
                    return true;
                });
        public final Event<ScreenMouseEvents.AllowMouseScroll> allowMouseScroll = EventFactory.createArrayBacked(ScreenMouseEvents.AllowMouseScroll.class,
                listeners -> (screen, mouseX, mouseY, horizontal, vertical) -> {
                    for (ScreenMouseEvents.AllowMouseScroll listener : listeners) {
                        if (!listener.allowMouseScroll(screen, mouseX, mouseY, horizontal, vertical)) return false;
                    }
                    return true;
                });
        public final Event<ScreenKeyboardEvents.AllowKeyPress> allowKeyPress = EventFactory.createArrayBacked(ScreenKeyboardEvents.AllowKeyPress.class,
                listeners -> (screen, key) -> {
                    for (ScreenKeyboardEvents.AllowKeyPress listener : listeners) {
                        if (!listener.allowKeyPress(screen, key)) return false;
                    }
                    return true;
                });
        public final Event<ScreenKeyboardEvents.BeforeKeyPress> beforeKeyPress = EventFactory.createArrayBacked(ScreenKeyboardEvents.BeforeKeyPress.class,
                listeners -> (screen, key) -> {
                    for (ScreenKeyboardEvents.BeforeKeyPress listener : listeners) listener.beforeKeyPress(screen, key);
                });
        public final Event<ScreenKeyboardEvents.AfterKeyPress> afterKeyPress = EventFactory.createArrayBacked(ScreenKeyboardEvents.AfterKeyPress.class,
                listeners -> (screen, key) -> {
                    for (ScreenKeyboardEvents.AfterKeyPress listener : listeners) listener.afterKeyPress(screen, key);
                });
        public final Event<ScreenKeyboardEvents.AllowKeyRelease> allowKeyRelease = EventFactory.createArrayBacked(ScreenKeyboardEvents.AllowKeyRelease.class,
                listeners -> (screen, key) -> {
                    for (ScreenKeyboardEvents.AllowKeyRelease listener : listeners) {
                        if (!listener.allowKeyRelease(screen, key)) return false;
                    }
                    return true;
                });
        public final Event<ScreenKeyboardEvents.BeforeCharType> beforeCharType = EventFactory.createArrayBacked(ScreenKeyboardEvents.BeforeCharType.class,
                listeners -> (screen, character) -> {
                    for (ScreenKeyboardEvents.BeforeCharType listener : listeners) listener.beforeCharType(screen, character);
                });
    }
}
