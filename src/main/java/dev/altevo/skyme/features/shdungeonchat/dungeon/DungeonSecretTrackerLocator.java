/*
 * Turns the particle trail of a secret-finding item into a drawn line. onRightClick acts when the
 * held item's name contains "Secret": it records the time and eye position and clears the old
 * trail. onParticle then takes particle packets within 12 blocks of that origin for TRAIL_MILLIS
 * and refits the direction after each one. The world-render hook draws the latest line, and all of
 * this state is static and shared by the three paths.
 */
package dev.altevo.skyme.features.shdungeonchat.dungeon;

import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The dungeon secret compass: using it sends a trail of particles from the player toward the nearest
 * secret. The trail of the last use is fitted to a line, which is drawn 30 blocks long. A second use
 * while the trail is still coming in is held back.
 */
public final class DungeonSecretTrackerLocator {
    /**
     * The time after a use during which particles are collected and another use is blocked.
     */
    private static final long TRAIL_MILLIS = 1_500;
    private static final double LINE_LENGTH = 30.0;
    private static final float[] COLOR = {0.3F, 1.0F, 0.3F};
    private static final List<Vec3> TRAIL = new ArrayList<>();
    private static long usedAt;
    private static @Nullable Vec3 origin;
    /**
     * The origin and the point LINE_LENGTH blocks along the direction; null after each accepted
     * use until a particle gives a direction.
     */
    private static Vec3 @Nullable [] line;

    private DungeonSecretTrackerLocator() {
    }

    private static boolean enabled() {
        return ShDungeonChat.config().dungeon.dungeonSecretCompass && ShDungeonApi.inDungeon();
    }

    public static void init() {
        WorldRender.register(render -> {
            if (line != null && enabled()) render.submitLinesFromPoints(line, COLOR, 1.0F, 3.0F, true);
        });
    }

    /** A right click; true holds the click back while the previous trail is still arriving. */
    public static boolean onRightClick(LocalPlayer player) {
        if (!enabled() || !player.getMainHandItem().getHoverName().getString().contains("Secret")) return false;
        long now = System.currentTimeMillis();
        // A second click within 1500 ms returns true and keeps the old trail and origin.
        if (now - usedAt < TRAIL_MILLIS) return true;
        usedAt = now;
        origin = player.getEyePosition();
        TRAIL.clear();
        line = null;
        return false;
    }

    /** A particle of the trail: while it arrives, the line is refitted to it. */
    public static void onParticle(ClientboundLevelParticlesPacket packet) {
        if (origin == null || System.currentTimeMillis() - usedAt > TRAIL_MILLIS || !enabled()) return;
        Vec3 point = new Vec3(packet.getX(), packet.getY(), packet.getZ());
        // Particles farther than 12 blocks from the eye position are left out of the fit.
        if (point.distanceTo(origin) > 12) return;
        TRAIL.add(point);
        Vec3 sum = Vec3.ZERO;
        // The direction is the normalised sum of the offsets from the origin; offsets (1,0,0) and
        // (2,0,0) sum to (3,0,0), giving +x.
        for (Vec3 trail : TRAIL) sum = sum.add(trail.subtract(origin));
        // A sum near zero gives no usable direction, so the previous line is kept.
        if (sum.lengthSqr() < 1.0E-6) return;
        Vec3 direction = sum.normalize();
        line = new Vec3[]{origin, origin.add(direction.scale(LINE_LENGTH))};
    }
}
