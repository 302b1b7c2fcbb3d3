/*
 * Wires the mining features into the Fabric client. init() calls each feature's init, then
 * registers one game-message handler, one level-change handler and one end-of-tick handler that
 * pass events on to the features, wrapping each call in safe() so that a failure is logged and the
 * other calls still run. A shared tick counter limits sidebar reads to every fifth tick inside a
 * glacite mineshaft and tab-list reads to every twentieth tick. On the first tick that has both a
 * level and a player, the import runs once: the SkyHanni storage is copied every launch, but
 * ShMiningConfig is seeded from SkyHanni's mining JSON only until importedFromSkyHanni has been
 * saved.
 */
package dev.altevo.skyme.features.mining.skyhanni;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.misc.bits.BitsApi;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.graph.IslandGraphs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * SkyHanni's SkyBlock mining features: sets them up, routes the chat, world-change and tick
 * events to them and imports the SkyHanni mining settings.
 */
public final class ShMining {

    /**
     * Static-only holder; it is never instantiated.
     */
    private ShMining() {
    }

    /**
     * Set on the first tick that has a level and a player, and never reset, so importOnce runs at
     * most once per game launch even across world changes.
     */
    private static boolean importChecked = false;
    /**
     * Advances once per tick with a loaded level and is shared by the 5-tick and 20-tick gates;
     * ticks without a level leave it unchanged.
     */
    private static int ticks = 0;

    /**
     * Looks the section up on every call instead of caching it, so callers use whatever object
     * SkyMeConfigManager.get() holds at that moment.
     */
    public static ShMiningConfig config() {
        return SkyMeConfigManager.get().mining.skyhanni;
    }

