package dev.altevo.skyme.features.items.tooltip;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.inventory.accessories.AccessoriesHelperWidget;
import dev.altevo.skyme.features.items.ItemsChatState;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The accessory data (family, tier within the family, origin, whether it can be enriched or
 * recombobulated) downloaded by the price service, and the accessories the player has collected in
 * the accessory bag of each profile, which the accessories tooltip line compares against.
 */
public final class AccessoriesHelper {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("collected_accessories.json");

	/**
	 * Accessory id to its data. The map is replaced, never changed, when new data arrives, so
	 * callers can tell a refresh by its identity.
	 */
	public static volatile Map<String, Accessory> ACCESSORY_DATA = Map.of();

	/** Profile id to bag page to the accessory ids seen on that page of the profile's accessory bag. */
	private static Map<String, Map<Integer, Set<String>>> collected = new HashMap<>();

	private AccessoriesHelper() {
	}

	public static void init() {
		if (!Files.isRegularFile(PATH)) return;
		try (Reader in = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
			Map<String, Map<Integer, Set<String>>> loaded = GSON.fromJson(in, new TypeToken<Map<String, Map<Integer, Set<String>>>>() {}.getType());
			if (loaded != null) collected = new HashMap<>(loaded);
		} catch (Exception e) {
			SkyMe.LOGGER.error("[SkyMe] Failed to load the collected accessories", e);
		}
	}

	/**
	 * Reads the accessory data: an object keyed by accessory id whose values may hold
	 * {@code family}, {@code tier}, {@code origin}, {@code enrichable} and {@code recombobulatable}.
	 */
	public static void refreshData(JsonObject data) {
		Map<String, Accessory> parsed = new HashMap<>();
		for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
			if (!entry.getValue().isJsonObject()) continue;
			JsonObject value = entry.getValue().getAsJsonObject();
			parsed.put(entry.getKey(), new Accessory(entry.getKey(),
					Optional.ofNullable(string(value, "family")),
					value.has("tier") && value.get("tier").isJsonPrimitive() ? value.get("tier").getAsInt() : 0,
					Optional.ofNullable(string(value, "origin")),
					bool(value, "enrichable", true),
					bool(value, "recombobulatable", true)));
		}
		ACCESSORY_DATA = Map.copyOf(parsed);
	}

	/**
	 * The accessory's place in its family as "tier/highest tier", or an empty string when it has no
	 * family.
	 */
	public static String familyTier(String id) {
		Accessory accessory = ACCESSORY_DATA.get(id);
		if (accessory == null || accessory.family().isEmpty()) return "";
		int highest = 0;
		for (Accessory other : ACCESSORY_DATA.values()) {
			if (accessory.family().equals(other.family())) highest = Math.max(highest, other.tier());
		}
		return accessory.tier() + "/" + highest;
	}

	/** Replaces the accessories recorded for one page of the current profile's bag with those seen on it. */
	public static void recordCollected(int page, Collection<String> ids) {
		String profile = ItemsChatState.profileId();
		if (profile.isEmpty()) return;
		Set<String> seen = new LinkedHashSet<>(ids);
		Set<String> previous = collected.computeIfAbsent(profile, k -> new HashMap<>()).put(page, seen);
		if (!seen.equals(previous)) {
			save();
			AccessoriesHelperWidget.dirty = true;
		}
	}

	/** Every accessory seen in the current profile's bag. */
	private static Set<String> owned() {
		Set<String> owned = new LinkedHashSet<>();
		collected.getOrDefault(ItemsChatState.profileId(), Map.of()).values().forEach(owned::addAll);
		return owned;
	}

	/** How the accessory relates to those collected on the current profile. */
	public static Status status(String id) {
		Accessory accessory = ACCESSORY_DATA.get(id);
		Set<String> owned = owned();
		if (accessory == null) return owned.contains(id) ? Status.COLLECTED : Status.MISSING;
		int highestOwned = -1;
		int highest = accessory.tier();
		for (Accessory other : ACCESSORY_DATA.values()) {
			if (!other.id().equals(id) && (accessory.family().isEmpty() || !accessory.family().equals(other.family()))) continue;
			highest = Math.max(highest, other.tier());
			if (owned.contains(other.id())) highestOwned = Math.max(highestOwned, other.tier());
		}
		if (owned.contains(id)) return accessory.tier() < highest ? Status.UPGRADABLE : Status.COLLECTED;
		if (highestOwned < 0) return Status.MISSING;
		return highestOwned < accessory.tier() ? Status.UPGRADE : Status.DOWNGRADE;
	}

	private static void save() {
		try {
			Files.createDirectories(PATH.getParent());
			try (Writer out = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
				GSON.toJson(collected, out);
			}
		} catch (Exception e) {
			SkyMe.LOGGER.error("[SkyMe] Failed to save the collected accessories", e);
		}
	}

	private static String string(JsonObject object, String key) {
		JsonElement element = object.get(key);
		return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
	}

	private static boolean bool(JsonObject object, String key, boolean fallback) {
		JsonElement element = object.get(key);
		return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
	}

	/** One accessory: its family and tier in it, where it comes from, and what can be applied. */
	public record Accessory(String id, Optional<String> family, int tier, Optional<String> origin,
							boolean enrichable, boolean recombobulatable) {
	}

	/** The tooltip states, in the order the config legend lists them. */
	public enum Status {
		COLLECTED, UPGRADE, UPGRADABLE, DOWNGRADE, MISSING
	}
}
