/*
 * Runs a one-time import of helper settings from the Skyblocker config file, then initializes the
 * navigation, world, island and effects helper groups. The import is marked done and the config
 * saved even when the file is missing or unreadable, so it is attempted only once.
 */
package dev.altevo.skyme.features.helpers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.HelpersConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.helpers.effects.EffectsFeatures;
import dev.altevo.skyme.features.helpers.islands.IslandHelpers;
import dev.altevo.skyme.features.helpers.navigation.NavigationFeatures;
import dev.altevo.skyme.features.helpers.world.WorldHelpers;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class HelpersFeatures {
    private HelpersFeatures() {
    }

    public static void init() {
        // Runs first, so the helper config already holds any imported values when each group's
        // init runs.
        importOnce();

        NavigationFeatures.init();
        WorldHelpers.init();
        IslandHelpers.init();
        EffectsFeatures.init();
    }

    /**
     * Asks the manager for its current config on every call instead of caching a reference.
     */
    public static HelpersConfig config() {
        return SkyMeConfigManager.get().helpers;
    }

    private static void importOnce() {
        HelpersConfig config = config();
        if (config.importedFromSkyblocker) {
            return;
        }

        Path skyblocker = FabricLoader.getInstance().getConfigDir().resolve("skyblocker.json");
        // A missing file or a directory skips the import but still falls through to mark it done.
        if (Files.isRegularFile(skyblocker)) {
            try (Reader reader = Files.newBufferedReader(skyblocker, StandardCharsets.UTF_8)) {
                importFromSkyblocker(JsonParser.parseReader(reader).getAsJsonObject(), config);
                SkyMe.LOGGER.info("[SkyMe] Imported helper settings from Skyblocker");
            } catch (Exception e) {
                SkyMe.LOGGER.warn("[SkyMe] Could not import Skyblocker helper settings", e);
            }
        }

        config.importedFromSkyblocker = true;
        SkyMeConfigManager.save();
    }

    /**
     * Each section reads its own keys from the same root; arrow warnings live in the misc config,
     * not the helpers config.
     */
    public static void importFromSkyblocker(JsonObject root, HelpersConfig config) {
        config.navigation.importFromSkyblocker(root);
        config.world.importFromSkyblocker(root);
        config.islands.importFromSkyblocker(root);
        config.effects.importFromSkyblocker(root);
        SkyMeConfigManager.get().misc.arrowWarnings.importFromSkyblocker(root);
    }
}
