package dev.altevo.skyme.features.misc.discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import net.azureaaron.hmapi.events.HypixelPacketEvents;
import net.azureaaron.hmapi.network.packet.s2c.HypixelS2CPacket;
import net.azureaaron.hmapi.network.packet.v1.s2c.LocationUpdateS2CPacket;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Entry point and event wiring for the Discord Rich Presence integration.
 *
 * <p>The Hypixel location packet tells whether the player is on SkyBlock, a disconnect ends the
 * session, the client tick applies config changes and polls {@link DiscordData}, and chat and
 * action-bar messages are parsed into it. Connecting itself is delegated to
 * {@link DiscordRPCManager}.
 */
public final class DiscordRPC {

    /**
     * One manager serves every event, so all connects, closes and presence pushes queue on its
     * single executor and keep their order.
     */
    static final DiscordRPCManager MANAGER = new DiscordRPCManager();

    /**
     * This flag follows the latest location packet. The start request is set there and is consumed
     * by the next tick.
     */
    private static boolean onSkyblock = false;
    private static boolean startRequested = false;

    /**
     * Null means the tick has not read the config yet. The first read only records the values and
     * does not act on them.
     */
    private static @Nullable Boolean lastEnabled;
    private static @Nullable DiscordStatus lastDetails;
    private static @Nullable DiscordStatus lastState;
    /**
     * Zero means "not read yet". applicationId never returns 0 because it falls back to the
     * default application.
     */
    private static long lastApplicationId = 0L;

    // Client tick counter; the data is polled every fifth tick. Not reset on disconnect.
    private static int ticks = 0;

    /**
     * Each handler logs only its first failure, so an error that repeats every tick does not flood
     * the log.
     */
    private static boolean loggedTickError = false;
    private static boolean loggedMessageError = false;

    private DiscordRPC() {
    }

    /** All feature settings live in {@link DiscordConfig}. */
    public static DiscordConfig config() {
        return SkyMeConfigManager.get().misc.discord;
    }

