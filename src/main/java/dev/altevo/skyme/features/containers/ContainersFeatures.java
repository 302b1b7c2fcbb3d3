/*
 * Startup entry for the container features. It registers one new instance of each menu solver with
 * ContainerSolverManager, covering the terminal, experiment and Croesus solvers. It then runs the
 * static init of the terminal HUD, museum, party finder, leap message and pet check helpers. Each
 * solver is a separate object, so each keeps its own per-menu state. The method is meant to run
 * once; each call adds another set of solver instances.
 */
package dev.altevo.skyme.features.containers;

import dev.altevo.skyme.features.containers.experiment.ChronomatronSolver;
import dev.altevo.skyme.features.containers.experiment.GuardianPetCheck;
import dev.altevo.skyme.features.containers.experiment.SuperpairsSolver;
import dev.altevo.skyme.features.containers.experiment.UltrasequencerSolver;
import dev.altevo.skyme.features.containers.leap.LeapMessage;
import dev.altevo.skyme.features.containers.museum.MuseumItemCache;
import dev.altevo.skyme.features.containers.museum.MuseumManager;
import dev.altevo.skyme.features.containers.partyfinder.PartyMemberStats;
import dev.altevo.skyme.features.containers.terminal.ColorTerminal;
import dev.altevo.skyme.features.containers.terminal.LightsOnTerminal;
import dev.altevo.skyme.features.containers.terminal.OrderTerminal;
import dev.altevo.skyme.features.containers.terminal.SameColorTerminal;
import dev.altevo.skyme.features.containers.terminal.StartsWithTerminal;
import dev.altevo.skyme.features.containers.terminal.TerminalHud;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.container.ContainerSolverManager;

/** Registers the container features: solvers, the terminal HUD, the museum overlay and the party and leap helpers. */
public final class ContainersFeatures {
	private ContainersFeatures() {
	}

	public static void init() {
		ContainerSolverManager.registerSolver(new ColorTerminal());
		ContainerSolverManager.registerSolver(new OrderTerminal());
		ContainerSolverManager.registerSolver(new StartsWithTerminal());
		ContainerSolverManager.registerSolver(new LightsOnTerminal());
		ContainerSolverManager.registerSolver(new SameColorTerminal());
		ContainerSolverManager.registerSolver(new ChronomatronSolver());
		ContainerSolverManager.registerSolver(new SuperpairsSolver());
		ContainerSolverManager.registerSolver(new UltrasequencerSolver());
		// CroesusHelper sits in this package and matches only a menu titled exactly Croesus.
		ContainerSolverManager.registerSolver(new CroesusHelper());

		// The terminal HUD needs two steps: its static init, and a new instance handed to
		// HudManager for drawing.
		TerminalHud.init();
		HudManager.register(new TerminalHud());
		MuseumManager.init();
		MuseumItemCache.init();
		PartyMemberStats.init();
		LeapMessage.init();
		GuardianPetCheck.init();
	}

}
