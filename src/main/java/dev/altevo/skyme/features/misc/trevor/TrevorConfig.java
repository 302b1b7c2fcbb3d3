/*
 * Holds the Trevor the Trapper settings with their defaults. `textFormat` lists the tracker lines
 * in display order, and each `TrackerEntry` carries a sample line used as its display text.
 */
package dev.altevo.skyme.features.misc.trevor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TrevorConfig {
    public boolean dataTracker = false;
    public boolean displayType = true;
    /**
     * Copied into an `ArrayList` because `List.of` is immutable and `fillNulls` removes entries
     * from this list in place.
     */
    public List<TrackerEntry> textFormat = new ArrayList<>(defaultTextFormat());
    public boolean solver = true;
    public boolean talbotCircles = true;
    public boolean mobDiedMessage = true;
    public boolean cooldown = true;
    public boolean readyTitle = true;
    public boolean cooldownGui = false;

    public static List<TrackerEntry> defaultTextFormat() {
        // `SELF_KILLING` is the only entry left out of the default order.
        return List.of(TrackerEntry.TITLE, TrackerEntry.QUESTS_STARTED, TrackerEntry.TOTAL_PELTS,
                TrackerEntry.PELTS_PER_HOUR, TrackerEntry.SPACER_1, TrackerEntry.KILLED,
                TrackerEntry.TRACKABLE, TrackerEntry.UNTRACKABLE, TrackerEntry.UNDETECTED,
                TrackerEntry.ENDANGERED, TrackerEntry.ELUSIVE);
    }

    /**
     * Restores the default order when the list is null and drops null entries, so [TITLE, null,
     * KILLED] becomes [TITLE, KILLED]. Returns `this` so calls can be chained.
     */
    public TrevorConfig fillNulls() {
        if (textFormat == null) {
            textFormat = new ArrayList<>(defaultTextFormat());
        }
        textFormat.removeIf(Objects::isNull);
        return this;
    }

    public enum TrackerEntry {
        TITLE("§b§lTrevor Data Tracker"),
        QUESTS_STARTED("§b1,428 §9Quests Started"),
        TOTAL_PELTS("§b11,281 §5Total Pelts Gained"),
        PELTS_PER_HOUR("§b2,448 §5Pelts Per Hour"),
        SPACER_1(""),
        KILLED("§b850 §cKilled Animals"),
        SELF_KILLING("§b153 §cSelf Killing Animals"),
        TRACKABLE("§b788 §fTrackable Animals"),
        UNTRACKABLE("§b239 §aUntrackable Animals"),
        UNDETECTED("§b115 §9Undetected Animals"),
        ENDANGERED("§b73 §5Endangered Animals"),
        ELUSIVE("§b12 §6Elusive Animals");

        private final String displayName;

        TrackerEntry(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            // `SPACER_1` has an empty name, so it is shown as a grey "(empty line)" label rather
            // than as blank text.
            return displayName.isEmpty() ? "§7(empty line)" : displayName;
        }
    }
}
