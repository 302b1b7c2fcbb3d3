package dev.altevo.skyme.features.fishing.skyhanni;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Tracks SkyHanni-style "mobs": entities that display a custom-named nametag (an invisible
 * {@link ArmorStand}) plus a base {@link LivingEntity} located a few IDs below the stand, so
 * features don't each have to reimplement entity scanning.
 *
 * <p>Each tick we scan the client level's render list for fresh nametag ArmorStands, parse out
 * the mob name (stripping level / mob-type / health parts), then probe for the matching base
 * entity (the IDs one to three below the stand, then a small AABB scan as fallback).
 */
public final class ShMobs {

  /**
   * Mob nametag pattern: an optional {@code [Lv<n>] } level prefix, an optional mob-type glyph,
   * an optional {@code Corrupted } prefix, then the (non-greedy) mob name captured in
   * {@code name}, optionally followed by a {@code ᛤ} marker, then the health stat.
   */
  static final Pattern MOB_NAME =
      Pattern.compile(
          "(?:\\[Lv(?<level>\\d+)] )?(?<mobType>[^\\w\\s✯\\-]+ )?(?<corrupted>.Corrupted )?(?<name>[^ᛤ]*?)(?: ᛤ)? [\\dBMk.,/❤]+");

  /** How long to search for a base entity before the stand itself is used as the base. */
  private static final long BASE_SEARCH_MILLIS = 2_000L;

  /** A tracked custom-named mob: the nametag stand plus (when found) the base entity. */
  public static final class Mob {
    public final String name;
    public final ArmorStand armorStand;
    public final LivingEntity baseEntity;
    /** Millis since epoch when this mob spawned, estimated from the base entity's tick count. */
    public final long spawnTime;
    /**
     * Guards despawn so handlers fire once, even if both pruning and an unload event reach the
     * same mob.
     */
    boolean despawned = false;

    public Mob(String name, ArmorStand armorStand, LivingEntity baseEntity) {
      this.name = name;
      this.armorStand = armorStand;
      this.baseEntity = baseEntity;
      // Assumes 20 ticks per second: a base with tickCount 40 gets a spawnTime 2,000 ms before
      // now.
      this.spawnTime =
          System.currentTimeMillis() - (long) baseEntity.tickCount * 50L;
    }

    /** Entity id of the base entity. */
    public int id() {
      return baseEntity.getId();
    }

    public boolean isAlive() {
      return baseEntity.getHealth() > 0.0f && !baseEntity.isDeadOrDying();
    }
  }

  /**
   * MOBS is keyed by armor stand id. PENDING maps a stand id to the millis it was first seen
   * without becoming a mob.
   */
  private static final Map<Integer, Mob> MOBS = new HashMap<>();
  private static final Map<Integer, Long> PENDING = new HashMap<>();
  private static final List<Consumer<Mob>> SPAWN = new ArrayList<>();
  private static final List<Consumer<Mob>> DESPAWN = new ArrayList<>();

  private static @Nullable ClientLevel lastLevel = null;
  private static boolean initialized = false;
  /**
   * Only the first exception is logged; later ones are swallowed, but ticks and unloads keep being
   * processed.
   */
  private static boolean failed = false;

  private ShMobs() {}

  /** Wire the per-tick scan + the despawn callbacks. Idempotent. */
  public static void init() {
    if (initialized) return;
    initialized = true;
    ClientTickEvents.END_CLIENT_TICK.register(mc -> safe(() -> onTick(mc)));
    ClientEntityEvents.ENTITY_UNLOAD.register(
        (entity, world) -> safe(() -> onEntityUnload(entity)));
  }

  public static void onSpawn(Consumer<Mob> handler) {
    SPAWN.add(handler);
  }

  public static void onDespawn(Consumer<Mob> handler) {
    DESPAWN.add(handler);
  }

  /**
   * A live view of the map, not a copy; it changes on later ticks and unloads.
   */
  public static Collection<Mob> mobs() {
    return MOBS.values();
  }

  private static void safe(Runnable step) {
    try {
      step.run();
    } catch (Exception e) {
      if (!failed) {
        SkyMe.LOGGER.error("[SkyMe] SkyBlock mob detection failed", e);
      }
      failed = true;
    }
  }

