// Stand-in for the game's GUI holder (game not available here): keeps the open screen, the HUD, the toasts and the loading overlay; setScreen runs the new screen's init and removed() on the old one.
package net.minecraft.client.gui;

import net.fabricmc.fabric.impl.client.screen.ScreenHooks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud;
    private final ToastManager toastManager = new ToastManager();
    private @Nullable Screen screen;
    private @Nullable Overlay overlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public @Nullable Screen screen() {
        return screen;
    }

    public void setScreen(@Nullable Screen screen) {
        Screen old = this.screen;
        if (old != null && old != screen) {
            old.removed();
            ScreenHooks.removed(old);
        }
        this.screen = screen;
        if (screen != null) {
            int width = minecraft.getWindow().getGuiScaledWidth();
            int height = minecraft.getWindow().getGuiScaledHeight();
            ScreenHooks.beforeInit(minecraft, screen, width, height);
            screen.init(width, height);
            ScreenHooks.afterInit(minecraft, screen, width, height);
        }
    }

    public @Nullable Overlay overlay() {
        return overlay;
    }

    public void setOverlay(@Nullable Overlay overlay) {
        this.overlay = overlay;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    /** One client tick of the GUI: the HUD, the toasts, and the open screen. */
    public void tick() {
        hud.tick();
        if (screen != null) screen.tick();
    }
}
