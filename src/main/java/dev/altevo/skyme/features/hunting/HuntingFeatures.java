/*
 * Registers the hunting features at once: the hunting box solver, then glow adders, floor drops
 * and the safari shard checklist.
 */
package dev.altevo.skyme.features.hunting;

import dev.altevo.skyme.features.hunting.safari.SafariShardChecklist;
import dev.altevo.skyme.util.container.ContainerSolverManager;

public final class HuntingFeatures {
    private HuntingFeatures() {
    }

    public static void init() {
        ContainerSolverManager.registerSolver(new HuntingBoxHelper());
        HuntingGlowAdders.init();
        FloorDrops.init();
        SafariShardChecklist.init();
    }
}
