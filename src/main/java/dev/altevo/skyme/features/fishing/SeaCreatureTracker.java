/*
 * Warns about the player's own living sea creatures, which it reads from SeaCreatureDetection's
 * live map, filtered by the isOwn flag. Age is measured from each creature's spawnTime, and
 * getTimerText turns the oldest age into the time left on the configured timer length. A tick
 * handler raises each title once: timerWarned is only re-armed when no own creature is left, while
 * capWarned is also re-armed whenever the count drops below CAP.
 */
package dev.altevo.skyme.features.fishing;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.skyhanni.SeaCreatureDetection;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;

import it.unimi.dsi.fastutil.objects.ObjectFloatPair;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * The player's own living sea creatures: how many, how old the oldest is (against the despawn timer
 * length), with a title when the oldest is about to despawn and when the cap is reached.
 */
public final class SeaCreatureTracker {
    /**
     * Own-creature count at which the cap title fires.
     */
    static final int CAP = 10;
    /**
     * Seconds left at or below which the timer text turns red and the despawn title fires.
     */
    static final int WARN_SECONDS = 30;

    private static boolean timerWarned = false;
    private static boolean capWarned = false;
    private static boolean initialized = false;

    private SeaCreatureTracker() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SeaCreatureDetection.init();
        ClientTickEvents.END_CLIENT_TICK.register(client -> onTick());
    }

    public static int seaCreatureCount() {
        return (int) SeaCreatureDetection.seaCreatures().stream().filter(creature -> creature.isOwn).count();
    }

    public static boolean isCreaturesAlive() {
        return seaCreatureCount() > 0;
    }

    /** Age in seconds of the player's oldest living sea creature, 0 with none. */
    public static long getOldestSeaCreatureAge() {
        long now = System.currentTimeMillis();
        long oldest = 0;
        for (var creature : SeaCreatureDetection.seaCreatures()) {
            // Whole seconds, rounded down, for the creature detected longest ago; creatures
            // belonging to other players are skipped.
            if (creature.isOwn) oldest = Math.max(oldest, (now - creature.spawnTime) / 1000);
        }
        return oldest;
    }

    /** "Xm Ys" left before the despawn timer ends, with the percentage of the timer left. */
    public static ObjectFloatPair<Component> getTimerText(long ageSeconds) {
        int length = SkyMeConfigManager.get().fishing.timerLength;
        // Clamped at 0, and the percentage uses the clamped value. For example, a length of 300
        // and an age of 100 gives 200 left, "3m 20s" and about 66.7%; an age of 280 gives "20s" in
        // red and about 6.7%. A length of zero or less gives 0%.
        long left = Math.max(0, length - ageSeconds);
        float percent = length <= 0 ? 0 : left * 100f / length;
        String text = left >= 60 ? left / 60 + "m " + left % 60 + "s" : left + "s";
        ChatFormatting colour = left <= WARN_SECONDS ? ChatFormatting.RED : ChatFormatting.WHITE;
        return ObjectFloatPair.of(Component.literal(text).withStyle(colour), percent);
    }

    private static void onTick() {
        var config = SkyMeConfigManager.get().fishing;
        // Computed before the alive check; when nothing is alive the oldest age is 0, so left
        // equals the full timer length.
        long left = config.timerLength - getOldestSeaCreatureAge();
        // With no own creatures, both flags re-arm, so the next batch can trigger each title
        // again.
        if (!isCreaturesAlive()) {
            timerWarned = false;
            capWarned = false;
            return;
        }
        if (config.seaCreatureTimerNotification && left <= WARN_SECONDS && !timerWarned) {
            timerWarned = true;
            TitleContainer.addTitle(new Title(Component.literal("Sea creatures despawn soon!").withStyle(ChatFormatting.RED)), 60);
        }
        int count = seaCreatureCount();
        if (config.seaCreatureCapNotification && count >= CAP && !capWarned) {
            capWarned = true;
            TitleContainer.addTitle(new Title(Component.literal("Sea creature cap reached!").withStyle(ChatFormatting.RED)), 60);
        } else if (count < CAP) {
            capWarned = false;
        }
    }
}
