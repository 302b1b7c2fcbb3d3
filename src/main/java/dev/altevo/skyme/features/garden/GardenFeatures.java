/*
 * Wires up the Garden features at startup. init first runs a one-time import of settings from
 * Skyblocker's JSON config, then starts the Garden and greenhouse helpers and registers their
 * container solvers. The import reads the file from the loader's config directory and passes the
 * parsed object to the Garden config. It then sets a flag and saves, so later starts skip it,
 * whether the file was missing, imported or failed.
 */
package dev.altevo.skyme.features.garden;

import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.garden.greenhouse.DnaAnalyzerSolver;
import dev.altevo.skyme.features.garden.greenhouse.GreenhouseHelpers;
import dev.altevo.skyme.features.garden.greenhouse.GreenhousePaste;
import dev.altevo.skyme.features.garden.visitor.VisitorHelper;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.container.ContainerSolverManager;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Garden helper features: registers the Garden renderers, solvers and helpers.
 */
public final class GardenFeatures {
	private GardenFeatures() {}

	public static void init() {
		importOnce();
		GardenGlowAdder.init();
		VacuumCache.init();
		VacuumPestTracers.init();
		ContainerSolverManager.registerSolver(StereoHarmonyHelper.INSTANCE);
		GardenPlots.init();
		VisitorHelper.initialize();

		// Greenhouse: DNA analyzer solver + diagnostic helpers.
		GreenhousePaste.init();
		ContainerSolverManager.registerSolver(DnaAnalyzerSolver.INSTANCE);
		ContainerSolverManager.registerSolver(GreenhouseHelpers.CropDiagnostics.INSTANCE);
		GreenhouseHelpers.init();
	}

	public static GardenConfig config() {
		return SkyMeConfigManager.get().garden;
	}

	/** True when Skyblock features are active and the player is in the Garden. */
	public static boolean isInGarden() {
		// Every check must pass, and the mode match is exact and case-sensitive.
		return SkyblockState.skyblockFeaturesActive()
				&& SkyblockState.isOnSkyblock()
				&& SkyblockState.mode().equals("garden");
	}

	/** One-time import of Garden settings from Skyblocker's {@code skyblocker.json}, if present. */
	private static void importOnce() {
		GardenConfig config = config();
		// The persisted flag is what keeps the import to a single run.
		if (config.importedFromSkyblocker) return;
		Path path = FabricLoader.getInstance().getConfigDir().resolve("skyblocker.json");
		if (Files.isRegularFile(path)) {
			try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
				config.importFromSkyblocker(JsonParser.parseReader(reader).getAsJsonObject());
				SkyMe.LOGGER.info("[SkyMe] Imported Garden helper settings from Skyblocker");
			} catch (Exception e) {
				SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker's Garden helper settings", e);
			}
		}
		// This is reached on success, failure or a missing file, so the import is never retried.
		config.importedFromSkyblocker = true;
		SkyMeConfigManager.save();
	}
}
