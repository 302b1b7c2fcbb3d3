/*
 * Glides the view after the server has already moved the player. A tick hook compares each tick's
 * eye position with the previous one. A jump of over two blocks while holding an enabled teleport
 * item records the old eye position and a start time. The getters then lerp from that old position
 * toward the current one until the configured lag has passed. State is static and shared with
 * PredictiveSmoothAOTE, which calls init() and reads active() through its allowed() gate.
 */
package dev.altevo.skyme.features.visuals.teleport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Smooth AOTE, responsive route: once the server has moved the player by a teleport (a jump of
 * more than two blocks in one tick while holding a teleport item), the camera and body glide from
 * the old place to the new one over the configured added lag.
 */
public final class ResponsiveSmoothAOTE {
    /**
     * Squared threshold: 4.0 means a move of more than 2 blocks in one tick.
     */
    private static final double MIN_JUMP_SQR = 4.0;

    private static @Nullable Vec3 lastEye;
    private static @Nullable Vec3 fromEye;
    private static long startMillis;
    private static long durationMillis;

    private ResponsiveSmoothAOTE() {
    }

    static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            LocalPlayer player = client.player;
            if (player == null) {
                // Forgetting the last position while there is no player means the first tick
                // afterwards has nothing to compare with, so it cannot count as a jump.
                lastEye = null;
                return;
            }
            Vec3 eye = player.getEyePosition();
            // For example, an eye moving from (0, 65, 0) to (3, 65, 0) gives 9 > 4. That starts a
            // glide if the main-hand item has a non-zero teleport distance.
            if (lastEye != null && eye.distanceToSqr(lastEye) > MIN_JUMP_SQR
                    && PredictiveSmoothAOTE.teleportDistance(player.getMainHandItem(), player.isShiftKeyDown(), PredictiveSmoothAOTE.config()) > 0) {
                fromEye = lastEye;
                startMillis = Util.getMillis();
                durationMillis = Math.max(1, PredictiveSmoothAOTE.config().maximumAddedLag);
            }
            // Updated every tick, whether or not a jump was found, so each comparison spans
            // exactly one tick.
            lastEye = eye;
        });
    }

    static boolean active() {
        // fromEye stays set after a glide ends, so the time check alone ends it.
        return fromEye != null && Util.getMillis() - startMillis < durationMillis;
    }

    private static double progress() {
        return Math.min(1.0, (Util.getMillis() - startMillis) / (double) durationMillis);
    }

    /** The camera between the old place and {@code original} (where it is now), or null when no glide runs. */
    public static @Nullable Vec3 getInterpolatedPos(Vec3 original) {
        if (!active()) {
            return null;
        }
        // The end point is the camera's current position, so the glide follows the real camera
        // even as the player keeps moving.
        return fromEye.lerp(original, progress());
    }

    /** Where the player's body is drawn during the glide, or null. */
    public static @Nullable Vec3 getInterpolatedPlayerPos(float partialTick) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !active()) {
            return null;
        }
        // The partial-tick eye keeps the body's end point in step with frame interpolation rather
        // than snapping to tick positions.
        Vec3 eye = player.getEyePosition(partialTick);
        return fromEye.lerp(eye, progress()).subtract(0, player.getEyeHeight(), 0);
    }
}
