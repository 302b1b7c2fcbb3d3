/*
 * Sets up the Crimson Isle and backpack preview features, then imports settings from the SkyHanni
 * and SkyblockAddons config files into SkyMe's config once a world is loaded. The tick listener in
 * init does its check at most once per launch, and two persisted flags decide between a full
 * import and a re-import of only the Reputation Helper sub-settings. Each import step runs inside
 * safe, so one failing source is logged and the others still run. Most imported fields take the
 * current value as their fallback, so a missing key leaves the setting unchanged.
 */
package dev.altevo.skyme.features.crimson;

import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CrimsonStorageConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.crimson.dailyboard.CrimsonDailyBoard;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonIsleReputationHelper;
import dev.altevo.skyme.features.crimson.reputationhelper.CrimsonProfileStorage;
import dev.altevo.skyme.features.misc.SbaPositions;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;
import dev.altevo.skyme.features.misc.totem.TotemOfCorruption;
import dev.altevo.skyme.features.storage.backpackpreview.BackpackPreview;
import dev.altevo.skyme.features.storage.backpackpreview.StorageCache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * Crimson Isle and storage-preview setup plus one-time imports of the
 * settings of the original mods.
 */
public final class CrimsonStorage {
    /** How SkyblockAddons stores a keybind: the id, then the bound key. */
    private static final String SBA_FREEZE_KEY_OPTION = "key_key.skyblockaddons.freeze_backpack:";

    /**
     * Kept in memory only, so it resets on each launch; whether an import is still needed is
     * decided by the persisted flags in CrimsonStorageConfig.
     */
    private static boolean importChecked = false;

    private CrimsonStorage() {
    }

