/*
 * Wires the dungeon map features into the client: init registers four HUD elements, two zoom key
 * bindings, a per-tick handler and a world-change hook that clears the map's skin cache. On the
 * first tick where a world and player exist, the tick handler runs a one-time import of settings
 * from the Sba config files, marks it done in the config and saves. After that, each tick turns
 * zoom key presses into DungeonMapManager zoom steps, but only while the map and keyboard zoom are
 * enabled and the player is in a dungeon with Skyblock features active.
 */
package dev.altevo.skyme.features.dungeonmap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.DungeonMapConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonManager;
import dev.altevo.skyme.features.dungeonmap.deathcounter.CryptCounterDisplay;
import dev.altevo.skyme.features.dungeonmap.deathcounter.DeathCounterDisplay;
import dev.altevo.skyme.features.dungeonmap.map.DungeonMapHud;
import dev.altevo.skyme.features.dungeonmap.map.DungeonMapManager;
import dev.altevo.skyme.features.dungeonmap.secrets.SecretsDisplay;
import dev.altevo.skyme.features.misc.SbaPositions;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/** Registrerar Dungeon Map, hemlighetsräknare, tick-lyssnare och dungeon-bytesrensning. */
public final class DungeonMapFeatures {
    private static KeyMapping zoomIn;
    private static KeyMapping zoomOut;
    /**
     * Set on the first tick with a loaded world, so the import check runs at most once per game
     * session; the saved importedFromSba flag keeps the import from repeating in later sessions.
     */
    private static boolean importChecked = false;

    private DungeonMapFeatures() {}

