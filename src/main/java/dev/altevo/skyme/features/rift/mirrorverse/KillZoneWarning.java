/*
 * Counts down a kill zone warning. onChatMessage records when the leave message arrived and clears
 * the time on the return message. While a time is set, onTick re-adds a title showing the seconds
 * left of a 5-second window. The countdown is cleared when the window runs out, the player leaves
 * the Colosseum or the option is off.
 */
package dev.altevo.skyme.features.rift.mirrorverse;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/** Colosseum kill zone: after the "you left the arena" warning a title counts down until the player is back. */
final class KillZoneWarning {
    static final Pattern LEFT = Pattern.compile("^.*(?:Get back in the arena|You are outside the arena).*$");
    static final Pattern BACK = Pattern.compile("^.*You are back in the arena.*$");
    static final long GRACE_MS = 5000;

    /**
     * −1 means no countdown is running.
     */
    private static long leftAt = -1;
    private static final Title TITLE = new Title(Component.empty());

    private KillZoneWarning() {
    }

    static void onChatMessage(String message) {
        String text = MiscText.removeColor(message);
        if (LEFT.matcher(text).matches()) leftAt = System.currentTimeMillis();
        else if (BACK.matcher(text).matches()) leftAt = -1;
    }

    static void onTick() {
        if (leftAt < 0) return;
        if (!RiftApi.inColosseum() || !RiftMirrorverse.config().colosseum.killZoneWarning) {
            leftAt = -1;
            return;
        }
        // After 1730 ms, left is 3270; 3270 / 100 = 32, then 32 / 10.0 shows "3.2s", truncated to
        // tenths.
        long left = GRACE_MS - (System.currentTimeMillis() - leftAt);
        if (left < 0) {
            leftAt = -1;
            return;
        }
        TITLE.setText(Component.literal("§c§lKILL ZONE! §e" + (left / 100) / 10.0 + "s"));
        // The same Title object is re-added every tick, so its text follows the countdown.
        TitleContainer.addTitle(TITLE, 2);
    }
}
