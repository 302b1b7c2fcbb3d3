/*
 * Starts every mining feature in a fixed order. Most features set themselves up through their own
 * static init call, while chat filters go to ChatFilters, container solvers to
 * ContainerSolverManager and the crystals HUD to HudManager. Nothing is stored here.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.features.chat.ChatFilters;
import dev.altevo.skyme.features.mining.corpse.CorpseProfitTracker;
import dev.altevo.skyme.features.mining.fossil.FossilMuncher;
import dev.altevo.skyme.features.mining.fossil.FossilSolver;
import dev.altevo.skyme.features.mining.scatha.ScathaFarming;
import dev.altevo.skyme.features.mining.skyhanni.ShMining;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.container.ContainerSolverManager;

public final class MiningFeatures {
    private MiningFeatures() {}

    public static void init() {
        CrystalsLocationsManager.init();
        SkyblockerNetwork.init();
        DuplicateLobbyAlert.init();
        HudManager.register(new CrystalsHud());
        WishingCompassSolver.init();
        MetalDetector.init();
        ProfessorRobotHelper.init();
        // Adds the Goblin Egg chat listener and a Bazaar price demand that holds only while the
        // option is on and the player is in the Crystal Hollows.
        KingYolkarHelper.init();
        DwarvenLocationsManager.init();
        GlaciteColdOverlay.init();
        ChatFilters.register(new Fetchur());
        ChatFilters.register(new Puzzler());
        ChatFilters.register(new FossilMuncher());
        // CallMismyla takes part twice: a new instance here as a chat filter, and its static init
        // further down.
        ChatFilters.register(new CallMismyla());
        ChatFilters.register(new CommissionCompleteAlert());
        ChatFilters.register(new RedialOnBadSignal());
        ContainerSolverManager.registerSolver(new CommissionHighlight());
        // The fossil solver is registered as its shared INSTANCE, not as a new object like the
        // commission solver above.
        ContainerSolverManager.registerSolver(FossilSolver.INSTANCE);
        CarpetHighlighter.init();
        PickobulusHelper.init();
        CommissionLabels.init();
        CommissionKillGlow.init();
        CommissionBlocksColor.init();
        CommissionRoute.init();
        RedCarpets.init();
        CallMismyla.init();
        PickobulusTimer.init();
        PickobulusBestSpot.init();
        CorpseFinder.init();
        CorpseProfitTracker.init();
        ShMining.init();
        ScathaFarming.init();
    }
}
