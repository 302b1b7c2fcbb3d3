/*
 * Keeps per-player, per-profile event data in memory, keyed first by player UUID string and then
 * by profile name, and persists it as pretty-printed JSON. init loads the file once and registers
 * three flush points. Callers fetch a record through profileSpecific, change it, then call
 * markDirty. A dirty store is written during ticks, on disconnect, or when the client stops. save
 * writes a sibling temp file and then moves it over the target, so a write that fails partway
 * leaves the previous file in place.
 */
package dev.altevo.skyme.features.misc.events;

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
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/// Per-player, per-profile persistent data for the events features
/// (enchanted clock cooldowns and cake counts), stored in
/// `misc-events-storage.json` (atomic tmp-file move).
public final class MiscEventsStorage {
  /**
   * With HTML escaping disabled, characters such as < and = stay literal in the file instead of
   * becoming unicode escapes.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
  private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("skyme")
      .resolve("misc-events-storage.json");

  /**
   * Shared in-memory state; load replaces it, and every record handed out lives inside its maps.
   */
  private static Root root = new Root();
  private static boolean dirty = false;
  /**
   * Because of the short-circuit &&, ticks only advances while dirty. A periodic save therefore
   * fires once 200 dirty ticks have built up since the last periodic save. Saves on disconnect or
   * shutdown leave the count as it is.
   */
  private static int ticks = 0;

  private MiscEventsStorage() {
  }

  /**
   * Call once at startup, before any record is requested, because load replaces root and would
   * discard records created earlier; calling it again would register duplicate handlers.
   */
  static void init() {
    load();
    ClientTickEvents.END_CLIENT_TICK.register(client -> {
      if (dirty && ++ticks % 200 == 0) {
        save();
      }
    });
    ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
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

  /// The profile-specific record for the current player and active profile, created
  /// on demand, or `null` when no profile name is known or there is no player.
  static @Nullable ProfileData profileSpecific() {
    Minecraft client = Minecraft.getInstance();
    String profile = MiscProfileStorage.profileName();
    // Null is returned when no profile name is known or no player exists.
    if (profile.isEmpty() || client.player == null) {
      return null;
    }
    // Missing entries are created and stored without marking dirty, so a new empty record is
    // written only once something marks the store dirty.
    PlayerData player = root.players.computeIfAbsent(client.player.getUUID().toString(), k -> new PlayerData());
    ProfileData data = player.profiles.computeIfAbsent(profile, k -> new ProfileData());
    // Records read from JSON can carry null fields, so each lookup repairs them before returning.
    data.fillNulls();
    return data;
  }

  static void markDirty() {
    dirty = true;
  }

  private static void load() {
    if (!Files.isRegularFile(PATH)) {
      return;
    }
    try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
      // Gson returns null for an empty file; the existing root is then kept.
      Root loaded = GSON.fromJson(reader, Root.class);
      if (loaded != null) {
        root = loaded;
      }
      if (root.players == null) {
        root.players = new LinkedHashMap<>();
      }
      for (PlayerData player : root.players.values()) {
        if (player.profiles == null) {
          player.profiles = new LinkedHashMap<>();
        }
      }
    } catch (Exception e) {
      // A read or parse error is logged and the existing root stays, so the client keeps running
      // with that data.
      SkyMe.LOGGER.error("[SkyMe] Failed to load misc events storage", e);
    }
  }

  static synchronized void save() {
    // Cleared before writing, so a change marked during the write sets it again and is saved
    // later. A failed write leaves it false until the next markDirty.
    dirty = false;
    try {
      Files.createDirectories(PATH.getParent());
      // The temp file is "misc-events-storage.json.tmp" in the same directory, so the move stays
      // within one directory.
      Path tmp = PATH.resolveSibling(PATH.getFileName() + ".tmp");
      try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
        GSON.toJson(root, writer);
      }
      Files.move(tmp, PATH, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (Exception e) {
      SkyMe.LOGGER.error("[SkyMe] Failed to save misc events storage", e);
    }
  }

  private static final class Root {
    Map<String, PlayerData> players = new LinkedHashMap<>();
  }

  private static final class PlayerData {
    Map<String, ProfileData> profiles = new LinkedHashMap<>();
  }

  /// Per profile persistent data.
  static final class ProfileData {
    Map<MiscEventsConfig.SimpleBoostType, ClockStatus> enchantedClockBoosts = new EnumMap<>(MiscEventsConfig.SimpleBoostType.class);
    CakeCounterData cakeCounterData = new CakeCounterData();

    /// Recreates missing fields and drops boost entries without a status or state.
    void fillNulls() {
      if (enchantedClockBoosts == null) {
        enchantedClockBoosts = new EnumMap<>(MiscEventsConfig.SimpleBoostType.class);
      }
      // Drops entries whose status or state is null, so later code can read the state of every
      // entry left in the map.
      enchantedClockBoosts.values().removeIf(status -> status == null || status.state == null);
      if (cakeCounterData == null) {
        cakeCounterData = new CakeCounterData();
      }
    }

  }

  /**
   * One boost's clock status as stored in JSON. availableAt may be null, and warned starts false.
   */
  static final class ClockStatus {
    EnchantedClockHelper.State state;
    @Nullable Long availableAt;
    boolean exactTime;
    boolean warned;

    ClockStatus(EnchantedClockHelper.State state, @Nullable Long availableAt, boolean exactTime) {
      this.state = state;
      this.availableAt = availableAt;
      this.exactTime = exactTime;
    }
  }

  /// Per-profile cake-hunt stats; `cakesEaten` is -1 while unknown.
  static final class CakeCounterData {
    int cakesEaten = -1;
    /**
     * Unlike cakesEaten, souls start at a known count of zero.
     */
    int soulsFound = 0;
  }
}
