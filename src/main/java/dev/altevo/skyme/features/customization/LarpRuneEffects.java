/*
 * Draws client-side rune particle effects for players near the local player, picking each effect
 * from the rune id on their feet, chest, head or main-hand item. init wires four handlers: a
 * per-tick driver, the local player's attacks, the local player's block breaks, and disconnect.
 * Each active tick walks nearby players for walk, body and head effects, then advances two
 * trackers: recorded hits that turn into kill effects when the target dies or disappears, and
 * arrows that leave trails while they fly. The tracking maps and the tick counter are shared by
 * the tick handler and the callbacks, and are cleared on disconnect or when the effects become
 * inactive.
 */
package dev.altevo.skyme.features.customization;

import dev.altevo.skyme.config.ArmorCustomizationConfig;
import dev.altevo.skyme.features.items.ItemsErrors;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SpellParticleOption;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Larper Mode rune particles. Everything is gated on {@link Larper#enabled()}
 * and on particles not being set to minimal. Single rune per slot.
 */
public final class LarpRuneEffects {
    /**
     * Squared 48-block radius (2304), compared against distanceToSqr so no square root is needed;
     * it bounds players, hurt mobs and arrows relative to the local player.
     */
    private static final double RANGE_SQR = 48 * 48;
    /**
     * Feet-slot rune ids that make tick call walk(); an id added here without a matching case in
     * walk() passes the gate but falls into the empty default branch.
     */
    private static final Set<String> WALK = Set.of(
            "CLOUDS", "COUTURE", "DARKNESS_WITHIN", "ENDERSNAKE", "FLOWER_CARPET",
            "FLOWING_FALL", "GOLDEN_CARPET", "HOT", "ICE_SKATES", "RAINBOW_CARPET",
            "RAINBOW", "REDSTONE", "SNAKE", "SPARKLING", "TIDAL", "ZAP");
    /**
     * Main-hand rune ids that give a trail to arrows shot by their holder; bowRune checks against
     * this set once per arrow, when the arrow is first seen.
     */
    private static final Set<String> ARROW = Set.of(
            "BITE", "DRAGON", "FIRE_SPIRAL", "GEM", "GOLDEN", "ICE", "LAVATEARS",
            "LAVA", "MAGIC", "SLIMY", "SMOKEY", "WAKE", "WHITE_SPIRAL");
    /**
     * Main-hand rune ids whose holder's hits are recorded in HITS so a kill effect plays when the
     * target dies; also decides whether watchOtherHits runs at all.
     */
    private static final Set<String> KILL = Set.of(
            "BARK_TUNES", "BLOOD_2", "EXPLOSIFALL", "HEARTSPLOSION", "HEARTS",
            "JERRY", "LIGHTNING", "MEOW_MUSIC", "MUSIC", "SNOW", "SOULTWIST", "SPIRIT", "ZOMBIE_SLAYER");
    /**
     * Chest-slot rune ids handled by body(), emitted every tick the wearer is in range, whether or
     * not they move.
     */
    private static final Set<String> BODY = Set.of(
            "BLOOMING", "ENCHANT", "GRAND_FREEZING", "GRAND_GARDENING", "GRAND_LEAFING",
            "GRAND_SEARING", "HARMONY", "ORNAMENTAL", "PEAFOWL", "PRANCING_PUMPKIN",
            "PRIMAL_FEAR", "SUNNY_SPIRAL", "SUPER_PUMPKIN", "TURKEY");
    /**
     * Helmet-slot rune ids handled by head().
     */
    private static final Set<String> HEAD = Set.of(
            "ANTLERS", "BLAZING_SUN", "CROWNED", "RAINY_DAY", "SMITTEN", "SPELLBOUND");
    /**
     * Six colours shared by the RAINBOW_CARPET stripe and the cycling RAINBOW walk effect; both
     * index it by its length, so entries can be added or removed.
     */
    private static final int[] RAINBOW_COLORS = {
            0xFF3B3B, 0xFF9A1F, 0xFFE81F, 0x3BDB3B, 0x2F7BFF, 0xA14BFF
    };
    /**
     * Item icons picked at random for the occasional item particle on GOLDEN arrow trails.
     */
    private static final Item[] GOLD_ITEMS = {
            Items.GOLD_INGOT, Items.GOLDEN_CARROT, Items.GOLDEN_APPLE, Items.GOLD_BLOCK, Items.GOLD_NUGGET
    };
    /**
     * A recorded hit whose target is still alive and present after this many ticks is dropped
     * without any effect.
     */
    private static final int HIT_TICKS = 60;
    /**
     * When a hit target vanishes instead of being seen dying, the kill effect still plays if the
     * hit is at most this many ticks old.
     */
    private static final int REMOVED_KILL_TICKS = 15;

    /**
     * Pending hits keyed by entity id; a newer hit on the same entity replaces the older one, so
     * the latest attacker's rune wins.
     */
    private static final Map<Integer, Hit> HITS = new HashMap<>();
    /**
     * hurtTime seen last tick for each hurt non-player mob in range, used to tell a new hit from
     * one already counted; rebuilt by every watchOtherHits call.
     */
    private static final Map<Integer, Integer> HURT = new HashMap<>();
    /**
     * Arrow tracking keyed by entity id, kept only for arrows seen on the current tick.
     */
    private static final Map<Integer, Flight> ARROWS = new HashMap<>();
    /**
     * Each nearby player's position from the previous tick, used to tell whether they moved and in
     * which direction.
     */
    private static final Map<UUID, Vec3> LAST_POS = new HashMap<>();
    /**
     * Counts every client tick, active or not; used both for throttling (ticks % n) and as the
     * phase of spinning and cycling patterns.
     */
    private static int ticks;
    /**
     * Number of particles requested through add() since takeSpawnedForTesting last drained it.
     */
    private static int spawnedForTesting;

    private LarpRuneEffects() {
    }

    /**
     * Each call registers another full set of handlers, so it is meant to run once per client
     * start.
     */
    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(LarpRuneEffects::tick);
        // Only client-side attacks on living entities are recorded; returning PASS leaves the
        // attack itself unaffected.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, result) -> {
            if (level.isClientSide() && entity instanceof LivingEntity living) {
                safe(() -> onOwnAttack(player, living));
            }
            return InteractionResult.PASS;
        });
        // Only the local player's own block breaks reach this event, so FIERY_BURST shows for them
        // alone.
        ClientPlayerBlockBreakEvents.AFTER.register((level, player, pos, state) ->
                safe(() -> onBlockBroken(level, player, pos)));
        // Entity ids are only meaningful within one world, so all tracked state is dropped when
        // the connection closes.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    /**
     * Wraps effect code so a RuntimeException is logged through ItemsErrors with a fixed label and
     * not thrown into the Fabric event or tick loop; other Throwables still propagate.
     */
    private static void safe(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException exception) {
            ItemsErrors.log("Larper Mode rune particles", exception);
        }
    }

    /**
     * Clears the four tracking maps; ticks and the test counter keep their values.
     */
    private static void reset() {
        HITS.clear();
        HURT.clear();
        ARROWS.clear();
        LAST_POS.clear();
    }

    /**
     * A pending kill: attacker UUID, rune id and level at hit time, the tick it was recorded, and
     * the target's position, refreshed every tick by kills() so a vanished target still has a
     * recent location.
     */
    private record Hit(UUID player, String rune, int level, int tick, Vec3 pos) {
    }

    /**
     * Per-arrow trail state: rune is fixed at first sighting (null means tracked with no trail),
     * last is the previous tick's position, landed latches once the arrow stalls, and seen counts
     * trail samples to advance the spiral angle.
     */
    private static final class Flight {
        final ArmorCustomizationConfig.@Nullable Rune rune;
        Vec3 last;
        boolean landed;
        int seen;

        Flight(ArmorCustomizationConfig.@Nullable Rune rune, Vec3 last) {
            this.rune = rune;
            this.last = last;
        }
    }

    /**
     * All four conditions must hold; tick, onOwnAttack and onBlockBroken each check this before
     * doing anything.
     */
    private static boolean active(Minecraft client) {
        return Larper.enabled()
                && client.level != null
                && client.player != null
                && client.options.particles().get() != ParticleStatus.MINIMAL;
    }

    /**
     * Scales a particle count by rune level clamped to 1..3, rounding and never going below 1.
     * Example with base 9: level 1 gives 3, level 2 gives 6, level 3 gives 9; base 3 at level 1
     * gives 1, and level 7 is treated as 3.
     */
    private static int scaled(int base, int level) {
        return Math.max(1, Math.round(base * (float) Math.clamp(level, 1, 3) / 3));
    }

    private static void tick(Minecraft client) {
        // Incremented before the activity check so animation phases keep advancing while effects
        // are off.
        ticks++;
        if (!active(client)) {
            // Inactive ticks drop tracked state so stale entity ids and positions are not reused
            // after effects come back; HURT is emptied by reset() as well.
            if (!HITS.isEmpty() || !ARROWS.isEmpty() || !LAST_POS.isEmpty()) {
                reset();
            }
            return;
        }
        safe(() -> {
            ClientLevel level = client.level;
            // True in first-person view; together with the check below it hides the local player's
            // own head effects while in first person.
            boolean third = client.options.getCameraType().isFirstPerson();
            boolean watchingHurts = false;
            // UUIDs handled this tick; LAST_POS is trimmed to this set so players who leave range
            // or turn invisible start fresh when they return.
            Set<UUID> seen = new HashSet<>();
            for (Player player : level.players()) {
                // The local player is included, since its distance to itself is zero.
                if (player.isSpectator() || player.isInvisible()
                        || player.distanceToSqr(client.player) > RANGE_SQR) {
                    continue;
                }
                seen.add(player.getUUID());
                Vec3 pos = player.position();
                // Stores this tick's position and returns last tick's, so a player on their first
                // tick in range has no previous position and never counts as moving.
                Vec3 previous = LAST_POS.put(player.getUUID(), pos);
                // Moving means on the ground and more than 0.04 blocks of horizontal travel since
                // last tick (0.0016 squared). Example: a 0.05-block step in x gives 0.0025, which
                // counts; a 0.03-block step gives 0.0009, which does not.
                boolean moving = previous != null && player.onGround()
                        && Mth.lengthSquared(pos.x - previous.x, pos.z - previous.z) > 0.0016;

                ArmorCustomizationConfig.Rune feet = Larper.rune(player.getItemBySlot(EquipmentSlot.FEET));
                if (feet != null && moving && WALK.contains(feet.id())) {
                    // previous cannot be null here because moving requires it; the horizontal step
                    // gives walk() the direction used to place side offsets.
                    walk(level, player, feet, pos.subtract(previous));
                }
                ArmorCustomizationConfig.Rune chest = Larper.rune(player.getItemBySlot(EquipmentSlot.CHEST));
                if (chest != null && BODY.contains(chest.id())) {
                    body(level, player, chest);
                }
                ArmorCustomizationConfig.Rune head = Larper.rune(player.getItemBySlot(EquipmentSlot.HEAD));
                if (head != null && HEAD.contains(head.id()) && (!third || player != client.player)) {
                    head(level, player, head);
                }

                // The local player's hits arrive through the attack callback, so only other
                // players can turn on the hurt-based guess.
                if (player != client.player) {
                    ArmorCustomizationConfig.Rune held = Larper.rune(player.getMainHandItem());
                    if (held != null && KILL.contains(held.id())) {
                        watchingHurts = true;
                    }
                }
            }
            // Drops positions of players not processed this tick.
            LAST_POS.keySet().retainAll(seen);

            // Without any nearby player holding a kill rune there is nothing to attribute hits to,
            // so the hurt history is discarded and rebuilt from scratch later.
            if (watchingHurts) {
                watchOtherHits(client, level);
            } else {
                HURT.clear();
            }
            // Pending hits and arrow trails advance every active tick, even when no other player
            // holds a kill rune.
            kills(level);
            arrows(client, level);
        });
    }

    private static void onOwnAttack(Player player, LivingEntity target) {
        // Called from the attack event, so it repeats the activity check that tick() does.
        if (!active(Minecraft.getInstance())) {
            return;
        }
        ArmorCustomizationConfig.Rune held = Larper.rune(player.getMainHandItem());
        if (held != null && KILL.contains(held.id())) {
            // Keyed by the target's id; a later hit on the same target overwrites this entry and
            // resets its timeout.
            HITS.put(target.getId(), new Hit(player.getUUID(), held.id(), held.level(), ticks, target.position()));
        }
    }

    /**
     * Infers other players' hits, which the client receives no attack event for: a non-player mob
     * whose hurtTime rose is credited to the nearest other player who is swinging within 5.5
     * blocks.
     */
    private static void watchOtherHits(Minecraft client, ClientLevel level) {
        Map<Integer, Integer> now = new HashMap<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living) || living instanceof Player
                    || living.distanceToSqr(client.player) > RANGE_SQR || living.hurtTime <= 0) {
                continue;
            }
            // Every hurt mob in range is remembered for next tick's comparison, whether or not a
            // hit is recorded for it.
            now.put(living.getId(), living.hurtTime);
            Integer was = HURT.get(living.getId());
            // hurtTime counts down after damage, so a value no higher than last tick's is the same
            // hurt already handled; a first sighting or a rise is a new hit. Example: 8 then 7 is
            // skipped; 3 then 10 is a new hit.
            if (was != null && living.hurtTime <= was) {
                continue;
            }
            Player close = null;
            // Squared 5.5-block limit (30.25); it shrinks to the closest swinging player found so
            // far.
            double best = 5.5 * 5.5;
            for (Player player : level.players()) {
                // Players who are not mid-swing are skipped, which is how the hit is matched to an
                // attacker.
                if (player == client.player || !(player.swinging || player.swingTime > 0)) {
                    continue;
                }
                double dist = player.distanceToSqr(living);
                if (dist < best) {
                    best = dist;
                    close = player;
                }
            }
            // No swinging player close enough means no hit is recorded for this hurt.
            ArmorCustomizationConfig.Rune held = close == null ? null : Larper.rune(close.getMainHandItem());
            if (held != null && KILL.contains(held.id())) {
                HITS.put(living.getId(), new Hit(close.getUUID(), held.id(), held.level(), ticks, living.position()));
            }
        }
        // Replacing the whole map drops mobs that are no longer hurt or no longer in range.
        HURT.clear();
        HURT.putAll(now);
    }

    /**
     * Resolves each pending hit: play the effect if the target is dying, play it at the last known
     * spot if the target vanished recently, drop it if it timed out, otherwise refresh its stored
     * position.
     */
    private static void kills(ClientLevel level) {
        Iterator<Map.Entry<Integer, Hit>> iterator = HITS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Hit> entry = iterator.next();
            Hit hit = entry.getValue();
            Entity entity = level.getEntity(entry.getKey());
            // Either flag counts, so the effect plays on the first tick the client sees the death.
            if (entity instanceof LivingEntity living && (living.isDeadOrDying() || living.deathTime > 0)) {
                // The killer is looked up by UUID and may be null if they have left the level;
                // only SOULTWIST uses it.
                kill(level, living.position(), living.getBbHeight(), level.getPlayerByUUID(hit.player()), hit.rune(), hit.level());
                iterator.remove();
            } else if (entity == null || entity.isRemoved()) {
                if (ticks - hit.tick() <= REMOVED_KILL_TICKS) {
                    kill(level, hit.pos(), 1.8F, level.getPlayerByUUID(hit.player()), hit.rune(), hit.level());
                }
                iterator.remove();
            } else if (ticks - hit.tick() > HIT_TICKS) {
                iterator.remove();
            } else {
                // Records are immutable, so the refreshed position replaces the whole entry,
                // keeping the original tick so the timeout still counts from the hit.
                entry.setValue(new Hit(hit.player(), hit.rune(), hit.level(), hit.tick(), entity.position()));
            }
        }
    }

    /**
     * Gives each arrow in range a trail from the rune its shooter held, sampled along the path it
     * travelled since the previous tick.
     */
    private static void arrows(Minecraft client, ClientLevel level) {
        Set<Integer> seen = new HashSet<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof AbstractArrow arrow)
                    || arrow.distanceToSqr(client.player) > RANGE_SQR) {
                continue;
            }
            seen.add(arrow.getId());
            Flight flight = ARROWS.get(arrow.getId());
            Vec3 pos = arrow.position();
            if (flight == null) {
                // The rune is only looked up for arrows at most 3 ticks old, so arrows first seen
                // mid-flight are tracked without a trail. The first sighting only records a
                // position, since no travel segment exists yet.
                flight = new Flight(arrow.tickCount <= 3 ? shooterRune(level, arrow) : null, pos);
                ARROWS.put(arrow.getId(), flight);
                continue;
            }
            if (flight.rune == null || flight.landed) {
                continue;
            }
            Vec3 delta = pos.subtract(flight.last);
            // A step under 0.05 blocks (0.0025 squared) marks the arrow as landed; landed is never
            // cleared, so the trail stays off even if the arrow moves again.
            if (delta.lengthSqr() < 0.0025) {
                flight.landed = true;
                continue;
            }
            // Two samples per tick, at the start and the midpoint of the last-to-current segment;
            // each sample bumps seen, so the spiral turns 0.9 radians per sample.
            for (int i = 0; i < 2; i++) {
                arrow(level, flight.last.add(delta.scale(i / 2.0)), delta, flight.rune, flight.seen++);
            }
            flight.last = pos;
        }
        // Arrows no longer in range or no longer present lose their tracking.
        ARROWS.keySet().retainAll(seen);
    }

    /** Bow rune of the arrow's owner, or of the nearest player within 3 blocks when the owner is unknown. */
    private static ArmorCustomizationConfig.@Nullable Rune shooterRune(ClientLevel level, AbstractArrow arrow) {
        if (arrow.getOwner() instanceof Player owner) {
            return bowRune(owner);
        }
        // Reached when the owner is not a Player, including when it is null; getNearestPlayer with
        // 3.0 only returns a player within 3 blocks of the arrow.
        Player closest = level.getNearestPlayer(arrow, 3.0);
        return closest == null ? null : bowRune(closest);
    }

    private static ArmorCustomizationConfig.@Nullable Rune bowRune(Player player) {
        // Reads the main-hand item without checking what kind of item it is; only the rune id
        // matters.
        ArmorCustomizationConfig.Rune rune = Larper.rune(player.getMainHandItem());
        return rune != null && ARROW.contains(rune.id()) ? rune : null;
    }

    private static void onBlockBroken(ClientLevel level, Player player, BlockPos pos) {
        if (!active(Minecraft.getInstance())) {
            return;
        }
        ArmorCustomizationConfig.Rune held = Larper.rune(player.getMainHandItem());
        // FIERY_BURST is the only block-break rune and has no set of its own; hasEffectForTesting
        // lists it separately.
        if (held == null || !held.id().equals("FIERY_BURST")) {
            return;
        }
        RandomSource random = level.getRandom();
        // Centred on the broken block horizontally and slightly above its bottom.
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.3;
        double z = pos.getZ() + 0.5;
        // At level 3: 8 flames and 3 smoke; at level 1: 3 flames and 1 smoke.
        burst(level, ParticleTypes.FLAME, x, y, z, scaled(8, held.level()), 0.35, 0.04);
        burst(level, ParticleTypes.SMOKE, x, y + 0.2, z, scaled(3, held.level()), 0.3, 0.02);
        // Adds a lava particle on about one break in three.
        if (random.nextInt(3) == 0) {
            add(level, ParticleTypes.LAVA, x, y, z);
        }
    }

    /**
     * Zero-velocity shorthand for the overload below.
     */
    private static void add(ClientLevel level, ParticleOptions type, double x, double y, double z) {
        add(level, type, x, y, z, 0, 0, 0);
    }

    /**
     * Every particle in this class is spawned through here, so the test counter sees all of them.
     */
    private static void add(ClientLevel level, ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
        level.addParticle(type, x, y, z, dx, dy, dz);
        spawnedForTesting++;
    }

    /**
     * Spawns count particles with each coordinate offset uniformly within ±spread, horizontal
     * velocity within ±speed and vertical velocity between 0 and speed, so bursts only drift
     * upward. Example: spread 0.35 places particles in a 0.7-block cube around the point.
     */
    private static void burst(ClientLevel level, ParticleOptions type, double x, double y, double z, int count, double spread, double speed) {
        RandomSource random = level.getRandom();
        for (int i = 0; i < count; i++) {
            add(level, type,
                    x + (random.nextDouble() - 0.5) * 2 * spread,
                    y + (random.nextDouble() - 0.5) * 2 * spread,
                    z + (random.nextDouble() - 0.5) * 2 * spread,
                    (random.nextDouble() - 0.5) * 2 * speed,
                    random.nextDouble() * speed,
                    (random.nextDouble() - 0.5) * 2 * speed);
        }
    }

    private static DustParticleOptions dust(int rgb, float size) {
        return new DustParticleOptions(rgb, size);
    }

    private static ColorParticleOption swirl(int rgb) {
        // The colour constants here are plain RGB; OR-ing 0xFF000000 makes them fully opaque.
        return ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0xFF000000 | rgb);
    }

    /**
     * Places count particles evenly around a horizontal circle, starting at phase radians.
     * Example: count 6 puts them 60 degrees apart; a phase that grows with ticks makes the ring
     * turn.
     */
    private static void ring(ClientLevel level, ParticleOptions type, double x, double y, double z, double radius, int count, double phase) {
        for (int i = 0; i < count; i++) {
            double angle = phase + i * Math.PI * 2 / count;
            add(level, type, x + Math.cos(angle) * radius, y, z + Math.sin(angle) * radius);
        }
    }

    /** Offset in the player's body-yaw frame (forward, right), with {@code up} added vertically. */
    private static Vec3 local(Player player, double forward, double right, double up) {
        // Degrees to radians. At yaw 0 the forward vector is (0, 1), +z, and right works out to
        // (-1, 0), -x; both turn with the body's yaw, not the head's.
        float yaw = player.yBodyRot * (float) (Math.PI / 180);
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        return player.position().add(fx * forward - fz * right, up, fz * forward + fx * right);
    }

    /**
     * Trail drawn every other tick while the wearer walks; motion gives the direction so side
     * offsets sit across the path.
     */
    private static void walk(ClientLevel level, Player player, ArmorCustomizationConfig.Rune rune, Vec3 motion) {
        if (ticks % 2 != 0) {
            return;
        }
        RandomSource random = level.getRandom();
        Vec3 pos = player.position().add(0, 0.1, 0);
        double length = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        // (px, pz) is the horizontal direction turned 90 degrees and normalised. Example: motion
        // (0.1, 0) gives length 0.1 and (px, pz) = (0, 1).
        double px = length > 0 ? -motion.z / length : 0;
        double pz = length > 0 ? motion.x / length : 0;
        int base = 3;
        // With base 3, levels 1, 2 and 3 give 1, 2 and 3 particles per emission.
        int count = scaled(base, rune.level());
        // Flips sign on each emission, since walk only runs on even ticks. Example: tick 4 gives
        // 4/2 = 2, even, so +0.3; tick 6 gives 3, odd, so -0.3; the snake trails zigzag across the
        // path.
        double side = ticks / 2 % 2 == 0 ? 0.3 : -0.3;
        switch (rune.id()) {
            case "CLOUDS" -> burst(level, ParticleTypes.CLOUD, pos.x, pos.y, pos.z, count, 0.2, 0.01);
            case "COUTURE" -> {
                // COUTURE fires only every 20 ticks, drawing a rising spiral of 12 points 0.16
                // blocks apart with every third point a crit.
                if (ticks % 20 != 0) {
                    return;
                }
                for (int i = 0; i < 12; i++) {
                    double angle = i * 0.9;
                    add(level, i % 3 == 0 ? ParticleTypes.CRIT : ParticleTypes.FLAME,
                            pos.x + Math.cos(angle) * 0.6, pos.y + i * 0.16, pos.z + Math.sin(angle) * 0.6);
                }
            }
            case "DARKNESS_WITHIN" -> burst(level, random.nextBoolean() ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE, pos.x, pos.y, pos.z, count, 0.2, 0.005);
            case "ENDERSNAKE" -> add(level, ParticleTypes.WITCH, pos.x + px * side, pos.y, pos.z + pz * side);
            case "SNAKE" -> add(level, ParticleTypes.HAPPY_VILLAGER, pos.x + px * side, pos.y, pos.z + pz * side);
            case "FLOWER_CARPET" -> {
                add(level, ParticleTypes.HAPPY_VILLAGER, pos.x + px * 0.45, pos.y, pos.z + pz * 0.45);
                add(level, ParticleTypes.HAPPY_VILLAGER, pos.x - px * 0.45, pos.y, pos.z - pz * 0.45);
                int[] petals = {0xE8322E, 0xF3D33A, 0xF29BD3, 0xA155E0, 0x4F7CF2};
                for (int i = -1; i <= 1; i++) {
                    // One random petal colour per point, across three points 0.2 blocks apart on
                    // the path.
                    int rgb = petals[random.nextInt(petals.length)];
                    add(level, dust(rgb, 0.9F), pos.x + px * 0.2 * i, pos.y, pos.z + pz * 0.2 * i);
                }
            }
            case "FLOWING_FALL" -> {
                int[] leaves = {0xE8322E, 0xF06766, 0xFF8C3B, 0xF3D33A};
                for (int i = 0; i < count; i++) {
                    add(level, ColorParticleOption.create(ParticleTypes.TINTED_LEAVES,
                                    0xFF000000 | leaves[random.nextInt(leaves.length)]),
                            pos.x + (random.nextDouble() - 0.5) * 0.6,
                            pos.y + 0.6 + random.nextDouble() * 0.6,
                            pos.z + (random.nextDouble() - 0.5) * 0.6);
                }
            }
            case "GOLDEN_CARPET" -> {
                add(level, ParticleTypes.FLAME, pos.x + px * 0.45, pos.y, pos.z + pz * 0.45);
                add(level, ParticleTypes.FLAME, pos.x - px * 0.45, pos.y, pos.z - pz * 0.45);
                for (int i = -1; i <= 1; i++) {
                    add(level, dust(0xFFD700, 0.9F), pos.x + px * 0.2 * i, pos.y, pos.z + pz * 0.2 * i);
                }
            }
            case "HOT" -> burst(level, ParticleTypes.DRIPPING_LAVA, pos.x, pos.y + 0.2, pos.z, count, 0.2, 0);
            case "ICE_SKATES" -> {
                // Sparkles use half the count but at least one.
                burst(level, ParticleTypes.FIREWORK, pos.x, pos.y, pos.z, Math.max(1, count / 2), 0.2, 0.01);
                burst(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()), pos.x, pos.y, pos.z, count, 0.2, 0.05);
            }
            case "RAINBOW_CARPET" -> {
                add(level, ParticleTypes.END_ROD, pos.x + px * 0.55, pos.y, pos.z + pz * 0.55, 0, 0, 0);
                add(level, ParticleTypes.END_ROD, pos.x - px * 0.55, pos.y, pos.z - pz * 0.55, 0, 0, 0);
                for (int i = 0; i < RAINBOW_COLORS.length; i++) {
                    // Six stripes from -0.4 to +0.4 across the path in 0.16 steps: -0.4, -0.24,
                    // -0.08, 0.08, 0.24, 0.4.
                    double offset = -0.4 + i * 0.16;
                    add(level, dust(RAINBOW_COLORS[i], 0.8F), pos.x + px * offset, pos.y, pos.z + pz * offset);
                }
            }
            case "RAINBOW" -> {
                for (int i = 0; i < count; i++) {
                    // The starting colour advances by one on each emission, so the sequence cycles
                    // along the trail.
                    add(level, swirl(RAINBOW_COLORS[(ticks / 2 + i) % RAINBOW_COLORS.length]),
                            pos.x + (random.nextDouble() - 0.5) * 0.4, pos.y, pos.z + (random.nextDouble() - 0.5) * 0.4);
                }
            }
            case "REDSTONE" -> burst(level, dust(0xFF0000, 1.0F), pos.x, pos.y, pos.z, count, 0.2, 0);
            case "SPARKLING" -> burst(level, ParticleTypes.FIREWORK, pos.x, pos.y, pos.z, count, 0.2, 0.01);
            case "TIDAL" -> {
                // Sways across the path by up to 0.35 blocks as ticks advance.
                double offset = Math.sin(ticks * 0.6) * 0.35;
                add(level, ParticleTypes.SPLASH, pos.x + px * offset, pos.y, pos.z + pz * offset);
                add(level, ParticleTypes.FALLING_WATER, pos.x + px * offset, pos.y + 0.3, pos.z + pz * offset);
            }
            case "ZAP" -> burst(level, dust(0xFFFF33, 0.8F), pos.x, pos.y + 0.1, pos.z, count, 0.25, 0);
            default -> {
            }
        }
    }

    private static void arrow(ClientLevel level, Vec3 point, Vec3 motion, ArmorCustomizationConfig.Rune rune, int seen) {
        RandomSource random = level.getRandom();
        // Thins the trail by level: nextInt(3) is 0 to 2, so level 1 keeps about one sample in
        // three, level 2 about two in three, and level 3 keeps all.
        if (random.nextInt(3) >= rune.level()) {
            return;
        }
        // motion is never zero here, because stalled arrows are already marked landed.
        Vec3 dir = motion.normalize();
        // World up serves as the reference unless the flight is nearly vertical, where a cross
        // product with up would be close to zero and normalise badly.
        Vec3 ref = Math.abs(dir.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        // right and up are unit vectors perpendicular to the flight direction; the spiral is a
        // 0.25-block circle in that plane, turning 0.9 radians per sample.
        Vec3 right = dir.cross(ref).normalize();
        Vec3 up = dir.cross(right).normalize();
        double angle = seen * 0.9;
        Vec3 spiral = right.scale(Math.cos(angle) * 0.25).add(up.scale(Math.sin(angle) * 0.25));
        double x = point.x;
        double y = point.y;
        double z = point.z;
        switch (rune.id()) {
            case "BITE" -> {
                add(level, ParticleTypes.HAPPY_VILLAGER, x + spiral.x, y + spiral.y, z + spiral.z);
                // BITE's two particles sit on opposite sides of the spiral.
                add(level, ParticleTypes.DRIPPING_LAVA, x - spiral.x, y - spiral.y, z - spiral.z);
            }
            case "DRAGON" -> {
                add(level, ParticleTypes.LARGE_SMOKE, x, y, z);
                add(level, ParticleTypes.WITCH, x, y, z);
            }
            case "FIRE_SPIRAL" -> add(level, ParticleTypes.FLAME, x + spiral.x, y + spiral.y, z + spiral.z);
            case "WHITE_SPIRAL" -> add(level, ParticleTypes.FIREWORK, x + spiral.x, y + spiral.y, z + spiral.z);
            case "GEM" -> add(level, ParticleTypes.HAPPY_VILLAGER, x, y, z);
            case "GOLDEN" -> {
                add(level, dust(0xFFD700, 1.0F), x, y, z);
                // About one GOLDEN sample in four also shows a random gold item.
                if (random.nextInt(4) == 0) {
                    add(level, new ItemParticleOption(ParticleTypes.ITEM, GOLD_ITEMS[random.nextInt(GOLD_ITEMS.length)]), x, y, z);
                }
            }
            case "ICE" -> add(level, random.nextBoolean() ? ParticleTypes.CLOUD : ParticleTypes.SNOWFLAKE, x, y, z);
            case "LAVATEARS" -> add(level, random.nextBoolean() ? ParticleTypes.DRIPPING_LAVA : ParticleTypes.FLAME, x, y, z);
            case "LAVA" -> add(level, ParticleTypes.DRIPPING_LAVA, x, y, z);
            case "MAGIC" -> add(level, ParticleTypes.WITCH, x, y, z);
            case "SLIMY" -> add(level, ParticleTypes.ITEM_SLIME, x, y, z);
            case "SMOKEY" -> add(level, ParticleTypes.SMOKE, x, y, z);
            case "WAKE" -> add(level, random.nextBoolean() ? ParticleTypes.SPLASH : ParticleTypes.FALLING_WATER, x, y, z);
            default -> {
            }
        }
    }

    /**
     * Effects are centred at half the entity's height; most counts scale from 9, so 3, 6 or 9 by
     * level, and some cases double it.
     */
    private static void kill(ClientLevel level, Vec3 pos, float height, @Nullable Player killer, String rune, int runeLevel) {
        RandomSource random = level.getRandom();
        double x = pos.x;
        double y = pos.y + height * 0.5;
        double z = pos.z;
        int count = scaled(9, runeLevel);
        switch (rune) {
            // The NOTE particle takes its colour from the x velocity argument, so a random value
            // gives a random note colour.
            case "BARK_TUNES", "MEOW_MUSIC" -> add(level, ParticleTypes.NOTE, x, y + height * 0.6, z, random.nextDouble(), 0, 0);
            case "MUSIC" -> {
                for (int i = 0; i < scaled(5, runeLevel); i++) {
                    add(level, ParticleTypes.NOTE,
                            x + (random.nextDouble() - 0.5) * 1.2,
                            y + random.nextDouble() * height * 0.8,
                            z + (random.nextDouble() - 0.5) * 1.2,
                            random.nextDouble(), 0, 0);
                }
            }
            // Twice the count, spread over about a third of the body height.
            case "BLOOD_2" -> burst(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState()), x, y, z, count * 2, height * 0.35, 0.15);
            case "EXPLOSIFALL" -> {
                int[] leaves = {0xFF8C3B, 0xE8322E, 0xF3D33A, 0xC0522A, 0xF29BD3};
                for (int i = 0; i < count * 2; i++) {
                    add(level, ColorParticleOption.create(ParticleTypes.TINTED_LEAVES,
                                    0xFF000000 | leaves[random.nextInt(leaves.length)]),
                            x + (random.nextDouble() - 0.5) * 1.6,
                            y + random.nextDouble() * height,
                            z + (random.nextDouble() - 0.5) * 1.6);
                }
            }
            case "HEARTSPLOSION" -> {
                // A column of six hearts from 0.4 to 2.4 blocks above the feet.
                for (int i = 0; i < 6; i++) {
                    add(level, ParticleTypes.HEART, x, pos.y + 0.4 + i * 0.4, z);
                }
                burst(level, ParticleTypes.SMALL_FLAME, x, pos.y + 0.1, z, count, 0.8, 0.02);
                // The heart outline is drawn 1.6 blocks above the entity's top.
                double base = pos.y + height + 1.6;
                for (int i = 0; i < 28; i++) {
                    double angle = i * Math.PI * 2 / 28;
                    // Heart curve x = 16 sin³t, y = 13cos t - 5cos 2t - 2cos 3t - cos 4t over 28
                    // points. Scaled by 0.045 it is about 1.44 blocks wide, lies in the x-y plane
                    // at fixed z, and each point drifts outward from the centre.
                    double px = 16 * Math.pow(Math.sin(angle), 3);
                    double py = 13 * Math.cos(angle) - 5 * Math.cos(2 * angle) - 2 * Math.cos(3 * angle) - Math.cos(4 * angle);
                    add(level, ParticleTypes.FIREWORK,
                            x + px * 0.045, base + py * 0.045, z, px * 0.004, py * 0.004, 0);
                }
            }
            case "HEARTS" -> burst(level, ParticleTypes.HEART, x, y, z, scaled(6, runeLevel), height * 0.4, 0.05);
            case "JERRY" -> burst(level, new ItemParticleOption(ParticleTypes.ITEM, Items.VILLAGER_SPAWN_EGG), x, y, z, count * 2, height * 0.3, 0.15);
            case "LIGHTNING" -> {
                double cx = x;
                double cz = z;
                // Bolt of 24 points stepping down 0.25 blocks each, from 6 blocks above the feet,
                // while wandering up to ±0.175 blocks horizontally per step; points alternate end
                // rod and spark.
                for (int i = 0; i < 24; i++) {
                    cx += (random.nextDouble() - 0.5) * 0.35;
                    cz += (random.nextDouble() - 0.5) * 0.35;
                    add(level, i % 2 == 0 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK, cx, pos.y + 6.0 - i * 0.25, cz);
                }
                burst(level, ParticleTypes.ELECTRIC_SPARK, x, pos.y + 0.2, z, count, 0.6, 0.1);
            }
            case "SNOW" -> {
                burst(level, ParticleTypes.ITEM_SNOWBALL, x, y, z, count, height * 0.35, 0.1);
                burst(level, ParticleTypes.SNOWFLAKE, x, y, z, count, height * 0.35, 0.05);
            }
            case "SOULTWIST" -> {
                // Without a known killer there is no end point for the twist, so a plain witch
                // burst plays.
                if (killer == null) {
                    burst(level, ParticleTypes.WITCH, x, y, z, count, 0.4, 0.05);
                    break;
                }
                Vec3 to = killer.position().add(0, killer.getBbHeight() * 0.5, 0);
                // 17 points from the victim's centre to the killer's centre, offset by sin and cos
                // of 4πt, giving two full turns of a 0.2-block corkscrew.
                for (int i = 0; i <= 16; i++) {
                    double t = i / 16.0;
                    double px = Mth.lerp(t, x, to.x) + Math.sin(t * Math.PI * 4) * 0.2;
                    double py = Mth.lerp(t, y, to.y);
                    double pz = Mth.lerp(t, z, to.z) + Math.cos(t * Math.PI * 4) * 0.2;
                    add(level, i % 2 == 0 ? ParticleTypes.WITCH : ParticleTypes.SMOKE, px, py, pz);
                }
            }
            case "SPIRIT" -> {
                for (int i = 0; i < 10; i++) {
                    // Ten rising enchant particles spaced 0.25 blocks up the body, with a cyan
                    // swirl at 2.6 blocks.
                    add(level, ParticleTypes.ENCHANT, x, pos.y + i * 0.25, z, (random.nextDouble() - 0.5) * 0.5, 0.2, (random.nextDouble() - 0.5) * 0.5);
                }
                burst(level, swirl(0x55FFFF), x, pos.y + 2.6, z, count, 0.3, 0);
            }
            case "ZOMBIE_SLAYER" -> {
                burst(level, ParticleTypes.MYCELIUM, x, y, z, count * 2, height * 0.5, 0);
                burst(level, ParticleTypes.ASH, x, y, z, count, height * 0.5, 0);
            }
            default -> {
            }
        }
    }

    /**
     * Chest effects run every 4 ticks; spin = ticks * 0.15 is the shared rotation phase.
     */
    private static void body(ClientLevel level, Player player, ArmorCustomizationConfig.Rune rune) {
        if (ticks % 4 != 0) {
            return;
        }
        RandomSource random = level.getRandom();
        Vec3 pos = player.position();
        double spin = ticks * 0.15;
        switch (rune.id()) {
            case "BLOOMING" -> {
                int[] petals = {0xF3D33A, 0x4FB9F2, 0xB65BE0, 0xF29BD3};
                for (int i = 0; i < 4; i++) {
                    // Four petals 90 degrees apart on a 0.8-block circle, each bobbing slightly.
                    double angle = spin + i * Math.PI / 2;
                    add(level, dust(petals[i], 1.1F),
                            pos.x + Math.cos(angle) * 0.8, pos.y + 1.1 + Math.sin(spin + i) * 0.15, pos.z + Math.sin(angle) * 0.8);
                }
                // Combined with the 4-tick gate above, this fires every 12 ticks.
                if (ticks % 12 == 0) {
                    add(level, ParticleTypes.HAPPY_VILLAGER, pos.x + (random.nextDouble() - 0.5) * 0.8, pos.y + 0.1, pos.z + (random.nextDouble() - 0.5) * 0.8);
                }
            }
            case "ENCHANT" -> {
                for (int i = 0; i < 3; i++) {
                    add(level, ParticleTypes.ENCHANT, pos.x, pos.y + 1.2, pos.z, (random.nextDouble() - 0.5) * 2.4, random.nextDouble() * 1.2 - 0.3, (random.nextDouble() - 0.5) * 2.4);
                }
            }
            case "GRAND_FREEZING" -> {
                for (int i = 0; i < 3; i++) {
                    // Snowflakes orbit at 0.9 blocks, while ice fragments use the negated angle at
                    // 0.5 blocks and turn the other way.
                    double angle = spin * 2 + i * Math.PI * 2 / 3;
                    add(level, ParticleTypes.SNOWFLAKE, pos.x + Math.cos(angle) * 0.9, pos.y + 0.3 + i * 0.25, pos.z + Math.sin(angle) * 0.9);
                    add(level, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ICE.defaultBlockState()),
                            pos.x + Math.cos(-angle) * 0.5, pos.y + 0.4 + i * 0.2, pos.z + Math.sin(-angle) * 0.5);
                }
            }
            case "GRAND_GARDENING" -> {
                for (int i = 0; i < 6; i++) {
                    double angle = spin + i * Math.PI / 3;
                    add(level, dust(0x7CFC00, 0.9F), pos.x + Math.cos(angle) * 0.75, pos.y + 0.9 + Math.sin(angle * 2) * 0.15, pos.z + Math.sin(angle) * 0.75);
                    add(level, dust(0xFFEA3B, 0.9F), pos.x + Math.cos(angle + 0.5) * 0.75, pos.y + 0.7 - Math.sin(angle * 2) * 0.15, pos.z + Math.sin(angle + 0.5) * 0.75);
                }
            }
            case "GRAND_LEAFING" -> {
                for (int i = 0; i < 3; i++) {
                    double angle = spin * 1.5 + i * Math.PI * 2 / 3;
                    add(level, dust(i == 0 ? 0xD93A49 : 0xF5A8D0, 1.0F), pos.x + Math.cos(angle) * 0.7, pos.y + 0.2, pos.z + Math.sin(angle) * 0.7);
                }
                add(level, ParticleTypes.CRIT, pos.x + Math.cos(-spin) * 0.7, pos.y + 0.2, pos.z + Math.sin(-spin) * 0.7);
                if (ticks % 16 == 0) {
                    add(level, ParticleTypes.CHERRY_LEAVES, pos.x + (random.nextDouble() - 0.5) * 2.0, pos.y + 2.4, pos.z + (random.nextDouble() - 0.5) * 2.0);
                }
            }
            case "GRAND_SEARING" -> {
                for (int i = 0; i < 3; i++) {
                    double angle = spin * 2 + i * Math.PI * 2 / 3;
                    add(level, ParticleTypes.FLAME, pos.x + Math.cos(angle) * 1.0, pos.y + 0.2 + i * 0.3, pos.z + Math.sin(angle) * 1.0);
                }
            }
            case "HARMONY" -> {
                double[] pitches = {0.85, 0.75, 0.6};
                add(level, ParticleTypes.NOTE,
                        pos.x + (random.nextDouble() - 0.5) * 1.4,
                        pos.y + 0.8 + random.nextDouble() * 1.2,
                        pos.z + (random.nextDouble() - 0.5) * 1.4,
                        pitches[random.nextInt(pitches.length)], 0, 0);
            }
            case "ORNAMENTAL" -> {
                int[] colors = {0xFFE83B, 0x3B7BFF, 0xA14BFF, 0xFFFFFF, 0x3BDB3B, 0xFF3B3B};
                for (int i = 0; i < 3; i++) {
                    double angle = spin + i * Math.PI * 2 / 3;
                    // The colour index advances one step per emission, so each orbiting point
                    // changes colour as it turns.
                    add(level, dust(colors[(ticks / 4 + i) % colors.length], 1.3F), pos.x + Math.cos(angle) * 0.75, pos.y + 1.0 + Math.sin(spin * 2 + i) * 0.3, pos.z + Math.sin(angle) * 0.75);
                }
                if (ticks % 40 == 0) {
                    add(level, ParticleTypes.HEART, pos.x, pos.y + player.getBbHeight() + 0.5, pos.z);
                }
            }
            case "PEAFOWL", "TURKEY" -> {
                // Returning here skips this whole emission, so the fan draws only every 8 ticks.
                if (ticks % 8 != 0) {
                    return;
                }
                boolean turkey = rune.id().equals("TURKEY");
                for (int i = -3; i <= 3; i++) {
                    for (int n = 1; n <= 4; n++) {
                        // Fan of 7 columns by 4 rows behind the body, each row further back and
                        // higher; sideways spread grows with the row. Example: column 3 sits 0.165
                        // blocks to the side in row 1 and 0.66 in row 4.
                        Vec3 point = local(player, -0.35 - n * 0.12, i * 0.22 * n / 4.0, 0.8 + n * 0.22);
                        int rgb = turkey
                                ? (n % 2 == 0 ? 0xFF8C1A : 0x7A4A1E)
                                : (n == 4 ? 0x1E9E8F : n == 3 ? 0x2BC4B4 : 0x1C6FB8);
                        add(level, dust(rgb, 0.8F), point.x, point.y, point.z);
                    }
                }
            }
            case "PRANCING_PUMPKIN" -> {
                for (int i = 0; i < 2; i++) {
                    double angle = spin * 1.4 + i * Math.PI;
                    add(level, dust(0xFF8C1A, 1.6F), pos.x + Math.cos(angle) * 0.9, pos.y + 1.0 + Math.sin(spin * 3 + i) * 0.4, pos.z + Math.sin(angle) * 0.9);
                }
            }
            case "PRIMAL_FEAR" -> {
                // White instant-effect and witch particles at random points within the body's
                // height.
                add(level, SpellParticleOption.create(ParticleTypes.INSTANT_EFFECT, 0xFFFFFF, 1.0F), pos.x + (random.nextDouble() - 0.5), pos.y + random.nextDouble() * 1.8, pos.z + (random.nextDouble() - 0.5));
                add(level, ParticleTypes.WITCH, pos.x + (random.nextDouble() - 0.5), pos.y + random.nextDouble() * 1.8, pos.z + (random.nextDouble() - 0.5));
            }
            case "SUNNY_SPIRAL" -> {
                for (int i = 0; i < 3; i++) {
                    double angle = spin * 1.6 + i * Math.PI * 2 / 3;
                    // Radius oscillates between 0.75 and 1.25 blocks; the lowest point is wax, the
                    // other two orange dust.
                    double radius = 1.0 + 0.25 * Math.sin(spin + i);
                    add(level, i == 0 ? ParticleTypes.WAX_ON : dust(0xFF9A1F, 0.9F),
                            pos.x + Math.cos(angle) * radius, pos.y + 0.4 + i * 0.45, pos.z + Math.sin(angle) * radius);
                }
            }
            case "SUPER_PUMPKIN" -> {
                // Every 8 ticks: a ring of 10 orange points at uneven heights plus one green point
                // 2.25 blocks up.
                if (ticks % 8 != 0) {
                    return;
                }
                for (int i = 0; i < 10; i++) {
                    double angle = i * Math.PI * 2 / 10 + spin * 0.3;
                    add(level, dust(0xFF8C1A, 1.2F), pos.x + Math.cos(angle) * 0.8, pos.y + 1.0 + Math.sin(i * 1.7) * 0.5, pos.z + Math.sin(angle) * 0.8);
                }
                add(level, dust(0x2E8B2E, 1.2F), pos.x, pos.y + 2.25, pos.z);
            }
            default -> {
            }
        }
    }

    /**
     * Helmet effects run every 5 ticks; top is just above the player's bounding box.
     */
    private static void head(ClientLevel level, Player player, ArmorCustomizationConfig.Rune rune) {
        if (ticks % 5 != 0) {
            return;
        }
        RandomSource random = level.getRandom();
        double top = player.getBbHeight() + 0.05;
        Vec3 pos = player.position();
        double spin = ticks * 0.12;
        switch (rune.id()) {
            case "ANTLERS" -> {
                // side takes -1 and +1 so the same six points are mirrored to both sides of the
                // head.
                for (int side = -1; side <= 1; side += 2) {
                    for (double[] p : new double[][]{
                            {0.00, 0.15, 0.00}, {0.05, 0.30, 0.10}, {0.10, 0.45, 0.20},
                            {0.20, 0.50, 0.15}, {0.00, 0.50, 0.30}, {0.12, 0.62, 0.35}}) {
                        // In each triple, p[0] is forward, p[1] is height and p[2] is extra
                        // sideways offset, so the antlers follow the body's yaw.
                        Vec3 point = local(player, 0.05 + p[0], side * (0.20 + p[2]), top - 0.10 + p[1]);
                        add(level, dust(0x6B4423, 0.7F), point.x, point.y, point.z);
                    }
                }
            }
            case "BLAZING_SUN" -> {
                ring(level, ParticleTypes.FLAME, pos.x, pos.y + top + 0.35, pos.z, 0.4, 6, spin);
                for (int i = 0; i < 2; i++) {
                    double angle = -spin * 2 + i * Math.PI;
                    add(level, dust(i == 0 ? 0xFF9A1F : 0xFFE83B, 0.8F), pos.x + Math.cos(angle) * 0.5, pos.y + top - 0.3 + Math.sin(spin + i) * 0.3, pos.z + Math.sin(angle) * 0.5);
                }
            }
            case "CROWNED" -> {
                // Combined with the 5-tick gate, the crown is redrawn every 10 ticks.
                if (ticks % 10 != 0) {
                    return;
                }
                for (int i = 0; i < 10; i++) {
                    double angle = i * Math.PI * 2 / 10;
                    // Gems appear only on even points (0, 2, 4, 6, 8): red at 0, 4 and 8, blue at
                    // 2 and 6.
                    int gem = i % 4 == 0 ? 0xE0262E : 0x2E5BE0;
                    add(level, dust(0xFFD700, 0.7F), pos.x + Math.cos(angle) * 0.32, pos.y + top + 0.05, pos.z + Math.sin(angle) * 0.32);
                    if (i % 2 == 0) {
                        add(level, dust(gem, 0.7F), pos.x + Math.cos(angle) * 0.32, pos.y + top + 0.25, pos.z + Math.sin(angle) * 0.32);
                    }
                }
            }
            case "RAINY_DAY" -> {
                for (int i = 0; i < 3; i++) {
                    add(level, dust(0x8A8A8A, 1.6F), pos.x + (random.nextDouble() - 0.5) * 0.7, pos.y + top + 0.7 + random.nextDouble() * 0.15, pos.z + (random.nextDouble() - 0.5) * 0.7);
                }
                add(level, ParticleTypes.FALLING_WATER, pos.x + (random.nextDouble() - 0.5) * 0.5, pos.y + top + 0.6, pos.z + (random.nextDouble() - 0.5) * 0.5);
                // A spark shows on about one emission in thirty.
                if (random.nextInt(30) == 0) {
                    add(level, ParticleTypes.ELECTRIC_SPARK, pos.x, pos.y + top + 0.55, pos.z);
                }
            }
            case "SMITTEN" -> {
                if (ticks % 10 != 0) {
                    return;
                }
                // Heart curve again with 18 points, scaled by 0.017 and drawn through local(), so
                // it stands in the player's sideways-vertical plane above the head.
                for (int i = 0; i < 18; i++) {
                    double angle = i * Math.PI * 2 / 18;
                    double px = 16 * Math.pow(Math.sin(angle), 3) * 0.017;
                    double py = (13 * Math.cos(angle) - 5 * Math.cos(2 * angle) - 2 * Math.cos(3 * angle) - Math.cos(4 * angle)) * 0.017;
                    Vec3 point = local(player, 0.0, px, top + 0.55 + py);
                    add(level, dust(0xFF2A4A, 0.6F), point.x, point.y, point.z);
                }
            }
            case "SPELLBOUND" -> {
                for (int i = 0; i < 3; i++) {
                    double angle = spin * 1.5 + i * Math.PI * 2 / 3;
                    // Negative y velocity makes the ring's enchant particles sink toward the head.
                    add(level, ParticleTypes.ENCHANT, pos.x + Math.cos(angle) * 0.45, pos.y + top + 0.3, pos.z + Math.sin(angle) * 0.45, 0, -0.3, 0);
                }
            }
            default -> {
            }
        }
    }

    /** Particles spawned since the last call. */
    public static int takeSpawnedForTesting() {
        // Returns the count and resets it, so consecutive calls measure separate intervals.
        int spawned = spawnedForTesting;
        spawnedForTesting = 0;
        return spawned;
    }

    /** Test hook: one kill effect, independent of entities and ticking. */
    public static void killForTesting(String rune, Vec3 pos) {
        // Uses the client's current level and player at level 3, with a fixed height of 1.8; kill
        // reads the level right away, so a world must be loaded.
        Minecraft client = Minecraft.getInstance();
        kill(client.level, pos, 1.8F, client.player, rune, 3);
    }

    /** Test hook: whether a rune id has any effect. */
    public static boolean hasEffectForTesting(String rune) {
        // Mirrors the five id sets plus the block-break rune handled in onBlockBroken.
        return WALK.contains(rune) || ARROW.contains(rune) || KILL.contains(rune)
                || BODY.contains(rune) || HEAD.contains(rune) || rune.equals("FIERY_BURST");
    }
}
