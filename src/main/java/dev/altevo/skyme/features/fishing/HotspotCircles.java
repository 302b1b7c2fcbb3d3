package dev.altevo.skyme.features.fishing;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Finds fishing hotspots from their named armor stands and draws them as circles.
 *
 * <p>Hotspots are collected every 10 ticks from armor stands whose custom name announces a hotspot bonus, placed on
 * the fluid surface below the stand. The radius of each hotspot is learned from the particles the server plays
 * around it: the distance of each matching particle to the nearest hotspot is rounded to half a block and the most
 * frequent value wins. Those particles can optionally be hidden.</p>
 *
 * <p>Known hotspots are cleared whenever the level changes.</p>
 */
public final class HotspotCircles {

    /**
     * Each pattern must match the whole stripped name, because matches() is used rather than
     * find(). In the bonus patterns, the "." after the number accepts any single character.
     */
    public enum Type {
        SEA_CREATURE(0x00AAAA, "\\+\\d+. Sea Creature Chance"),
        FISHING_SPEED(0x55FFFF, "\\+\\d+. Fishing Speed"),
        DOUBLE_HOOK(0x5555FF, "\\+\\d+. Double Hook Chance"),
        TREASURE(0xFFAA00, "\\+\\d+. Treasure Chance"),
        TROPHY_FISH(0xFFAA00, "\\+\\d+. Trophy Chance"),
        SHARD(0xFFFF55, "Chance of .+ Shard");

        public final int color;
        private final Pattern regex;

        Type(int color, String regex) {
            this.color = color;
            this.regex = Pattern.compile(regex);
        }

        /** The type a stand's name announces, or null if it names no hotspot. */
        public static @Nullable Type of(String name) {
            // Types are tried in declaration order and the first match wins. A name matching no
            // pattern gives null, and the stand is ignored.
            for (Type type : values()) {
                if (type.regex.matcher(name).matches()) return type;
            }
            return null;
        }
    }

    /** One known hotspot, keyed by its armor stand's entity id in the map. */
    public static final class Hotspot {
        public final Type type;

        /** Position on the fluid surface below the stand. */
        public final Vec3 pos;

        /** Settled from the most-seen particle offset; null until the first particle arrives. */
        public @Nullable Double radius;

        /** Particle offset tally, rounded to half a block (see {@link HotspotCircles#onHotspotParticle}). */
        final Map<Double, Integer> radiusCounts = new HashMap<>();

        Hotspot(Type type, Vec3 pos) {
            this.type = type;
            this.pos = pos;
        }
    }

    /** The dust colour of the hotspot particles outside the Crimson Isle. */
    private static final int PARTICLE_COLOR = 0xFF69B4;

    private static final int SEGMENTS = 48;

    /**
     * Keyed by armor stand entity id. Insertion order decides which hotspot keeps a particle when
     * two are exactly equally near.
     */
    private static final Map<Integer, Hotspot> HOTSPOTS = new LinkedHashMap<>();

    private static int ticks = 0;
    private static @Nullable ClientLevel lastLevel;

