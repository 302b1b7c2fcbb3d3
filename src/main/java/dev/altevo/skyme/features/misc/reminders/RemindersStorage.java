package dev.altevo.skyme.features.misc.reminders;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Owns the reminders JSON file and all the persistence glue: loading it once on
 * startup, debounced autosave every 200 ticks while dirty, a final flush on disconnect and on
 * client stopping, and the per profile slot resolution. The file lives at
 * {@code config/skyme/reminders.json}.
 */
public final class RemindersStorage {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("reminders.json");
	static final String UNKNOWN_PROFILE = "?";

	private static Root root = new Root();
	private static boolean dirty = false;
	private static int ticks = 0;
	private static boolean initialized = false;

	private RemindersStorage() {}

	/** Loads the file and wires up the autosave/flush hooks. Only the first call does anything. */
	static void init() {
		// Registering the hooks twice would make every save run twice per trigger.
		if (initialized) {
			return;
		}
		initialized = true;
		load();
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// The counter only advances while dirty and is never reset, so a save comes 1 to 200
			// dirty ticks after markDirty. For example, if the counter is at 350 when data
			// changes, the save happens at 400, 50 ticks later.
			if (dirty && ++ticks % 200 == 0) {
				save();
			}
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			if (dirty) {
				save();
			}
		});
		ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
			if (dirty) {
				save();
			}
		});
	}

	/** The reminder data of the current player's current profile, created if missing.
	 * Null when there is no local player (main menu, pre login). */
	static @Nullable ProfileData profile() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null) {
			return null;
		}
		String profileName = MiscProfileStorage.profileName();
		PlayerData playerData = root.players.computeIfAbsent(
				minecraft.player.getUUID().toString(),
				uuid -> new PlayerData()
		);
		// A file with an explicit null here leaves the map null after loading.
		if (playerData.profiles == null) {
			playerData.profiles = new LinkedHashMap<>();
		}
		// An empty profile name is stored under UNKNOWN_PROFILE, so data read before the name is
		// known lands in the "?" slot.
		ProfileData profileData = playerData.profiles.computeIfAbsent(
				profileName.isEmpty() ? UNKNOWN_PROFILE : profileName,
				name -> new ProfileData()
		);
		// Entries read from the file may hold nulls, so they are repaired before any caller
		// iterates the lists.
		profileData.fillNulls();
		return profileData;
	}

	/** Marks the file dirty so it is written in the next debounced save. */
	static void markDirty() {
		dirty = true;
	}

	private static void load() {
		if (!Files.isRegularFile(PATH)) {
			return;
		}
		try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
			Root loaded = GSON.fromJson(reader, Root.class);
			// Gson returns null for an empty file, and then the default root is kept.
			if (loaded != null) {
				root = loaded;
			}
			if (root.players == null) {
				root.players = new LinkedHashMap<>();
			}
		} catch (Exception e) {
			SkyMe.LOGGER.error("[SkyMe] Failed to load the reminders", e);
		}
	}

	/** Writes the file through a temp file and an atomic move. */
	static synchronized void save() {
		// This is cleared before writing, so a change made during the write is saved next round. A
		// failed write leaves it false until the next markDirty.
		dirty = false;
		try {
			Files.createDirectories(PATH.getParent());
			// The temp file sits next to the target so the atomic move stays on one file system.
			// If ATOMIC_MOVE is unsupported, Files.move throws and the error is only logged.
			Path tmp = PATH.resolveSibling("reminders.json.tmp");
			try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
				GSON.toJson(root, writer);
			}
			Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			SkyMe.LOGGER.error("[SkyMe] Failed to save the reminders", e);
		}
	}

	// ---- data model ----

	private static final class Root {
		Map<String, PlayerData> players = new LinkedHashMap<>();
	}

	private static final class PlayerData {
		Map<String, ProfileData> profiles = new LinkedHashMap<>();
	}

	static final class ProfileData {
		List<ForgeSlot> forge = new ArrayList<>();
		List<KatUpgrade> kat = new ArrayList<>();
		int minionsFull = 0;
		long minionsFullSeen = 0L;

		void fillNulls() {
			if (forge == null) {
				forge = new ArrayList<>();
			}
			forge.removeIf(slot -> slot == null);
			if (kat == null) {
				kat = new ArrayList<>();
			}
			// An upgrade without a pet is dropped along with null entries.
			kat.removeIf(upgrade -> upgrade == null || upgrade.pet == null);
		}

		/** The forge slot with the given index, created (kept sorted by index) if missing */
		ForgeSlot forgeSlot(int index) {
			for (ForgeSlot slot : forge) {
				if (slot.index == index) {
					return slot;
				}
			}
			ForgeSlot slot = new ForgeSlot();
			slot.index = index;
			forge.add(slot);
			// Keeps the list ordered by index, which is also the order written to the file.
			forge.sort(Comparator.comparingInt(other -> other.index));
			return slot;
		}
	}

	/** One forge slot. */
	static final class ForgeSlot {
		int index;
		int status = 0;
		@Nullable String item;
		long finish = 0L;
		boolean notified = false;
	}

	/** One pending Kat upgrade. */
	static final class KatUpgrade {
		String pet = "";
		String rarity = "COMMON";
		long readyAt = 0L;
		boolean notified = false;
	}

	/** Test hook: drops the in-memory data, so tests always start from a clean state */
	static void resetForTesting() {
		root = new Root();
		dirty = false;
	}

}