  private static void onTick(Minecraft client) {
    ClientLevel level = client.level;
    // Checked before the null return so leaving a world also clears state. No despawn handlers
    // fire for the mobs dropped here.
    if (level != lastLevel) {
      lastLevel = level;
      MOBS.clear();
      PENDING.clear();
    }
    if (level == null || !SkyblockState.isOnSkyblock()) return;

    long now = System.currentTimeMillis();
    for (Entity entity : level.entitiesForRendering()) {
      if (!(entity instanceof ArmorStand stand)) continue;
      if (!stand.hasCustomName() || MOBS.containsKey(stand.getId())) continue;

      Long firstSeen = PENDING.get(stand.getId());
      // The extra 50 ms (one tick) lets a stand that has just reached BASE_SEARCH_MILLIS still
      // reach the stand-only fallback below. After that it is skipped until it unloads or the
      // level changes, so a name rewritten later is never picked up.
      if (firstSeen != null && (now - firstSeen) > BASE_SEARCH_MILLIS + 50L) {
        // Already gave up on this stand.
        continue;
      }

      String mobName = parseName(stand);
      if (mobName == null) {
        // Not a "mob nametag" stand (e.g. a hologram, NPC). Retry next tick in case the name
        // gets rewritten.
        if (firstSeen == null) PENDING.put(stand.getId(), now);
        continue;
      }

      LivingEntity base = findBaseEntity(level, stand);
      if (base == null) {
        // The first miss starts the timer; the base lookup is retried every tick until the
        // deadline.
        if (firstSeen == null) {
          PENDING.put(stand.getId(), now);
        } else if ((now - firstSeen) >= BASE_SEARCH_MILLIS) {
          // Never found a base entity after 2 seconds → add mob anyway so the UI can still
          // render nametag-based content. The stand itself becomes the base.
          addMob(new Mob(mobName, stand, stand));
        }
        continue;
      }
      addMob(new Mob(mobName, stand, base));
    }

    // Prune despawned mobs: if the base entity has been removed or the stand is gone, despawn
    // the Mob.
    Iterator<Mob> iterator = MOBS.values().iterator();
    // Removal finishes before any handler runs, so handlers never see a mob that is being pruned.
    List<Mob> gone = new ArrayList<>();
    while (iterator.hasNext()) {
      Mob mob = iterator.next();
      if (mob.armorStand.isRemoved() || mob.baseEntity.isRemoved()) {
        iterator.remove();
        gone.add(mob);
      }
    }
    for (Mob mob : gone) {
      despawn(mob);
    }
  }

  /**
   * The mob is already in mobs() when spawn handlers run.
   */
  private static void addMob(Mob mob) {
    PENDING.remove(mob.armorStand.getId());
    MOBS.put(mob.armorStand.getId(), mob);
    for (Consumer<Mob> handler : SPAWN) {
      handler.accept(mob);
    }
  }

  /**
   * The unloading entity may be the stand (the map key) or a base; only the first mob with that
   * base is despawned.
   */
  private static void onEntityUnload(Entity entity) {
    PENDING.remove(entity.getId());
    Mob removed = MOBS.remove(entity.getId());
    if (removed != null) {
      despawn(removed);
      return;
    }
    // Maybe the closing entity is the base — match against any tracked mob's baseEntity.
    Iterator<Mob> it = MOBS.values().iterator();
    while (it.hasNext()) {
      Mob mob = it.next();
      if (mob.baseEntity == entity) {
        it.remove();
        despawn(mob);
        return;
      }
    }
  }

  private static void despawn(Mob mob) {
    if (mob.despawned) return;
    mob.despawned = true;
    for (Consumer<Mob> handler : DESPAWN) {
      handler.accept(mob);
    }
  }

  /**
   * Returns null when the text doesn't match or the captured name is blank. Example: "[Lv250] Lord
   * Jawbus 100M/100M❤" gives "Lord Jawbus".
   */
  static @Nullable String parseName(ArmorStand stand) {
    String raw = MiscText.removeColor(stand.getName().getString()).trim();
    // Mob-name pattern: level prefix, mob-type glyph, `.Corrupted` prefix, then the name,
    // optionally followed by a `ᛤ` marker, then the health stat (`16.7M❤`).
    Matcher matcher = MOB_NAME.matcher(raw);
    if (!matcher.matches()) return null;
    String name = matcher.group("name").trim();
    return name.isEmpty() ? null : name;
  }

  private static @Nullable LivingEntity findBaseEntity(ClientLevel level, ArmorStand stand) {
    // Quick probe: the IDs one to three below the stand, where the base usually is.
    for (int i = 1; i <= 3; i++) {
      Entity probe = level.getEntity(stand.getId() - i);
      // The id probe accepts only candidates within 6 blocks of the stand.
      if (probe instanceof LivingEntity living && isBaseCandidate(living) && living.distanceTo(stand) < 6.0f) {
        return living;
      }
    }
    // Fall back to a small AABB scan for the closest candidate.
    AABB box = stand.getBoundingBox().inflate(1.5, 4.0, 1.5);
    LivingEntity closest = null;
    double bestDistance = Double.MAX_VALUE;
    for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, box, ShMobs::isBaseCandidate)) {
      // Require the base entity to be below or at the same height as the stand's base — base
      // entities sit on the ground; the stand floats above them.
      if (candidate.getY() > stand.getY() + 0.5) continue;
      double distance = candidate.distanceToSqr(stand);
      if (distance < bestDistance) {
        bestDistance = distance;
        closest = candidate;
      }
    }
    return closest;
  }

  /**
   * Other players can be bases; the local player never is.
   */
  private static boolean isBaseCandidate(LivingEntity entity) {
    if (entity instanceof ArmorStand) return false;
    if (entity instanceof Player) return entity != Minecraft.getInstance().player;
    return true;
  }

  /** Test-only reset of all global mutable state. */
  public static void resetForTesting() {
    MOBS.clear();
    PENDING.clear();
  }
}
