/*
 * Holds one daily quest; the name is fixed, while the state is changed in place when chat reports
 * it complete.
 */
package dev.altevo.skyme.features.crimson.reputationhelper.dailyquest.quest;

/** One daily faction quest: its name and state. */
public final class Quest {
    public final String displayName;
    public QuestState state;

    public Quest(String displayName, QuestState state) {
        this.displayName = displayName;
        this.state = state;
    }
}
