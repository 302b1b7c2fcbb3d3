/*
 * Decides, for a sound key, whether it should be silenced because of the slayer quest currently
 * running and the mute options for that slayer.
 */
package dev.altevo.skyme.features.slayer.core;

import dev.altevo.skyme.features.slayer.Slayers;

/**
 * Silences the loud mob sounds of slayer fights while that slayer's quest is on: blaze sounds for the
 * Demonlord, wolf sounds for Sven, spider sounds for the Broodfather (each as configured).
 */
public final class MuteSlayerSounds {
    private MuteSlayerSounds() {
    }

    public static void init() {
    }

    /** Whether the sound {@code soundKey} ("entity.blaze.shoot") should not play. */
    public static boolean shouldMute(String soundKey) {
        // Nothing is muted outside an active quest, so these sounds play normally at all other
        // times.
        if (!Slayers.active() || !SlayerManager.isInSlayerQuest()) return false;
        SlayerManager.SlayerQuest quest = SlayerManager.getSlayerQuest();
        if (quest == null) return false;
        var config = Slayers.config();
        // Matches by key prefix, so every sound of that mob family is covered. Example:
        // "entity.wolf.growl" is muted only during a Sven quest with muteWolfSounds on; any other
        // slayer type mutes nothing.
        return switch (quest.slayerType) {
            case DEMONLORD -> config.blazeSlayer.muteBlazeSounds && soundKey.startsWith("entity.blaze.");
            case SVEN -> config.wolfSlayer.muteWolfSounds && soundKey.startsWith("entity.wolf.");
            case TARANTULA -> config.spiderSlayer.muteSpiderSounds && soundKey.startsWith("entity.spider.");
            default -> false;
        };
    }
}
