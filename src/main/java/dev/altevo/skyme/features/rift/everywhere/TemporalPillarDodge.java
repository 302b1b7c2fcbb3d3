package dev.altevo.skyme.features.rift.everywhere;

import dev.altevo.skyme.features.combat.mobs.SkyblockMobs;
import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.graph.IslandGraphs;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes navigation around Temporal Pillar mobs inside the Rift by disabling the island
 * graph nodes near each tracked pillar and refreshing navigation.
 */
public final class TemporalPillarDodge {
    static final String REASON = "Temporal Pillar";

    /**
     * Holds each tracked pillar from spawn to despawn; removal relies on the despawned mob being
     * equal to the added one.
     */
    private static final List<SkyblockMobs.Mob> TEMPORAL_PILLARS = new ArrayList<>();
    private static int ticks = 0;

    private TemporalPillarDodge() {
    }

    static void init() {
        SkyblockMobs.onSpawn(mob -> {
            // The mob name must equal REASON exactly, the same string used to tag disabled nodes.
            if (mob.name.equals(REASON)) TEMPORAL_PILLARS.add(mob);
        });
        SkyblockMobs.onDespawn(mob -> {
            if (mob.name.equals(REASON)) TEMPORAL_PILLARS.remove(mob);
        });
    }

    /** Called every client tick; throttles work to once per second. */
    static void onTick() {
        // The counter advances even outside the Rift, so this runs on every 20th tick, about once
        // per second.
        if (++ticks % 20 != 0) return;
        if (!RiftApi.inRift()) return;
        onSecondPassed();
    }

    static void onSecondPassed() {
        if (!RiftEverywhere.config().temporalPillarDodge) {
            // Feature disabled: clear anything this feature previously disabled so it doesn't
            // leave the nav stuck avoiding pillars after toggling off. Only undo our own nodes
            // (never enable other features' reasons).
            if (REASON.equals(IslandGraphs.disabledNodesReason())) {
                IslandGraphs.enableAllNodes();
            }
            return;
        }

        // Each second, re-enable-all then, if a pillar is still alive, re-disable.
        if (IslandGraphs.disabledNodesReason() != null) {
            // Every disabled node is re-enabled, so pillars that moved or despawned free their old
            // area.
            IslandGraphs.enableAllNodes();
            // With no pillars left, refresh so navigation uses the re-enabled nodes.
            if (TEMPORAL_PILLARS.isEmpty()) IslandGraphs.refreshNavigation(true);
        }

        if (TEMPORAL_PILLARS.isEmpty()) return;

        // Nothing to disable without a loaded island graph.
        if (IslandGraphs.currentIslandGraph() == null) return;

        for (var mob : TEMPORAL_PILLARS) {
            // Nodes within 7 blocks of each pillar are disabled, all tagged with the same reason.
            IslandGraphs.disableNodes(REASON, mob.baseEntity.position(), 7.0);
        }
        // Refreshes once, after all pillars are applied.
        IslandGraphs.refreshNavigation(true);
    }

    /** For tests: how many pillars are currently tracked. */
    public static int pillarsForTesting() {
        return TEMPORAL_PILLARS.size();
    }
}