    public static void init() {
        HypixelPacketEvents.LOCATION_UPDATE.register(DiscordRPC::onLocationPacket);
        // A disconnect is handled like leaving SkyBlock, even when the player was never on it.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> onSkyblockLeft());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> MANAGER.stop());
        ClientTickEvents.END_CLIENT_TICK.register(DiscordRPC::onTick);
        // Messages are parsed whether or not another handler cancels them.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            onMessage(message, overlay);
            return true;
        });
        ClientReceiveMessageEvents.GAME_CANCELED.register(DiscordRPC::onMessage);
    }

    private static void onLocationPacket(HypixelS2CPacket packet) {
        try {
            // Only the location packet is used, and only its server type is read.
            if (!(packet instanceof LocationUpdateS2CPacket(
                    String serverName,
                    Optional<String> serverType,
                    Optional<String> lobbyName,
                    Optional<String> mode,
                    Optional<String> map))) {
                return;
            }
            // A missing server type counts as not being on SkyBlock.
            if (serverType.orElse("").equals("SKYBLOCK")) {
                onSkyblock = true;
                startRequested = true; // the ticker starts the connection
            } else if (onSkyblock) {
                // Left SkyBlock for another Hypixel game or lobby.
                onSkyblockLeft();
            }
        } catch (Exception e) {
            // Unlike the tick and message handlers, this logs every failure.
            SkyMe.LOGGER.error("[SkyMe] Discord RPC location handling failed", e);
        }
    }

    private static void onSkyblockLeft() {
        onSkyblock = false;
        startRequested = false;
        DiscordData.INSTANCE.onSkyblockLeft();
        // Stop is queued only for an active connection. Session data is reset in either case.
        if (MANAGER.isActive()) {
            MANAGER.stop();
        }
    }

    /**
     * The order matters: the enabled toggle, then an Application ID change, then a pending start,
     * then the data poll, then a status-slot change.
     */
    private static void onTick(Minecraft client) {
        try {
            DiscordConfig config = config();

            boolean enabled = config.enabled;
            // Disabling clears any pending start and stops the connection. Enabling only requests
            // a start when already on SkyBlock; otherwise the next SkyBlock location packet
            // requests it.
            if (lastEnabled == null) {
                lastEnabled = enabled;
            } else if (lastEnabled != enabled) {
                lastEnabled = enabled;
                if (enabled) {
                    if (onSkyblock) {
                        startRequested = true;
                    }
                } else {
                    startRequested = false;
                    MANAGER.stop();
                }
            }

            // Custom Application ID support: change it in the menu and the connection is made
            // with the new application right away.
            long applicationId = DiscordRPCManager.applicationId(config);
            // The first tick records the ID. Later ticks compare against it.
            if (lastApplicationId == 0L) {
                lastApplicationId = applicationId;
            } else if (lastApplicationId != applicationId) {
                lastApplicationId = applicationId;
                // The pending request is cleared because restart queues its own start. A second
                // start here would build another client before the first reaches onReady.
                if (enabled && onSkyblock && SkyblockState.skyblockFeaturesActive()) {
                    startRequested = false;
                    MANAGER.restart();
                } else if (MANAGER.isActive()) {
                    MANAGER.stop();
                }
            }

            // Start requests from the location packet are handled here.
            if (startRequested) {
                // The request is consumed even when the conditions fail. It is not retried until
                // another location packet or an enabled toggle sets it again.
                startRequested = false;
                if (enabled && onSkyblock && SkyblockState.skyblockFeaturesActive() && !MANAGER.isActive()) {
                    MANAGER.start();
                }
            }

            // The data is polled every fifth tick, about four times a second at 20 ticks per
            // second. After the counter wraps past Integer.MAX_VALUE, consecutive values still hit
            // 0 modulo 5 every fifth tick.
            if (++ticks % 5 == 0 && SkyblockState.isOnHypixel()) {
                DiscordData.INSTANCE.tick(client, SkyblockState.mode());
            }

            // Push a fresh presence when the chosen status slots change, but not on the first read.
            if (lastDetails != config.details || lastState != config.state) {
                // Both fields are null only before the first tick reads the config.
                boolean firstLoad = lastDetails == null && lastState == null;
                lastDetails = config.details;
                lastState = config.state;
                if (!firstLoad && MANAGER.isActive()) {
                    MANAGER.updatePresenceAsync();
                }
            }
        } catch (Exception e) {
            if (!loggedTickError) {
                loggedTickError = true;
                SkyMe.LOGGER.error("[SkyMe] Discord RPC tick failed", e);
            }
        }
    }

    /** Routes action-bar messages and color-stripped chat messages to {@link DiscordData}. */
    private static void onMessage(Component message, boolean overlay) {
        // Messages received outside Hypixel are dropped before any parsing.
        if (message == null || !SkyblockState.isOnHypixel()) {
            return;
        }
        try {
            String rawMessage = message.getString();
            if (overlay) {
                DiscordData.INSTANCE.parseActionBar(rawMessage);
            } else {
                // The action bar is parsed with its formatting intact. Chat is stripped of color
                // codes first.
                DiscordData.INSTANCE.onChat(DiscordData.stripColor(rawMessage));
            }
        } catch (Exception e) {
            if (!loggedMessageError) {
                loggedMessageError = true;
                SkyMe.LOGGER.error("[SkyMe] Discord RPC message parsing failed", e);
            }
        }
    }

    /**
     * Reads the Discord Rich Presence settings out of SkyblockAddons' {@code configurations.json} in
     * the given directory: the on/off state, the status lines, the auto mode and the custom texts.
     * Status options map onto the {@link DiscordStatus} entries of the same name.
     */
    public static void importFromOriginals(Path instanceDirectory) {
        // Any read or parse failure, including a top-level value that is not an object, is logged
        // as a warning. Settings assigned before the failure stay changed.
        try {
            Path configurations = instanceDirectory.resolve("skyblockaddons").resolve("configurations.json");
            // When the file is absent, nothing is imported and nothing is logged.
            if (!Files.isRegularFile(configurations)) {
                return;
            }
            JsonObject features = object(JsonParser.parseString(Files.readString(configurations, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("features"));
            JsonObject feature = features != null ? object(features.get("DISCORD_RPC")) : null;
            if (feature == null) {
                return;
            }
            DiscordConfig discord = config();
            JsonElement enabled = feature.get("value");
            // Only a primitive is read. Any other shape leaves the current on/off setting.
            if (enabled != null && enabled.isJsonPrimitive()) {
                discord.enabled = enabled.getAsBoolean();
            }
            JsonObject settings = object(feature.get("settings"));
            // Without a settings object, only the on/off state is imported.
            if (settings == null) {
                return;
            }
            discord.details = status(settings.get("DISCORD_RP_DETAILS"), discord.details);
            discord.state = status(settings.get("DISCORD_RP_STATE"), discord.state);
            discord.autoMode = status(settings.get("DISCORD_RP_AUTO_MODE"), discord.autoMode);
            discord.customDetails = string(settings.get("DISCORD_RP_CUSTOM_DETAILS"), discord.customDetails);
            discord.customState = string(settings.get("DISCORD_RP_CUSTOM_STATE"), discord.customState);
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import SkyblockAddons' Discord Rich Presence settings", e);
        }
    }

    private static @Nullable JsonObject object(@Nullable JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * The name must match a constant exactly, case included. Unknown names and non-primitives keep
     * the current value.
     */
    private static DiscordStatus status(@Nullable JsonElement element, DiscordStatus fallback) {
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        String name = element.getAsString();
        for (DiscordStatus status : DiscordStatus.values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return fallback;
    }

    /**
     * Non-primitives keep the current text.
     */
    private static String string(@Nullable JsonElement element, String fallback) {
        return element != null && element.isJsonPrimitive()
                ? Objects.requireNonNullElse(element.getAsString(), fallback) : fallback;
    }

    /** Whether a Discord IPC connection is currently established. */
    public static boolean isConnected() {
        return MANAGER.isActive();
    }
}
