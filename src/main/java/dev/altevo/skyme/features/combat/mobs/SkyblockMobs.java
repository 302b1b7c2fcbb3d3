/*
 * Tracks named SkyBlock mobs in a map from living entity to Mob record, refreshed by a scan every
 * 10 client ticks. Each scan first drops records whose entity is removed or dead, calling the
 * despawn listeners for each. It then adds every rendered living entity, other than armor stands
 * and players, whose armor stand label parses to a name, calling the spawn listeners. A level
 * change calls the despawn listeners for every record and empties the map. Listeners run in
 * registration order, each wrapped in Combat.safe so one failing listener doesn't stop the others.
 */
package dev.altevo.skyme.features.combat.mobs;

import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.dungeons.glow.MobGlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * SkyBlock mobs, recognised by the name tag floating over them ("[Lv15] Treasure Hoarder 1,000/1,000❤").
 * Every half second the loaded mobs are matched to their tags; a newly named mob is announced to the
 * spawn listeners and a vanished one to the despawn listeners.
 */
public final class SkyblockMobs {
    /** A mob label: the optional level, then the name (group "name"), then the optional health. */
    public static final Pattern MOB_NAME_FILTER = Pattern.compile(
            "(?:\\[Lv\\d+] )?(?<name>[A-Za-z'][A-Za-z' -]*?)(?: [\\d.,]+[kKmMbB]?(?:/[\\d.,]+[kKmMbB]?)?❤|$)");

    /** One named mob: its entity, its name tag, and the bare name. */
    public static final class Mob {
        public final LivingEntity baseEntity;
        public final String name;
        /**
         * Set when the record is created, at the scan that first parsed the tag. That can be up to
         * 10 ticks after the entity appeared.
         */
        public final long spawnTime = System.currentTimeMillis();

        Mob(LivingEntity baseEntity, String name) {
            this.baseEntity = baseEntity;
            this.name = name;
        }

        /** Whether {@code entity} is a part of this mob that an outline should cover. */
        public boolean isHighlightPart(Entity entity) {
            return entity == baseEntity;
        }

        public boolean isInvisible() {
            return baseEntity.isInvisible();
        }
    }

    /**
     * Holds one record per entity. The containsKey check in scan keeps a tracked mob from being
     * announced twice.
     */
    private static final Map<LivingEntity, Mob> MOBS = new HashMap<>();
    private static final List<Consumer<Mob>> SPAWN = new ArrayList<>();
    private static final List<Consumer<Mob>> DESPAWN = new ArrayList<>();
    /**
     * Guards init so the tick and level callbacks are registered only once, however many features
     * call it.
     */
    private static boolean initialized;
    /**
     * Counts client ticks, and every tenth one runs a scan, which is half a second at 20 ticks per
     * second.
     */
    private static int ticks;

    private SkyblockMobs() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (++ticks % 10 == 0) Combat.safe("skyblock mobs", () -> scan(client));
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            // Iterates a copy, and clears the map only after all despawn listeners have run, so a
            // listener can still look a mob up through mobOf.
            for (Mob mob : List.copyOf(MOBS.values())) despawn(mob);
            MOBS.clear();
        });
    }

    public static void onSpawn(Consumer<Mob> listener) {
        SPAWN.add(listener);
    }

    public static void onDespawn(Consumer<Mob> listener) {
        DESPAWN.add(listener);
    }

    /**
     * Returns null for non-living entities and for living ones that no scan has named yet.
     */
    public static @Nullable Mob mobOf(Entity entity) {
        return entity instanceof LivingEntity living ? MOBS.get(living) : null;
    }

    /** The bare name in a mob label, or null when it is not one. */
    static @Nullable String nameOf(String label) {
        // Formatting codes are stripped so the pattern sees plain text. For example, "[Lv15]
        // Treasure Hoarder 1,000/1,000❤" skips the level, and the lazy name group stops before "
        // 1,000/1,000❤", giving "Treasure Hoarder".
        String plain = ChatFormatting.stripFormatting(label);
        if (plain == null || plain.isBlank()) return null;
        Matcher matcher = MOB_NAME_FILTER.matcher(plain.strip());
        // find is used, not matches, so the match may begin later in the text. A label that starts
        // with a digit is scanned until a letter or apostrophe can start the name.
        if (!matcher.find()) return null;
        String name = matcher.group("name").strip();
        return name.isEmpty() ? null : name;
    }

    private static void scan(Minecraft client) {
        if (client.level == null) return;
        // Each gone record triggers the despawn listeners inside the predicate, before removeIf
        // takes it out of the map.
        MOBS.values().removeIf(mob -> {
            boolean gone = mob.baseEntity.isRemoved() || !mob.baseEntity.isAlive();
            if (gone) DESPAWN.forEach(listener -> Combat.safe("mob despawn", () -> listener.accept(mob)));
            return gone;
        });
        for (Entity entity : client.level.entitiesForRendering()) {
            // Armor stands (the tags themselves), players, already-tracked entities and dead
            // entities are skipped.
            if (!(entity instanceof LivingEntity living) || entity instanceof ArmorStand || entity instanceof Player
                    || MOBS.containsKey(living) || !living.isAlive()) continue;
            // An entity whose label gives no name stays untracked and is tried again on every
            // later scan.
            String name = nameOf(MobGlow.getArmorStandName(living));
            if (name == null) continue;
            Mob mob = new Mob(living, name);
            MOBS.put(living, mob);
            SPAWN.forEach(listener -> Combat.safe("mob spawn", () -> listener.accept(mob)));
        }
    }

    private static void despawn(Mob mob) {
        DESPAWN.forEach(listener -> Combat.safe("mob despawn", () -> listener.accept(mob)));
    }
}
