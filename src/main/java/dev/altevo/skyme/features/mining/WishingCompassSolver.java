/*
 * Turns two Wishing Compass uses into a waypoint. A use in the Crystal Hollows opens a
 * three-second window; onParticle collects happy-villager particles into trail. A trail closes
 * when a particle arrives after the window or when the compass is used again; four or more
 * particles turn into a start point and unit direction. The first line is kept in firstLine; the
 * second is intersected with it by closestPoint and the result is added to CrystalsWaypointList.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Wishing compass: each use draws a trail of particles from the player towards the target. Two
 * uses from different spots give two lines; where they pass closest is the target, which becomes a
 * point in the Crystal Hollows waypoint list.
 */
public final class WishingCompassSolver {
    /** How long after a use its trail's particles are collected. */
    private static final long TRAIL_MILLIS = 3000;
    /**
     * Trails with fewer particles are dropped without producing a line.
     */
    private static final int MIN_PARTICLES = 4;

    /**
     * Zero means no window is open; otherwise it holds the wall-clock time of the last use.
     */
    private static long usedAt = 0;
    private static final List<Vec3> trail = new ArrayList<>();
    /** The first use's line (a point and a direction), waiting for the second. */
    private static @Nullable Vec3[] firstLine = null;

    private WishingCompassSolver() {}

    public static void init() {
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Only client-side uses count, and the cleaned item name must equal "Wishing Compass"
            // exactly.
            if (level.isClientSide() && enabled() && MiscItems.cleanName(player.getItemInHand(hand)).equals("Wishing Compass")) {
                // An earlier trail that is still open is closed first, so a quick second use still
                // keeps the first line.
                finishTrail();
                usedAt = System.currentTimeMillis();
                trail.clear();
            }
            // PASS on every path, so the use itself is never blocked.
            return InteractionResult.PASS;
        });
    }

    private static boolean enabled() {
        return MiningUtil.config().crystalsWaypoints.wishingCompassSolver && MiningUtil.isInCrystalHollows();
    }

    /** Collects the trail's particles shortly after a use; a finished trail becomes a line. */
    public static void onParticle(ClientboundLevelParticlesPacket packet) {
        if (usedAt == 0 || !enabled() || packet.getParticle().getType() != ParticleTypes.HAPPY_VILLAGER) return;
        // The window is closed lazily by the first qualifying particle that arrives late. If none
        // arrives, the trail stays open until the next use.
        if (System.currentTimeMillis() - usedAt > TRAIL_MILLIS) {
            finishTrail();
            return;
        }
        trail.add(new Vec3(packet.getX(), packet.getY(), packet.getZ()));
    }

    private static void finishTrail() {
        if (usedAt == 0) return;
        // The window is cleared before the size check, so a short trail also ends it.
        usedAt = 0;
        if (trail.size() < MIN_PARTICLES) return;
        Vec3 start = trail.getFirst();
        // The direction runs from the first to the last collected particle, normalized to length
        // 1.
        Vec3 direction = trail.getLast().subtract(start).normalize();
        trail.clear();
        if (firstLine == null) {
            firstLine = new Vec3[] {start, direction};
            SkyMe.message(Component.translatable("skyme.mining.wishingCompass.first").withStyle(ChatFormatting.YELLOW));
            return;
        }
        Vec3 target = closestPoint(firstLine[0], firstLine[1], start, direction);
        // The first line is cleared even when the lines are parallel, so a retry needs two fresh
        // uses.
        firstLine = null;
        if (target == null) {
            SkyMe.message(Component.translatable("skyme.mining.wishingCompass.parallel").withStyle(ChatFormatting.RED));
            return;
        }
        BlockPos pos = BlockPos.containing(target);
        CrystalsWaypointList.add(Component.translatable("skyme.mining.wishingCompass.target").getString(), pos);
    }

    /** The midpoint of the shortest segment between two lines, or null for parallel lines. */
    static @Nullable Vec3 closestPoint(Vec3 p1, Vec3 d1, Vec3 p2, Vec3 d2) {
        // This minimizes |p1 + s*d1 - (p2 + t*d2)| over s and t. Example: p1 = origin, d1 =
        // (1,0,0), p2 = (0,1,5), d2 = (0,0,1) give a = c = 1, b = d = 0, e = -5, so s = 0 and t =
        // -5. The nearest points are (0,0,0) and (0,1,0), and the result is their midpoint
        // (0,0.5,0).
        Vec3 w = p1.subtract(p2);
        double a = d1.dot(d1), b = d1.dot(d2), c = d2.dot(d2), d = d1.dot(w), e = d2.dot(w);
        double denominator = a * c - b * b;
        // For unit directions the denominator is sin² of the angle between the lines, so lines
        // within about 0.001 radian of parallel are rejected.
        if (Math.abs(denominator) < 1e-6) return null;
        double s = (b * e - c * d) / denominator;
        double t = (a * e - b * d) / denominator;
        return p1.add(d1.scale(s)).add(p2.add(d2.scale(t))).scale(0.5);
    }
}
