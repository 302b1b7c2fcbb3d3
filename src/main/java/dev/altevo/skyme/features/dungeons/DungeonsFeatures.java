/*
 * Starts the dungeon feature set by calling each feature's static init in one fixed sequence, from
 * shared rendering and dungeon state (world render, utilities, tab list, world events, and the
 * dungeon, player and score managers) through to individual alerts, solvers, map layers, HUDs and
 * trackers. This class holds no state of its own and returns nothing.
 */
package dev.altevo.skyme.features.dungeons;

import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.features.dungeons.device.BossFeatures;
import dev.altevo.skyme.features.dungeons.f7.BreakerDisplay;
import dev.altevo.skyme.features.dungeons.f7.GoldorWaypoints;
import dev.altevo.skyme.features.dungeons.f7.MageBeam;
import dev.altevo.skyme.features.dungeons.f7.TermTracker;
import dev.altevo.skyme.features.dungeons.f7.TerminalTimes;
import dev.altevo.skyme.features.dungeons.f7.TickTimers;
import dev.altevo.skyme.features.dungeons.gambling.ChestOpeningAnimation;
import dev.altevo.skyme.features.dungeons.glow.DungeonGlowAdder;
import dev.altevo.skyme.features.dungeons.hud.DungeonHuds;
import dev.altevo.skyme.features.dungeons.hud.FragDropLog;
import dev.altevo.skyme.features.dungeons.livid.LividSolver;
import dev.altevo.skyme.features.dungeons.map.DungeonMapLabels;
import dev.altevo.skyme.features.dungeons.map.DungeonMapTexture;
import dev.altevo.skyme.features.dungeons.prerun.PreRunCheck;
import dev.altevo.skyme.features.dungeons.puzzle.BlazeAndTeleportMaze;
import dev.altevo.skyme.features.dungeons.puzzle.ThreeWeirdos;
import dev.altevo.skyme.features.dungeons.recap.DeathRecap;
import dev.altevo.skyme.features.dungeons.score.DungeonScore;
import dev.altevo.skyme.features.dungeons.secrets.ClickedBlocks;
import dev.altevo.skyme.features.dungeons.secrets.DoorRoute;
import dev.altevo.skyme.features.dungeons.secrets.DungeonManager;
import dev.altevo.skyme.features.dungeons.secrets.DungeonPlayerManager;
import dev.altevo.skyme.features.dungeons.secrets.PlayerSecretsTracker;
import dev.altevo.skyme.features.dungeons.secrets.SecretChime;
import dev.altevo.skyme.features.dungeons.secrets.custom.CustomDungeonWaypoints;
import dev.altevo.skyme.features.dungeons.secrets.routes.SecretRoutes;
import dev.altevo.skyme.features.dungeons.termsim.TerminalSimulator;
import dev.altevo.skyme.util.render.WorldRender;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class DungeonsFeatures {
    private DungeonsFeatures() {
    }

    /**
     * Call this once at startup: the alert inits register a client tick or chat listener on every
     * call, so a second call would register duplicates and fire each alert twice.
     */
    public static void init() {
        WorldRender.init();
        DungeonsUtil.init();
        DungeonsTabList.init();
        DungeonsWorldEvents.init();
        DungeonManager.init();
        DungeonPlayerManager.init();
        DungeonScore.init();
        // Both alerts are set up after DungeonsUtil, DungeonPlayerManager and DungeonScore, the
        // classes their listeners query for dungeon membership, config, tab-list players and
        // whether the run has started.
        KeyObtainedAlert.init();
        // Its tick listener acts only on every tenth tick and only before the run starts, and it
        // clears its remembered alert once the player is out of dungeons.
        ClassDuplicateAlert.init();
        DungeonMapTexture.init();
        DungeonMapLabels.init();
        ThreeWeirdos.init();
        BlazeAndTeleportMaze.init();
        BossFeatures.init();
        LividSolver.init();
        DungeonGlowAdder.init();
        DungeonHuds.init();
        RareRoomAlert.init();
        TickTimers.init();
        TerminalTimes.init();
        TermTracker.init();
        GoldorWaypoints.init();
        TerminalSimulator.init();
        MageBeam.init();
        BreakerDisplay.init();
        SecretChime.init();
        ClickedBlocks.init();
        DoorRoute.init();
        CustomDungeonWaypoints.init();
        SecretRoutes.init();
        PlayerSecretsTracker.init();
        DeathRecap.init();
        PreRunCheck.init();
        FragDropLog.init();
        ChestOpeningAnimation.init();
    }
}
