/*
 * Copies HUD settings from the Skyblocker mod's files in the Fabric config directory into SkyMe's
 * island HUD config. The settings are widget placements, styling flags, non-default scales and
 * powder tracker options. Each of the two package-private entry points is guarded by its own flag.
 * Each one parses the JSON, hands the root object to a public apply method, then sets its flag and
 * saves. Every apply method walks the "configs" object, keyed by Skyblocker location id, and turns
 * a widget's "position" object into a Rule. It reads every other value through the null-tolerant
 * object, string and bool helpers.
 */
package dev.altevo.skyme.features.islandhud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.IslandHudConfig;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.FishingHudLocation;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

public final class IslandHudImport {
	private IslandHudImport() {
	}

	// imports Skyblocker's HUD widget placements and powder tracker options, once
	static void importFromSkyblocker() {
		IslandHudConfig config = IslandHuds.config();
		if (config.importedFromSkyblocker) {
			return;
		}

		Path configDir = FabricLoader.getInstance().getConfigDir();

		Path widgetsPath = configDir.resolve("skyblocker").resolve("hud_widgets.json");
		if (Files.isRegularFile(widgetsPath)) {
			try (Reader reader = Files.newBufferedReader(widgetsPath, StandardCharsets.UTF_8)) {
				// The HUD override map passed here is the shared one from the main config, so
				// scale overrides land next to any existing HUD positions.
				applyHudWidgets(JsonParser.parseReader(reader).getAsJsonObject(), config, SkyMeConfigManager.get().hud);
				SkyMe.LOGGER.info("[SkyMe] Imported the island HUD widget placements from Skyblocker");
			} catch (Exception e) {
				SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker's HUD widgets", e);
			}
		}

		Path mainConfigPath = configDir.resolve("skyblocker.json");
		if (Files.isRegularFile(mainConfigPath)) {
			try (Reader reader = Files.newBufferedReader(mainConfigPath, StandardCharsets.UTF_8)) {
				applySkyblockerConfig(JsonParser.parseReader(reader).getAsJsonObject(), config);
			} catch (Exception e) {
				SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker's powder tracker options", e);
			}
		}

		// The flag is set even when neither file exists or both failed to parse, so a later call
		// returns at once instead of retrying.
		config.importedFromSkyblocker = true;
		SkyMeConfigManager.save();
	}

	// imports just the End HUD placement, once
	static void importEndHudOnce() {
		// This uses a flag separate from importFromSkyblocker, so the End HUD import runs once on
		// its own terms. applyHudWidgets never reads the hud_end widget.
		IslandHudConfig config = IslandHuds.config();
		if (config.importedEndHudFromSkyblocker) {
			return;
		}

		Path widgetsPath = FabricLoader.getInstance().getConfigDir().resolve("skyblocker").resolve("hud_widgets.json");
		if (Files.isRegularFile(widgetsPath)) {
			try (Reader reader = Files.newBufferedReader(widgetsPath, StandardCharsets.UTF_8)) {
				applyEndHud(JsonParser.parseReader(reader).getAsJsonObject(), config, SkyMeConfigManager.get().hud);
				SkyMe.LOGGER.info("[SkyMe] Imported the End HUD placement from Skyblocker");
			} catch (Exception e) {
				SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker's End HUD placement", e);
			}
		}

		config.importedEndHudFromSkyblocker = true;
		SkyMeConfigManager.save();
	}