    /**
     * Each feature's init runs in the listed order before any handler is registered; calling this
     * twice would register every handler twice, because Fabric events keep adding listeners.
     */
    public static void init() {
        ShMiningStorage.init();
        IslandGraphs.init();
        NucleusBarriersBox.init();
        PowderPerHotmPerk.init();
        DeepCavernsGuide.init();
        MineshaftCaveInTimer.init();
        MuteOrganDonor.init();
        RareCorpseAlert.init();
        ProfitPerMineshaftCorpse.init();
        CorpseTracker.init();
        TunnelsMaps.init();

        // One game chat handler routes to each feature.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar (overlay) messages go only to the metal detector alert, which takes no
            // argument, and never reach the chat features below.
            if (overlay) {
                safe("action bar", MetalDetectorAllToolsAlert::onActionBar);
                return;
            }

            // The message is flattened once, and the three chat features share that string; corpse
            // loot also gets a second form passed through MiscText.removeColor.
            String raw = MiscText.chatMessage(message);
            safe("deep caverns chat", () -> DeepCavernsGuide.onChat(raw));
            safe("corpse loot chat", () -> CorpseLoot.onChat(raw, MiscText.removeColor(raw)));
            safe("tunnel maps warp", () -> TunnelsMaps.onChat(raw));
        });

        // All six resets share one safe() call, so an exception in one reset skips the resets
        // listed after it for that change.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> safe("world change", () -> {
            MetalDetectorAllToolsAlert.onWorldChange();
            MineshaftDetection.onWorldChange();
            MineshaftCaveInTimer.onWorldChange();
            CorpseSightings.onWorldChange();
            MuteOrganDonor.onWorldChange();
            CorpseLoot.onIslandChange();
        }));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // One-time import of the SkyHanni mining storage (needs a player).
            if (!importChecked && client.level != null && client.player != null) {
                importChecked = true;
                importOnce();
            }
            // With no level loaded nothing else runs, and the tick counter does not advance.
            if (client.level == null) {
                return;
            }

            safe("corpse sightings", () -> CorpseSightings.onTick(client));

            // Every ~250ms the glacite-mineshaft sidebar features read SkyMe's sidebar capture.
            if (++ticks % 5 == 0 && MiningUtil.isInGlaciteMineshaft()) {
                List<String> scoreboard = BitsApi.readSidebar(client);
                safe("mineshaft detection", () -> MineshaftDetection.onSidebar(scoreboard));
                safe("mineshaft cold", () -> MineshaftCaveInTimer.onSidebar(scoreboard));
            }

            // Every second the data / powder features read SkyMe's tab list + sidebar capture.
            if (ticks % 20 == 0) {
                List<String> tab = MiningUtil.tabListStrings();
                safe("powder", () -> PowderPerHotmPerk.onSecond(tab, BitsApi.readSidebar(client)));
                safe("corpse widget", () -> CorpseSightings.onTabList(tab));
                safe("cave-in timer", MineshaftCaveInTimer::onSecond);
            }
        });
    }

    /**
     * Imports the SkyHanni storage file, and the mining settings if they were never imported. Runs
     * once per session, on the first tick with a player in a world.
     */
    private static void importOnce() {
        Path configDir = FabricLoader.getInstance().getConfigDir();
        try {
            // A storage failure is logged and does not block the settings step below, which reads
            // the SkyHanni file again on its own.
            ShMiningStorage.importFromSkyHanni(MiscSkyHanniConfig.read(configDir));
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import the SkyHanni mining storage", e);
        }
        // The flag is set and saved after importFromSkyHanni returns, even if that import logged a
        // failure, because it catches its own exceptions; later launches then skip the settings
        // import.
        if (!config().importedFromSkyHanni) {
            importFromSkyHanni(configDir);
            config().importedFromSkyHanni = true;
            SkyMeConfigManager.save();
        }
    }

    /**
     * Catches Exception but not Error; the label in the log names the failing feature, and the
     * calling handler then moves on to its next call.
     */
    static void safe(String what, Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] SkyHanni mining " + what + " failed", e);
        }
    }

    /**
     * Truncates toward zero through longValue(), so a string parsed as 12.9 gives 12; a string
     * that doesn't parse gives 0.
     */
    static long formatLong(String s) {
        Double v = MiscText.formatDoubleOrNull(s);
        return v == null ? 0 : v.longValue();
    }

    /** Seeds the SkyMe mining settings from the SkyHanni config. */
    static void importFromSkyHanni(Path configDir) {
        // Every read falls back to the current config value, so only keys present in the file
        // overwrite settings; if something throws, the outer catch logs it and keeps whatever was
        // already assigned.
        try {
            JsonObject root = MiscSkyHanniConfig.read(configDir);
            JsonObject mining = MiscSkyHanniConfig.object(root, "mining");
            // Without a mining section nothing changes and the success log is skipped.
            if (mining == null) {
                return;
            }
            ShMiningConfig config = config();

            JsonObject crystal = MiscSkyHanniConfig.object(mining, "crystalHighlighter");
            if (crystal != null) {
                String style = MiscSkyHanniConfig.string(crystal, "boxStyle");
                if (style != null) {
                    try {
                        // Upper-casing with Locale.ROOT matches the enum names, e.g. "outline"
                        // becomes OUTLINE; an unknown name keeps the current style.
                        config.crystalHighlighter.boxStyle = ShMiningConfig.BoxStyle.valueOf(style.toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                config.crystalHighlighter.onlyDuringHoppity = MiscSkyHanniConfig.bool(crystal, "onlyDuringHoppity", config.crystalHighlighter.onlyDuringHoppity);
                JsonObject colors = MiscSkyHanniConfig.object(crystal, "colors");
                config.crystalHighlighter.amber = chroma(MiscSkyHanniConfig.string(colors, "amber"), config.crystalHighlighter.amber);
                config.crystalHighlighter.amethyst = chroma(MiscSkyHanniConfig.string(colors, "amethyst"), config.crystalHighlighter.amethyst);
                config.crystalHighlighter.topaz = chroma(MiscSkyHanniConfig.string(colors, "topaz"), config.crystalHighlighter.topaz);
                config.crystalHighlighter.jade = chroma(MiscSkyHanniConfig.string(colors, "jade"), config.crystalHighlighter.jade);
                config.crystalHighlighter.sapphire = chroma(MiscSkyHanniConfig.string(colors, "sapphire"), config.crystalHighlighter.sapphire);
            }

            JsonObject deepCaverns = MiscSkyHanniConfig.object(mining, "deepCavernsGuide");
            if (deepCaverns != null) {
                // Clamped to 1..30, so 0 becomes 1 and 50 becomes 30.
                config.deepCavernsGuide.lookAhead = Math.clamp(MiscSkyHanniConfig.integer(deepCaverns, "lookAhead", config.deepCavernsGuide.lookAhead), 1, 30);
                config.deepCavernsGuide.rainbowColor = MiscSkyHanniConfig.bool(deepCaverns, "rainbowColor", config.deepCavernsGuide.rainbowColor);
                config.deepCavernsGuide.monochromeColor = chroma(MiscSkyHanniConfig.string(deepCaverns, "monochromeColor"), config.deepCavernsGuide.monochromeColor);
            }

            JsonObject glacite = MiscSkyHanniConfig.object(mining, "glaciteMineshaft");
            // Read once and applied to every HUD position imported below.
            float widgetScale = MiscSkyHanniConfig.globalScale(root);

            JsonObject detection = MiscSkyHanniConfig.object(glacite, "mineshaftDetectionConfig");
            if (detection != null) {
                String format = MiscSkyHanniConfig.string(detection, "partyChatFormat");
                if (format != null) {
                    config.mineshaftDetection.partyChatFormat = format;
                }
                // The pattern match covers both a missing key and a non-array value; names are
                // matched case-sensitively, unknown ones are dropped, and the result replaces the
                // current list even when it is empty.
                if (detection.get("mineshaftsToTrack") instanceof JsonArray array) {
                    List<MineshaftDetection.MineshaftType> types = new ArrayList<>();
                    for (JsonElement e : array) {
                        try {
                            types.add(MineshaftDetection.MineshaftType.valueOf(e.getAsString()));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    config.mineshaftDetection.mineshaftsToTrack = types;
                }
            }

            JsonObject timer = MiscSkyHanniConfig.object(glacite, "mineshaftTimerConfig");
            if (timer != null) {
                // Each threshold is clamped to 1..59 on its own, e.g. 75 becomes 59.
                config.mineshaftTimer.cautionThreshold = Math.clamp(MiscSkyHanniConfig.integer(timer, "cautionThreshold", config.mineshaftTimer.cautionThreshold), 1, 59);
                config.mineshaftTimer.warningThreshold = Math.clamp(MiscSkyHanniConfig.integer(timer, "warningThreshold", config.mineshaftTimer.warningThreshold), 1, 59);
                config.mineshaftTimer.showTimeInMineshaft = MiscSkyHanniConfig.bool(timer, "showTimeInMineshaft", config.mineshaftTimer.showTimeInMineshaft);
                config.mineshaftTimer.showEstimatedTimeLeft = MiscSkyHanniConfig.bool(timer, "showEstimatedTimeLeft", config.mineshaftTimer.showEstimatedTimeLeft);
                JsonObject position = MiscSkyHanniConfig.object(timer, "position");
                if (position != null) {
                    // Writes into the shared HUD map, replacing any entry under this key.
                    SkyMeConfigManager.get().hud.put("sh_mineshaft_cave_in_timer", MiscSkyHanniConfig.toHudPosition(position, widgetScale));
                }
            }

            JsonObject corpseTracker = MiscSkyHanniConfig.object(glacite, "corpseTracker");
            if (corpseTracker != null) {
                config.corpseTracker.onlyInMineshaft = MiscSkyHanniConfig.bool(corpseTracker, "onlyInMineshaft", config.corpseTracker.onlyInMineshaft);
                // Hands the per-tracker JSON and the target tracker settings to
                // Combat.importTracker.
                Combat.importTracker(MiscSkyHanniConfig.object(corpseTracker, "perTrackerConfig"), config.corpseTracker.tracker);
                JsonObject position = MiscSkyHanniConfig.object(corpseTracker, "position");
                if (position != null) {
                    SkyMeConfigManager.get().hud.put("sh_corpse_tracker", MiscSkyHanniConfig.toHudPosition(position, widgetScale));
                }
            }

            JsonObject tunnels = MiscSkyHanniConfig.object(mining, "tunnelMaps");
            if (tunnels != null) {
                ShMiningConfig.TunnelMaps tm = config.tunnelMaps;
                tm.showLandmarks = MiscSkyHanniConfig.bool(tunnels, "showLandmarks", tm.showLandmarks);
                tm.autoCommission = MiscSkyHanniConfig.bool(tunnels, "autoCommission", tm.autoCommission);
                tm.leftClickPigeon = MiscSkyHanniConfig.bool(tunnels, "leftClickPigeon", tm.leftClickPigeon);
                tm.dynamicPathColor = MiscSkyHanniConfig.bool(tunnels, "dynamicPathColor", tm.dynamicPathColor);
                tm.pathColor = chroma(MiscSkyHanniConfig.string(tunnels, "pathColor"), tm.pathColor);
                // Only numeric primitives are taken; textSize is clamped to 0.2..5 (0.1 becomes
                // 0.2) and pathWidth below to 1..15.
                if (tunnels.get("textSize") instanceof JsonPrimitive p && p.isNumber()) {
                    tm.textSize = Math.clamp(p.getAsFloat(), 0.2f, 5f);
                }
                if (tunnels.get("pathWidth") instanceof JsonPrimitive p && p.isNumber()) {
                    tm.pathWidth = Math.clamp(p.getAsFloat(), 1f, 15f);
                }
                tm.distanceFirst = MiscSkyHanniConfig.bool(tunnels, "distanceFirst", tm.distanceFirst);
                tm.compactGemstone = MiscSkyHanniConfig.bool(tunnels, "compactGemstone", tm.compactGemstone);
                tm.excludeFairy = MiscSkyHanniConfig.bool(tunnels, "excludeFairy", tm.excludeFairy);
                JsonObject position = MiscSkyHanniConfig.object(tunnels, "position");
                if (position != null) {
                    SkyMeConfigManager.get().hud.put("sh_tunnel_maps", MiscSkyHanniConfig.toHudPosition(position, widgetScale));
                }
            }

            // Reached only when no exception was thrown above.
            SkyMe.LOGGER.info("[SkyMe] Imported the SkyHanni mining settings");
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import the SkyHanni mining settings", e);
        }
    }

    /**
     * Decodes a SkyHanni Chroma string (colon-separated; the fields after the first are
     * alpha:red:green:blue) to 0xAARRGGBB.
     */
    static int chroma(@Nullable String value, int fallback) {
        // Example: "0:255:255:0:0" splits into five parts; parts[1..4] = 255, 255, 0, 0 gives
        // 0xFFFF0000. Field 0 is ignored, each field is masked to 8 bits so 256 becomes 0, and
        // fewer than five fields or a non-number throws and returns the fallback.
        if (value == null) {
            return fallback;
        }
        try {
            String[] parts = value.split(":");
            return ((Integer.parseInt(parts[1].trim()) & 0xFF) << 24)
                | ((Integer.parseInt(parts[2].trim()) & 0xFF) << 16)
                | ((Integer.parseInt(parts[3].trim()) & 0xFF) << 8)
                | (Integer.parseInt(parts[4].trim()) & 0xFF);
        } catch (Exception e) {
            return fallback;
        }
    }
}
