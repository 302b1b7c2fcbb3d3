package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Port of SkyHanni's {@code EntityDetection}: a per-tick scan for named armor stands that mark
 * dungeon mobs, pairing each with the entity under it. Exposes the tracking map and change
 * listeners.
 */
public final class ShDungeonMobs {
    /** SkyHanni DUNGEON_NAME_FILTER: optional level prefix, mob type, star, attribute and
     *  bracket tag, followed by the mob name and a trailing token. */
    static final Pattern DUNGEON_NAME_FILTER = Pattern.compile(
        "^(?:\\[Lv(?<level>\\d+)\\] )?(?<mobType>[^\\w\\s\u272f\\-]+ )?(?:(?<star>\u272f)\\s)?"
        + "(?:(?<attribute>Flaming|Stormy|Speedy|Fortified|Healthy|Healing|Boomer|Golden|Stealth)\\s)?"
        + "(?:\\[[\\w\\d]+\\]\\s)?(?<name>[^\u16e4]+)(?: \u16e4)?\\s[^\\s]+$");

    /**
     * The walk looks at most this many entities below a stand, which are ids stand - 1 to stand -
     * 4.
     */
    private static final int MAX_STACK = 4;

    /**
     * Keyed by the name-tag stand's entity id, so each stand yields at most one tracked mob.
     */
    private static final Map<Integer, Mob> MOBS = new HashMap<>();
    private static final List<Consumer<Mob>> SPAWN = new ArrayList<>();
    private static final List<Consumer<Mob>> DESPAWN = new ArrayList<>();
    private static final List<Consumer<LivingEntity>> MOVE = new ArrayList<>();
    /**
     * Holds the last reported position per entity. Entries come only from addToTrack and leave on
     * removal, despawn or clear.
     */
    private static final Map<LivingEntity, Vec3> TRACKED = new HashMap<>();
    /**
     * Maps a stand id to the name tag that last failed detection. The stand is retried only once
     * its name tag differs.
     */
    private static final Map<Integer, String> NOT_A_MOB = new HashMap<>();
    /**
     * Only the first exception thrown by a tick is logged; later ones are swallowed silently.
     */
    private static boolean loggedError = false;
    private static boolean initialized = false;

    /**
     * A detected mob: the name-tag stand, the base entity (the one farthest below the stand) and
     * the entities found between them.
     */
    public static final class Mob {
        public final ArmorStand armorStand;
        public final LivingEntity baseEntity;
        public final List<LivingEntity> extraEntities;
        public final String name;
        public final boolean hasStar;

        Mob(ArmorStand armorStand, LivingEntity baseEntity,
            List<LivingEntity> extraEntities, String name, boolean hasStar) {
            this.armorStand = armorStand;
            this.baseEntity = baseEntity;
            this.extraEntities = extraEntities;
            this.name = name;
            this.hasStar = hasStar;
        }

        /** SkyHanni's {@code isInvisible} - zombies are never considered invisible. */
        public boolean isInvisible() {
            if (baseEntity instanceof Zombie) {
                return false;
            }
            return baseEntity.isInvisible() && !hasAnyEquipment(baseEntity);
        }

        /**
         * A mob counts as gone once either its stand or its base entity is removed.
         */
        boolean removed() {
            return armorStand.isRemoved() || baseEntity.isRemoved();
        }
    }

    private ShDungeonMobs() {
    }

