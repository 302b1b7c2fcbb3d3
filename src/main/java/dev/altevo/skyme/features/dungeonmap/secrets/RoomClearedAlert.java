/*
 * Plays a "room cleared" title and sound the moment the secret count for the current room reaches
 * its maximum. Each call compares the new count with the one remembered from the last call for the
 * same room, and the threshold test is a pure predicate that tests can reach.
 */
package dev.altevo.skyme.features.dungeonmap.secrets;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeons.secrets.DungeonManager;
import dev.altevo.skyme.features.dungeons.secrets.Room;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

public final class RoomClearedAlert {
    /**
     * The room is compared by identity; together with the count it is the only state kept between
     * calls.
     */
    private static @Nullable Object lastRoom = null;
    private static int lastSecrets = -1;

    private RoomClearedAlert() {}

    public static void onSecrets(int secrets, int maxSecrets) {
        if (secrets < 0) return;
        Room room = DungeonManager.getCurrentRoom();
        // A room change resets the previous count to -1, so entering a room that is already full
        // never alerts.
        int previousSecrets = room == lastRoom ? lastSecrets : -1;
        lastRoom = room;
        // State is updated before the config check, so turning the alert on mid-room does not fire
        // on stale counts.
        lastSecrets = secrets;
        if (!shouldAlert(previousSecrets, secrets, maxSecrets)) return;
        if (!SkyMeConfigManager.get().dungeonMap.secretsDisplay.roomClearedAlert) return;

        SkyMeSounds.play(SkyMeSound.ROOM_CLEARED, () ->
                TitleContainer.addTitleAndPlaySound(
                        new Title("skyme.dungeonmap.roomCleared", ChatFormatting.GREEN), 30));
    }

    /** The pure predicate: crossing from below {@code maxSecrets} to meeting it. */
    static boolean shouldAlert(int previousSecrets, int secrets, int maxSecrets) {
        // Example with max 5: previous 4 and now 5 alerts; previous 5 and now 6 does not; previous
        // -1 does not; max 0 never does.
        return maxSecrets > 0 && secrets >= maxSecrets && previousSecrets >= 0 && previousSecrets < maxSecrets;
    }

    public static boolean shouldAlertForTesting(int previousSecrets, int secrets, int maxSecrets) {
        return shouldAlert(previousSecrets, secrets, maxSecrets);
    }
}
