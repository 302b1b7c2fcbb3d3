// Stand-in for the game's open-link confirmation (game not available here): asks before opening a link; no browser is opened here; either answer returns to the last screen.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import java.net.URI;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private final String url;

    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(callback, Component.translatable(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"), Component.literal(url));
        this.url = url;
    }

    public static void confirmLinkNow(Screen lastScreen, String url) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(new ConfirmLinkScreen(open -> minecraft.gui.setScreen(lastScreen), url, true));
    }

    public static void confirmLinkNow(Screen lastScreen, URI uri) {
        confirmLinkNow(lastScreen, uri.toString());
    }
}
