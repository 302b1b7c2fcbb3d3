package dev.altevo.skyme.features.locations;

import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.locations.barn.GlowingMushrooms;
import dev.altevo.skyme.features.locations.barn.MushroomDesertGlowAdder;
import dev.altevo.skyme.features.locations.crimson.CrimsonIsleMapHud;
import dev.altevo.skyme.features.locations.end.TheEnd;
import dev.altevo.skyme.features.locations.rift.TheRift;
import dev.altevo.skyme.features.locations.spidersden.Relics;
import dev.altevo.skyme.util.SkyblockState;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The registry + config + island-predicate entry point for the location-specific helpers.
 *
 * <p>The {@code isIn*} island predicates check that {@link SkyblockState#skyblockFeaturesActive()}
 * is on, that the player {@link SkyblockState#isOnSkyblock() is on Skyblock}, and that the current
 * Skyblock mode is the matching island.
 */
public final class LocationsFeatures {
    private LocationsFeatures() {
    }

    public static void init() {
        // Runs first so the import and its save finish before any helper is registered.
        importOnce();
        LocationsChat.init();
        GlowingMushrooms.init();
        MushroomDesertGlowAdder.init();
        TheRift.init();
        TheEnd.init();
        Relics.init();
        CrimsonIsleMapHud.init();
    }

    /** This feature's settings: a live view into the singleton config (reads and writes persist with it). */
    public static LocationsConfig config() {
        return SkyMeConfigManager.get().locations;
    }

    public static boolean isInFarm() {
        // Mode strings are compared exactly with equals, so case and suffix must match the server
        // value.
        return in("farming_1");
    }

    /** Skyblock features active, on Skyblock, and the current mode is the given island. */
    private static boolean in(String island) {
        // Short-circuits, so mode() is read only once features are active and the player is on
        // Skyblock. Its result is dereferenced, so it must not be null then.
        return SkyblockState.skyblockFeaturesActive()
                && SkyblockState.isOnSkyblock()
                && SkyblockState.mode().equals(island);
    }

    /** On Skyblock and currently in the Rift. */
    public static boolean isInTheRift() {
        return in("rift");
    }

    public static boolean isInTheEnd() {
        return in("combat_3");
    }

    public static boolean isInSpidersDen() {
        return in("combat_1");
    }

    // -- settings import ---------------------------------------------------------------------------

    private static void importOnce() {
        LocationsConfig cfg = config();
        // One-shot: once set, the Skyblocker file is never read again.
        if (cfg.importedFromSkyblocker) return;
        Path path = FabricLoader.getInstance().getConfigDir().resolve("skyblocker.json");
        // With no file, the marker is still set below, so a Skyblocker config added later is never
        // imported.
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                cfg.importFromSkyblocker(JsonParser.parseReader(reader).getAsJsonObject());
                SkyMe.LOGGER.info("[SkyMe] Imported Barn / Rift / End / Spider's Den helper settings from Skyblocker");
            } catch (Exception e) {
                SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker's location helper settings", e);
            }
        }
        // Saved immediately so the one-shot marker survives a restart.
        cfg.importedFromSkyblocker = true;
        SkyMeConfigManager.save();
    }
}
