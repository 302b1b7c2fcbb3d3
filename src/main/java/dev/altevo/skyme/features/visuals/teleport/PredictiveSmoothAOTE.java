/*
 * Predicts where a teleport item will land and glides the camera there, on the client alone. A
 * use-item hook records a start eye position and a target of eye plus look direction times the
 * item's distance. A tick hook clears the target once the real eye gets within one block of it.
 * getInterpolatedPos lerps between the two by elapsed time over the configured lag. allowed() is
 * the shared gate, and it also stays true while the responsive glide in ResponsiveSmoothAOTE runs.
 * init() installs both routes, so it must be called once for either to work.
 */
package dev.altevo.skyme.features.visuals.teleport;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Smooth AOTE, predictive route: when a teleport item is used, the camera glides at once from
 * where it was to where the teleport will land (eye + look x distance), without waiting for the
 * server. The glide takes up to the configured added lag and ends early once the server moves the
 * player.
 */
public final class PredictiveSmoothAOTE {
    /**
     * A null targetCamera means no predictive glide is pending. startCamera is left set after a
     * glide, so targetCamera alone decides.
     */
    private static @Nullable Vec3 startCamera;
    private static @Nullable Vec3 targetCamera;
    /**
     * Both timestamps come from Util.getMillis(). durationMillis is never below 1, so progress()
     * can divide by it.
     */
    private static long startMillis;
    private static long durationMillis;

    private PredictiveSmoothAOTE() {
    }

    public static void init() {
        // The callback always returns PASS, so the item use itself goes on as normal and is never
        // blocked or consumed here.
        UseItemCallback.EVENT.register((player, level, hand) -> {
            // Only the local player starts a glide; uses by other players seen by the client are
            // ignored.
            if (player == Minecraft.getInstance().player && allowed()) {
                int distance = teleportDistance(player.getItemInHand(hand), player.isShiftKeyDown(), config());
                if (distance > 0) {
                    // The target is eye + look × distance. For example, eye (0, 65, 0) looking
                    // straight along +X with distance 8 gives (8, 65, 0). No block collision is
                    // considered.
                    start(player.getEyePosition(), player.getEyePosition().add(player.getLookAngle().scale(distance)));
                }
            }
            return InteractionResult.PASS;
        });
        // Installing the responsive route from here means one init() call sets up both glides.
        ResponsiveSmoothAOTE.init();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            LocalPlayer player = client.player;
            // The server has placed the player: the glide is over.
            if (targetCamera != null && player != null && player.getEyePosition().distanceToSqr(targetCamera) < 1.0) {
                targetCamera = null;
            }
        });
    }

    static SkyMeConfig.SmoothAote config() {
        return SkyMeConfigManager.get().smoothAote;
    }

    /** Blocks a held teleport item moves the player, or 0 when it is none (or is turned off). */
    static int teleportDistance(ItemStack stack, boolean sneaking, SkyMeConfig.SmoothAote config) {
        String id = ItemUtils.getItemId(stack);
        return switch (id) {
            case "ASPECT_OF_THE_END", "ASPECT_OF_THE_VOID" -> sneaking && id.equals("ASPECT_OF_THE_VOID")
                    ? (config.enableEtherTransmission ? 57 : 0)
                    : (config.enableInstantTransmission ? 8 : 0);
            case "ETHERWARP_CONDUIT" -> config.enableEtherTransmission ? 57 : 0;
            case "HYPERION", "ASTRAEA", "SCYLLA", "VALKYRIE", "NECRON_BLADE" -> config.enableWitherImpact ? 10 : 0;
            case "SINSEEKER_SCYTHE" -> config.enableSinrecallTransmission ? 4 : 0;
            case "WEIRD_TUBA", "WEIRDER_TUBA" -> config.enableWeirdTransmission ? 4 : 0;
            default -> 0;
        };
    }

    private static void start(Vec3 from, Vec3 to) {
        startCamera = from;
        targetCamera = to;
        startMillis = Util.getMillis();
        // Math.max(1, …) keeps a configured lag of 0 or less from dividing by zero in progress().
        durationMillis = Math.max(1, config().maximumAddedLag);
    }

    /** On SkyBlock, holding an enabled teleport item, and in first person unless third person is allowed too. */
    public static boolean allowed() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || !SkyblockState.skyblockFeaturesActive()) {
            return false;
        }
        // Third person is rejected unless the thirdPerson option allows it.
        if (!config().thirdPerson && !minecraft.options.getCameraType().isFirstPerson()) {
            return false;
        }
        // The check uses the main hand, not the hand that was used. A glide that is already
        // running keeps this true even after the item is switched away.
        return teleportDistance(player.getMainHandItem(), player.isShiftKeyDown(), config()) > 0
                || targetCamera != null || ResponsiveSmoothAOTE.active();
    }

    private static double progress() {
        // Elapsed time over duration, capped at 1. For example, 150 ms into a 300 ms glide gives
        // 0.5.
        return Math.min(1.0, (Util.getMillis() - startMillis) / (double) durationMillis);
    }

    /** The gliding camera position, or null when no glide runs. */
    public static @Nullable Vec3 getInterpolatedPos() {
        Vec3 from = startCamera;
        Vec3 to = targetCamera;
        if (from == null || to == null) {
            return null;
        }
        double t = progress();
        // Once time is up this returns null, even if targetCamera is still set because the server
        // has not moved the player yet.
        if (t >= 1.0) {
            return null;
        }
        return from.lerp(to, t);
    }

    /** Where the player's body is drawn during the glide (the camera less the eye height), or null. */
    public static @Nullable Vec3 getInterpolatedPlayerPos() {
        Vec3 camera = getInterpolatedPos();
        LocalPlayer player = Minecraft.getInstance().player;
        // Dropping the eye height turns the camera point into the feet position used to draw the
        // body.
        return camera == null || player == null ? null : camera.subtract(0, player.getEyeHeight(), 0);
    }
}
