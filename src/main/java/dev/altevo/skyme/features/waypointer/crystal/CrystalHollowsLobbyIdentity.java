/*
 * Supplies values that identify the current Crystal Hollows lobby: a server ID, and the world's
 * day count and total day ticks read through the overworld day timeline.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import dev.altevo.skyme.features.waypointer.location.HypixelApiZoneSource;
import dev.altevo.skyme.features.waypointer.location.SidebarTexts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.timeline.Timelines;

public final class CrystalHollowsLobbyIdentity {
    private CrystalHollowsLobbyIdentity() {
    }

    /**
     * Prefers the server name last reported through HypixelApiZoneSource, and falls back to
     * parsing the colour-stripped sidebar lines when that name is null or blank.
     */
    public static String currentServerId(Minecraft client) {
        String lastServerName = HypixelApiZoneSource.lastServerName();
        if (lastServerName != null && !lastServerName.isBlank()) {
            return lastServerName;
        }
        return CrystalHollowsSidebar.serverId(SidebarTexts.collectColorStripped(client));
    }

    public static int currentDay(ClientLevel world) {
        if (world == null) {
            return -1;
        }
        // A missing timeline entry or a RuntimeException from the lookup, such as lookupOrThrow
        // failing, yields -1, the same as a null world.
        try {
            // The period count is clamped to Integer.MAX_VALUE before it is narrowed to int, so a
            // very large day count cannot wrap to a negative number.
            return world.registryAccess().lookupOrThrow(Registries.TIMELINE).get(Timelines.OVERWORLD_DAY)
                    .map(timeline -> timeline.value().getPeriodCount(world.clockManager()))
                    .map(day -> day > Integer.MAX_VALUE ? Integer.MAX_VALUE : day.intValue())
                    .orElse(-1);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    public static long currentDayTicks(ClientLevel world) {
        if (world == null) {
            return -1L;
        }
        try {
            return world.registryAccess().lookupOrThrow(Registries.TIMELINE).get(Timelines.OVERWORLD_DAY)
                    .map(timeline -> timeline.value().getTotalTicks(world.clockManager()))
                    .orElse(-1L);
        } catch (RuntimeException ignored) {
            return -1L;
        }
    }
}
