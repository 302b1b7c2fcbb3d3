/*
 * Decides per entity whether to hide it after a dungeon ends. The ended flag is set by the
 * completion callback and cleared on every client level change, so it resets when the world
 * changes. shouldHide always keeps players, and keeps Guardians on F3 when that option is on.
 */
package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.player.Player;

/**
 * Once the dungeon is done, everything but the players stops being drawn, so the reward chests are easy
 * to reach; on F3 the Guardians can be left in view.
 */
public final class DungeonCleanEnd {
    private static boolean ended;

    private DungeonCleanEnd() {
    }

    public static void init() {
        ShDungeonApi.onDungeonComplete(floor -> ended = true);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> ended = false);
    }

    public static boolean shouldHide(Entity entity) {
        var config = ShDungeonChat.config().dungeon.cleanEnd;
        // Players are never hidden, whatever the settings.
        if (!ended || !config.enabled || !ShDungeonApi.inDungeon() || entity instanceof Player) return false;
        // Everything else is hidden, except a Guardian when the F3 option is set and the floor is
        // exactly "F3".
        return !(config.f3IgnoreGuardians && entity instanceof Guardian && "F3".equals(ShDungeonApi.dungeonFloor()));
    }
}
