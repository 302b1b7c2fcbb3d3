/*
 * Builds one boss bar for your own living slayer boss. prepareSafely checks the config and the
 * fight, and prepare reuses a single LerpingBossEvent, naming it after the boss tag and setting
 * its fill from parseHealth. The static fields tie the bar to one fight: a new BossFight object
 * replaces the event and restarts the maximum. Progress is therefore the current tag health over
 * the highest health seen since that fight began.
 */
package dev.altevo.skyme.features.slayer.hud;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

import org.jspecify.annotations.Nullable;

/**
 * A boss bar for your own slayer boss: its name and the health its name tag shows, as a share of the
 * most health the tag showed in this fight.
 */
public final class SlayerBossBar {
    /**
     * Captures digits with dots or commas, then an optional k/m/b suffix in either case, directly
     * before the heart.
     */
    private static final Pattern HEALTH = Pattern.compile("([\\d.,]+)([kKmMbB]?)❤");

    private static @Nullable LerpingBossEvent event;
    private static SlayerManager.@Nullable BossFight shownFight;
    /**
     * Highest parsed health for shownFight; it starts at the first reading of each fight.
     */
    private static double maxHealth;

    private SlayerBossBar() {
    }

    public static boolean isEnabled() {
        return Slayers.config().displayBossbar && Slayers.active();
    }

    public static boolean hasBoss() {
        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        return fight != null && fight.playerBoss && fight.boss.isAlive();
    }

    /** The bar to draw this frame, or null to leave the vanilla bars alone; never throws. */
    public static @Nullable LerpingBossEvent prepareSafely() {
        try {
            return isEnabled() && hasBoss() ? prepare() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static LerpingBossEvent prepare() {
        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        String tag = fight.armorStand.getName().getString();
        double health = parseHealth(tag);
        // Compared by identity, so any new BossFight object from SlayerManager gets a new bar with
        // a new random UUID.
        if (fight != shownFight || event == null) {
            shownFight = fight;
            maxHealth = health;
            event = new LerpingBossEvent(UUID.randomUUID(), Component.literal(""), 1.0F, BossEvent.BossBarColor.RED,
                    BossEvent.BossBarOverlay.PROGRESS, false, false, false);
        }
        // Example: the max is 1,200,000 and the tag now reads 300k, so progress is 300,000 /
        // 1,200,000 = 0.25. An unparseable tag gives -1, which never raises the max.
        maxHealth = Math.max(maxHealth, health);
        event.setName(fight.armorStand.getName());
        // If no reading has ever been above 0, the bar stays full rather than dividing by zero or
        // by a negative max.
        event.setProgress(maxHealth > 0 ? (float) Math.clamp(health / maxHealth, 0.0, 1.0) : 1.0F);
        return event;
    }

    /** The health a tag shows ("1.2M❤" is 1,200,000), or -1 when it shows none. */
    public static double parseHealth(String tag) {
        Matcher matcher = HEALTH.matcher(tag);
        double value = -1;
        // Every match is parsed and the last valid one wins; a number that fails to parse is
        // skipped and the previous value is kept.
        while (matcher.find()) {
            try {
                value = Double.parseDouble(matcher.group(1).replace(",", ""));
            } catch (NumberFormatException e) {
                continue;
            }
            // Example: "4.5k❤" gives 4.5 × 1,000 = 4,500; with no suffix the number is used as it
            // stands.
            value *= switch (matcher.group(2).toLowerCase()) {
                case "k" -> 1_000;
                case "m" -> 1_000_000;
                case "b" -> 1_000_000_000;
                default -> 1;
            };
        }
        return value;
    }
}