	// hud_widgets.json configs are keyed by location id
	public static void applyEndHud(JsonObject root, IslandHudConfig config, Map<String, SkyMeConfig.HudPosition> hudOverrides) {
		JsonObject configs = object(root, "configs");
		if (configs == null) {
			return;
		}

		// first tracks whether any location carried a hud_end widget. The End widget's islands and
		// rules are replaced only then, so a file without one leaves the current End settings
		// untouched.
		IslandHudConfig.Widget end = config.endHud;
		boolean first = true;
		for (Map.Entry<String, JsonElement> entry : configs.entrySet()) {
			String biome = entry.getKey();
			FishingHudLocation location = FishingHudLocation.from(biome);
			// object returns null for a null parent, so this chain collapses to null when the
			// entry isn't an object or lacks hud.widgets.
			JsonObject widgets = object(object(entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : null, "hud"), "widgets");
			// Unlike applyHudWidgets, a location whose id maps to UNKNOWN is dropped entirely
			// here, placement included.
			if (widgets == null || location == FishingHudLocation.UNKNOWN || !(widgets.get("hud_end") instanceof JsonObject endWidget)) {
				continue;
			}

			if (first) {
				end.enabled = true;
				end.islands = new ArrayList<>();
				end.rules = new LinkedHashMap<>();
				first = false;
			}
			if (!end.islands.contains(location)) {
				end.islands.add(location);
			}

			// key this placement by the Skyblocker location id
			IslandHudConfig.Rule rule = rule(object(endWidget, "position"));
			if (rule != null) {
				end.rules.put(biome, rule);
			}

			JsonObject endConfig = object(endWidget, "config");
			if (endConfig != null) {
				// The style flags and opacity are single values shared by all locations, so the
				// last location in file order wins. If two locations give draw_border true and
				// then false, the result is false.
				end.drawBorder = bool(endConfig, "draw_border", end.drawBorder);
				end.drawTitle = bool(endConfig, "draw_title", end.drawTitle);
				end.roundedCorners = bool(endConfig, "rounded_corners", end.roundedCorners);
				if (endConfig.get("background_opacity") instanceof JsonElement background && background.isJsonPrimitive()) {
					end.backgroundOpacity = background.getAsFloat();
				}
				// only a non-default scale is kept, per location
				if (endConfig.get("scale") instanceof JsonElement scale && scale.isJsonPrimitive() && scale.getAsFloat() != 1.0F) {
					// A scale of 1.5 under location id X is stored under the key hud_end@X, while
					// a scale of exactly 1.0 adds nothing.
					hudOverrides.put("hud_end@" + biome, new SkyMeConfig.HudPosition(-1, -1, scale.getAsFloat()));
				}
				config.end.showZealotKills = bool(endConfig, "zealot_kills", config.end.showZealotKills);
				config.end.showProtectorLocation = bool(endConfig, "protector_location", config.end.showProtectorLocation);
			}
		}
		if (!first) {
			// The sort by natural ordering runs only when the island list was rebuilt above.
			end.islands.sort(null);
		}
	}

	public static void applySkyblockerConfig(JsonObject root, IslandHudConfig config) {
		// If mining.crystalHollows is absent or isn't an object, the config is left unchanged.
		JsonObject crystalHollows = object(object(root, "mining"), "crystalHollows");
		if (crystalHollows == null) {
			return;
		}

		if (crystalHollows.get("countNaturalChestsInTracker") instanceof JsonElement counts && counts.isJsonPrimitive()) {
			config.countNaturalChestsInTracker = counts.getAsBoolean();
		}
		// When present as an array, the filter replaces the old list wholesale. Elements that are
		// not primitives are dropped, and numbers are kept as their text.
		if (crystalHollows.get("powderTrackerFilter") instanceof JsonArray filter) {
			config.powderTrackerFilter = new ArrayList<>();
			for (JsonElement element : filter) {
				if (element.isJsonPrimitive()) {
					config.powderTrackerFilter.add(element.getAsString());
				}
			}
		}
	}

