/*
 * Tracks sea creatures and decides which ones are the player's. A catch (onSeaCreatureFish)
 * records its time and the creature's name, twice for a double hook, and notifies the fish
 * listeners. When ShMobs reports a mob whose name matches a known sea creature, it is stored in
 * LIVING. It counts as the player's own if a matching name is still pending from a catch within
 * OWN_WINDOW_MS and the mob is within 15 blocks; that name is then consumed. ShMobs' despawn
 * callback removes the entry and notifies the despawn listeners, and leaving the world clears the
 * map without notifying anyone.
 */
package dev.altevo.skyme.features.fishing.skyhanni;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;


/**
 * Sea creatures: a catch message (from chat, with the double-hook flag) fires the fish listeners;
 * mobs (from {@link ShMobs}) named like a known sea creature are tracked as living creatures (the
 * player's own when one was just caught nearby) until they despawn, which fires the despawn listeners.
 */
public final class SeaCreatureDetection {
    /**
     * Pending catch names older than this, measured from the latest catch, are dropped at the next
     * spawn.
     */
    static final long OWN_WINDOW_MS = 3000;
    /**
     * Stored squared, so the spawn check compares against 225, which is 15 blocks.
     */
    static final double OWN_DISTANCE_SQ = 15 * 15;

    @FunctionalInterface
    public interface FishListener {
        void onFish(ShSeaCreatures.SeaCreature creature, boolean doubleHook);
    }

    /**
     * Both methods do nothing by default, so a listener implements only the event it needs.
     */
    public interface Listener {
        default void onSpawn(LivingSeaCreature creature) {
        }

        default void onDeSpawn(LivingSeaCreature creature) {
        }
    }

    /** A sea creature alive in the world. */
    public static final class LivingSeaCreature {
        public final ShSeaCreatures.SeaCreature seaCreature;
        public final Entity entity;
        public final boolean isOwn;
        /**
         * Set when the mob is detected, so every age computed from it counts from detection.
         */
        public final long spawnTime = System.currentTimeMillis();

        LivingSeaCreature(ShSeaCreatures.SeaCreature seaCreature, Entity entity, boolean isOwn) {
            this.seaCreature = seaCreature;
            this.entity = entity;
            this.isOwn = isOwn;
        }
    }

    private static final List<FishListener> FISH_LISTENERS = new ArrayList<>();
    private static final List<Listener> LISTENERS = new ArrayList<>();
    /**
     * Keyed by entity, so one entity is never tracked twice. Insertion order makes seaCreatures()
     * iterate in detection order.
     */
    private static final Map<Entity, LivingSeaCreature> LIVING = new LinkedHashMap<>();
    /**
     * One entry per expected spawn, so a double hook lets two mobs of that creature be claimed as
     * the player's own.
     */
    private static final List<String> recentCatches = new ArrayList<>();
    private static long lastCatchTime = 0;
    private static boolean initialized = false;

    private SeaCreatureDetection() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        ShSeaCreatures.init();
        ShMobs.init();
        ShMobs.onSpawn(SeaCreatureDetection::onSpawn);
        ShMobs.onDespawn(mob -> remove(mob.baseEntity));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Clears the map without despawn callbacks when there is no level, so entries from a
            // world that was left do not linger.
            if (client.level == null) LIVING.clear();
        });
    }

    public static void addFishListener(FishListener listener) {
        FISH_LISTENERS.add(listener);
    }

    public static void addListener(Listener listener) {
        LISTENERS.add(listener);
    }

    public static Collection<LivingSeaCreature> seaCreatures() {
        // A live view of the map, so callers see later additions and removals and must not keep it
        // across ticks expecting a snapshot.
        return LIVING.values();
    }

    public static void onSeaCreatureFish(ShSeaCreatures.SeaCreature creature, boolean doubleHook) {
        lastCatchTime = System.currentTimeMillis();
        recentCatches.add(creature.name());
        if (doubleHook) recentCatches.add(creature.name());
        for (FishListener listener : FISH_LISTENERS) listener.onFish(creature, doubleHook);
    }

    private static void onSpawn(ShMobs.Mob mob) {
        ShSeaCreatures.SeaCreature creature = ShSeaCreatures.byName(mob.name);
        // Ignores mobs with unknown names and entities already tracked, so a repeated spawn report
        // changes nothing.
        if (creature == null || LIVING.containsKey(mob.baseEntity)) return;
        var player = Minecraft.getInstance().player;
        // The window is measured from the latest catch, so one recent catch keeps every pending
        // name alive.
        if (System.currentTimeMillis() - lastCatchTime > OWN_WINDOW_MS) recentCatches.clear();
        // The name is removed before the distance is checked, so a matching mob spawning too far
        // away still uses up the name while being marked as not own.
        boolean own = player != null && recentCatches.remove(creature.name())
                && mob.baseEntity.position().distanceToSqr(player.position()) < OWN_DISTANCE_SQ;
        LivingSeaCreature living = new LivingSeaCreature(creature, mob.baseEntity, own);
        LIVING.put(mob.baseEntity, living);
        for (Listener listener : LISTENERS) listener.onSpawn(living);
    }

    private static void remove(Entity entity) {
        LivingSeaCreature living = LIVING.remove(entity);
        // Entities that were never tracked, such as mobs that are not sea creatures, produce no
        // despawn callback.
        if (living == null) return;
        for (Listener listener : LISTENERS) listener.onDeSpawn(living);
    }
}
