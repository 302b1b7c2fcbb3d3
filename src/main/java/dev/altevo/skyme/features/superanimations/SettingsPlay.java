package dev.altevo.skyme.features.superanimations;

import dev.isxander.yacl3.gui.OptionListWidget;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public final class SettingsPlay {
    /** Hard ceiling on a setup's silence before the real screen comes back anyway. */
    private static final int START_TIMEOUT_TICKS = 60;

    private static @Nullable Screen settings;
    /** The settings screen's scroll and group expansion, captured on open and put back on
     *  return: the animation's open/close must leave the stack exactly as found. */
    private static double scroll;
    private static List<Boolean> expanded = List.of();
    private static boolean started;
    private static int waited;
    private static boolean registered;

    private SettingsPlay() {}

    /**
     * True from parking a screen until the tick handler gives it back or drops it.
     */
    public static boolean busy() {
        return settings != null;
    }

    /**
     * Run a test-profile setup with the Settings UI parked behind the scene: the profile
     * calls {@link SuperAnimations#play} inside {@code action}, which queues it and defers
     * this restore to the animation's end. If no animation starts, the screen comes back
     * after the timeout. Does nothing while a setup is parked or an animation is playing.
     */
    public static void run(Runnable action) {
        Minecraft mc = Minecraft.getInstance();
        // Only one parked screen is tracked, so a second setup is refused rather than overwriting
        // the first.
        if (busy() || SuperAnimations.current() != null) {
            return;
        }
        // With no player or no open screen there is nothing to park, so the setup runs directly
        // and no restore is scheduled.
        if (mc.player == null || mc.gui.screen() == null) {
            action.run();
            return;
        }
        // The handler is registered lazily and only once. A second registration would restore
        // twice per tick.
        register();
        // The screen, scroll and group states must be captured before setScreen(null), because
        // afterwards mc.gui.screen() is null.
        settings = mc.gui.screen();
        OptionListWidget list = optionList(settings);
        scroll = list == null ? 0 : list.scrollAmount();
        expanded = list == null ? List.of() : groupStates(list);
        started = false;
        waited = 0;
        mc.gui.setScreen(null);
        action.run();
    }

    private static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(SettingsPlay::tick);
    }

    private static void tick(Minecraft mc) {
        Screen screen = settings;
        if (screen == null) {
            return;
        }
        if (SuperAnimations.current() != null) {
            started = true;
            return;
        }
        // Once an animation has been seen, waited no longer counts, so the screen returns on the
        // first tick after the animation ends.
        if (!started && ++waited < START_TIMEOUT_TICKS) {
            return; // The animation may start a tick late
        }
        // The parked screen is cleared before the checks below. If another screen is open or the
        // player is gone, it is dropped, not reopened later.
        settings = null;
        if (mc.gui.screen() == null && mc.player != null) {
            mc.gui.setScreen(screen);
            OptionListWidget list = optionList(screen);
            if (list == null) {
                return;
            }
            // setScreen re-inits the list and forgets every collapsed group; put the user's
            // expansion back (it was saved when the animation opened), then the scroll: the
            // geometry is identical once the groups match, so the scroll lands where it was.
            int index = 0;
            // The loop walks a copy so that toggling a group cannot disturb the iteration. The
            // index counts group separators only, matching the order saved by groupStates. Groups
            // beyond the saved count keep their default state.
            for (var entry : new ArrayList<>(list.children())) {
                if (entry instanceof OptionListWidget.GroupSeparatorEntry group && index < expanded.size()) {
                    boolean want = expanded.get(index++);
                    if (group.isExpanded() != want) {
                        group.setExpanded(want);
                    }
                }
            }
            list.setScrollAmount(scroll);
        }
    }

    /** Expansion of every group separator, in order. */
    private static List<Boolean> groupStates(OptionListWidget list) {
        List<Boolean> states = new ArrayList<>();
        for (var entry : list.children()) {
            if (entry instanceof OptionListWidget.GroupSeparatorEntry group) {
                states.add(group.isExpanded());
            }
        }
        return states;
    }

    /**
     * Returns the first option list among the screen's children, or null if the screen has none.
     */
    private static @Nullable OptionListWidget optionList(Screen screen) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof OptionListWidget list) {
                return list;
            }
        }
        return null;
    }

    /** Testing: forget the parked screen without restoring it. */
    public static void resetForTesting() {
        settings = null;
    }
}
