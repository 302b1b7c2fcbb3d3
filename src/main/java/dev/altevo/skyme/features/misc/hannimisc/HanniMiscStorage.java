/*
 * Persists per-player data as pretty-printed JSON in skyme/hanni-misc-storage.json under the
 * Fabric config directory. Each player entry holds limbo stats, an account-wide upgrade and
 * per-profile upgrades keyed by profile name. Callers change objects obtained from player() or
 * profile(), then call markDirty. The tick, disconnect and stopping hooks that init registers
 * flush those changes, so init must run for anything to be written automatically. Every save
 * writes a temporary file and moves it into place. importFromSkyHanni copies matching data from a
 * SkyHanni JSON config once, guarded by a flag stored in the same file.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Persistent per-player storage for limbo stats and community shop account and profile upgrades.
 */
public final class HanniMiscStorage {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	private static final Path PATH = FabricLoader.getInstance()
		.getConfigDir()
		.resolve("skyme")
		.resolve("hanni-misc-storage.json");

	/**
	 * Replaced wholesale by a successful load; every accessor reads through this field.
	 */
	private static Root root = new Root();
	private static boolean dirty = false;
	private static boolean initialized = false;
	/**
	 * Advances only while dirty, because the && short-circuits, and is never reset. If the storage
	 * becomes dirty with ticks at 150, the next save comes when ticks reaches 200, 50 ticks later.
	 */
	private static int ticks = 0;

	private HanniMiscStorage() {}

