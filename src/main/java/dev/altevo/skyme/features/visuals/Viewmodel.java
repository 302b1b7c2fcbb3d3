package dev.altevo.skyme.features.visuals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import net.minecraft.client.Minecraft;

/**
 * Viewmodel tweaks — first-person held-item translation, rotation
 * (X/Y/Z), scale (per-axis), speed (custom swing duration),
 * swing-reset handling, and bow swing suppression.
 */
public final class Viewmodel {

    private Viewmodel() {}

    public static SkyMeConfig.Viewmodel config() {
        return SkyMeConfigManager.get().visuals.viewmodel;
    }

    /** Whether the viewmodel feature is currently active. */
    public static boolean active() {
        return config().enabled;
    }

    /** True when {@code entity} is the local player. */
    public static boolean isSelf(Object entity) {
        return entity == Minecraft.getInstance().player;
    }

    /** Resolved X-offset applied to the held item, mirrored for off-hand. */
    public static double sideOffsetX(SkyMeConfig.Viewmodel c, boolean rightHand) {
        // An offsetX of 0.5 becomes -0.5 when rightHand is false.
        return rightHand ? c.offsetX : -c.offsetX;
    }

    /** Apply {@code offsetX/Y/Z} translation, with X mirrored for off-hand. */
    public static void translate(PoseStack matrices, SkyMeConfig.Viewmodel c, boolean rightHand) {
        matrices.translate(sideOffsetX(c, rightHand), c.offsetY, c.offsetZ);
    }

    /** Apply X/Y/Z rotation plus per-axis scale. */
    public static void rotateAndScale(PoseStack matrices, SkyMeConfig.Viewmodel c) {
        // Rotations do not commute, so changing the X, Y, Z order changes the final pose for the
        // same angles.
        matrices.mulPose(Axis.XP.rotationDegrees((float) c.rotX));
        matrices.mulPose(Axis.YP.rotationDegrees((float) c.rotY));
        matrices.mulPose(Axis.ZP.rotationDegrees((float) c.rotZ));
        matrices.scale((float) c.scaleX, (float) c.scaleY, (float) c.scaleZ);
    }

    /**
     * Effective swing duration. Order of precedence: {@code noBowSwing}
     * forces a duration of 1 when the flag argument is set, then the
     * {@code speed} override takes effect if positive, otherwise the
     * original value passes through.
     */
    public static int swingDuration(SkyMeConfig.Viewmodel c, int original, boolean rightHand) {
        // Both noBowSwing and the flag argument must be set, and this check wins over speed: with
        // speed 8, both set, the result is 1.
        if (c.noBowSwing && rightHand) return NO_SWING_DURATION;
        // A speed of zero or below means no override, so the original duration passes through.
        if (c.speed > 0) return c.speed;
        return original;
    }

    public static final double OFFSET_MIN = -2.0;
    public static final double OFFSET_MAX = 2.0;
    public static final double SCALE_MAX = 5.0;
    public static final double ROTATION_MAX = 180.0;
    public static final double SWING_MAX = 2.0;
    public static final int SPEED_MAX = 100;

    /** Duration used when {@code noBowSwing} is set. */
    public static final int NO_SWING_DURATION = 1;

    /** Doubles the duration when {@code noSwingReset} is enabled. */
    public static int swingResetDuration(SkyMeConfig.Viewmodel c, int original) {
        // An original duration of 6 becomes 12; with the flag off the value is returned unchanged.
        return c.noSwingReset ? original * 2 : original;
    }

    /** Swing length in ticks before Haste or Mining Fatigue change it. */
    public static final int BASE_SWING_DURATION = 6;

    /** With {@code noHaste} the swing keeps its base length, whatever Haste or Mining Fatigue make of it. */
    public static int hasteDuration(SkyMeConfig.Viewmodel c, int original) {
        return c.noHaste ? BASE_SWING_DURATION : original;
    }

    /** Factor for the swing's turn about {@code axis}: {@code swingX}, {@code swingY} or {@code swingZ}. */
    public static float swingScale(SkyMeConfig.Viewmodel c, Axis axis) {
        return (float) (axis == Axis.XP ? c.swingX : axis == Axis.YP ? c.swingY : c.swingZ);
    }
}
