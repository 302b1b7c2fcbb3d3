/*
 * onMessage arms the timer by storing in fireAt the time DELAY_MS after the trigger line. onTick,
 * running every client tick, turns the remaining time into the text of the single reused TITLE. A
 * fireAt of 0 means idle. The timer is dropped when the option is off, when the player leaves
 * dungeons, or one second after reaching zero.
 */
package dev.altevo.skyme.features.helpers.islands.professor;

import dev.altevo.skyme.features.helpers.islands.IslandHelpers;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;

/**
 * Floor 3 Professor: when he reveals his guardians' weakness a 5 s countdown is shown, ending with
 * "Fire Freeze now!" — the moment to use the Fire Freeze Staff.
 */
public final class FireFreezeStaffTimer {
    static final String TRIGGER = "[BOSS] The Professor: Oh? You found my Guardians' one weakness?";
    static final long DELAY_MS = 5000;

    private static final Title TITLE = new Title(Component.empty());
    /**
     * An absolute time in milliseconds, with 0 as the idle marker that onTick checks first. A
     * repeated trigger line restarts the countdown from five seconds.
     */
    private static long fireAt = 0;

    private FireFreezeStaffTimer() {
    }

    public static void init() {
        // GAME_CANCELED too: the boss line is hidden by the chat filters by default.
        ClientReceiveMessageEvents.GAME.register(FireFreezeStaffTimer::onMessage);
        ClientReceiveMessageEvents.GAME_CANCELED.register(FireFreezeStaffTimer::onMessage);
        ClientTickEvents.END_CLIENT_TICK.register(client -> onTick());
    }

    private static void onMessage(Component message, boolean overlay) {
        // Only an exact match, after colour removal and trimming, arms the timer.
        if (!overlay && MiscText.removeColor(message.getString()).strip().equals(TRIGGER)) fireAt = System.currentTimeMillis() + DELAY_MS;
    }

    static void onTick() {
        if (fireAt == 0) return;
        // Also cancels a running countdown as soon as the option is turned off or the player
        // leaves dungeons.
        if (!IslandHelpers.config().theProfessor.fireFreezeStaffTimer || !IslandHelpers.isInDungeons()) {
            fireAt = 0;
            return;
        }
        long left = fireAt - System.currentTimeMillis();
        // The "now" text stays up for one more second past zero, and then the timer stops.
        if (left <= -1000) {
            fireAt = 0;
            return;
        }
        // Tenths are truncated, not rounded: 4,370 ms left gives 43 / 10.0 = "4.3s", and 50 ms
        // left gives "0.0s".
        TITLE.setText(Component.literal(left > 0 ? "§bFire Freeze in §e" + (left / 100) / 10.0 + "s" : "§b§lFire Freeze now!"));
        TitleContainer.addTitle(TITLE, 2);
    }
}
