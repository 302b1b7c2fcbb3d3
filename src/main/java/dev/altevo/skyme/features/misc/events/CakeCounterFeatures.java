/*
 * Counts Century Cakes and Cake Souls from chat into the profile's cake counter data and reports
 * the gains on rejoining SkyBlock. onChat updates the stored counts. tick watches the transition
 * on and off SkyBlock and, depending on the tracking mode, snapshots the counts as the reference
 * on leaving or on joining. report compares the counts at join time with that reference, so
 * nothing is reported until a reference has been taken in this session.
 */
package dev.altevo.skyme.features.misc.events;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;

import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Cake counter: Century Cakes eaten and Cake Souls found, counted from chat per profile. A found
 * soul can raise an alert, and on joining SkyBlock the counts gained since the player last left
 * (or last joined) are reported as set in the offline stats options.
 */
public final class CakeCounterFeatures {
    /**
     * Matched against the whole trimmed line, so any buff text between "gain" and "for 48 hours"
     * counts as one cake.
     */
    private static final Pattern CAKE_EATEN = Pattern.compile("Yum! You gain .+ for 48 hours!");
    /**
     * The "SOUL! " prefix is optional, and anything may follow the sentence.
     */
    private static final Pattern SOUL_FOUND = Pattern.compile("(?:SOUL! )?You found a Cake Soul!.*");

    /** Counts at the reference point of the offline report, or -1 before there is one. */
    private static int referenceCakes = -1;
    private static int referenceSouls = -1;
    private static boolean onSkyblock = false;

    private CakeCounterFeatures() {}

    static void onChat(String message) {
        var data = MiscEventsStorage.profileSpecific();
        if (data == null) return;
        var counts = data.cakeCounterData;
        String trimmed = message.trim();
        if (CAKE_EATEN.matcher(trimmed).matches()) {
            // A negative stored count is treated as zero before adding, so -1 becomes 1.
            counts.cakesEaten = Math.max(0, counts.cakesEaten) + 1;
            MiscEventsStorage.markDirty();
        } else if (SOUL_FOUND.matcher(trimmed).matches()) {
            counts.soulsFound++;
            MiscEventsStorage.markDirty();
            if (MiscEvents.config().cakeCounter.soulFoundAlert) {
                TitleContainer.addTitle(new Title(Component.literal("§dCake Soul found!")), 40);
                MiscEvents.playPling();
            }
        }
    }

    /** Notices joining and leaving SkyBlock for the offline report. */
    static void tick(Minecraft client) {
        boolean now = SkyblockState.isOnSkyblock() && client.player != null;
        if (now == onSkyblock) return;
        var data = MiscEventsStorage.profileSpecific();
        // Joining without profile data leaves onSkyblock false, so the join is noticed again on a
        // later tick once the data exists.
        if (data == null && now) return;
        onSkyblock = now;
        // Leaving without data updates the flag but takes no snapshot.
        if (data == null) return;
        var config = MiscEvents.config().cakeCounter;
        var counts = data.cakeCounterData;
        if (now) {
            // The report runs before a since-last-joined snapshot, so it compares against the
            // previous reference, not the one about to be taken.
            report(config.offlineStatsMode, counts.cakesEaten, counts.soulsFound);
            if (config.offlineTrackingMode == MiscEventsConfig.OfflineTrackingMode.SINCE_LAST_JOINED) {
                referenceCakes = counts.cakesEaten;
                referenceSouls = counts.soulsFound;
            }
        } else if (config.offlineTrackingMode == MiscEventsConfig.OfflineTrackingMode.SINCE_LAST_LEFT) {
            referenceCakes = counts.cakesEaten;
            referenceSouls = counts.soulsFound;
        }
    }

    private static void report(MiscEventsConfig.OfflineStatsMode mode, int cakes, int souls) {
        // -1 means no reference yet, so the first join in a session reports nothing.
        if (mode == MiscEventsConfig.OfflineStatsMode.DISABLED || referenceCakes < 0) return;
        // Clamped at zero so a lower count never shows a negative gain; 10 now against 12
        // referenced shows +0.
        int newCakes = Math.max(0, cakes - referenceCakes);
        int newSouls = Math.max(0, souls - referenceSouls);
        StringBuilder text = new StringBuilder("§dCake Counter:");
        if (mode != MiscEventsConfig.OfflineStatsMode.SOULS_ONLY) text.append(" §f+").append(newCakes).append(" §7cakes");
        if (mode != MiscEventsConfig.OfflineStatsMode.CAKES_ONLY) text.append(" §f+").append(newSouls).append(" §7souls");
        SkyMe.message(Component.literal(text.toString()));
    }
}
