package dev.altevo.skyme.features.mining.scatha;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tracks Scatha / Stoneworm worms near the player in the Crystal Hollows:
 * every name-tag armor stand that appears, the hits dealt to it (melee,
 * arrows and fishing hooks), whether it was killed (including by a Black
 * Hole, confirmed by the Scatha Shard chat line) and when it despawns.
 *
 * <p>Consumers subscribe through {@link #listen(Listener)}.
 */
public final class WormTracker {

    /** A tracked worm lives this long before despawning. */
    public static final long LIFETIME = 30_000;
    /** Worm spawn cooldown. */
    public static final long SPAWN_COOLDOWN = 30_000;
    /**
     * Grace period: how long a hit or burning counts towards a kill, and how
     * close to the end of its lifetime a vanishing worm counts as despawned.
     */
    public static final long PING = 2_000;

    /** The sound (and its pitch) played shortly before a worm spawns. */
    private static final String PRE_SPAWN_SOUND = "minecraft:entity.spider.step";
    private static final float PRE_SPAWN_PITCH = 2.0952382f;

    /** Chat line confirming the kill of a worm taken by a Black Hole. */
    private static final Pattern SCATHA_SHARD = Pattern.compile("^You caught (?:a|x\\d+) Scatha Shards?!$");
    /** How many ticks to wait for the shard chat line after a worm vanished into a Black Hole. */
    private static final int BLACK_HOLE_WAIT_TICKS = 200;

    /** A worm currently (or recently) standing in the Crystal Hollows. */
    public static final class Worm {
        /** Scatha (true) or Stoneworm (false), read from the name. */
        public final boolean scatha;
        /**
         * Wall-clock milliseconds when the tracker first saw the stand.
         */
        public final long spawnedAt;
        /** The worm's name-tag armor stand. */
        ArmorStand tag;

        /**
         * -1 means never hit.
         */
        long lastHit = -1;
        long fireUntil = -1;
        boolean headHit = false;
        /** Whether the local player most likely spawned this worm. */
        public boolean bySelf = false;

        /** Item ids of the weapons that hit this worm. */
        final Set<String> weapons = new LinkedHashSet<>();
        @Nullable String lastWeapon = null;

        /** The Black Hole found next to the worm when it vanished, or -1. */
        int blackHoleId = -1;

        Worm(ArmorStand tag, boolean scatha, long spawnedAt) {
            this.tag = tag;
            this.scatha = scatha;
            this.spawnedAt = spawnedAt;
        }

        public ArmorStand tag() { return tag; }

        /** Elapsed time since the worm's spawn. */
        public long age(long now) {
            return now - this.spawnedAt;
        }

        /** Time left until the worm's despawn. */
        public long lifeLeft(long now) {
            // Clamped at zero, so a worm kept past its lifetime reports 0 rather than a negative
            // value.
            return Math.max(0, WormTracker.LIFETIME - age(now));
        }

        /** The item ids of the weapons that hit this worm. */
        public Set<String> weapons() {
            return weapons;
        }

        public @Nullable String lastWeapon() {
            return this.lastWeapon;
        }

        boolean fireActive(long now) {
            // fireUntil of -1 or 0 means no fire.
            return this.fireUntil > 0 && now < this.fireUntil + PING;
        }
    }

    /**
     * Notifications of worm lifecycle events; all methods default to no-ops.
     */
    public interface Listener {
        /** Fired when the pre-spawn sound plays: an incoming-worm warning. */
        default void preSpawn(long now) { }

        /** Fired when a worm appears in the world. */
        default void spawn(Worm worm, long now) { }

        /**
         * Fired when a worm takes a hit. The weapon id is already counted on
         * {@link Worm}.
         */
        default void hit(Worm worm, ItemStack weapon, long now) { }

        /**
         * Fired when a worm is killed. {@code blackHole} is true when the kill
         * was confirmed by the Scatha Shard chat line after a Black Hole.
         */
        default void kill(Worm worm, boolean blackHole, long now) { }

        /** Fired when a worm vanishes at the end of its lifetime. */
        default void despawn(Worm worm, long now) { }
    }

    /**
     * Listeners are never removed and are called in registration order.
     */
    private static final List<Listener> LISTENERS = new ArrayList<>();

    /**
     * Keyed by the entity id of the worm's name-tag stand.
     */
    private static final Map<Integer, Worm> ACTIVE = new HashMap<>();

    /** Worms whose stand vanished out of range — restored when it returns. */
    private static final Map<Integer, Worm> REMEMBERED = new HashMap<>();

    /** Memoised ownership verdicts for arrows in flight (false = not ours). */
    private static final Map<Integer, Boolean> ARROW_MINE = new HashMap<>();

    /** The level the state below belongs to. */
    private static @Nullable ClientLevel level = null;
    /** Time of the last pre-spawn sound played. */
    private static long lastPreSpawn = -1;
    /** Time of the player's last black hole/bottle use. */
    private static long lastBlackHoleUse = -1, lastBottleUse = -1;
    /** The worm last taken by a Black Hole, awaiting the shard chat line. */
    private static @Nullable Worm blackHoleWorm = null;
    private static int blackHoleTicks = 0;
    /** The last bow/rod used, the weapon attached to projectile hits. */
    private static ItemStack lastProjectileWeapon = ItemStack.EMPTY;

    private WormTracker() { }

    /** Registers a lifecycle listener. */
    public static void listen(Listener listener) {
        LISTENERS.add(listener);
    }

    /** Registers the event hooks. */
    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(minecraft ->
                safe("tick", () -> tick(minecraft, System.currentTimeMillis())));
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // Only the local player's actions count; PASS lets the event carry on unchanged.
            if (level.isClientSide() && player == Minecraft.getInstance().player) {
                safe("attack", () -> onAttack(entity, player.getMainHandItem(), System.currentTimeMillis()));
            }
            return InteractionResult.PASS;
        });
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (level.isClientSide() && player == Minecraft.getInstance().player) {
                safe("use item", () -> onUseItem(player.getItemInHand(hand), System.currentTimeMillis()));
            }
            return InteractionResult.PASS;
        });
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            if (level.isClientSide() && player == Minecraft.getInstance().player) {
                safe("use entity", () -> onUseEntity(entity, player.getItemInHand(hand), System.currentTimeMillis()));
            }
            return InteractionResult.PASS;
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar lines are ignored.
            if (!overlay) safe("chat", () -> onChat(message));
        });
    }

    /**
     * Wraps a callback body so a failure is logged instead of crashing the
     * client.
     */
    private static void safe(String what, Runnable body) {
        try {
            body.run();
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Scatha farming worm tracker ({}) failed", what, e);
        }
    }

    /**
     * Worm kind from a plain armor-stand name: false for a Stoneworm, true for
     * a Scatha, null for anything else.
     */
    static @Nullable Boolean wormType(@Nullable String plainName) {
        // The heart symbol is required, and the spaces around the name keep longer words from
        // matching.
        if (plainName == null || plainName.indexOf('❤') < 0) return null;
        if (plainName.contains(" Stoneworm ")) return false;
        if (plainName.contains(" Scatha ")) return true;
        return null;
    }

    static void tick(Minecraft minecraft, long now) {
        LocalPlayer player = minecraft.player;
        // State belongs to one level; it is reset before adopting a new one, even when the player
        // is null.
        if (minecraft.level != level) {
            resetWorld();
            level = minecraft.level;
        }
        if (player == null || minecraft.level == null || !MiningUtil.isInCrystalHollows()) {
            // Leaving the Crystal Hollows drops every tracked worm without firing despawn or kill.
            if (!ACTIVE.isEmpty() || !REMEMBERED.isEmpty()) resetWorld();
            return;
        }

        // Gone stands leave ACTIVE through the iterator before onGone runs, because onGone may
        // move the worm into REMEMBERED.
        for (Iterator<Map.Entry<Integer, Worm>> iterator = ACTIVE.entrySet().iterator(); iterator.hasNext(); ) {
            Worm worm = iterator.next().getValue();
            if (!worm.tag.isRemoved()) continue;
            iterator.remove();
            onGone(worm, player, now);
        }
        // Remembered worms expire once their lifetime is over, counted from when they were first
        // seen.
        REMEMBERED.values().removeIf(remembered -> remembered.age(now) >= LIFETIME);
        // The wait lasts 200 ticks, about ten seconds at the normal 20 ticks per second.
        if (blackHoleWorm != null && --blackHoleTicks <= 0) blackHoleWorm = null;

        // pick up worm name tags near the player that aren't tracked yet
        Vec3 pos = player.position();
        AABB box = new AABB(pos.x - 30, pos.y - 5, pos.z - 30, pos.x + 30, pos.y + 5, pos.z + 30);
        for (ArmorStand stand : minecraft.level.getEntitiesOfClass(ArmorStand.class, box)) {
            if (ACTIVE.containsKey(stand.getId())) continue;
            Component name = stand.getCustomName();
            Boolean scatha = wormType(name == null ? null : ChatFormatting.stripFormatting(name.getString()));
            if (scatha == null) continue;
            // A returning stand keeps its spawn time, hits and bySelf and fires no second spawn
            // event. The stand object is replaced because the returned entity is a new instance
            // under the same id.
            Worm restored = REMEMBERED.remove(stand.getId());
            if (restored != null) {
                restored.tag = stand;
                ACTIVE.put(stand.getId(), restored);
            } else {
                Worm worm = new Worm(stand, scatha, now);
                ACTIVE.put(stand.getId(), worm);
                // bySelf is set before the spawn event, so listeners already see it.
                worm.bySelf = spawnedBySelf(player, stand);
                for (Listener listener : LISTENERS) listener.spawn(worm, now);
            }
        }
        detectProjectiles(player, now);
    }

    /**
     * A worm stand left the entity list: despawn near the end of its lifetime,
     * otherwise a kill, a Black Hole, or the worm just went out of range.
     */
    private static void onGone(Worm worm, LocalPlayer player, long now) {
        // With LIFETIME 30000 and PING 2000, any worm vanishing at age 28000 or more is a despawn,
        // whatever hit it.
        if (worm.age(now) >= LIFETIME - PING) {
            for (Listener listener : LISTENERS) listener.despawn(worm, now);
            return;
        }
        Entity blackHole = blackHoleNear(worm.tag);
        if (blackHole != null) worm.blackHoleId = blackHole.getId();
        // A Black Hole used within the last 3000 ms sends the worm to the Black Hole path even
        // when no hole entity was found; blackHoleId then stays -1.
        if (blackHole == null && (lastBlackHoleUse < 0 || now - lastBlackHoleUse >= 3000)) {
            Vec3 stand = worm.tag.position();
            Vec3 self = player.position();
            // Only the horizontal offset decides out-of-range; a worm that vanishes beyond 27.5
            // blocks is kept for up to its lifetime, never judged a kill.
            if (Math.abs(stand.x - self.x) > 27.5 || Math.abs(stand.z - self.z) > 27.5) {
                // out of render range: keep the worm, its stand may come back
                REMEMBERED.put(worm.tag.getId(), worm);
                return;
            }
            // A vanish inside range that isn't judged a kill fires no event at all.
            if (isKill(worm, player, now)) {
                for (Listener listener : LISTENERS) listener.kill(worm, false, now);
            }
            return;
        }
        // taken by a Black Hole: the kill is confirmed by the shard chat line
        blackHoleWorm = worm;
        blackHoleTicks = BLACK_HOLE_WAIT_TICKS;
    }

    /** Heuristic kill verdict for a worm that vanished without a Black Hole. */
    static boolean isKill(Worm worm, LocalPlayer player, long now) {
        // A bottle used within 4000 ms vetoes the kill even if the worm was hit just before.
        if (lastBottleUse >= 0 && now - lastBottleUse < 4000) return false;
        if (worm.lastHit >= 0 && now - worm.lastHit < 2000) return true;
        // Fire from a hit at t with fire_aspect 2 sets fireUntil to t+4000, so it counts until
        // t+6000.
        if (worm.fireActive(now) && worm.age(now) < LIFETIME) return true;
        // A head hit counts only while some other player stands within 30 blocks of the worm on
        // every axis.
        return worm.headHit && new AABB(worm.tag.position().x - 30, worm.tag.position().y - 30, worm.tag.position().z - 30,
                worm.tag.position().x + 30, worm.tag.position().y + 30, worm.tag.position().z + 30).contains(player.position())
                && !player.level().getEntities(player, new AABB(worm.tag.position().x - 30, worm.tag.position().y - 30, worm.tag.position().z - 30,
                worm.tag.position().x + 30, worm.tag.position().y + 30, worm.tag.position().z + 30), e -> e instanceof Player).isEmpty();
    }

    /** A Black Hole entity next to the stand, found by its custom name. */
    private static @Nullable Entity blackHoleNear(Entity stand) {
        Vec3 pos = stand.position();
        AABB box = new AABB(pos.x - 5, pos.y - 2.5, pos.z - 5, pos.x + 5, pos.y + 2.5, pos.z + 5);
        List<Entity> holes = stand.level().getEntities(stand, box,
                entity -> entity.getCustomName() != null && entity.getCustomName().getString().contains("Black Hole"));
        return holes.isEmpty() ? null : holes.getFirst();
    }

    static boolean spawnedBySelf(LocalPlayer player, ArmorStand stand) {
        Vec3 pos = player.position();
        // With no other player within 35 blocks horizontally and 7 vertically, every worm is taken
        // as ours. getEntities leaves out the player given as the first argument.
        if (player.level().getEntities(player, new AABB(pos.x - 35, pos.y - 7, pos.z - 35, pos.x + 35, pos.y + 7, pos.z + 35),
                entity -> entity instanceof Player).isEmpty()) return true;
        BlockPos playerPos = player.blockPosition(), worm = stand.blockPosition().below();
        int dx = Math.abs(playerPos.getX() - worm.getX()), dz = Math.abs(playerPos.getZ() - worm.getZ());
        // Far on x and either far on z or more than one block apart in height means not ours. A
        // large gap on z alone, with dx <= 1, still goes on to the walk below.
        if (dx > 1 && (dz > 1 || Math.abs(playerPos.getY() - worm.getY()) > 1)) return false;
        if (dx <= 1 && dz <= 1) return true;
        // step from the worm towards the player along the axis with the larger
        // gap; a solid block in between means the worm wasn't spawned by us
        int stepX = 0, stepZ = 0;
        BlockPos corner;
        // Walk from the worm towards the player along the axis with the larger gap, at most 5
        // blocks. Reaching the player's column on that axis means ours; running out of steps also
        // counts as ours. For example, dx = 3 and dz = 0 checks x+1 and x+2, then x+3 is the
        // corner.
        if (dx >= dz) {
            stepX = Integer.signum(playerPos.getX() - worm.getX());
            corner = new BlockPos(playerPos.getX(), worm.getY(), worm.getZ());
        } else {
            stepZ = Integer.signum(playerPos.getZ() - worm.getZ());
            corner = new BlockPos(worm.getX(), worm.getY(), playerPos.getZ());
        }
        BlockPos at = worm;
        for (int i = 0; i < 5; i++) {
            at = at.offset(stepX, 0, stepZ);
            if (at.equals(corner)) return true;
            Block block = player.level().getBlockState(at).getBlock();
            if (block != Blocks.AIR && block != Blocks.LAVA && block != Blocks.WATER) return false;
        }
        return true;
    }

    /**
     * Projectiles near the player: an arrow in flight counts as ours if we
     * were the nearest player when it was first seen (memoised); our own
     * fishing hooks always count.
     */
    private static void detectProjectiles(LocalPlayer player, long now) {
        Vec3 pos = player.position();
        AABB box = new AABB(pos.x - 50, pos.y - 10, pos.z - 50, pos.x + 50, pos.y + 10, pos.z + 50);
        // Entries for arrows no longer in the level are pruned before the empty check, so the map
        // shrinks even with no worms.
        ARROW_MINE.keySet().removeIf(id -> player.level().getEntity(id) == null);
        if (ACTIVE.isEmpty()) return;
        // Only arrows still in flight count; each tick one stays near a worm it refreshes that
        // worm's hit time.
        for (Arrow arrow : player.level().getEntitiesOfClass(Arrow.class, box, flying -> !flying.onGround())) {
            // The owner verdict is fixed at first sighting and kept while the arrow exists; -1
            // lifts the distance limit on the nearest-player search.
            if (ARROW_MINE.computeIfAbsent(arrow.getId(), id -> player.level().getNearestPlayer(arrow, -1) == player)) {
                hitNear(arrow.position(), lastProjectileWeapon, now);
            }
        }
        for (FishingHook hook : player.level().getEntitiesOfClass(FishingHook.class, box, candidate -> candidate.getPlayerOwner() == player)) {
            hitNear(hook.position(), lastProjectileWeapon, now);
        }
    }

    private static void hitNear(Vec3 bullet, ItemStack weapon, long now) {
        for (Worm worm : ACTIVE.values()) {
            Vec3 w = worm.tag.position();
            // A worm counts as hit when the point is within 4 blocks on x and z and 3 on y.
            if (Math.abs(w.x - bullet.x) <= 4 && Math.abs(w.y - bullet.y) <= 3 && Math.abs(w.z - bullet.z) <= 4) {
                // Projectile hits pass no part stand, so they never set headHit.
                hit(worm, weapon, null, now);
            }
        }
    }

    /** A melee swing at an entity. */
    static void onAttack(Entity target, ItemStack weapon, long now) {
        if (!(target instanceof ArmorStand stand) || !MiningUtil.isInCrystalHollows()) return;
        Worm worm = ACTIVE.get(stand.getId());
        // a hit on one of the worm's body-part stands goes to the nearest worm
        if (worm == null) worm = ownerOf(stand);
        if (worm != null) hit(worm, weapon, stand, now);
    }

    /**
     * The tracked worm nearest to a player-head part stand, within 15.5
     * blocks horizontally and 2 blocks vertically.
     */
    static @Nullable Worm ownerOf(ArmorStand part) {
        // Only stands wearing a player head count as worm body parts.
        if (!part.getItemBySlot(EquipmentSlot.HEAD).is(Items.PLAYER_HEAD)) return null;
        Vec3 p = part.position();
        Worm best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Worm worm : ACTIVE.values()) {
            Vec3 w = worm.tag.position();
            // Among worms in range the nearest by squared distance wins; on a tie the first one
            // found stays.
            if (Math.abs(w.x - p.x) <= 15.5 && Math.abs(w.z - p.z) <= 15.5 && Math.abs(w.y - p.y) <= 2) {
                double distance = w.distanceToSqr(p);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = worm;
                }
            }
        }
        return best;
    }

    private static void hit(Worm worm, ItemStack weapon, @Nullable ArmorStand part, long now) {
        worm.lastHit = now;
        // A weapon with no item id still refreshes lastHit but leaves weapons and fire untouched.
        String id = ItemUtils.getItemId(weapon);
        if (!id.isEmpty()) {
            worm.weapons.add(id);
            worm.lastWeapon = id;
            int fire = ItemUtils.getCustomData(weapon).getCompoundOrEmpty("enchantments").getIntOr("fire_aspect", 0);
            // Every identified hit overwrites fireUntil; a weapon without fire aspect, or above
            // level 3, clears it to -1.
            worm.fireUntil = switch (fire) {
                case 1 -> now + 3_000;
                case 2, 3 -> now + 4_000;
                default -> -1;
            };
        }
        // headHit is sticky: once set, it stays for the worm's life.
        if (part != null && !worm.headHit) {
            Vec3 a = worm.tag.position();
            Vec3 b = part.position();
            if (part == worm.tag || (Math.abs(a.x - b.x) <= 1.5 && Math.abs(a.z - b.z) <= 1.5)) {
                worm.headHit = true;
            }
        }
        for (Listener listener : LISTENERS) listener.hit(worm, weapon, now);
    }

    /** Right-click items: black hole use, bow/rod weapon tracking. */
    static void onUseItem(ItemStack stack, long now) {
        if (!MiningUtil.isInCrystalHollows()) return;
        if (ItemUtils.getItemId(stack).endsWith("_POCKET_BLACK_HOLE")) lastBlackHoleUse = now;
        if (stack.is(Items.BOW) || stack.is(Items.FISHING_ROD)) {
            // This stack is attached to every later arrow or hook hit until another bow or rod is
            // used or the world resets.
            lastProjectileWeapon = stack;
            // worms right next to the player count as hit
            LocalPlayer player = Minecraft.getInstance().player;
            if (player != null) hitNear(player.position(), stack, now);
        }
    }

    /** Using a bottle on a Scatha: its disappearance shortly after is no kill. */
    static void onUseEntity(Entity target, ItemStack stack, long now) {
        if (!(target instanceof ArmorStand stand) || !"NOTHING_IN_A_BOTTLE".equals(ItemUtils.getItemId(stack))) return;
        Worm worm = ACTIVE.get(stand.getId());
        if (worm == null) worm = ownerOf(stand);
        // Only a Scatha sets the bottle time that isKill checks.
        if (worm != null && worm.scatha) lastBottleUse = now;
    }

    /** Scatha Shard catch confirmation for the worm a Black Hole took. */
    static void onChat(Component message) {
        // Only one worm awaits the shard line; a later Black Hole worm replaces it, and the first
        // match clears it.
        if (blackHoleWorm == null) return;
        String line = ChatFormatting.stripFormatting(message.getString()).strip();
        if (!SCATHA_SHARD.matcher(line).matches()) return;
        Worm worm = blackHoleWorm;
        blackHoleWorm = null;
        long now = System.currentTimeMillis();
        for (Listener listener : LISTENERS) listener.kill(worm, true, now);
    }

    /** Sound instances: the worm's pre-spawn sound. */
    public static void onSound(SoundInstance instance) {
        if (!MiningUtil.isInCrystalHollows()) return;
        onSound(instance.getIdentifier().toString(), instance.getPitch(), System.currentTimeMillis());
    }

    static void onSound(String name, float pitch, long now) {
        if (!PRE_SPAWN_SOUND.equals(name) || !Mth.equal(pitch, PRE_SPAWN_PITCH)) return;
        // The 10-second window counts from the last sound that fired, so sounds at 0 and 9000 give
        // one event and one at 10001 gives a second.
        if (lastPreSpawn >= 0 && now - lastPreSpawn <= 10_000) return;
        lastPreSpawn = now;
        for (Listener listener : LISTENERS) listener.preSpawn(now);
    }

    /** The tracked worm {@code stand} belongs to, or null. */
    public static @Nullable Worm wormOf(Entity stand) {
        // Only tag stand ids are looked up; body-part stands give null.
        return stand instanceof ArmorStand ? ACTIVE.get(stand.getId()) : null;
    }

    /** Currently tracked worms — fresh snapshot every call. */
    public static List<Worm> activeWorms() {
        // The list is a copy, but the Worm objects in it are the live, mutable ones.
        return List.copyOf(ACTIVE.values());
    }

    /**
     * lastPreSpawn survives a world change, so the pre-spawn cooldown carries over.
     */
    private static void resetWorld() {
        ACTIVE.clear();
        REMEMBERED.clear();
        ARROW_MINE.clear();
        blackHoleWorm = null;
        blackHoleTicks = 0;
        lastBlackHoleUse = -1;
        lastBottleUse = -1;
        lastProjectileWeapon = ItemStack.EMPTY;
    }

    /** Clears all tracker state. For test harnesses only. */
    public static void resetForTesting() {
        resetWorld();
        lastPreSpawn = -1;
    }

    /** Feeds an attack event into the tracker. For test harnesses only. */
    public static void attackForTesting(Entity target, ItemStack weapon) {
        onAttack(target, weapon, System.currentTimeMillis());
    }

    /** Feeds a sound event into the tracker. For test harnesses only. */
    public static void soundForTesting(String id, float pitch) {
        onSound(id, pitch, System.currentTimeMillis());
    }

    /** Feeds an item-use event into the tracker. For test harnesses only. */
    public static void useItemForTesting(ItemStack item) {
        onUseItem(item, System.currentTimeMillis());
    }

    /** Feeds a chat event into the tracker. For test harnesses only. */
    public static void chatForTesting(Component message) {
        onChat(message);
    }

    /** {@link #wormType(String)} for test harnesses. */
    public static @Nullable Boolean wormTypeForTesting(String plainName) {
        return wormType(plainName);
    }
}