	public static void applyHudWidgets(JsonObject root, IslandHudConfig config, Map<String, SkyMeConfig.HudPosition> hudOverrides) {
		JsonObject configs = object(root, "configs");
		if (configs == null) {
			return;
		}

		// This maps Skyblocker widget ids to SkyMe widgets in a fixed order. Each listed widget is
		// cleared first, so after the import it shows only on the locations the file names, plus
		// the powder islands for the tracker.
		Map<String, IslandHudConfig.Widget> widgets = new LinkedHashMap<>();
		widgets.put("commissions", config.commissions);
		widgets.put("powders", config.powders);
		widgets.put("powder_mining_tracker", config.powderMiningTracker);
		widgets.put("hud_farming", config.farmingHud);
		widgets.put("hud_lasso", config.lassoHud);
		widgets.put("hud_treeprogress", config.treeProgress);
		widgets.put("sweep_details", config.sweepDetails);
		for (IslandHudConfig.Widget widget : widgets.values()) {
			widget.islands = new ArrayList<>();
			widget.rules = new LinkedHashMap<>();
		}
		// placements of widgets SkyMe doesn't render, keyed by location then widget
		config.otherWidgetRules = new LinkedHashMap<>();

		for (Map.Entry<String, JsonElement> entry : configs.entrySet()) {
			String biome = entry.getKey();
			FishingHudLocation location = FishingHudLocation.from(biome);
			JsonObject biomeHud = object(object(entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : null, "hud"), "widgets");
			if (biomeHud == null) {
				continue;
			}
			for (Map.Entry<String, JsonElement> widgetEntry : biomeHud.entrySet()) {
				if (!(widgetEntry.getValue() instanceof JsonObject widgetJson)) {
					continue;
				}
				IslandHudConfig.Rule rule = rule(object(widgetJson, "position"));
				IslandHudConfig.Widget widget = widgets.get(widgetEntry.getKey());
				// Widgets with no SkyMe counterpart are recorded before the UNKNOWN check, so
				// their placements are kept under the raw location id even when that id isn't
				// recognised.
				if (widget == null) {
					if (rule != null) {
						config.otherWidgetRules.computeIfAbsent(biome, k -> new LinkedHashMap<>()).put(widgetEntry.getKey(), rule);
					}
					continue;
				}
				// Known widgets need a recognised location, because their island list holds
				// FishingHudLocation values.
				if (location == FishingHudLocation.UNKNOWN) {
					continue;
				}
				if (!widget.islands.contains(location)) {
					widget.islands.add(location);
				}
				// record this location's placement
				if (rule != null) {
					widget.rules.put(biome, rule);
				}
				JsonObject widgetConfig = object(widgetJson, "config");
				if (widgetConfig != null) {
					// As with the End HUD, these style values are per widget and not per location,
					// so the last location read overrides earlier ones.
					widget.drawBorder = bool(widgetConfig, "draw_border", widget.drawBorder);
					widget.drawTitle = bool(widgetConfig, "draw_title", widget.drawTitle);
					widget.roundedCorners = bool(widgetConfig, "rounded_corners", widget.roundedCorners);
					widget.hideIfMissing = bool(widgetConfig, "hide_if_missing", widget.hideIfMissing);
					if (widgetConfig.get("background_opacity") instanceof JsonElement background && background.isJsonPrimitive()) {
						widget.backgroundOpacity = background.getAsFloat();
					}
					// only a non-default scale is kept, per widget and location
					if (widgetConfig.get("scale") instanceof JsonElement scale && scale.isJsonPrimitive() && scale.getAsFloat() != 1.0F) {
						hudOverrides.put(widgetEntry.getKey() + "@" + biome, new SkyMeConfig.HudPosition(-1, -1, scale.getAsFloat()));
					}
					// Farming counter options are read only from the hud_farming widget's config
					// and go to the separate farming section.
					if (widget == config.farmingHud) {
						applyFarmingOptions(widgetConfig, config.farming);
					}
				}
			}
		}

		// the powder tracker is always enabled on the powder islands
		for (FishingHudLocation location : IslandHudConfig.POWDER_ISLANDS) {
			if (!config.powderMiningTracker.islands.contains(location)) {
				config.powderMiningTracker.islands.add(location);
			}
		}
		// Each island list is sorted after all additions, including the powder islands, so the
		// order doesn't depend on file order.
		for (IslandHudConfig.Widget widget : widgets.values()) {
			widget.islands.sort(null);
		}
	}