    public static void init() {
        SbaDungeonManager.init();
        HudManager.register(new DungeonMapHud());
        HudManager.register(new SecretsDisplay());
        HudManager.register(new DeathCounterDisplay());
        HudManager.register(new CryptCounterDisplay());

        // Default keys are numpad plus and minus; the returned handles are kept so onTick can poll
        // them for clicks.
        zoomIn = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.dungeonmap.zoomIn",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_KP_ADD,
                SkyMe.KEYBINDING_CATEGORY));
        zoomOut = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.skyme.dungeonmap.zoomOut",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_KP_SUBTRACT,
                SkyMe.KEYBINDING_CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(DungeonMapFeatures::onTick);
        // Every world change drops the map's cached skins.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> DungeonMapManager.clearSkinCache());
    }

    private static void onTick(Minecraft client) {
        try {
            // importChecked is set before the import runs, so if importFromSba throws,
            // importedFromSba stays false and is not saved, yet no retry happens until the next
            // session; the catch below logs the exception.
            if (!importChecked && client.level != null && client.player != null) {
                importChecked = true;
                DungeonMapConfig dungeonMap = SkyMeConfigManager.get().dungeonMap;
                if (!dungeonMap.importedFromSba) {
                    importFromSba(FabricLoader.getInstance().getConfigDir());
                    dungeonMap.importedFromSba = true;
                    SkyMeConfigManager.save();
                }
            }

            DungeonMapConfig.Map map = SkyMeConfigManager.get().dungeonMap.map;
            // Any disabled option, or not being in a dungeon with Skyblock features active, skips
            // zoom handling for this tick.
            if (!map.enabled || !map.changeZoomWithKeyboard || !SkyblockState.isInDungeon() || !SkyblockState.skyblockFeaturesActive()) {
                return;
            }

            // Each queued press applies one step, and zoom-out presses are drained before zoom-in
            // presses, so with two of each queued the zoom goes down twice and then up twice.
            while (zoomOut.consumeClick()) {
                DungeonMapManager.decreaseZoomByStep();
            }
            while (zoomIn.consumeClick()) {
                DungeonMapManager.increaseZoomByStep();
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Dungeon map tick failed", e);
        }
    }

    /**
     * Copies matching settings from the Sba features JSON in configDir into the live config, each
     * value falling back to the current setting when the Sba entry lacks it. Returns early,
     * without logging, when no features object is read. It does not save the config; onTick saves
     * after it returns.
     */
    public static void importFromSba(Path configDir) {
        JsonObject sbaFeatures = SbaPositions.readFeatures(configDir);
        if (sbaFeatures == null) {
            return;
        }
        DungeonMapConfig dungeonMap = SkyMeConfigManager.get().dungeonMap;
        Minecraft minecraft = Minecraft.getInstance();

        // Each feature block is optional; a missing block leaves that feature's settings and
        // position untouched.
        JsonObject map = SbaPositions.feature(sbaFeatures, "DUNGEONS_MAP_DISPLAY");
        if (map != null) {
            dungeonMap.map.enabled = SbaPositions.enabled(map, dungeonMap.map.enabled);
            dungeonMap.map.color = SbaPositions.color(map, dungeonMap.map.color);
            dungeonMap.map.rotateMap = SbaPositions.booleanSetting(map, "ROTATE_MAP", dungeonMap.map.rotateMap);
            dungeonMap.map.centerRotationOnPlayer = SbaPositions.booleanSetting(map, "CENTER_ROTATION_ON_PLAYER", dungeonMap.map.centerRotationOnPlayer);
            dungeonMap.map.changeZoomWithKeyboard = SbaPositions.booleanSetting(map, "CHANGE_DUNGEON_MAP_ZOOM_WITH_KEYBOARD", dungeonMap.map.changeZoomWithKeyboard);
            var zoomElement = SbaPositions.setting(map, "DUNGEON_MAP_ZOOM");
            if (zoomElement != null && zoomElement.isJsonPrimitive()) {
                // Clamped to the range 0.5 to 5.0, so a stored 7.2 becomes 5.0 and 0.3 becomes
                // 0.5.
                dungeonMap.map.zoom = Mth.clamp(zoomElement.getAsFloat(), 0.5f, 5.0f);
            }
            // Imports the position under a SkyMe HUD id with fixed element sizes, passing false
            // where the secrets and death counter imports pass their X_ALLIGNMENT setting.
            SbaPositions.importPosition(map, "dungeonmap_map", 66, 66, false);
        }

        JsonObject showTeammates = SbaPositions.feature(sbaFeatures, "SHOW_CRITICAL_DUNGEONS_TEAMMATES");
        if (showTeammates != null) {
            dungeonMap.map.showCriticalTeammates = SbaPositions.enabled(showTeammates, dungeonMap.map.showCriticalTeammates);
        }

        JsonObject nameOverlay = SbaPositions.feature(sbaFeatures, "SHOW_DUNGEON_TEAMMATE_NAME_OVERLAY");
        if (nameOverlay != null) {
            importNameOverlay(nameOverlay, dungeonMap.teammateNameOverlay);
        }

        JsonObject secrets = SbaPositions.feature(sbaFeatures, "DUNGEONS_SECRETS_DISPLAY");
        if (secrets != null) {
            dungeonMap.secretsDisplay.enabled = SbaPositions.enabled(secrets, dungeonMap.secretsDisplay.enabled);
            dungeonMap.secretsDisplay.color = SbaPositions.color(secrets, dungeonMap.secretsDisplay.color);
            // The width is the current font's width of the label text plus fixed padding, so it
            // depends on the font loaded at import time.
            SbaPositions.importPosition(secrets, "dungeonmap_secrets", minecraft.font.width("Secrets") + 16 + 2, 19,
                    SbaPositions.booleanSetting(secrets, "X_ALLIGNMENT", false));
        }

        JsonObject deaths = SbaPositions.feature(sbaFeatures, "DUNGEON_DEATH_COUNTER");
        if (deaths != null) {
            dungeonMap.deathCounter.enabled = SbaPositions.enabled(deaths, dungeonMap.deathCounter.enabled);
            dungeonMap.deathCounter.color = SbaPositions.color(deaths, dungeonMap.deathCounter.color);
            SbaPositions.importPosition(deaths, "dungeonmap_death_counter", minecraft.font.width("0") + 18, 16,
                    SbaPositions.booleanSetting(deaths, "X_ALLIGNMENT", false));
        }

        SkyMe.LOGGER.info("[SkyMe] Imported Dungeon Map settings from SkyblockAddons");
    }

    /**
     * Sets the enabled flag and the five class colors from one Sba overlay block; a color that is
     * absent or not a primitive keeps its current value.
     */
    public static void importNameOverlay(JsonObject object, DungeonMapConfig.TeammateNameOverlay target) {
        target.enabled = SbaPositions.enabled(object, target.enabled);
        target.healerColor = colorSetting(object, "HEALER_COLOR", target.healerColor);
        target.mageColor = colorSetting(object, "MAGE_COLOR", target.mageColor);
        target.berserkColor = colorSetting(object, "BERSERK_COLOR", target.berserkColor);
        target.archerColor = colorSetting(object, "ARCHER_COLOR", target.archerColor);
        target.tankColor = colorSetting(object, "TANK_COLOR", target.tankColor);
    }

    private static int colorSetting(JsonObject object, String name, int defaultColor) {
        var element = SbaPositions.setting(object, name);
        // ORing in 0xFF000000 forces full alpha, so a stored 0x55FF55 becomes 0xFF55FF55; a
        // primitive that is not numeric makes getAsInt throw.
        return element != null && element.isJsonPrimitive() ? element.getAsInt() | 0xFF000000 : defaultColor;
    }
}
