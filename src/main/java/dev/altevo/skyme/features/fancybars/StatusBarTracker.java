/*
 * Parses the action-bar text into Resource records held in static fields, which FancyStatusBars
 * reads each frame. init hooks both normal and cancelled game messages and passes only overlay
 * ones to update. Each value keeps its last reading until a later action bar matches its pattern
 * again. Experience is instead read live from the player.
 */
package dev.altevo.skyme.features.fancybars;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Reads health, mana and defence from the SkyBlock action bar ("1,234/1,500❤  250❈ Defense
 * 300/400✎ Mana"), and experience from the player.
 */
public final class StatusBarTracker {
    /** A value and its maximum; overflow is what goes past the maximum (absorption, overflow mana). */
    public record Resource(int value, int max, int overflow) {
        public float fill() {
            // Clamped to 1 so overflow never draws past the bar end; a max of zero or less gives
            // an empty bar.
            return max <= 0 ? 0 : Math.min(1F, value / (float) max);
        }
    }

    /**
     * Matches "1,234/1,500❤", with an optional "+healing" part ending in a block glyph.
     */
    private static final Pattern HEALTH = Pattern.compile("(?<value>[\\d,]+)/(?<max>[\\d,]+)❤(?<extra>\\+(?<healing>[\\d,]+)[▆▅▄▃▂▁])?");
    /**
     * Matches either "300/400✎ Mana", where the overflow group is null, or "300/400✎ 50ʬ", where
     * the last number is the overflow.
     */
    private static final Pattern MANA = Pattern.compile("(?<value>[\\d,]+)/(?<max>[\\d,]+)✎ (?:Mana|(?<overflow>[\\d,]+)ʬ)");
    private static final Pattern DEFENSE = Pattern.compile("(?<value>[\\d,]+)❈ Defense");

    private static Resource health = new Resource(0, 0, 0);
    private static Resource mana = new Resource(0, 0, 0);
    private static Resource defense = new Resource(0, 0, 0);
    /** The last action bar had no mana (an ability message took its place): the last mana seen stands in. */
    private static boolean manaEstimated;

    private StatusBarTracker() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay) {
                update(message);
            }
        });
        // An action bar another feature hides still carries the values.
        ClientReceiveMessageEvents.GAME_CANCELED.register((message, overlay) -> {
            if (overlay) {
                update(message);
            }
        });
    }

    /** Takes the values out of an action-bar line. */
    public static void update(Component actionBar) {
        // Formatting codes are stripped so the patterns see plain text.
        String text = ChatFormatting.stripFormatting(actionBar.getString());
        Matcher matcher = HEALTH.matcher(text);
        if (matcher.find()) {
            int value = number(matcher.group("value"));
            int max = number(matcher.group("max"));
            // Health above max counts as overflow: 1,600/1,500 gives overflow 100.
            health = new Resource(value, max, Math.max(0, value - max));
        }
        matcher = MANA.matcher(text);
        // When mana is missing, it is flagged as estimated and the old value is kept.
        manaEstimated = !matcher.find();
        if (!manaEstimated) {
            String overflow = matcher.group("overflow");
            mana = new Resource(number(matcher.group("value")), number(matcher.group("max")), overflow == null ? 0 : number(overflow));
        }
        matcher = DEFENSE.matcher(text);
        if (matcher.find()) {
            // With max set to value + 100, the fill is value / (value + 100): 300 defence fills
            // 0.75 of the bar.
            int value = number(matcher.group("value"));
            // Defence has no maximum; the bar shows the share of damage it takes off.
            defense = new Resource(value, value + 100, 0);
        }
    }

    private static int number(String text) {
        // Thousands separators are dropped before parsing.
        return Integer.parseInt(text.replace(",", ""));
    }

    public static Resource getHealth() {
        return health;
    }

    public static Resource getMana() {
        return mana;
    }

    public static boolean isManaEstimated() {
        return manaEstimated;
    }

    public static Resource getDefense() {
        return defense;
    }

    /** Experience level and progress (per mille) from the player. */
    public static Resource getExperience() {
        var player = Minecraft.getInstance().player;
        // Without a player, the bar is empty but keeps the same 1000 max.
        return player == null ? new Resource(0, 1000, 0)
                : new Resource(Math.round(player.experienceProgress * 1000), 1000, player.experienceLevel);
    }
}