    private HotspotCircles() {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Compared by reference, so any new level instance clears the map. Entity ids from the
            // old level must not be looked up in the new one.
            if (mc.level != lastLevel) {
                lastLevel = mc.level;
                HOTSPOTS.clear();
            }

            // Scans run on every 10th tick. Rendering and particle tallying still happen every
            // frame and every packet.
            if (++ticks % 10 == 0) scan(mc);
        });

        WorldRender.init();
        WorldRender.register(HotspotCircles::extractRendering);
    }

    private static SkyMeConfig.HotspotCircles config() {
        return SkyMeConfigManager.get().fishing.hotspotCircles;
    }

    public static boolean isEnabled() {
        var hotspotCircles = config();
        return hotspotCircles.outline || hotspotCircles.surface || hotspotCircles.column;
    }

    /** Whether hotspot particles should be cancelled before they reach the world. */
    public static boolean shouldHideParticles() {
        return isEnabled() && config().hideParticles;
    }

    /** Drops hotspots whose stand is gone and adds newly loaded hotspot stands. */
    static void scan(Minecraft mc) {
        ClientLevel level = mc.level;
        // Clearing here also drops every learned radius. After re-enabling, stands are found
        // again, but circles stay hidden until new particles arrive.
        if (level == null || !SkyblockState.skyblockFeaturesActive() || !isEnabled()) {
            HOTSPOTS.clear();
            return;
        }

        // Stale ids are removed before adding new ones, so a reused id is not mistaken for a known
        // hotspot. The iterator's remove avoids a ConcurrentModificationException.
        for (var it = HOTSPOTS.entrySet().iterator(); it.hasNext(); ) {
            Entity entity = level.getEntity(it.next().getKey());
            if (entity == null || entity.isRemoved()) it.remove();
        }

        for (Entity entity : level.entitiesForRendering()) {
            // Known stands are never re-read, so a hotspot keeps the type and position it had when
            // first seen.
            if (!(entity instanceof ArmorStand stand) || HOTSPOTS.containsKey(entity.getId())) continue;
            if (stand.getCustomName() == null) continue;
            Type type = Type.of(stand.getCustomName().getString());
            if (type == null) continue;
            Vec3 surface = surface(level, stand.position());
            // A stand with no fluid below it is not stored, so it is tried again on the next scan.
            if (surface == null) continue;
            HOTSPOTS.put(entity.getId(), new Hotspot(type, surface));
        }
    }

    /**
     * Finds the fluid surface below a hotspot stand by checking the 1, 2 and 3 blocks below it.
     * @param level the client's loaded world.
     * @param position the position of the hotspot stand
     * @return position just above the first fluid found, or null if there is none
     */
    static @Nullable Vec3 surface(ClientLevel level, Vec3 position) {
        // The stand's own block is never checked, because the first move already goes one down. A
        // stand at y 64.5 checks blocks 63, 62 and 61.
        BlockPos.MutableBlockPos pos = BlockPos.containing(position).mutable();
        for (int i = 0; i < 3; i++) {
            pos.move(0, -1, 0);
            FluidState state = level.getFluidState(pos);
            // The result is the block's Y plus the fluid's own height, then 0.1 higher, so
            // drawings sit just above the fluid top.
            if (!state.isEmpty()) return new Vec3(
                    position.x, pos.getY() + state.getHeight(level, pos) + 0.1, position.z);
        }
        return null;
    }

    /** Listens for hotspot particles; returns whether the packet should be cancelled. */
    public static boolean onParticle(ClientboundLevelParticlesPacket packet) {
        // Before any hotspot is known, no particle is inspected or cancelled.
        if (!SkyblockState.skyblockFeaturesActive() || HOTSPOTS.isEmpty()) return false;
        String mode = SkyblockState.mode();
        if (!isHotspotParticle(packet, mode.equals("crimson_isle"))) return false;
        return onHotspotParticle(packet.getX(), packet.getZ(), mode);
    }

    /** Tallies a particle on its nearest hotspot and reports whether the particle should be cancelled. */
    static boolean onHotspotParticle(double x, double z, String mode) {
        // These are squared cut-offs: 5 blocks, 4 blocks, and 3 blocks elsewhere. A particle
        // beyond the cut-off from every hotspot is neither tallied nor cancelled.
        double distSq = switch (mode) {
            case "crimson_isle",
                 "foraging_3" -> 25;
            case "winter",
                 "lotus_atoll" -> 16;
            default -> 9;
        };

        Hotspot nearest = null;
        double nearestSq = Double.MAX_VALUE;
        for (Hotspot hotspot : HOTSPOTS.values()) {
            // Horizontal distance only; the particle's Y is ignored.
            double dSq = Math.pow(x - hotspot.pos.x, 2) + Math.pow(z - hotspot.pos.z, 2);
            // The strict < keeps the earlier hotspot on an exact tie.
            if (dSq < nearestSq && dSq <= distSq) {
                nearestSq = dSq;
                nearest = hotspot;
            }
        }
        if (nearest == null) return false;

        // Rounds to the nearest half block: 2.3 gives 4.6, which rounds to 5, giving 2.5; 2.2
        // gives 4.4, which rounds to 4, giving 2.0.
        double sample = Math.round(Math.sqrt(nearestSq) * 2) / 2.0;
        nearest.radiusCounts.merge(sample, 1, Integer::sum);
        // The radius is recomputed after every particle, and tallies are never reset while the
        // hotspot stays known. Between equal counts, the winner depends on HashMap iteration
        // order.
        nearest.radius = nearest.radiusCounts.entrySet().stream()
                .max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
        // The particle is tallied whether or not it is hidden.
        return shouldHideParticles();
    }

    /** Tells hotspot particles apart: smoke on the Crimson Isle, pink dust elsewhere. */
    static boolean isHotspotParticle(ClientboundLevelParticlesPacket packet, boolean crimsonIsle) {
        // On the Crimson Isle, only the particle type and a count of 5 or 2 are checked.
        // Elsewhere, the colour, a count of 0, an X spread of 1 and a max speed of 1 must all
        // match.
        if (crimsonIsle) {
            return packet.getParticle().getType() == ParticleTypes.SMOKE
                    && (packet.getCount() == 5 || packet.getCount() == 2);
        } else {
            return packet.getParticle() instanceof DustParticleOptions dust
                    && rgb(dust.getColor()) == PARTICLE_COLOR
                    && packet.getCount() == 0
                    && packet.getXDist() == 1 && packet.getMaxSpeed() == 1;
        }
    }

    /** Dust colours come as an RGB float vector. */
    private static int rgb(Vector3f color) {
        // Each float channel is scaled to 0..255 and rounded. For example, (1.0, 0.412, 0.706)
        // gives 255, 105 and 180, which is PARTICLE_COLOR.
        return Math.round(color.x() * 255) << 16
                | Math.round(color.y() * 255) << 8
                | Math.round(color.z() * 255);
    }

    /** Column height for the current mode, depending on the hotspot's Y in some modes. */
    static float maxHotspotHeight(double totalY) {
        // Some modes use a different height above a Y threshold. For example, foraging_3 gives 112
        // above Y 155 and 4 at or below it.
        return switch (SkyblockState.mode()) {
            case "crimson_isle" -> 4;
            case "winter" -> 7;
            case "foraging_3" -> totalY > 155 ? 112 : 4;
            case "fishing_1" -> totalY > 85 ? 7 : 4;
            case "lotus_atoll" -> totalY > 71 ? 2 : 4;
            default -> 4;
        };
    }

    /**
     * Moves the drawn circle to the player's Y when enabled and the player is in fluid within the hotspot's column.
     * @param totalY Y of the hotspot
     * @return the Y to draw the hotspot at
     */
    static double yMatcher(double totalY) {
        if (!config().matchPlayerY) return totalY;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return totalY;
        Vec3 playerPos = mc.player.getPosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
        // The player qualifies when their feet are at or below the hotspot and within
        // maxHotspotHeight under it, while standing in fluid. A hotspot at 64.0 with height 4
        // accepts player Y from 60.0 to 64.0.
        if (playerPos.y <= totalY
                && playerPos.y - totalY >= -maxHotspotHeight(totalY)
                && !mc.level.getFluidState(BlockPos.containing(playerPos)).isEmpty()) {
            return playerPos.y + 0.01;
        }
        return totalY;
    }

    /** The ring, surface and column of every hotspot with a known radius. */
    static void extractRendering(WorldRender out) {
        if (!SkyblockState.skyblockFeaturesActive() || !isEnabled()) return;

        SkyMeConfig.HotspotCircles hotspotCircles = config();
        for (Hotspot hotspot : HOTSPOTS.values()) {
            Double radius = hotspot.radius;
            // Hotspots that have not yet received a matching particle are not drawn.
            if (radius == null) continue;

            float r = radius.floatValue();
            Vec3 pos = hotspot.pos;
            // Only the outline and the surface follow the player's Y. The column below stays
            // anchored to the stored surface.
            Vec3 pos2 = new Vec3(pos.x, yMatcher(pos.y), pos.z);

            if (hotspotCircles.outline) {
                out.submitCylinder(pos2, r, 0.1f, SEGMENTS,
                        ARGB.color(alpha(hotspotCircles.outlineTransparency), hotspot.type.color), false);
            }

            if (hotspotCircles.surface) {
                out.submitFilledCircle(pos2, r, SEGMENTS,
                        ARGB.color(alpha(hotspotCircles.surfaceTransparency), hotspot.type.color), false);
            }

            // column reaching down from the hotspot's surface
            if (hotspotCircles.column) {
                float height = maxHotspotHeight(pos.y);
                // The column's position is height blocks below the stored surface Y, and its
                // height comes from that stored Y, not the player-matched one.
                out.submitCylinder(pos.subtract(0, height, 0), r, height, SEGMENTS,
                        ARGB.color(alpha(hotspotCircles.columnTransparency), hotspot.type.color), false);
            }
        }
    }

    /** Converts the [0, 100] percent transparency slider to an alpha channel (0..255). */
    static int alpha(int transparencyPercent) {
        // Out-of-range input is clamped first. 50 gives 127.5, which rounds to 128; 100 gives 255.
        return (int) Math.round(Math.clamp(transparencyPercent, 0, 100) * 2.55);
    }

    /** The hotspots seen, read-only. */
    public static java.util.Collection<Hotspot> hotspots() {
        return java.util.Collections.unmodifiableCollection(HOTSPOTS.values());
    }

    /**
     * This returns the live map, so changes made through it change the tracked hotspots.
     */
    public static Map<Integer, Hotspot> hotspotsForTesting() {
        return HOTSPOTS;
    }

    /** Drives the scan directly so tests don't wait out the 10-tick interval. */
    public static void scanForTesting() { scan(Minecraft.getInstance()); }

    /** Runs a synthetic hotspot particle through the tallying and cancel decision; {@code true} means "cancel". */
    public static boolean particleForTesting(Vec3 particle) {
        // Skips the particle-type check and the empty-map check, but uses the current mode's
        // cut-off.
        return onHotspotParticle(particle.x, particle.z, SkyblockState.mode());
    }
}
