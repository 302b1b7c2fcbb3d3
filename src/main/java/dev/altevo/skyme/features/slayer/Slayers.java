/*
 * Shared entry point and helpers for the slayer features. init starts each feature in turn, and
 * the location checks combine the Skyblock active state with the current mode id. area reads the
 * area name from the scoreboard by its marker characters, and addTitleAndPlaySound plays the
 * notification sound only for titles that were accepted. safe wraps feature code so that an
 * exception is logged once per feature name and then swallowed.
 */
package dev.altevo.skyme.features.slayer;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.config.SlayerConfig;
import dev.altevo.skyme.features.slayer.core.MuteSlayerSounds;
import dev.altevo.skyme.features.slayer.core.SlayerManager;
import dev.altevo.skyme.features.slayer.core.SlayerProfiledData;
import dev.altevo.skyme.features.slayer.demonlord.BlazeSlayerClearView;
import dev.altevo.skyme.features.slayer.demonlord.DaggerAlert;
import dev.altevo.skyme.features.slayer.glow.SlayerGlowAdder;
import dev.altevo.skyme.features.slayer.hud.SlayerHud;
import dev.altevo.skyme.features.slayer.rewards.RewardsHighlighter;
import dev.altevo.skyme.features.slayer.skyhanni.ActiveBossTransparency;
import dev.altevo.skyme.features.slayer.skyhanni.BlockNotSpawnable;
import dev.altevo.skyme.features.slayer.skyhanni.LineToSlayerBoss;
import dev.altevo.skyme.features.slayer.skyhanni.SkyHanniSlayerGlowAdder;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerQuestTime;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerSpiderFeatures;
import dev.altevo.skyme.features.slayer.skyhanni.SlayerTimeToKill;
import dev.altevo.skyme.features.slayer.skyhanni.SpiderEggSacHighlighter;
import dev.altevo.skyme.features.slayer.skyhanni.VampireSlayerFeatures;
import dev.altevo.skyme.features.slayer.timer.SlayerTimer;
import dev.altevo.skyme.features.slayer.vampire.EffigyWaypoints;
import dev.altevo.skyme.features.slayer.vampire.HolyIceReminder;
import dev.altevo.skyme.features.slayer.vampire.VampireIndicators;
import dev.altevo.skyme.features.slayer.voidgloom.BeaconHighlighter;
import dev.altevo.skyme.features.slayer.voidgloom.LazerTimer;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Slayers {
    /**
     * Marker characters that precede the area name on a scoreboard line; area() accepts any of the
     * four.
     */
    private static final char AREA = '\ue067';
    private static final char RIFT_AREA = '\ue020';
    private static final char LEGACY_RIFT_AREA = '\u0444';
    private static final char LEGACY_AREA = '\u23e3';
    // Names of features that already failed once, so each failure is logged only once
    private static final Set<String> FAILED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private Slayers() {}

    /**
     * Calls each feature's init once in this order, with profile data and the slayer manager
     * first.
     */
    public static void init() {
        SlayerProfiledData.init();
        SlayerManager.init();
        SlayerTimer.init();
        SlayerHud.init();
        RewardsHighlighter.init();
        BeaconHighlighter.init();
        LazerTimer.init();
        EffigyWaypoints.init();
        SkyHanniSlayerGlowAdder.init();
        SlayerGlowAdder.init();
        BlockNotSpawnable.init();
        SlayerQuestTime.init();
        SlayerTimeToKill.init();
        SpiderEggSacHighlighter.init();
        SlayerSpiderFeatures.init();
        VampireSlayerFeatures.init();
        LineToSlayerBoss.init();
        DaggerAlert.init();
        HolyIceReminder.init();
        VampireIndicators.init();
        BlazeSlayerClearView.init();
        ActiveBossTransparency.init();
        MuteSlayerSounds.init();
    }

    public static boolean isInSpidersDen() {
        // Requires active() as well, so this is false off Skyblock even when the mode string still
        // reads combat_1; the other location checks below follow the same rule.
        return Slayers.active() && SkyblockState.mode().equals("combat_1");
    }

    public static SlayerConfig config() {
        return SkyMeConfigManager.get().slayer;
    }

    public static boolean active() {
        return SkyblockState.isOnSkyblock() && SkyblockState.skyblockFeaturesActive();
    }

    public static boolean isInTheEnd() {
        return Slayers.active() && SkyblockState.mode().equals("combat_3");
    }

    public static boolean isInCrimson() {
        return Slayers.active() && SkyblockState.mode().equals("crimson_isle");
    }

    public static boolean isInTheRift() {
        return Slayers.active() && SkyblockState.mode().equals("rift");
    }

    public static boolean isInHub() {
        return Slayers.active() && SkyblockState.mode().equals("hub");
    }

    public static boolean isInPark() {
        return Slayers.active() && SkyblockState.mode().equals("foraging_1");
    }

    /**
     * Scans scoreboard lines top to bottom and uses the first line that contains any marker.
     */
    public static String area() {
        for (String line : SkyblockState.scoreboard()) {
            if (!(line.indexOf(AREA) >= 0) && !(line.indexOf(RIFT_AREA) >= 0) && !(line.indexOf(LEGACY_AREA) >= 0) && !(line.indexOf(LEGACY_RIFT_AREA) >= 0)) continue;
            // Trims, removes every marker, and trims again so the space after a marker goes too; a
            // line of a marker, a space and Village gives Village.
            return line.strip()
                    .replace(String.valueOf(AREA), "")
                    .replace(String.valueOf(RIFT_AREA), "")
                    .replace(String.valueOf(LEGACY_AREA), "")
                    .replace(String.valueOf(LEGACY_RIFT_AREA), "")
                    .strip();
        }

        // Returned when no line carries a marker, including an empty scoreboard.
        return "Unknown";
    }

    public static boolean addTitleAndPlaySound(Title title) {
        // The sound plays only when the container accepts the title, and the result tells the
        // caller whether it was shown.
        if (TitleContainer.addTitle(title)) {
            TitleContainer.playNotificationSound();
            return true;
        }
        return false;
    }

    /**
     * Catches Exception but not Error. Feature names are shared keys: the riding and tick handlers
     * both use lazer timer, so after either fails once, later failures in both go unlogged.
     */
    public static void safe(String name, Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            // add returns true only the first time a name fails, and the concurrent set keeps that
            // true for just one caller.
            if (FAILED.add(name)) {
                SkyMe.LOGGER.error("[SkyMe] Slayer feature '{}' failed (further errors are not logged)", name, e);
            }
        }
    }
}
