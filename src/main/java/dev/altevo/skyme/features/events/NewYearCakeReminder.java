/*
 * Tracks whether this SkyBlock year's New Year Cake was claimed and reminds the player while it
 * was not. onChat and onInventoryFullyOpened record a claim through markCollected. onSecond,
 * called each second, checks the config, the SkyBlock state, the sidebar date and the stored year
 * before throttling the message.
 */
package dev.altevo.skyme.features.events;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/**
 * New Year Cake: during the New Year celebration (the last three days of Late Winter on the sidebar)
 * the player is reminded every 5 minutes to claim the year's cake from the Baker, until chat or the
 * Baker's menu shows it was claimed this SkyBlock year (kept per player in the events storage).
 */
final class NewYearCakeReminder {
    /** SkyBlock year 1 began at this time; a year lasts 124 real hours. */
    static final long SKYBLOCK_EPOCH_MS = 1_560_275_700_000L;
    static final long YEAR_MS = 124L * 60 * 60 * 1000;
    static final long REMIND_EVERY_MS = 5 * 60 * 1000;
    static final Pattern CLAIMED = Pattern.compile("^You claimed (?:a|the) New Year Cake.*$");
    static final Pattern NEW_YEAR_DAY = Pattern.compile("^\\s*Late Winter (?:29th|30th|31st).*$");

    /**
     * Starts at 0, so the first check during a celebration messages at once. Being static, it is
     * shared for the whole session.
     */
    private static long lastReminder = 0;

    private NewYearCakeReminder() {
    }

    static int currentYear() {
        // Integer division counts whole years passed, then adds one: 2.5 years after the epoch
        // gives year 3.
        return (int) ((System.currentTimeMillis() - SKYBLOCK_EPOCH_MS) / YEAR_MS) + 1;
    }

    static boolean celebrationActive() {
        for (String line : SkyblockState.scoreboard()) {
            if (NEW_YEAR_DAY.matcher(MiscText.removeColor(line)).matches()) return true;
        }
        return false;
    }

    static void markCollected() {
        ShEventsStorage.PlayerData player = ShEventsStorage.player();
        // Without player data, nothing is stored.
        if (player == null) return;
        player.winter.cakeCollectedYear = currentYear();
        ShEventsStorage.markDirty();
    }

    static boolean collected() {
        ShEventsStorage.PlayerData player = ShEventsStorage.player();
        // A stored year at or past the current one counts as claimed. A new year makes an old
        // claim stale without clearing it.
        return player != null && player.winter.cakeCollectedYear >= currentYear();
    }

    static void onChat(String message) {
        if (CLAIMED.matcher(MiscText.removeColor(message).strip()).matches()) markCollected();
    }

    /** The Baker's menu while the cake is already in the bag counts as claimed. */
    static void onInventoryFullyOpened(String title) {
        if (title.contains("New Year Cake") && celebrationActive()) markCollected();
    }

    static void onSecond() {
        if (!ShEvents.config().winter.newYearCakeReminder || !SkyblockState.skyblockFeaturesActive()) return;
        if (!celebrationActive() || collected()) return;
        long now = System.currentTimeMillis();
        // Limits the reminder to at most one message per 5 minutes.
        if (now - lastReminder < REMIND_EVERY_MS) return;
        lastReminder = now;
        SkyMe.message(Component.literal("§bReminder: claim your §dNew Year Cake §bfrom the Baker!"));
    }
}
