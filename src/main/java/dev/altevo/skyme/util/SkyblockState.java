package dev.altevo.skyme.util;

import dev.altevo.skyme.config.SkyMeConfigManager;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.azureaaron.hmapi.events.HypixelPacketEvents;
import net.azureaaron.hmapi.network.HypixelNetworking;
import net.azureaaron.hmapi.network.packet.s2c.ErrorS2CPacket;
import net.azureaaron.hmapi.network.packet.s2c.HypixelS2CPacket;
import net.azureaaron.hmapi.network.packet.v1.s2c.LocationUpdateS2CPacket;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Util;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

/**
 * Keeps the current Hypixel location state up to date.
 */
public final class SkyblockState {
    private static final List<String> SCOREBOARD = new ArrayList<>();
    private static boolean onHypixel = false;
    private static boolean onSkyblock = false;
    private static String mode = "";
    private static String serverName = "";
    private static int ticks = 0;
    private SkyblockState() {}
    /**
     * Registers Hypixel packet, connection and tick listeners for SkyblockState.
     */
    public static void init() {
        // Subscribes to location update events only; the listener below handles the replies.
        HypixelNetworking.registerToEvents(Util.make(new Object2IntOpenHashMap<>(), requestedEvents -> requestedEvents.put(LocationUpdateS2CPacket.ID, 1)));
        HypixelPacketEvents.LOCATION_UPDATE.register(SkyblockState::onPacket);
        ClientPlayConnectionEvents.JOIN.register((net, sender, client) -> {
            onHypixel = isConnectedToHypixel(client);
            // Clears the previous server's name on every join so it never shows for the new
            // connection. It stays empty until a location packet arrives.
            serverName = "";
        });
        ClientPlayConnectionEvents.DISCONNECT.register((net, client) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            // The sidebar is rebuilt every fifth client tick rather than on every tick.
            if (ticks % 5 == 0) updateScoreboard(client);
        });
    }
    private static void onPacket(HypixelS2CPacket packet) {
        switch (packet) {
            case LocationUpdateS2CPacket(String packetServerName, Optional<String> packetServerType, Optional<String> lobbyName, Optional<String> packetMode, Optional<String> map) -> {
                onHypixel = true;
                serverName = packetServerName;
                // Only an exact "SKYBLOCK" server type counts. A missing type means not on
                // Skyblock.
                onSkyblock = packetServerType.orElse("").equals("SKYBLOCK");
                mode = packetMode.orElse("");
            }
            // An error for the location request clears the Skyblock flag and mode but leaves
            // onHypixel and serverName untouched.
            case ErrorS2CPacket(var id, var reason) when id.equals(LocationUpdateS2CPacket.ID) -> {
                onSkyblock = false;
                mode = "";
            }
            default -> {
            }
        }
    }
    private static void reset() {
        onHypixel = false;
        onSkyblock = false;
        mode = "";
        serverName = "";
        SCOREBOARD.clear();
    }
    private static boolean isConnectedToHypixel(Minecraft client) {
        // Lowercasing with a fixed locale makes the host match case-insensitive whatever the
        // default locale is.
        String serverAddress = client.getCurrentServer() != null ? client.getCurrentServer().ip.toLowerCase(Locale.ENGLISH) : "";
        String serverBrand = client.player != null && client.player.connection.serverBrand() != null ? client.player.connection.serverBrand() : "";
        // The brand check also catches Hypixel connections whose address contains neither domain.
        return serverAddress.contains("hypixel.net") || serverAddress.contains("hypixel.io") || serverBrand.contains("Hypixel BungeeCord");
    }
    private static void updateScoreboard(Minecraft client) {
        // Clearing first means the list stays empty when there is no level, no sidebar objective,
        // or an exception.
        SCOREBOARD.clear();
        ClientLevel level = client.level;
        if (level == null) return;
        try {
            Scoreboard scoreboard = level.getScoreboard();
            Objective objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
            if (objective == null) return;
            List<String> lines = new ArrayList<>();
            List<ScoreHolder> holders = new ArrayList<>(scoreboard.getTrackedPlayers());
            holders.sort(Comparator.comparingInt((ScoreHolder h) -> scoreboard.listPlayerScores(h).getInt(objective))
                    .thenComparing(ScoreHolder::getScoreboardName, Comparator.reverseOrder()));
            for (ScoreHolder entry : holders) {
                // Skips holders that have no score in the sidebar objective.
                if (!scoreboard.listPlayerScores(entry).containsKey(objective)) continue;
                PlayerTeam team = scoreboard.getPlayersTeam(entry.getScoreboardName());
                if (team == null) continue;
                // The visible line text comes from the team prefix plus suffix, with formatting
                // codes stripped.
                String line = ChatFormatting.stripFormatting(team.getPlayerPrefix().getString() + team.getPlayerSuffix().getString());
                if (line != null && !line.isBlank()) lines.add(line);
            }
            // The title is appended last so that the reversal puts it first. The other lines come
            // out by descending score, top to bottom.
            lines.add(objective.getDisplayName().getString());
            Collections.reverse(lines);
            // Filled only after the whole read succeeds, so a failure partway adds nothing.
            SCOREBOARD.addAll(lines);
        } catch (Exception ignored) {
        }
    }
    /**
     * Sets location state directly for testing.
     */
    public static void setLocationForTesting(boolean onHypixel, String mode) {
        SkyblockState.onHypixel = onHypixel;
        // Tests that set onHypixel also get onSkyblock with the same value.
        onSkyblock = onHypixel;
        SkyblockState.mode = mode;
    }
    /**
     * @return whether the current server is Hypixel
     */
    public static boolean isOnHypixel() {
        return onHypixel;
    }
    /**
     * @return whether SkyMe should treat the current location as Skyblock
     */
    public static boolean isOnSkyblock() {
        return onSkyblock;
    }
    /**
     * @return the current server name from Hypixel, or an empty string if unknown
     */
    public static String serverName() {
        return serverName;
    }
    /**
     * Sets the Hypixel server name directly for testing.
     */
    public static void setServerNameForTesting(String serverName) {
        SkyblockState.serverName = serverName;
    }
    /**
     * @return the current Hypixel mode string, or an empty string if unknown
     */
    public static String mode() {
        return mode;
    }
    /**
     * @return whether the current location is inside a Hypixel Skyblock dungeon
     */
    public static boolean isInDungeon() {
        // Requires Skyblock and the exact lowercase mode "dungeon".
        return onSkyblock && mode.equals("dungeon");
    }
    /**
     * @return the latest sidebar scoreboard lines from top to bottom
     */
    public static List<String> scoreboard() {
        // Returns the live list, which is cleared and refilled every fifth tick. Copy it before
        // keeping it.
        return SCOREBOARD;
    }
    /**
     * @return whether SkyMe's Skyblock-specific features should currently run
     */
    public static boolean skyblockFeaturesActive() {
        // Features also run off Skyblock when the onlyOnSkyblock setting is off.
        return onSkyblock || !SkyMeConfigManager.get().general.onlyOnSkyblock;
    }
}
