package dev.altevo.skyme.features.visuals;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws the Gyrokinetic Wand's area where the crosshair rests, as a circle,
 * outline or sphere. Gated by the Gyro Overlay setting and drawn only while
 * the wand is held.
 */
public final class GyroOverlay {
    private static final Minecraft CLIENT = Minecraft.getInstance();

    private static final int GYRO_RADIUS = 10;
    private static final int SEGMENTS = 32;
    private static final int MAX_REACH = 24;

    /** Test hook only: pretend the GYROKINETIC_WAND is held. */
    private static boolean heldForTesting = false;

    private GyroOverlay() {
    }

    public static void init() {
        WorldRender.init();
        WorldRender.register(GyroOverlay::extractRendering);
    }

    private static SkyMeConfig.GyroOverlay config() {
        return SkyMeConfigManager.get().visuals.gyroOverlay;
    }

    /**
     * Called on each world render; a null target means nothing is submitted this frame.
     */
    static void extractRendering(WorldRender render) {
        Vec3 target = target();
        if (target == null) {
            return;
        }
        int color = config().color;
        switch (config().mode) {
            case OFF -> {
                // no geometry — target() already returned null
            }
            // Circles are lifted 0.1 above the hit point so they sit just over the surface; the
            // sphere is centred on the hit itself.
            case CIRCLE -> render.submitFilledCircle(target.add(0.0, 0.1, 0.0),
                    GYRO_RADIUS, SEGMENTS, color, false);
            case CIRCLE_OUTLINE -> render.submitOutlinedCircle(target.add(0.0, 0.1, 0.0),
                    GYRO_RADIUS, 0.25F, SEGMENTS, color, false);
            case SPHERE -> render.submitSphere(target,
                    GYRO_RADIUS, SEGMENTS, SEGMENTS, color, false);
        }
    }

    /**
     * Where the overlay should be, or {@code null} when it should not draw:
     * mode OFF, outside SkyBlock features, not holding a wand (testing hook
     * aside), or not looking at anything within reach.
     */
    public static @Nullable Vec3 target() {
        // Checked first so the later player and camera-entity calls cannot see null.
        if (CLIENT.player == null || CLIENT.level == null || CLIENT.getCameraEntity() == null) {
            return null;
        }
        if (!SkyblockState.skyblockFeaturesActive()) {
            return null;
        }
        if (config().mode == Mode.OFF) {
            return null;
        }
        // heldForTesting skips only the held-item check; the world, SkyBlock, mode and reach
        // checks still apply.
        if (!heldForTesting && !ItemUtils.getItemId(CLIENT.player.getMainHandItem()).equals("GYROKINETIC_WAND")) {
            return null;
        }
        // Casts up to 24 from the camera entity at the frame's partial tick, so the target follows
        // the interpolated view. The false argument leaves fluids out of the hit, and a MISS means
        // nothing was within reach.
        HitResult hit = CLIENT.getCameraEntity().pick(MAX_REACH,
                CLIENT.getDeltaTracker().getGameTimeDeltaPartialTick(false), false);
        if (hit.getType() == HitResult.Type.MISS) {
            return null;
        }
        return hit.getLocation();
    }

    /** Test-only: render as if the wand were held. */
    public static void setHeldForTesting(boolean held) {
        heldForTesting = held;
    }

    /**
     * How the overlay draws.
     */
    public enum Mode {
        OFF, CIRCLE, CIRCLE_OUTLINE, SPHERE;

        @Override
        public String toString() {
            // Each constant's label comes from the language file, so renaming a constant needs a
            // matching key.
            return I18n.get("skyme.config.visuals.gyroOverlay.mode." + name());
        }
    }
}
