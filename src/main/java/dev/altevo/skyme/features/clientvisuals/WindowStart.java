/*
 * Hooks the client-started event once. If the startMaximized setting is on and the skyme-test mod
 * isn't loaded, it maximizes the game window through GLFW. A fullscreen window is first switched
 * back to windowed, and the options are updated and saved so the next launch also starts windowed.
 * Any runtime exception along the way is logged as a warning instead of propagating into client
 * startup.
 */
package dev.altevo.skyme.features.clientvisuals;

import com.mojang.blaze3d.platform.Window;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Opens the window maximized.
 *
 * <p>Done just after the client has started. No-op when disabled and under the test harness.
 */
public final class WindowStart {

    private WindowStart() {}

    /** Register the one-shot. */
    public static void init() {
        ClientLifecycleEvents.CLIENT_STARTED.register(WindowStart::onStarted);
    }

    private static void onStarted(Minecraft minecraft) {
        if (!SkyMeConfigManager.get().general.startMaximized || FabricLoader.getInstance().isModLoaded("skyme-test")) {
            return;
        }

        try {
            Window window = minecraft.getWindow();
            // Leave fullscreen first, and persist that in the options.
            if (window.isFullscreen()) {
                window.toggleFullScreen();
                minecraft.options.fullscreen().set(false);
                minecraft.options.save();
            }
            GLFW.glfwMaximizeWindow(window.handle());
        } catch (RuntimeException e) {
            SkyMe.LOGGER.warn("[SkyMe] Couldn't maximize the window", e);
        }
    }
}