    public static void init() {
        // Guards against registering the level and tick listeners twice.
        if (initialized) {
            return;
        }
        initialized = true;
        // Entity ids belong to one level, so a level change despawns every mob (firing DESPAWN)
        // and forgets all state.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, world) -> clear());
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                tick(client);
            } catch (Exception e) {
                if (!loggedError) {
                    loggedError = true;
                    SkyMe.LOGGER.error("[SkyMe] SkyHanni dungeon mob detection failed (further errors are not logged)", e);
                }
            }
        });
    }

    public static void onSpawn(Consumer<Mob> listener) {
        SPAWN.add(listener);
    }

    public static void onDespawn(Consumer<Mob> listener) {
        DESPAWN.add(listener);
    }

    /** Registers a listener that fires when a tracked entity moves. */
    public static void onMove(Consumer<LivingEntity> listener) {
        MOVE.add(listener);
    }

    /** Starts movement detection for an entity. */
    public static void addToTrack(LivingEntity entity) {
        TRACKED.putIfAbsent(entity, entity.position());
    }

    public static Collection<Mob> mobs() {
        return MOBS.values();
    }

    /** The detected mob an entity belongs to (base or stack member), or {@code null}. */
    public static @Nullable Mob mobOf(Entity entity) {
        // This is a linear scan over every mob on each call.
        for (Mob mob : MOBS.values()) {
            if (mob.baseEntity == entity || mob.extraEntities.contains(entity)) {
                return mob;
            }
        }
        return null;
    }

    private static void tick(Minecraft client) {
        ClientLevel world = client.level;
        if (world == null || !ShDungeonApi.inDungeon()) {
            // Leaving the dungeon or the level despawns all mobs through clear().
            if (!MOBS.isEmpty() || !TRACKED.isEmpty()) {
                clear();
            }
            return;
        }

        // Despawn mobs whose stand or base entity is gone.
        Iterator<Mob> removedMobs = MOBS.values().iterator();
        while (removedMobs.hasNext()) {
            Mob mob = removedMobs.next();
            if (mob.removed()) {
                removedMobs.remove();
                TRACKED.remove(mob.baseEntity);
                fire(DESPAWN, mob);
            }
        }

        // Spawn detection: scan the rendered entities for named armor stands.
        for (Entity entity : world.entitiesForRendering()) {
            if (!(entity instanceof ArmorStand stand)) {
                continue;
            }
            // Stands that already have a mob, and unnamed stands, are skipped.
            if (MOBS.containsKey(stand.getId()) || !stand.hasCustomName()) {
                continue;
            }
            String nametag = stand.getName().getString();
            // The lookup yields null for a stand never rejected, and equals(null) is false, so
            // such stands are always tried.
            if (nametag.equals(NOT_A_MOB.get(stand.getId()))) {
                continue;
            }
            Mob mob = create(world, stand);
            if (mob == null) {
                NOT_A_MOB.put(stand.getId(), nametag);
            } else {
                NOT_A_MOB.remove(stand.getId());
                MOBS.put(stand.getId(), mob);
                fire(SPAWN, mob);
            }
        }

        // Move detection: compare to the last-seen position, drop removed entities and skip
        // dead or dying ones.
        for (Map.Entry<LivingEntity, Vec3> entry : new ArrayList<>(TRACKED.entrySet())) {
            LivingEntity entity = entry.getKey();
            if (entity.isRemoved()) {
                TRACKED.remove(entity);
                continue;
            }
            // A dying entity keeps its entry and its stored position, but fires no move events.
            if (entity.isDeadOrDying()) {
                continue;
            }
            Vec3 position = entity.position();
            // The distance is measured from the last reported position, not the previous tick's.
            // Slow drift therefore fires once it adds up to more than 0.01 blocks.
            if (position.distanceTo(entry.getValue()) > 0.01) {
                TRACKED.put(entity, position);
                for (Consumer<LivingEntity> listener : MOVE) {
                    // A throwing listener is logged every time and does not stop the remaining
                    // listeners.
                    try {
                        listener.accept(entity);
                    } catch (Exception e) {
                        SkyMe.LOGGER.error("[SkyMe] SkyHanni entity move listener failed", e);
                    }
                }
            }
        }
    }

    /**
     * Pair a named stand with the entities stacked under it: walk id - 1, id - 2, ... up to 4,
     * stopping at the first non-living, removed or named-armor-stand entity, or at a player past
     * the first step; a player at the first step ends the walk after being added. The last entity
     * found is the base. Port of SkyHanni's {@code EntityDetection.createNewMob}.
     */
    static @Nullable Mob create(ClientLevel world, ArmorStand stand) {
        String nameWithoutColor = MiscText.removeColor(stand.getName().getString());
        Matcher matcher = DUNGEON_NAME_FILTER.matcher(nameWithoutColor);
        if (!matcher.matches()) {
            return null;
        }
        List<LivingEntity> found = new ArrayList<>();
        for (int offset = 1; offset <= MAX_STACK; offset++) {
            // This relies on the entities under a stand having consecutive lower ids.
            Entity entity = world.getEntity(stand.getId() - offset);
            if (!(entity instanceof LivingEntity living)
                    || entity.isRemoved()
                    || (entity instanceof ArmorStand other && other.hasCustomName())
                    || (entity instanceof Player && offset > 1)) {
                break;
            }
            found.add(living);
            if (entity instanceof Player) {
                break;
            }
        }
        if (found.isEmpty()) {
            return null;
        }
        // The last entity found is the farthest down. Example: stand 100, living 99 and 98, named
        // stand 97 gives found [99, 98], base 98 and extra [99].
        LivingEntity baseEntity = found.getLast();
        List<LivingEntity> extra = new ArrayList<>(found.subList(0, found.size() - 1));
        // hasStar is true only when the optional ✯ group matched.
        return new Mob(stand, baseEntity, List.copyOf(extra),
            matcher.group("name"), matcher.group("star") != null && !matcher.group("star").isEmpty());
    }

    private static void fire(List<Consumer<Mob>> listeners, Mob mob) {
        for (Consumer<Mob> listener : listeners) {
            try {
                listener.accept(mob);
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] SkyHanni dungeon mob listener failed", e);
            }
        }
    }

    private static void clear() {
        // DESPAWN fires before the maps are emptied, so listeners can still see mobs() and mobOf()
        // during despawn. The copy guards against listeners changing MOBS.
        for (Mob mob : new ArrayList<>(MOBS.values())) {
            fire(DESPAWN, mob);
        }
        MOBS.clear();
        TRACKED.clear();
        NOT_A_MOB.clear();
    }

    /** SkyHanni's {@code hasAnyEquipment}: whether any equipment slot holds an item. */
    static boolean hasAnyEquipment(LivingEntity entity) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!entity.getItemBySlot(slot).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Test-only reset. */
    public static void resetForTesting() {
        // Unlike clear(), this fires no DESPAWN listeners and keeps the registered listener lists.
        MOBS.clear();
        TRACKED.clear();
        NOT_A_MOB.clear();
    }
}