	private static void applyFarmingOptions(JsonObject json, IslandHudConfig.FarmingHud farming) {
		farming.showCounter = bool(json, "counter", farming.showCounter);
		farming.showCoins = bool(json, "coins", farming.showCoins);
		farming.showBlocks = bool(json, "blocks", farming.showBlocks);
		farming.showExperience = bool(json, "experience", farming.showExperience);
		farming.showAngle = bool(json, "angle", farming.showAngle);
		farming.includeSeedsPrice = bool(json, "include_seeds_price", farming.includeSeedsPrice);
		// Upper-casing with the English locale keeps the enum lookup the same under any default
		// locale. An unknown name throws, which is ignored, so the previous price type stays.
		if (json.get("price_type") instanceof JsonElement priceType && priceType.isJsonPrimitive()) {
			try {
				farming.priceType = IslandHudConfig.PriceType.valueOf(priceType.getAsString().toUpperCase(Locale.ENGLISH));
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	/**
	 * Returns null only when there is no position object. Otherwise every key that is present
	 * overrides the Rule's defaults, and a missing anchor object leaves both of its anchors at
	 * their default.
	 */
	private static IslandHudConfig.@Nullable Rule rule(@Nullable JsonObject position) {
		if (position == null) {
			return null;
		}

		IslandHudConfig.Rule rule = new IslandHudConfig.Rule();
		// a "screen" parent is not stored
		if (position.get("parent") instanceof JsonElement parent && parent.isJsonPrimitive() && !parent.getAsString().equals("screen")) {
			rule.parent = parent.getAsString();
		}
		JsonObject parentAnchor = object(position, "parent_anchor");
		JsonObject thisAnchor = object(position, "this_anchor");
		if (parentAnchor != null) {
			// A missing or non-primitive v or h value reaches fromSkyblocker as an empty string.
			rule.parentV = IslandHudConfig.Anchor.fromSkyblocker(string(parentAnchor, "v"));
			rule.parentH = IslandHudConfig.Anchor.fromSkyblocker(string(parentAnchor, "h"));
		}
		if (thisAnchor != null) {
			rule.thisV = IslandHudConfig.Anchor.fromSkyblocker(string(thisAnchor, "v"));
			rule.thisH = IslandHudConfig.Anchor.fromSkyblocker(string(thisAnchor, "h"));
		}
		if (position.get("relative_x") instanceof JsonElement relativeX && relativeX.isJsonPrimitive()) {
			rule.relativeX = relativeX.getAsInt();
		}
		if (position.get("relative_y") instanceof JsonElement relativeY && relativeY.isJsonPrimitive()) {
			rule.relativeY = relativeY.getAsInt();
		}
		return rule;
	}

	/**
	 * A null name returns the parent itself. A missing key or a value that isn't an object gives
	 * null, so nested lookups can be chained without checks.
	 */
	private static @Nullable JsonObject object(@Nullable JsonObject parent, @Nullable String name) {
		if (parent == null) {
			return null;
		}
		if (name == null) {
			return parent;
		}

		JsonElement element = parent.get(name);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}

	private static String string(JsonObject parent, String name) {
		JsonElement element = parent.get(name);
		// An absent or non-primitive value yields an empty string instead of null.
		return element != null && element.isJsonPrimitive() ? element.getAsString() : "";
	}

	private static boolean bool(JsonObject parent, String name, boolean fallback) {
		JsonElement element = parent.get(name);
		// Gson reads a non-boolean primitive through its text, so only a string equal to "true",
		// ignoring case, gives true. An absent or non-primitive value gives the fallback, which
		// keeps the current setting.
		return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
	}
}
