/*
 * Draws the Creeper Beams solution by rescanning on a cycle of 20 passed to
 * DungeonsUtil.scheduleCyclic. Each scan takes the first creeper found near the player and
 * collects every sea lantern in a box around it. It then replaces BEAMS with the lantern pairs
 * that beams picks. The render callback only reads BEAMS, drawing each pair as a line with a box
 * on both ends. A level change clears BEAMS, while beams and distance are pure and need no state.
 */
package dev.altevo.skyme.features.dungeons.puzzle;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * The Creeper Beams puzzle: a creeper stands in the middle of the room and lit sea lanterns sit on
 * the walls; each beam joins two lanterns across the creeper. The lantern pairs whose line passes
 * closest through the creeper are drawn, each in its own colour.
 */
final class CreeperBeams {
    /**
     * Half-width of both searches: creepers within this many blocks of the player's box, and
     * lanterns within this many blocks horizontally of the creeper's block.
     */
    private static final int RANGE = 14;
    /** How far from the creeper's middle a beam may pass. */
    private static final double CREEPER_RADIUS = 1.2;
    /**
     * Colours are reused in turn, so the fifth beam gets the first colour again (index 4 % 4 = 0).
     */
    private static final float[][] COLOURS = {{0.2F, 1.0F, 0.2F}, {1.0F, 1.0F, 0.2F}, {0.3F, 0.6F, 1.0F}, {1.0F, 0.4F, 1.0F}};
    /**
     * Filled only by scan and read by the renderer; it is emptied on every scan and level change,
     * so beams from an earlier room never stay drawn.
     */
    private static final List<Vec3[]> BEAMS = new ArrayList<>();

    private CreeperBeams() {
    }

    static void init() {
        // Rerunning on a cycle lets the drawn beams follow lanterns as they change.
        DungeonsUtil.scheduleCyclic("creeper beams", CreeperBeams::scan, 20);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> BEAMS.clear());
        WorldRender.register(render -> {
            if (!DungeonsUtil.config().puzzleSolvers.creeperSolver) return;
            for (int i = 0; i < BEAMS.size(); i++) {
                Vec3[] beam = BEAMS.get(i);
                float[] colour = COLOURS[i % COLOURS.length];
                render.submitLinesFromPoints(beam, colour, 1.0F, 3.0F, true);
                // Each end lantern is boxed too; BlockPos.containing turns the lantern's centre
                // point back into its block.
                for (Vec3 end : beam) render.submitFilledBox(BlockPos.containing(end), colour, 0.5F, true);
            }
        });
    }

    private static void scan() {
        // Cleared before any check, so every early return below leaves nothing drawn.
        BEAMS.clear();
        Minecraft client = Minecraft.getInstance();
        if (!DungeonsUtil.isInDungeons() || !DungeonsUtil.config().puzzleSolvers.creeperSolver || client.level == null || client.player == null) return;
        List<Creeper> creepers = client.level.getEntitiesOfClass(Creeper.class, client.player.getBoundingBox().inflate(RANGE), creeper -> true);
        if (creepers.isEmpty()) return;
        // Only the first creeper in the list is used; any others in range are ignored.
        Creeper creeper = creepers.getFirst();
        Vec3 middle = creeper.getBoundingBox().getCenter();
        BlockPos base = creeper.blockPosition();
        List<Vec3> lanterns = new ArrayList<>();
        for (int dx = -RANGE; dx <= RANGE; dx++) {
            // Vertical span is two below to ten above the creeper's block, 13 layers, against 29
            // per horizontal axis: 29 × 13 × 29 = 10,933 block reads per scan.
            for (int dy = -2; dy <= 10; dy++) {
                for (int dz = -RANGE; dz <= RANGE; dz++) {
                    BlockPos pos = base.offset(dx, dy, dz);
                    if (client.level.getBlockState(pos).is(Blocks.SEA_LANTERN)) lanterns.add(Vec3.atCenterOf(pos));
                }
            }
        }
        BEAMS.addAll(beams(lanterns, middle));
    }

    /** Lantern pairs whose line passes within {@link #CREEPER_RADIUS} of {@code middle}, closest first, each lantern used once. */
    static List<Vec3[]> beams(List<Vec3> lanterns, Vec3 middle) {
        List<Vec3[]> candidates = new ArrayList<>();
        for (int i = 0; i < lanterns.size(); i++) {
            // Starting j past i tries each unordered pair once: n lanterns give n(n-1)/2 pairs, 28
            // for 8 lanterns.
            for (int j = i + 1; j < lanterns.size(); j++) {
                Vec3[] pair = {lanterns.get(i), lanterns.get(j)};
                if (distance(pair, middle) <= CREEPER_RADIUS) candidates.add(pair);
            }
        }
        // Closest first, so the greedy pass below keeps the pair nearest the creeper's middle when
        // two candidates share a lantern.
        candidates.sort(Comparator.comparingDouble(pair -> distance(pair, middle)));
        List<Vec3[]> beams = new ArrayList<>();
        List<Vec3> used = new ArrayList<>();
        for (Vec3[] pair : candidates) {
            // A lantern already in a kept beam rules out every later pair using it, so each
            // lantern ends in at most one beam.
            if (used.contains(pair[0]) || used.contains(pair[1])) continue;
            used.add(pair[0]);
            used.add(pair[1]);
            beams.add(pair);
        }
        return beams;
    }

    /** Distance from {@code point} to the segment between the pair; a point beside the segment's ends is not on it. */
    private static double distance(Vec3[] pair, Vec3 point) {
        Vec3 along = pair[1].subtract(pair[0]);
        // t is where the point projects onto the line, as a fraction of the segment: 0 at pair[0],
        // 1 at pair[1]; for ends (0,0,0) and (10,0,0) and point (5,1,0), t = 50 / 100 = 0.5.
        double t = point.subtract(pair[0]).dot(along) / along.lengthSqr();
        // A point projecting onto or past either end gets MAX_VALUE, so that pair can never pass
        // the radius test.
        if (t <= 0 || t >= 1) return Double.MAX_VALUE;
        // The foot of the perpendicular is pair[0] + t·along; in the example it is (5,0,0), one
        // block away, within CREEPER_RADIUS.
        return pair[0].add(along.scale(t)).distanceTo(point);
    }
}
