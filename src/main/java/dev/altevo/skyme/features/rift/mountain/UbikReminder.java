/*
 * Reminds the player when Ubik's Cube can be played again. onChat reads a cooldown from chat and
 * stores its end time in the profile, and opening the cube's menu clears it. lines shows the time
 * left in the HUD, and onSecondPassed sends one chat message once that time has passed.
 * RiftMountainStorage.FAR_FUTURE marks "no reminder pending" throughout, and nothing is stored
 * when there is no profile.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.CombatHud;
import dev.altevo.skyme.features.rift.RiftApi;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/**
 * Ubik's Cube reminder: the cooldown read from the chat after playing ("ROUND ... come back in 2h")
 * or from the "Ubik's Cube" menu is stored per profile; a HUD shows the time left and a chat line
 * tells when it is ready.
 */
final class UbikReminder {
    static final Pattern INVENTORY_PATTERN = Pattern.compile("^Ubik's Cube$");
    /**
     * The time group accepts digits, the unit letters y d h m s, spaces and colons, and excludes a
     * closing period or exclamation mark.
     */
    static final Pattern COOLDOWN_PATTERN = Pattern.compile("^.*(?:come back in|You can play again in|Cooldown:) (?<time>[\\dydhms :]+?)[.!]?$");

    private UbikReminder() {
    }

    static RiftMountainConfig.Mountaintop config() {
        return RiftMountain.config().mountaintop;
    }

    static void init() {
        new RiftMountainHud("rift_ubik", "skyme.rift.hud.ubik", UbikReminder::lines,
                () -> List.of(CombatHud.Line.of("§bUbik's Cube: §a1h 20m")), () -> config().ubikGui,
                RiftApi::inRift, true, 10, 220);
    }

    static long remindTime() {
        RiftMountainStorage.ProfileData profile = RiftMountainStorage.profileSpecific();
        return profile == null ? RiftMountainStorage.FAR_FUTURE : profile.ubikRemindTime;
    }

    static void setRemindTime(long time) {
        RiftMountainStorage.ProfileData profile = RiftMountainStorage.profileSpecific();
        if (profile != null) profile.ubikRemindTime = time;
    }

    static List<CombatHud.Line> lines() {
        long time = remindTime();
        // With no pending reminder nothing is shown; with ubikOnlyWhenReady on, the line appears
        // only once the cube is ready.
        if (time == RiftMountainStorage.FAR_FUTURE) return List.of();
        long left = time - System.currentTimeMillis();
        if (config().ubikOnlyWhenReady && left > 0) return List.of();
        List<CombatHud.Line> lines = new ArrayList<>();
        lines.add(CombatHud.Line.of("§bUbik's Cube: " + (left <= 0 ? "§aReady!" : "§e" + format(left))));
        return lines;
    }

    static String format(long millis) {
        long seconds = millis / 1000;
        long h = seconds / 3600;
        long m = seconds / 60 % 60;
        long s = seconds % 60;
        // Only the two largest units are shown. 4 830 000 ms is 4830 s and gives "1h 20m"; 90 000
        // ms gives "1m 30s"; under a minute gives seconds only.
        return h > 0 ? h + "h " + m + "m" : m > 0 ? m + "m " + s + "s" : s + "s";
    }

    static void onChat(String line) {
        Matcher matcher = COOLDOWN_PATTERN.matcher(line.strip());
        if (!matcher.matches()) return;
        long duration = RiftMountain.getDuration(matcher.group("time").strip());
        // A parsed duration of 0 or less leaves the stored time as it is.
        if (duration > 0) setRemindTime(System.currentTimeMillis() + duration);
    }

    static void onInventoryFullyOpened(String title) {
        // Opening the cube's menu means it can be played now: no reminder until the next cooldown.
        if (INVENTORY_PATTERN.matcher(title).matches()) setRemindTime(RiftMountainStorage.FAR_FUTURE);
    }

    static void onSecondPassed() {
        long time = remindTime();
        if (!config().ubikReminder || time == RiftMountainStorage.FAR_FUTURE || System.currentTimeMillis() < time) return;
        SkyMe.message(Component.literal("§bUbik's Cube is ready to play again!"));
        // Resetting to FAR_FUTURE makes the message fire once per cooldown rather than every
        // second.
        setRemindTime(RiftMountainStorage.FAR_FUTURE);
    }

}
