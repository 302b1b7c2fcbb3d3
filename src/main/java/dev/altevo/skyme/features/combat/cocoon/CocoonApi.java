/*
 * Pairs mob deaths with cocoon stands so other features can list the cocoons still pending. A
 * despawn hook records each mob that despawned dead, with its position and time. Every client tick
 * then drops stale deaths and cocoons, looks for a stand wearing a player head near each remaining
 * death, and turns a match into a cocoon, removing the death so it pairs only once. Both lists are
 * static and emptied on every level change, so a death in one world never pairs with a stand in
 * the next.
 */
package dev.altevo.skyme.features.combat.cocoon;

import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.mobs.SkyblockMobs;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Cocoons: a mob killed with a cocoon effect leaves a skull-wearing stand where it fell, which hatches
 * after 6.4 seconds. Each dying named mob is matched to a cocoon appearing at its spot within a second.
 */
public final class CocoonApi {
    /**
     * How long a death may wait for a stand: a mob that died 1,001 ms ago is dropped before the
     * search.
     */
    private static final long MATCH_MILLIS = 1_000;
    /**
     * A cocoon older than this is forgotten on the next tick, whatever its state.
     */
    private static final long KEEP_MILLIS = 8_000;

    /** One cocoon: the mob inside, where it lies, when it formed, and whether it is in view. */
    public static final class CocoonMob {
        public final SkyblockMobs.Mob mob;
        public final Vec3 coordinates;
        public final long spawnTime;
        public boolean hasBeenSeen;

        CocoonMob(SkyblockMobs.Mob mob, Vec3 coordinates, long spawnTime) {
            this.mob = mob;
            this.coordinates = coordinates;
            this.spawnTime = spawnTime;
        }
    }

    private record Dead(SkyblockMobs.Mob mob, Vec3 pos, long at) {
    }

    private static final List<Dead> DEAD = new ArrayList<>();
    private static final List<CocoonMob> COCOONS = new ArrayList<>();

    private CocoonApi() {
    }

    public static void init() {
        SkyblockMobs.onDespawn(mob -> {
            // Only despawns of entities no longer alive count, so a mob that unloads while alive
            // leaves no entry.
            if (!mob.baseEntity.isAlive()) DEAD.add(new Dead(mob, mob.baseEntity.position(), System.currentTimeMillis()));
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> Combat.safe("cocoons", () -> tick(client.level)));
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            DEAD.clear();
            COCOONS.clear();
        });
    }

    private static void tick(net.minecraft.client.multiplayer.ClientLevel level) {
        long now = System.currentTimeMillis();
        // Expiry runs before the null-level check, so both lists keep shrinking while no level is
        // loaded.
        DEAD.removeIf(dead -> now - dead.at > MATCH_MILLIS);
        COCOONS.removeIf(cocoon -> now - cocoon.spawnTime > KEEP_MILLIS);
        if (level == null) return;
        // Iterates a copy because matched deaths are removed from DEAD inside the loop.
        for (Dead dead : List.copyOf(DEAD)) {
            // The box reaches 1.5 blocks sideways and 3 up and down: a death at (10, 64, 10) is
            // matched by a stand anywhere from (8.5, 61, 8.5) to (11.5, 67, 11.5).
            AABB spot = new AABB(dead.pos, dead.pos).inflate(1.5, 3, 1.5);
            boolean cocoon = !level.getEntitiesOfClass(ArmorStand.class, spot,
                    stand -> stand.getItemBySlot(EquipmentSlot.HEAD).is(Items.PLAYER_HEAD)).isEmpty();
            if (cocoon) {
                COCOONS.add(new CocoonMob(dead.mob, dead.pos, now));
                DEAD.remove(dead);
            }
        }
        var player = net.minecraft.client.Minecraft.getInstance().player;
        // Recomputed each tick for every cocoon: true only while a player exists within 48 blocks,
        // so it turns false again when the player walks away.
        for (CocoonMob cocoon : COCOONS) cocoon.hasBeenSeen = player != null && player.position().distanceTo(cocoon.coordinates) < 48;
    }

    /** The cocoons still waiting to hatch. */
    public static List<CocoonMob> getVisible() {
        // A snapshot, so callers can keep it while later ticks change the list.
        return List.copyOf(COCOONS);
    }
}
