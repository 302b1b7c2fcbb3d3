/*
 * Polls the zone on every client tick. resolve maps the world and SkyblockState's mode to a zone
 * id, using the sidebar to pick the dungeon floor or mineshaft type. ConfirmedLayoutRetention may
 * then keep the previous zone, and the sink hears only actual changes. The last server name is
 * cached in a volatile static so it can be read outside the tick.
 */
package dev.altevo.skyme.features.waypointer.location;

import dev.altevo.skyme.features.waypointer.core.Zone;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * The zone from Hypixel's location data (the mode of the server the player is on), refined by the
 * sidebar to the Catacombs floor or mineshaft type. Singleplayer is {@link Zone#PRIVATE_WORLD}; a world
 * whose location is unknown is {@link Zone#UNKNOWN}, and no world at all is no zone (null).
 */
public final class HypixelApiZoneSource implements ZoneSource {
    /** Hypixel Skyblock modes that differ from Waypointer's zone ids. */
    private static final Map<String, String> MODES = Map.ofEntries(
            Map.entry("dynamic", "private_island"),
            Map.entry("combat_1", "spiders_den"),
            Map.entry("combat_3", "the_end"),
            Map.entry("farming_1", "the_farming_isles"),
            Map.entry("foraging_1", "the_park"),
            Map.entry("foraging_2", "galatea"),
            Map.entry("fishing_1", "backwater_bayou"),
            Map.entry("mining_1", "gold_mine"),
            Map.entry("mining_2", "deep_caverns"),
            Map.entry("mining_3", "dwarven_mines"),
            Map.entry("instanced", "kuudra"),
            Map.entry("mineshaft", "mineshaft_unknown"));
    /**
     * Updated only while on Skyblock. Leaving Skyblock or the world keeps the last value.
     */
    private static volatile String lastServerName;

    /**
     * The zone last sent to the sink. Comparing against it means the sink is called only on a
     * change, including changes to and from null.
     */
    private Zone last;

    /** The server name from the last location update, or null. */
    public static String lastServerName() {
        return lastServerName;
    }

    @Override
    public void register(Consumer<Zone> sink) {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            Zone zone = resolve(client);
            // A specific zone is kept while the sidebar can't tell the specific type yet.
            zone = ConfirmedLayoutRetention.retain(last, zone, SidebarTexts.collectColorStripped(client));
            // Objects.equals handles null, so leaving a world sends a single null and then nothing
            // until a world loads.
            if (!Objects.equals(zone, last)) {
                last = zone;
                sink.accept(zone);
            }
        });
    }

    private static Zone resolve(Minecraft client) {
        if (client.level == null) return null;
        if (client.hasSingleplayerServer()) return Zone.PRIVATE_WORLD;
        // In a world whose location is not known (another server, or Skyblock before its
        // location arrives) routes go to the unknown zone.
        if (!SkyblockState.isOnSkyblock()) return Zone.UNKNOWN;
        String server = SkyblockState.serverName();
        // A blank server name is stored as null.
        lastServerName = server == null || server.isBlank() ? null : server;
        String mode = SkyblockState.mode();
        if (mode == null || mode.isBlank()) return Zone.UNKNOWN;
        String sidebar = SidebarTexts.collectColorStripped(client);
        // A mode missing from MODES, such as dungeon, passes through unchanged. Only dungeon and
        // mineshaft_unknown are refined further.
        String id = MODES.getOrDefault(mode, mode);
        if (id.equals("dungeon")) {
            String floor = CatacombsFloorRefiner.tryResolveFromSidebarBlob(sidebar);
            // Without a floor on the sidebar, the generic dungeon id is kept.
            if (floor != null) id = floor;
        } else if (id.equals("mineshaft_unknown")) {
            String type = Zone.tryResolveMineshaftTypeFromSidebarBlob(sidebar);
            if (type != null) id = type;
        }
        return Zone.fromId(id);
    }
}
