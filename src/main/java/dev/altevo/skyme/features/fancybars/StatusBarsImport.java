/*
 * Copies Skyblocker's Fancy Bars settings and status bar layout from the shared config folder into
 * SkyMe's status bar config and layout file. runOnce checks an imported flag, calls run, then sets
 * the flag and saves. run reads skyblocker.json down to uiAndVisuals.bars and passes it to
 * applySettings, then copies the layout file if it parses as a JSON object. Small helpers turn
 * absent, malformed or mistyped JSON into null or the existing value, so no step throws for bad
 * input.
 */
package dev.altevo.skyme.features.fancybars;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * One-time import of Skyblocker's Fancy Bars settings and status bar layout into
 * SkyMe's own files.
 */
public final class StatusBarsImport {
	private StatusBarsImport() {
	}

	/** Run against the real config folder, once. */
	public static void runOnce() {
		StatusBarsConfig config = FancyStatusBars.config();

		if (config.importedFromSkyblocker)
			return;

		run(FabricLoader.getInstance().getConfigDir(), config, FancyStatusBars.file());

		// The flag is set even when run hit an error, because run catches its own exceptions, so a
		// failed import is not retried on later starts.
		config.importedFromSkyblocker = true;
		SkyMeConfigManager.save();
	}

	/**
	 * Import from {@code configDir}. The config is mutated in memory only; saving is
	 * the caller's job.
	 */
	public static void run(Path configDir, StatusBarsConfig config, Path layoutTarget) {
		try {
			// object passes null through, so a missing file, missing uiAndVisuals or missing bars
			// all end as a null bars rather than an exception.
			JsonObject bars = object(object(read(configDir.resolve("skyblocker.json")), "uiAndVisuals"),
					"bars");

			if (bars != null)
				applySettings(bars, config);
		} catch (Exception e) {
			SkyMe.LOGGER.warn("[SkyMe] Could not import the Skyblocker Fancy Bars settings", e);
		}

		// A separate try block means a failure while applying settings does not stop the layout
		// copy.
		try {
			Path skyblockerLayout = configDir.resolve("skyblocker").resolve("status_bars.json");

			// read serves only to check that the source parses as a JSON object. An existing
			// target is never overwritten, so a layout SkyMe already has is kept.
			if (read(skyblockerLayout) != null && !Files.exists(layoutTarget)) {
				Files.createDirectories(layoutTarget.getParent());
				Files.copy(skyblockerLayout, layoutTarget);
			}
		} catch (Exception e) {
			SkyMe.LOGGER.warn("[SkyMe] Could not import the Skyblocker status bar layout", e);
		}

		SkyMe.LOGGER.info("[SkyMe] Imported Fancy Bars settings from Skyblocker");
	}

	/**
	 * Apply a parsed Skyblocker {@code bars} block. Missing fields and unknown enum
	 * names are left at their existing values.
	 */
	public static void applySettings(JsonObject bars, StatusBarsConfig config) {
		config.enableVanillaStyleManaBar = bool(bars, "enableVanillaStyleManaBar", config.enableVanillaStyleManaBar);
		config.useHungerBarSprites = bool(bars, "useHungerBarSprites", config.useHungerBarSprites);
		config.hasSeenVitalityAtLeastOnce = bool(bars, "hasSeenVitalityAtLeastOnce", config.hasSeenVitalityAtLeastOnce);

		config.intelligenceDisplay = enumValue(bars, "intelligenceDisplay", StatusBarsConfig.IntelligenceDisplay.class,
				config.intelligenceDisplay);

		JsonObject positions = object(bars, "barPositions");

		if (positions != null) {
			// The nested object is mutated in place, so config.barPositions must be non-null when
			// positions are present.
			StatusBarsConfig.LegacyBarPositions legacy = config.barPositions;
			legacy.healthBarPosition = enumValue(positions, "healthBarPosition", StatusBarsConfig.LegacyBarPosition.class, legacy.healthBarPosition);
			legacy.manaBarPosition = enumValue(positions, "manaBarPosition", StatusBarsConfig.LegacyBarPosition.class, legacy.manaBarPosition);
			legacy.defenceBarPosition = enumValue(positions, "defenceBarPosition", StatusBarsConfig.LegacyBarPosition.class, legacy.defenceBarPosition);
			legacy.experienceBarPosition = enumValue(positions, "experienceBarPosition", StatusBarsConfig.LegacyBarPosition.class, legacy.experienceBarPosition);
		}
	}

	/** Parse a JSON file into an object, or {@code null} if it is absent, unreadable or not an object. */
	private static @Nullable JsonObject read(Path file) {
		if (!Files.isRegularFile(file))
			return null;

		try {
			JsonElement parsed = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
			return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
		} catch (Exception e) {
			SkyMe.LOGGER.warn("[SkyMe] Could not read {}", file, e);
			return null;
		}
	}

	private static @Nullable JsonObject object(@Nullable JsonObject parent, String key) {
		if (parent == null)
			return null;

		JsonElement element = parent.get(key);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}

	private static boolean bool(JsonObject object, String key, boolean fallback) {
		JsonElement element = object.get(key);
		// Any primitive is accepted. Gson parses non-boolean primitives from their string form, so
		// the string "true" counts as true.
		return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
	}

	private static <E extends Enum<E>> E enumValue(JsonObject object, String key, Class<E> type, E fallback) {
		JsonElement element = object.get(key);

		if (element == null || !element.isJsonPrimitive())
			return fallback;

		try {
			// Stored names are matched case-insensitively against the uppercase constants. The
			// fixed English locale keeps letters such as "i" mapping to "I" whatever the default
			// locale is.
			return Enum.valueOf(type, element.getAsString().toUpperCase(Locale.ENGLISH));
		} catch (IllegalArgumentException e) {
			// An unknown name keeps the current value instead of failing the import.
			return fallback;
		}
	}
}
