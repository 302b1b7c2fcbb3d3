/*
 * Routes the client's screen, action bar and render state access through static helpers. Only
 * screen() accepts a null client; the others dereference it directly.
 */
package dev.altevo.skyme.features.waypointer.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.network.chat.Component;

/** The few client calls Waypointer makes, in one place. */
public final class MinecraftCompat {
    private MinecraftCompat() {}

    /** The open screen, or null. */
    public static Screen screen(Minecraft client) {
        // A null client gives null instead of throwing.
        return client == null ? null : client.gui.screen();
    }

    public static void setScreen(Minecraft client, Screen screen) {
        client.gui.setScreen(screen);
    }

    /** Shows a message in the action bar. */
    public static void setOverlayMessage(Minecraft client, Component message, boolean animateColor) {
        // The message and the animateColor choice are handed to the HUD unchanged.
        client.gui.hud.setOverlayMessage(message, animateColor);
    }

    public static GameRenderState gameRenderState(GameRenderer renderer) {
        return renderer.gameRenderState();
    }
}