    public static void init() {
        CrimsonIsleReputationHelper.init();
        CrimsonDailyBoard.init();
        BackpackPreview.init();

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Waits until a world and player exist. The flag is set before any import work, so
            // later ticks return here even if the import logs a failure.
            if (importChecked || client.level == null || client.player == null) {
                return;
            }
            importChecked = true;

            CrimsonStorageConfig config = SkyMeConfigManager.get().crimsonStorage;
            // A full import also sets the parity flag. The else branch handles a config that has
            // the full import marked done but not the parity flag, and re-reads only the
            // sub-settings.
            if (!config.importedFromOriginals) {
                Path configDir = FabricLoader.getInstance().getConfigDir();
                importFromOriginals(configDir);
                config.importedFromOriginals = true;
                // Set together with importedFromOriginals because importSkyHanni already calls
                // importReputationHelperSubSettings on the same section.
                config.importedReputationHelperParity = true;
                SkyMeConfigManager.save();
            } else if (!config.importedReputationHelperParity) {
                Path configDir = FabricLoader.getInstance().getConfigDir();
                safe("SkyHanni Reputation Helper sub-settings", () -> importReputationHelperSubSettings(configDir));
                config.importedReputationHelperParity = true;
                SkyMeConfigManager.save();
            }
        });
    }

    /** Reads every supported original config and copies its settings. */
    public static void importFromOriginals(Path configDir) {
        // Each source gets its own safe wrapper, so for example an unreadable SkyHanni config
        // still lets both SkyblockAddons steps run.
        safe("SkyHanni Reputation Helper", () -> importSkyHanni(configDir));
        safe("SkyHanni Crimson Isle / sack data", () -> CrimsonProfileStorage.importFromSkyHanni(configDir));
        safe("SkyblockAddons backpack preview", () -> importSba(configDir));
        safe("SkyblockAddons storage cache", () -> StorageCache.importFromSba(configDir));
        safe("SkyblockAddons freeze backpack key", () -> importSbaFreezeKey(configDir));
    }

    /**
     * SkyblockAddons keeps the keyboard binding with Minecraft's options - not
     * in its own config file - so it has to be read out of {@code options.txt}.
     */
    private static void importSbaFreezeKey(Path configDir) {
        // toAbsolutePath comes first so that a relative config directory such as "config" still
        // has a parent. For example, /game/config resolves to /game/options.txt.
        Path options = configDir.toAbsolutePath().getParent().resolve("options.txt");
        if (!Files.isRegularFile(options)) {
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(options, StandardCharsets.UTF_8);
        } catch (IOException e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read {}", options, e);
            return;
        }
        for (String line : lines) {
            // The prefix includes the trailing colon, so the substring is just the bound key. For
            // example, "key_key.skyblockaddons.freeze_backpack:key.keyboard.f" yields
            // "key.keyboard.f".
            if (!line.startsWith(SBA_FREEZE_KEY_OPTION)) {
                continue;
            }
            BackpackPreview.importFreezeKey(
                    line.substring(SBA_FREEZE_KEY_OPTION.length()).trim());
            SkyMe.LOGGER.info("[SkyMe] Imported the freeze backpack preview key from SkyblockAddons");
            // Only the first matching line is imported.
            return;
        }
    }

    /**
     * Runs one import step, logging any failure instead of letting it escape.
     */
    private static void safe(String name, Runnable step) {
        // Catches Exception only, so an Error still propagates out of the tick listener.
        try {
            step.run();
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import the {} settings", name, e);
        }
    }

    private static void importSkyHanni(Path configDir) {
        JsonObject root;
        try {
            root = MiscSkyHanniConfig.read(configDir);
        } catch (IOException e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the SkyHanni config", e);
            return;
        }
        // If this section is missing, the whole SkyHanni import stops here, and importPathfinding
        // is skipped too.
        JsonObject section = MiscSkyHanniConfig.object(root, "crimsonIsle", "reputationHelper");
        if (section == null) {
            return;
        }

        importReputationHelperSubSettings(section);

        // A missing hotkey is passed on as -1.
        CrimsonIsleReputationHelper.importHotkey(MiscSkyHanniConfig.integer(section, "hotkey", -1));

        JsonObject position = MiscSkyHanniConfig.object(section, "position");
        if (position != null) {
            // The position is converted using the global scale from the config root, not from this
            // section.
            SkyMeConfigManager.get().hud.put("crimson_reputation_helper",
                    MiscSkyHanniConfig.toHudPosition(position, MiscSkyHanniConfig.globalScale(root)));
        }

        // The pathfinding feedback settings are imported along with the helper.
        importPathfinding(root);

        SkyMe.LOGGER.info("[SkyMe] Imported the Reputation Helper settings from SkyHanni");
    }

    /**
     * Reads the SkyHanni config and imports only the Reputation Helper
     * sub-settings.
     */
    private static void importReputationHelperSubSettings(Path configDir) {
        // Same read and lookup as importSkyHanni, but it skips the hotkey, the HUD position and
        // the pathfinding settings.
        JsonObject root;
        try {
            root = MiscSkyHanniConfig.read(configDir);
        } catch (IOException e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the SkyHanni config", e);
            return;
        }
        JsonObject section = MiscSkyHanniConfig.object(root, "crimsonIsle", "reputationHelper");
        if (section == null) {
            return;
        }
        importReputationHelperSubSettings(section);
        SkyMe.LOGGER.info("[SkyMe] Re-imported the Reputation Helper sub-settings from SkyHanni");
    }

    public static void importReputationHelperSubSettings(JsonObject section) {
        CrimsonStorageConfig.ReputationHelper helper = SkyMeConfigManager.get().crimsonStorage.reputationHelper;
        helper.hideComplete = MiscSkyHanniConfig.bool(section, "hideComplete", helper.hideComplete);
        helper.useHotkey = MiscSkyHanniConfig.bool(section, "useHotkey", helper.useHotkey);

        String showLocation = MiscSkyHanniConfig.string(section, "showLocation");
        if (showLocation != null) {
            try {
                // Locale.ROOT keeps the upper-casing independent of the user's locale, so a value
                // like "always" maps to ALWAYS even under a Turkish locale.
                helper.showLocation = CrimsonStorageConfig.ShowLocation.valueOf(showLocation.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // An unknown value keeps the current setting.
            }
        }

        // May pass null when rescueMission is absent; importRescueMission then leaves the mission
        // settings untouched.
        importRescueMission(MiscSkyHanniConfig.object(section, "rescueMission"));
    }

    private static void importRescueMission(@Nullable JsonObject section) {
        CrimsonStorageConfig.RescueMission mission =
                SkyMeConfigManager.get().crimsonStorage.reputationHelper.rescueMission;
        if (section == null) {
            return;
        }
        // Unlike the other fields, any present section sets the variant. Anything other than
        // exactly "TWO", including a missing key or "two", becomes ONE.
        mission.variant = "TWO".equals(MiscSkyHanniConfig.string(section, "variant"))
                ? CrimsonStorageConfig.PathVariant.TWO : CrimsonStorageConfig.PathVariant.ONE;
        // Keeps lookAhead between 1 and 10; an imported 15 becomes 10, and 0 becomes 1.
        mission.lookAhead = Math.clamp(
                MiscSkyHanniConfig.integer(section, "lookAhead", mission.lookAhead), 1, 10);
        mission.chroma = MiscSkyHanniConfig.bool(section, "chroma", mission.chroma);
        String solid = MiscSkyHanniConfig.string(section, "solidColor");
        // Only a chroma colour string of five numbers is parsed; anything else
        // keeps the current colour.
        if (solid != null && solid.matches("-?\\d+(:\\d+){4}")) {
            mission.solidColor = TotemOfCorruption.parseChromaColour(solid);
        }
    }

    /**
     * Imports SkyHanni's {@code misc.navigation.pathfinding} settings and the
     * position of its feedback display.
     */
    private static void importPathfinding(JsonObject root) {
        JsonObject section = MiscSkyHanniConfig.object(root, "misc", "navigation", "pathfinding");
        if (section == null) {
            return;
        }
        CrimsonStorageConfig.Pathfind pathfind = SkyMeConfigManager.get().crimsonStorage.pathfind;
        String feedbackMode = MiscSkyHanniConfig.string(section, "feedbackMode");
        String chatInterval = MiscSkyHanniConfig.string(section, "chatUpdateInterval");
        // Both lookups share one try block, so an unknown feedbackMode throws before
        // chatUpdateInterval is read, and that value is skipped even if it is valid. These names
        // are not upper-cased, so they must match the enum constants exactly.
        try {
            if (feedbackMode != null) {
                pathfind.feedbackMode = CrimsonStorageConfig.FeedbackMode.valueOf(feedbackMode);
            }
            if (chatInterval != null) {
                pathfind.chatUpdateInterval = CrimsonStorageConfig.UpdateInterval.valueOf(chatInterval);
            }
        } catch (IllegalArgumentException ignored) {
            // An unknown value keeps the current setting.
        }
        // Outside the try, so startFromEye is imported even when an enum value was rejected.
        pathfind.startFromEye = MiscSkyHanniConfig.bool(section, "startFromEye", pathfind.startFromEye);

        JsonObject position = MiscSkyHanniConfig.object(section, "position");
        if (position != null) {
            SkyMeConfigManager.get().hud.put("navigation_feedback",
                    MiscSkyHanniConfig.toHudPosition(position, MiscSkyHanniConfig.globalScale(root)));
        }
    }

    private static void importSba(Path configDir) {
        // All backpack settings hang off the SHOW_BACKPACK_PREVIEW feature entry; without it
        // nothing is imported and no success line is logged.
        JsonObject state = SbaPositions.readFeatures(configDir);
        JsonObject preview = SbaPositions.feature(state, "SHOW_BACKPACK_PREVIEW");
        if (preview == null) {
            return;
        }
        CrimsonStorageConfig.BackpackPreview target = SkyMeConfigManager.get().crimsonStorage.backpackPreview;
        // Each setting passes the current SkyMe value as its fallback.
        target.enabled = SbaPositions.enabled(preview, target.enabled);
        target.showOnlyWhenHoldingShift = SbaPositions.booleanSetting(preview, "SHOW_ONLY_WHEN_HOLDING_SHIFT", target.showOnlyWhenHoldingShift);
        target.makeInventoryColored = SbaPositions.booleanSetting(preview, "MAKE_INVENTORY_COLORED", target.makeInventoryColored);
        target.cakeBagPreview = SbaPositions.booleanSetting(preview, "CAKE_BAG_PREVIEW", target.cakeBagPreview);
        target.personalCompactorPreview = SbaPositions.booleanSetting(preview, "PERSONAL_COMPACTOR_PREVIEW", target.personalCompactorPreview);
        target.buildersToolPreview = SbaPositions.booleanSetting(preview, "BUILDERS_TOOL_PREVIEW", target.buildersToolPreview);
        target.farmingToolsPreview = SbaPositions.booleanSetting(preview, "FARMING_TOOLS_PREVIEW", target.farmingToolsPreview);
        var style = SbaPositions.setting(preview, "BACKPACK_STYLE");
        // Only a primitive is read as a style name; an object or array value leaves backpackStyle
        // unchanged.
        if (style != null && style.isJsonPrimitive()) {
            try {
                target.backpackStyle =
                        CrimsonStorageConfig.BackpackStyle.valueOf(style.getAsString().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // An unknown style keeps the current setting.
            }
        }

        // Logged only once the preview feature was found, even if none of its individual settings
        // were present.
        SkyMe.LOGGER.info("[SkyMe] Imported the backpack preview settings from SkyblockAddons");
    }
}
