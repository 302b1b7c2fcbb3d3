/*
 * Pairs a miniboss name, whose uppercase form is matched in chat, with a flag that
 * DailyMiniBossHelper refreshes.
 */
package dev.altevo.skyme.features.crimson.reputationhelper.miniboss;

/** One Crimson Isle miniboss and whether it was killed today. */
public final class CrimsonMiniBoss {
    public final String displayName;
    public boolean doneToday;

    public CrimsonMiniBoss(String displayName) {
        this.displayName = displayName;
    }
}
