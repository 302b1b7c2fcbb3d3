/*
 * Starts the foraging features by calling each one's init hook in turn and registering the tuner
 * solver with the shared container solver manager.
 */
package dev.altevo.skyme.features.foraging;

import dev.altevo.skyme.util.container.ContainerSolverManager;

public final class ForagingFeatures {
    /**
     * Static-only holder, so it is never instantiated.
     */
    private ForagingFeatures() {}

    public static void init() {
        LushlilacHighlighter.initClass();
        SeaLumiesHighlighter.initClass();
        RubyVeilshroomHighlighter.initClass();
        HoneyhiveHighlighter.initClass();
        TerracottaPuzzle.init();
        DesertTemplePuzzle.init();
        SweepOverlay.init();
        ContainerSolverManager.registerSolver(TunerSolver.INSTANCE);
        WhispersPerHotfPerk.init();
    }
}
