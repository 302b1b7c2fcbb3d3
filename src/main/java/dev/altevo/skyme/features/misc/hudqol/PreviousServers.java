/*
 * Warns in chat when the player lands on a server they left only recently. Location update packets
 * pass through onServerChange, but only while the feature is enabled and SkyBlock features are
 * active. onServerChange keeps a static list of servers with their last-seen times and drops
 * entries older than the configured number of seconds. It returns how long ago a matching server
 * was seen, and readable formats that gap for the message. The test hooks share the same list as
 * the packet handler.
 */
package dev.altevo.skyme.features.misc.hudqol;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.azureaaron.hmapi.events.HypixelPacketEvents;
import net.azureaaron.hmapi.network.packet.s2c.HypixelS2CPacket;
import net.azureaaron.hmapi.network.packet.v1.s2c.LocationUpdateS2CPacket;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class PreviousServers {
    private PreviousServers() {}

    private static final List<Server> LAST_SERVERS = new ArrayList<>();

    static void init() {
        HypixelPacketEvents.LOCATION_UPDATE.register(PreviousServers::onPacket);
    }

    private static HudQolConfig.PreviousServer config() {
        return SkyMeConfigManager.get().misc.hudQol.previousServer;
    }

    private static void onPacket(HypixelS2CPacket packet) {
        if (!(packet instanceof LocationUpdateS2CPacket locationPacket) || !config().enabled
                || !SkyblockState.skyblockFeaturesActive()) {
            return;
        }
        Long waitTime = onServerChange(locationPacket.serverName(), System.currentTimeMillis());
        if (waitTime != null) {
            SkyMe.message(Component.literal("You've already been on this server ")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(readable(waitTime)).withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(" ago").withStyle(ChatFormatting.YELLOW)));
        }
    }

    /**
     * Returns the gap in milliseconds since a listed server was last seen and refreshes that
     * server's time, or adds an unlisted server and returns null.
     */
    static @Nullable Long onServerChange(String serverName, long now) {
        // The server being left counts as last seen just before this change
        LAST_SERVERS.stream()
                .max(Comparator.comparingLong(server -> server.lastTime))
                .ifPresent(server -> server.lastTime = now - 1000);

        long threshold = config().seconds * 1000L;
        // With 300 seconds configured, a server last seen 301 seconds ago is dropped here and
        // produces no message.
        LAST_SERVERS.removeIf(server -> now - server.lastTime > threshold);
        for (Server server : LAST_SERVERS) {
            if (server.name.equals(serverName)) {
                long waitTime = now - server.lastTime;
                server.lastTime = now;
                return waitTime;
            }
        }
        LAST_SERVERS.add(new Server(serverName, now));
        return null;
    }

    /**
     * Uses whole seconds only and omits zero parts: 3725000 ms gives 1h 2m 5s, 120000 gives 2m,
     * and anything under one second gives 0s.
     */
    static String readable(long millis) {
        long seconds = Math.max(0, millis / 1000);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long remainder = seconds % 60;
        StringBuilder out = new StringBuilder();
        if (hours > 0) {
            out.append(hours).append("h ");
        }
        if (minutes > 0) {
            out.append(minutes).append("m ");
        }
        if (remainder > 0 || out.isEmpty()) {
            out.append(remainder).append("s");
        }
        return out.toString().trim();
    }

    /**
     * Mutable, because both the departure stamp and a revisit overwrite lastTime.
     */
    private static final class Server {
        final String name;
        long lastTime;

        Server(String name, long lastTime) {
            this.name = name;
            this.lastTime = lastTime;
        }
    }

    /**
     * Builds the same text that onPacket sends, without going through chat.
     */
    public static @Nullable String serverChangeForTesting(String serverName, long now) {
        Long waitTime = onServerChange(serverName, now);
        return waitTime == null ? null : "You've already been on this server " + readable(waitTime) + " ago";
    }

    public static void resetForTesting() {
        LAST_SERVERS.clear();
    }
}
