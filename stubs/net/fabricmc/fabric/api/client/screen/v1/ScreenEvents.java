// Stand-in for Fabric API's screen events (library not available here): init events for every screen, tick/draw/remove events per screen.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.impl.client.screen.ScreenHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Only afterTick is offered per screen here; Fabric API also has a per-screen beforeTick event,
 * which this stub lacks.
 */
public final class ScreenEvents {
    public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class,
            listeners -> (client, screen, scaledWidth, scaledHeight) -> {
                for (BeforeInit listener : listeners) listener.beforeInit(client, screen, scaledWidth, scaledHeight);
            });
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
            listeners -> (client, screen, scaledWidth, scaledHeight) -> {
                for (AfterInit listener : listeners) listener.afterInit(client, screen, scaledWidth, scaledHeight);
            });

    private ScreenEvents() {
    }

    public static Event<Remove> remove(Screen screen) {
        return ScreenHooks.of(screen).remove;
    }

    public static Event<AfterTick> afterTick(Screen screen) {
        return ScreenHooks.of(screen).afterTick;
    }

    public static Event<BeforeExtract> beforeExtract(Screen screen) {
        return ScreenHooks.of(screen).beforeExtract;
    }

    public static Event<AfterExtract> afterExtract(Screen screen) {
        return ScreenHooks.of(screen).afterExtract;
    }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(Screen screen);
    }

    @FunctionalInterface
    public interface AfterTick {
        void afterTick(Screen screen);
    }

    @FunctionalInterface
    public interface BeforeExtract {
        void beforeExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
