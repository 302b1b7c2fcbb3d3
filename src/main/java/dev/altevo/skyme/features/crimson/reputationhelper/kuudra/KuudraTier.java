/*
 * Holds one tier's name and number, with a flag that DailyKuudraBossHelper.kuudraTiers rewrites on
 * each call.
 */
package dev.altevo.skyme.features.crimson.reputationhelper.kuudra;

/** One Kuudra tier (1 Basic to 5 Infernal) and whether it was completed today. */
public final class KuudraTier {
    public final String name;
    public final int tierNumber;
    public boolean doneToday;

    public KuudraTier(String name, int tierNumber) {
        this.name = name;
        this.tierNumber = tierNumber;
    }
}
