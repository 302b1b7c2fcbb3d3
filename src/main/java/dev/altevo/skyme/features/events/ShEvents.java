package dev.altevo.skyme.features.events;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ShEventsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Event timers, SkyHanni-style: dedicated config, own storage file and own feature
 * classes, built on SkyMe's `misc` layer (inventory/menu and text helpers).
 */
public final class ShEvents {

    /**
     * Guards the one-time import per client session, even when the import itself does nothing.
     */
    private static boolean importChecked = false;
    private static int ticks = 0;

    private ShEvents() {
    }

    public static ShEventsConfig config() {
        return SkyMeConfigManager.get().shEvents;
    }

    public static void init() {
        ShEventsStorage.init();
        // Chat routing to all event listeners (overlay messages are skipped).
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay) {
                safe("chat", () -> NewYearCakeReminder.onChat(MiscText.chatMessage(message)));
            }
        });
        // Menu events fire when the player's menu is fully opened.
        MiscInventory.onFullyOpened(inv ->
                safe("menu", () -> NewYearCakeReminder.onInventoryFullyOpened(inv.title)));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The import waits until both a level and a player exist, then runs on that tick only.
            if (!importChecked && client.level != null && client.player != null) {
                importChecked = true;
                ShEventsStorage.importFromSkyHanni(FabricLoader.getInstance().getConfigDir());
            }
            // Every 20th tick, which is about once a second at the normal 20 ticks per second.
            if (++ticks % 20 == 0) {
                safe("second", NewYearCakeReminder::onSecond);
            }
        });
    }

    /** One failing event feature must never disable the others. */
    static void safe(String feature, Runnable task) {
        // Only Exception is caught, so an Error still propagates out of the listener.
        try {
            task.run();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Events " + feature + " failed", e);
        }
    }
}
