/*
 * Connects the Trevor the Trapper features to Fabric client events: the repo skull constant, two
 * HUD elements, world rendering, chat, ticks, entity load/unload, level changes and a `/skyme
 * clearTalbotCircles` command. Most handlers only act while `isActive()` holds, which means
 * SkyBlock with features active in mode "farming_1". The chat and tick handlers catch and log
 * exceptions, so a failure in the feature code is only logged. `importFromOriginals` copies Trevor
 * settings and HUD positions from a SkyHanni config into the SkyMe config.
 */
package dev.altevo.skyme.features.misc.trevor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.pathfind.NavigationHelper;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Entry point for the Trevor the Trapper features. */
public final class Trevor {
    /**
     * The same name is used to register the SkyHanni constant in `init` and to look it up in
     * `trevorTexture`.
     */
    static final String SKULLS_CONSTANT = "Skulls";

    /**
     * Counts only ticks that pass the `isActive()` check in `onTick`, so `onSecondPassed` fires
     * once per 20 active ticks.
     */
    private static int ticks = 0;
    /**
     * Starts empty, and inactive ticks also report "". So no change is signalled until a real area
     * appears, and leaving activity signals exactly one change to "".
     */
    private static String lastArea = "";

    private Trevor() {}

    public static TrevorConfig config() {
        return SkyMeConfigManager.get().misc.trevor;
    }

    /** True only on SkyBlock with features active in the farming_1 mode. */
    public static boolean isActive() {
        return SkyblockState.isOnSkyblock()
                && SkyblockState.skyblockFeaturesActive()
                && SkyblockState.mode().equals("farming_1");
    }

    /** The Trevor skull texture from the repo constants, if known. */
    static @Nullable String trevorTexture() {
        // Gives null when the constant is missing, when it has no "TREVOR" key, or when that value
        // is an object or array rather than a primitive.
        JsonObject skulls = MiscRepo.getConstant(SKULLS_CONSTANT);
        JsonElement texture = skulls == null ? null : skulls.get("TREVOR");
        return texture != null && texture.isJsonPrimitive() ? texture.getAsString() : null;
    }

    public static void init() {
        MiscRepo.registerSkyHanniConstant(SKULLS_CONSTANT);
        MiscRepo.init();
        MiscProfileStorage.init();

        HudManager.register(new TrevorTracker.Element());
        HudManager.register(new TrevorFeatures.CooldownElement());
        TrevorGlowAdder.init();

        WorldRender.register(render -> {
            if (isActive()) {
                TrevorFeatures.onRenderWorld(render);
            }
        });

        // Action bar messages are ignored. The handler always returns true, so it never stops a
        // message from being shown.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, actionBar) -> {
            if (!actionBar && isActive()) {
                try {
                    onChat(message);
                } catch (Exception e) {
                    SkyMe.LOGGER.error("[SkyMe] Trevor chat handling failed", e);
                }
            }
            return true;
        });

        // Registered without any gating; `onTick` decides for itself what runs outside the active
        // mode.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                onTick();
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Trevor tick failed", e);
            }
        });

        // Load events only need SkyBlock features active and do not require the farming mode.
        ClientEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (SkyblockState.skyblockFeaturesActive()) {
                TrevorFeatures.onEntityLoad(entity);
            }
        });
        // Unload is passed on unconditionally, so entities seen while features were on are still
        // released after they turn off.
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, level) -> TrevorFeatures.onEntityUnload(entity));
        // After a world or level switch, the trapper state and the tracker are both reset.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            TrevorFeatures.resetTrapper();
            TrevorTracker.onWorldChange();
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("skyme")
                        .then(ClientCommands.literal("clearTalbotCircles")
                                .executes(ctx -> {
                                    TalbotCircles.resetCircles();
                                    // Brigadier treats a return of 1 as a successful command.
                                    return 1;
                                }))));
    }

    /**
     * The tracker receives the message with its colour codes, while the features receive the same
     * text with colours removed.
     */
    public static void onChat(Component message) {
        String raw = MiscText.chatMessage(message);
        TrevorTracker.onChat(raw);
        TrevorFeatures.onChat(MiscText.removeColor(raw));
    }

    private static void onTick() {
        if (SkyblockState.isOnSkyblock() && SkyblockState.skyblockFeaturesActive()) {
            // The tab list is checked anywhere on SkyBlock with features active, not only in
            // farming mode.
            TrevorFeatures.checkTabList();
        }

        // The area is computed before the active check so that becoming inactive still reports one
        // change to "".
        String area = isActive() ? NavigationHelper.graphArea() : "";
        if (!area.equals(lastArea)) {
            lastArea = area;
            TrevorFeatures.onAreaChange(area);
        }
        if (!isActive()) {
            return;
        }

        TrevorFeatures.onTick();
        // Pre-increment means ticks 1 to 19 do nothing and tick 20 calls `onSecondPassed`, then
        // again at 40, and so on.
        if (++ticks % 20 == 0) {
            TrevorFeatures.onSecondPassed();
        }
    }

    /** Imports Trevor the Trapper settings from a SkyHanni config, if present. */
    public static void importFromOriginals(Path root) {
        // Any failure while reading or applying the file is logged as a warning, and settings
        // already changed before the failure stay changed.
        try {
            JsonObject config = MiscSkyHanniConfig.read(root);
            JsonObject trevor = MiscSkyHanniConfig.object(config, "misc", "trevorTheTrapper");
            if (trevor == null) {
                return;
            }
            TrevorConfig cfg = config();
            // When a key is absent, the current value is passed as the fallback, so that setting
            // is left unchanged.
            cfg.displayType = MiscSkyHanniConfig.bool(trevor, "displayType", cfg.displayType);
            cfg.cooldownGui = MiscSkyHanniConfig.bool(trevor, "cooldownGui", cfg.cooldownGui);
            // The list is replaced only when "textFormat" is an array. An empty array gives an
            // empty format.
            if (trevor.get("textFormat") != null && trevor.get("textFormat").isJsonArray()) {
                List<TrevorConfig.TrackerEntry> format = new ArrayList<>();
                for (JsonElement element : trevor.getAsJsonArray("textFormat")) {
                    try {
                        // Names are upper-cased before the lookup, so "pelts_per_hour" maps to
                        // `PELTS_PER_HOUR`. An element that is not a string primitive throws
                        // `UnsupportedOperationException` and is skipped.
                        format.add(TrevorConfig.TrackerEntry.valueOf(
                                element.getAsString().toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException | UnsupportedOperationException ignored) {
                        // unknown entries are skipped
                    }
                }
                cfg.textFormat = format;
            }

            // One global scale is applied to both HUD positions.
            float scale = MiscSkyHanniConfig.globalScale(config);
            JsonObject position = MiscSkyHanniConfig.object(trevor, "position");
            if (position != null) {
                // This HUD key and "misc_trevor_cooldown" below are overwritten only when SkyHanni
                // stored a position for them.
                SkyMeConfigManager.get().hud.put("misc_trevor_tracker",
                        MiscSkyHanniConfig.toHudPosition(position, scale));
            }
            JsonObject cooldownPosition = MiscSkyHanniConfig.object(trevor, "cooldownGuiPosition");
            if (cooldownPosition != null) {
                SkyMeConfigManager.get().hud.put("misc_trevor_cooldown",
                        MiscSkyHanniConfig.toHudPosition(cooldownPosition, scale));
            }

            SkyMe.LOGGER.info("[SkyMe] Imported Trevor the Trapper settings from SkyHanni");
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import SkyHanni Trevor the Trapper settings", e);
        }
    }
}
