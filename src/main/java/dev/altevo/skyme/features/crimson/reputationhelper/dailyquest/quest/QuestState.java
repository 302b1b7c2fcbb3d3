/*
 * Stored by constant name in profile data, so renaming a constant drops saved quests on load.
 */
package dev.altevo.skyme.features.crimson.reputationhelper.dailyquest.quest;

/** Where a faction quest stands today. */
public enum QuestState {
    NOT_ACCEPTED, ACCEPTED, READY_TO_COLLECT, COLLECTED
}