	/**
	 * The initialized flag, checked under the lock, makes repeated calls no-ops, so the file loads
	 * once and each hook is registered once.
	 */
	static synchronized void init() {
		if (initialized) return;
		initialized = true;
		load();

		// While dirty, save every 200 ticks.
		ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
			if (dirty && ++ticks % 200 == 0) {
				save();
			}
		});
		// Disconnect and shutdown flush pending changes at once, without waiting for the next
		// multiple of 200 ticks.
		ClientPlayConnectionEvents.DISCONNECT.register((listener, minecraft) -> {
			if (dirty) save();
		});
		ClientLifecycleEvents.CLIENT_STOPPING.register(minecraft -> {
			if (dirty) save();
		});
	}

	static @Nullable PlayerData player() {
		Minecraft mc = Minecraft.getInstance();
		// Uses the in-world player's UUID when a player exists, and otherwise the logged-in
		// account's profile id.
		UUID uuid = mc.player != null ? mc.player.getUUID() : mc.getUser().getProfileId();
		if (uuid == null) return null;
		// Merely calling this adds an empty entry without marking dirty; the entry reaches disk
		// with the next save. fillNulls covers entries whose loaded JSON left limbo or profiles
		// null.
		PlayerData data = root.players.computeIfAbsent(uuid.toString(), k -> new PlayerData());
		data.fillNulls();
		return data;
	}

	/**
	 * Returns null when there is no player UUID or the profile name is empty. Otherwise it creates
	 * the profile entry on first access.
	 */
	static @Nullable ProfileData profile() {
		PlayerData data = player();
		String name = MiscProfileStorage.profileName();
		if (data == null || name.isEmpty()) return null;
		return data.profiles.computeIfAbsent(name, k -> new ProfileData());
	}

	static void markDirty() {
		dirty = true;
	}

	private static void load() {
		// A missing file leaves the default root in place.
		if (!Files.isRegularFile(PATH)) return;
		try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
			Root loaded = GSON.fromJson(reader, Root.class);
			// Gson returns null for an empty file, so the default root is kept. On a read or parse
			// error, the error is logged and root keeps its previous value.
			if (loaded != null) root = loaded;
			if (root.players == null) root.players = new LinkedHashMap<>();
		} catch (Exception e) {
			SkyMe.LOGGER.error("[SkyMe] Failed to load the SkyHanni misc storage", e);
		}
	}

	static synchronized void save() {
		// The flag is cleared before writing, so a failed write is only logged and is not retried
		// until something marks the storage dirty again.
		dirty = false;
		try {
			Files.createDirectories(PATH.getParent());
			// The temporary file sits beside the target so that ATOMIC_MOVE stays within one
			// directory, and the target never holds half-written JSON.
			Path tmp = PATH.resolveSibling("hanni-misc-storage.json.tmp");
			try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
				GSON.toJson(root, writer);
			}
			Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			SkyMe.LOGGER.error("[SkyMe] Failed to save the SkyHanni misc storage", e);
		}
	}

	/** One-shot import of limbo stats and account and profile upgrades from a SkyHanni config. */
	static synchronized void importFromSkyHanni(@Nullable JsonObject config) {
		if (root.importedFromSkyHanni) return;
		// The flag is set before any work and persisted by the save at the end. The import
		// therefore runs only once per storage file, even when the SkyHanni config is null or has
		// no players.
		root.importedFromSkyHanni = true;

		JsonObject players = MiscSkyHanniConfig.object(config, "storage", "players");
		if (players != null) {
			for (Map.Entry<String, JsonElement> entry : players.entrySet()) {
				if (!entry.getValue().isJsonObject()) continue;
				JsonObject player = entry.getValue().getAsJsonObject();
				// SkyHanni's player keys are copied as-is into the same map that player() indexes
				// by UUID string.
				PlayerData data = root.players.computeIfAbsent(entry.getKey(), k -> new PlayerData());
				data.fillNulls();

				JsonObject limbo = MiscSkyHanniConfig.object(player, "limbo");
				// Limbo stats are imported only when local playtime and personal best are both 0,
				// so existing local stats win.
				if (limbo != null && data.limbo.playtime == 0 && data.limbo.personalBest == 0) {
					data.limbo.playtime = MiscSkyHanniConfig.integer(limbo, "playtime", 0);
					data.limbo.personalBest = MiscSkyHanniConfig.integer(limbo, "personalBest", 0);
					data.limbo.userLuck = limbo.has("userLuck") ? limbo.get("userLuck").getAsFloat() : 0F;
				}

				Upgrade global = upgrade(MiscSkyHanniConfig.object(player, "communityShopAccountUpgrade"));
				// An imported account upgrade fills only an empty local slot.
				if (global != null && data.accountUpgrade == null) {
					data.accountUpgrade = global;
				}

				JsonObject profiles = MiscSkyHanniConfig.object(player, "profiles");
				if (profiles == null) continue;
				for (Map.Entry<String, JsonElement> profileEntry : profiles.entrySet()) {
					if (!profileEntry.getValue().isJsonObject()) continue;
					Upgrade profileUpgrade = upgrade(MiscSkyHanniConfig.object(
							profileEntry.getValue().getAsJsonObject(), "communityShopProfileUpgrade"
					));
					if (profileUpgrade == null) continue;
					ProfileData profile = data.profiles.computeIfAbsent(profileEntry.getKey(), k -> new ProfileData());
					// Unlike the limbo and account data, an imported profile upgrade replaces any
					// local one for that profile name.
					profile.profileUpgrade = profileUpgrade;
				}
			}
		}

		save();
	}

	/**
	 * Yields null when the object or its name is missing. When completionTime is absent or not a
	 * primitive, it becomes Long.MAX_VALUE, so {"name":"X"} gives Upgrade("X", Long.MAX_VALUE).
	 */
	private static @Nullable Upgrade upgrade(@Nullable JsonObject object) {
		if (object == null) return null;
		String name = MiscSkyHanniConfig.string(object, "name");
		if (name == null) return null;
		JsonElement completionTime = object.get("completionTime");
		long time = completionTime != null && completionTime.isJsonPrimitive() ? completionTime.getAsLong() : Long.MAX_VALUE;
		return new Upgrade(name, time);
	}

	/**
	 * Clears only the current player's data and does not mark dirty; the cleared state is written
	 * by the next save.
	 */
	static void resetForTesting() {
		PlayerData data = player();
		if (data == null) return;
		data.limbo = new LimboStats();
		data.accountUpgrade = null;
		data.profiles.clear();
	}

	private static final class Root {
		boolean importedFromSkyHanni = false;
		Map<String, PlayerData> players = new LinkedHashMap<>();
	}

	/**
	 * Map values in the loaded JSON may be null, so fillNulls runs before use.
	 */
	static final class PlayerData {
		LimboStats limbo = new LimboStats();
		@Nullable Upgrade accountUpgrade;
		Map<String, ProfileData> profiles = new LinkedHashMap<>();

		void fillNulls() {
			if (limbo == null) limbo = new LimboStats();
			if (profiles == null) profiles = new LinkedHashMap<>();
		}
	}

	static final class ProfileData {
		@Nullable Upgrade profileUpgrade;
	}

	static final class LimboStats {
		int playtime = 0;
		int personalBest = 0;
		float userLuck = 0F;
	}

	static final class Upgrade {
		String name;
		long completionTime;

		Upgrade(String name, long completionTime) {
			this.name = name;
			this.completionTime = completionTime;
		}
	}
}
