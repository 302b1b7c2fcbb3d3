/*
 * onWidget is registered on the Reputation tab widget and reads its lines. The first line must be
 * the faction header; the first later line that holds a number is stored as that faction's points
 * in the profile data, which is then marked dirty for saving.
 */
package dev.altevo.skyme.features.crimson.reputationhelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The player's faction and reputation as the tab list's Reputation widget shows them ("Mage
 * Reputation:" then the points); the points are kept per profile.
 */
public final class CrimsonIsleReputationApi {
    private static final Pattern HEADER = Pattern.compile("\\s*(?<faction>Barbarian|Mage) Reputation:.*");
    private static final Pattern POINTS = Pattern.compile("\\s*(?<points>[\\d,]+)(?: Reputation)?\\s*");
    /**
     * Set every time a header is seen, even when no points line follows.
     */
    private static @Nullable FactionType factionType;

    private CrimsonIsleReputationApi() {
    }

    public static void init() {
        CrimsonTabWidgets.REPUTATION.onUpdate(CrimsonIsleReputationApi::onWidget);
    }

    static void onWidget(List<String> lines) {
        if (lines.isEmpty()) return;
        Matcher header = HEADER.matcher(lines.getFirst());
        if (!header.matches()) return;
        factionType = FactionType.fromName(header.group("faction"));
        for (String line : lines.subList(1, lines.size())) {
            Matcher points = POINTS.matcher(line);
            // Lines before the points line are skipped; if fromName gave null, every line is
            // skipped.
            if (!points.matches() || factionType == null) continue;
            CrimsonProfileStorage.ProfileData data = CrimsonProfileStorage.profileSpecific();
            if (data != null) {
                // Thousands separators are removed, e.g. "12,345" stores 12345 under the enum
                // constant's name.
                data.crimsonIsle.reputation.put(factionType.name(), Integer.parseInt(points.group("points").replace(",", "")));
                CrimsonProfileStorage.markDirty();
            }
            // Only the first points line is used. Without profile data it still ends the loop, but
            // nothing is stored.
            return;
        }
    }

    /** The player's faction, once the Reputation widget was seen; null before. */
    public static @Nullable FactionType factionType() {
        return factionType;
    }
}
