/*
 * Locates Mines of Divan treasure from metal detector readings. Each action-bar "TREASURE: Nm"
 * reading is paired with the player's position and kept in readings. Once four readings from
 * distinct spots exist, solve() trilaterates a point; it is stored in treasure, announced, and
 * drawn as a gold box with a beacon beam. A "You found ... with your Metal Detector" chat line or
 * joining a server calls reset(), which clears both the readings and the found spot.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Mines of Divan metal detector: the action bar gives the distance to the buried treasure.
 * Readings from four or more spots pin it down (least-squares trilateration), and the spot is
 * marked until it is dug up.
 */
public final class MetalDetector {
    /**
     * The distance may be whole or decimal, and find() lets it sit anywhere in the action-bar
     * text.
     */
    private static final Pattern TREASURE = Pattern.compile("TREASURE: (\\d+(?:\\.\\d+)?)m");
    private static final int READINGS = 4;
    /**
     * Each entry is {x, y, z, distance}, with the player position at the moment of the reading.
     */
    private static final List<double[]> readings = new ArrayList<>();
    /**
     * While set, no further solving happens and the marker keeps being drawn.
     */
    private static @Nullable BlockPos treasure = null;

    private MetalDetector() {}

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // overlay is true for action-bar messages, which carry the distance; ordinary chat is
            // only checked for the "found" line.
            if (overlay) onActionBar(message.getString());
            else if (message.getString().contains("You found") && message.getString().contains("with your Metal Detector")) reset();
        });
        // Joining a server drops readings taken in another world.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> reset());
        WorldRender.init();
        WorldRender.register(render -> {
            if (treasure != null && MiningUtil.isInCrystalHollows()) render.submitFilledBoxWithBeaconBeam(treasure, WorldRender.rgb(0xFFFFD700), 0.5f, true);
        });
    }

    private static void reset() {
        readings.clear();
        treasure = null;
    }

    static void onActionBar(String text) {
        var player = Minecraft.getInstance().player;
        // The helper toggle, being in the Crystal Hollows and a present player are all required
        // before any parsing.
        if (!MiningUtil.config().crystalHollows.metalDetectorHelper || !MiningUtil.isInCrystalHollows() || player == null) return;
        Matcher matcher = TREASURE.matcher(ChatFormatting.stripFormatting(text));
        if (!matcher.find()) return;
        double distance = Double.parseDouble(matcher.group(1));
        Vec3 at = player.position();
        for (double[] reading : readings) {
            // A spot within one block of an earlier reading (squared distance < 1) is skipped.
            // Without this, repeated action-bar updates while standing still would fill the list
            // with one position.
            if (at.distanceToSqr(reading[0], reading[1], reading[2]) < 1) return;
        }
        readings.add(new double[] {at.x, at.y, at.z, distance});
        // Solving uses every reading so far. If four readings are degenerate, each further
        // distinct reading triggers another attempt.
        if (readings.size() >= READINGS && treasure == null) {
            Vec3 solved = solve(readings);
            if (solved != null) {
                treasure = BlockPos.containing(solved);
                SkyMe.message(Component.translatable("skyme.mining.metalDetector.found", treasure.getX(), treasure.getY(), treasure.getZ())
                        .withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /**
     * Subtracting the first sphere equation from the others leaves linear equations in the
     * unknown point; their normal equations are solved by Cramer's rule. Null when the readings are
     * too close to a plane to decide.
     */
    static @Nullable Vec3 solve(List<double[]> spheres) {
        // Sphere i is |x - p_i|^2 = r_i^2, and subtracting sphere 0 gives 2(p_i - p_0)·x = r_0^2 -
        // r_i^2 + |p_i|^2 - |p_0|^2. Example: p_0 = origin with r 5 and p_1 = (10,0,0) with r 5
        // give row (20,0,0) and right side 100, so x = 5.
        double[] first = spheres.getFirst();
        double[][] ata = new double[3][3];
        double[] atb = new double[3];
        for (double[] s : spheres.subList(1, spheres.size())) {
            double[] row = {2 * (s[0] - first[0]), 2 * (s[1] - first[1]), 2 * (s[2] - first[2])};
            double rhs = first[3] * first[3] - s[3] * s[3] + s[0] * s[0] - first[0] * first[0]
                    + s[1] * s[1] - first[1] * first[1] + s[2] * s[2] - first[2] * first[2];
            // This accumulates the normal equations A^T A and A^T b one row at a time, so extra
            // readings beyond four are averaged in a least-squares sense.
            for (int i = 0; i < 3; i++) {
                atb[i] += row[i] * rhs;
                for (int j = 0; j < 3; j++) ata[i][j] += row[i] * row[j];
            }
        }
        double det = det(ata);
        // With four readings the matrix is singular when the three offsets from the first spot lie
        // in one plane, i.e. all four spots are coplanar.
        if (Math.abs(det) < 1e-6) return null;
        double[] out = new double[3];
        for (int k = 0; k < 3; k++) {
            // Cramer's rule puts atb in column k; the rows are cloned so that ata is unchanged for
            // the next column.
            double[][] m = {ata[0].clone(), ata[1].clone(), ata[2].clone()};
            for (int i = 0; i < 3; i++) m[i][k] = atb[i];
            out[k] = det(m) / det;
        }
        return new Vec3(out[0], out[1], out[2]);
    }

    /**
     * Cofactor expansion of a 3x3 determinant along its first row.
     */
    private static double det(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }
}
