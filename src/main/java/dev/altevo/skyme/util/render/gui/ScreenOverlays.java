/*
 * Keeps overlay callbacks for each screen and draws them once per frame, either early through
 * beforeTooltip or, as a fallback, from the screen's Fabric after-extract event. register builds a
 * State tied to the screen's current event and hooks a single fallback listener onto it.
 * beforeTooltip sets the drawn flag so that fallback skips the frame. The map holds its keys
 * weakly, so entries go once a screen is otherwise unreachable.
 */
package dev.altevo.skyme.util.render.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenOverlays {
    private static final Map<Screen, State> STATES = new WeakHashMap<>();

    private ScreenOverlays() {
    }

    public static void register(Screen screen, ScreenEvents.AfterExtract callback) {
        Event<ScreenEvents.AfterExtract> event = ScreenEvents.afterExtract(screen);
        State state = STATES.get(screen);
        // A fresh State replaces the old one when the screen now returns a different event object,
        // dropping callbacks registered against the old one.
        if (state == null || state.fabricEvent != event) {
            State newState = new State(event);
            state = newState;
            STATES.put(screen, newState);
            // Fallback: draw after the screen unless the overlays were already drawn before tooltips this frame.
            newState.fabricEvent.register((currentScreen, extractor, mouseX, mouseY, tickDelta) -> {
                if (!newState.drawn) {
                    extract(newState, currentScreen, extractor, mouseX, mouseY, tickDelta);
                }
                // Cleared every frame so the next frame starts undrawn.
                newState.drawn = false;
            });
        }
        state.listeners.add(callback);
    }

    public static void beforeTooltip(Screen screen, GuiGraphicsExtractor extractor, int mouseX, int mouseY, float tickDelta) {
        State state = STATES.get(screen);
        // Does nothing for screens with no State or a stale one.
        if (state == null || state.fabricEvent != ScreenEvents.afterExtract(screen)) {
            return;
        }

        state.drawn = true;
        extract(state, screen, extractor, mouseX, mouseY, tickDelta);
    }

    private static void extract(State state, Screen screen, GuiGraphicsExtractor extractor, int mouseX, int mouseY, float tickDelta) {
        // Iterates a copy so callbacks registering more callbacks mid-draw don't disturb the loop.
        for (ScreenEvents.AfterExtract listener : List.copyOf(state.listeners)) {
            listener.afterExtract(screen, extractor, mouseX, mouseY, tickDelta);
        }
    }

    private static final class State {
        final Event<ScreenEvents.AfterExtract> fabricEvent;
        final List<ScreenEvents.AfterExtract> listeners = new ArrayList<>();
        boolean drawn;

        State(Event<ScreenEvents.AfterExtract> fabricEvent) {
            this.fabricEvent = fabricEvent;
        }
    }
}
