/*
 * Records Kuudra completions per tier for the current UTC day. Each completion adds one
 * "date:tier" entry to the profile, without duplicates. kuudraTiers removes entries from other
 * days, then sets each shared KuudraTier's flag from what remains.
 */
package dev.altevo.skyme.features.crimson.reputationhelper.kuudra;

import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonProfileStorage;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShDungeonApi;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

/**
 * The five Kuudra tiers and which were completed today, from the "KUUDRA DOWN!" line of a run (with its
 * tier); kept per profile with the (UTC) date.
 */
public final class DailyKuudraBossHelper {
    /**
     * Shared instances: kuudraTiers rewrites their doneToday and returns this same list on every
     * call.
     */
    private static final List<KuudraTier> TIERS = List.of(new KuudraTier("Basic", 1), new KuudraTier("Hot", 2),
            new KuudraTier("Burning", 3), new KuudraTier("Fiery", 4), new KuudraTier("Infernal", 5));

    private DailyKuudraBossHelper() {
    }

    private static String today() {
        return LocalDate.now(ZoneOffset.UTC).toString();
    }

    public static void init() {
        ShDungeonApi.onKuudraComplete(DailyKuudraBossHelper::onComplete);
    }

    /** A run of {@code tier} (1-5) was completed. */
    static void onComplete(int tier) {
        // Tiers are numbered from 1 to match tierNumber, so 0 or 6 is ignored.
        if (tier < 1 || tier > TIERS.size()) return;
        CrimsonProfileStorage.ProfileData data = CrimsonProfileStorage.profileSpecific();
        if (data == null) return;
        // A tier 3 run gives "yyyy-MM-dd:3" in ISO form; a second tier 3 run that day finds the
        // entry already there and stores nothing.
        String entry = today() + ":" + tier;
        if (!data.crimsonIsle.kuudraTiersDone.contains(entry)) {
            data.crimsonIsle.kuudraTiersDone.add(entry);
            CrimsonProfileStorage.markDirty();
        }
    }

    /** The five tiers with today's completions marked. */
    public static List<KuudraTier> kuudraTiers() {
        CrimsonProfileStorage.ProfileData data = CrimsonProfileStorage.profileSpecific();
        String prefix = today() + ":";
        if (data != null) data.crimsonIsle.kuudraTiersDone.removeIf(entry -> !entry.startsWith(prefix));
        // With no profile data every tier reads as not done.
        for (KuudraTier tier : TIERS) tier.doneToday = data != null && data.crimsonIsle.kuudraTiersDone.contains(prefix + tier.tierNumber);
        return TIERS;
    }
}
