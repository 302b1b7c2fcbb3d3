/*
 * Shows the Rift time left. onActionBar parses the action bar into seconds and raises maxSeconds
 * to the highest value seen. lines formats both for the HUD, which stays hidden while seconds is
 * negative. onTick clears seconds outside the Rift, and onWorldChange clears both values.
 * formatNametag rewrites second counts of a minute or more in nametags into minutes and seconds.
 */
package dev.altevo.skyme.features.rift.everywhere;

import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.hud.HudElement;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Rift time left, read from the action bar ("14m 5sф Left"), with the highest time seen as the maximum. */
public final class RiftTimer {
    /**
     * Both parts are optional, so the bare suffix also matches; onActionBar rejects that case.
     * Example: "14m 5sф Left" gives m = 14 and s = 5.
     */
    static final Pattern TIME_LEFT = Pattern.compile("(?:(?<m>\\d+)m ?)?(?:(?<s>\\d+)s)?ф Left");
    static final Pattern NAMETAG_SECONDS = Pattern.compile("(?<s>\\d+)sф");

    /**
     * -1 means unknown, which keeps the HUD hidden.
     */
    private static int seconds = -1;
    /**
     * A maximum seen, not a fixed cap: any higher reading raises it.
     */
    private static int maxSeconds = -1;

    private RiftTimer() {
    }

    static RiftEverywhereConfig.Timer config() {
        return RiftEverywhere.config().timer;
    }

    static HudElement createHud() {
        return new RiftLinesHud("rift_timer", "skyme.rift.hud.timer", () -> config().enabled,
                () -> RiftApi.inRift() && seconds >= 0, RiftTimer::lines,
                List.of("§eRift Timer: §a12m 30s§7/§a15m 0s"), 10, 60);
    }

    static List<String> lines() {
        if (seconds < 0 || !RiftApi.inRift()) return List.of();
        StringBuilder line = new StringBuilder("§eRift Timer: §a").append(format(seconds));
        if (config().maxTime && maxSeconds > 0) line.append("§7/§a").append(format(maxSeconds));
        // Integer percent. Example: 845 of 900 seconds gives 84500 / 900 = 93.
        if (config().percentage && maxSeconds > 0) line.append(" §7(").append(seconds * 100 / maxSeconds).append("%)");
        return List.of(line.toString());
    }

    static String format(int totalSeconds) {
        int m = totalSeconds / 60;
        int s = totalSeconds % 60;
        // Examples: format(845) is "14m 5s", format(45) is "45s" and format(120) is "2m 0s".
        return m > 0 ? m + "m " + s + "s" : s + "s";
    }

    static void onActionBar(String line) {
        if (!RiftApi.inRift()) return;
        Matcher matcher = TIME_LEFT.matcher(MiscText.removeColor(line));
        if (!matcher.find() || matcher.group("m") == null && matcher.group("s") == null) return;
        int m = matcher.group("m") == null ? 0 : Integer.parseInt(matcher.group("m"));
        int s = matcher.group("s") == null ? 0 : Integer.parseInt(matcher.group("s"));
        // Example: 14m 5s gives 14 × 60 + 5 = 845.
        seconds = m * 60 + s;
        maxSeconds = Math.max(maxSeconds, seconds);
    }

    static void onTick(Minecraft client) {
        if (!RiftApi.inRift()) seconds = -1;
    }

    static void onWorldChange() {
        seconds = -1;
        maxSeconds = -1;
    }

    /** Rewrites "125sф" in a nametag as "2m 5sф". */
    static Component formatNametag(Component name) {
        if (!config().nametag || !RiftApi.inRift()) return name;
        String text = name.getString();
        Matcher matcher = NAMETAG_SECONDS.matcher(text);
        if (!matcher.find()) return name;
        int value = Integer.parseInt(matcher.group("s"));
        // Under a minute, format would return the same text, so the component is left as it is.
        if (value < 60) return name;
        // Only the first match is replaced. The result is one literal that keeps only the outer
        // style of the original component.
        return Component.literal(matcher.replaceFirst(format(value) + "ф")).withStyle(name.getStyle());
    }
}
