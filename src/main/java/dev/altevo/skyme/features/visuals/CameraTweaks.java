package dev.altevo.skyme.features.visuals;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import net.minecraft.client.CameraType;

/**
 * Pure logic for the camera tweaks: cycle filtering and distance clamping.
 */
public final class CameraTweaks {

    public static final float MIN_DISTANCE = 3.0F;
    public static final float MAX_DISTANCE = 12.0F;
    /** Vanilla's third-person distance — the 1× reference for the multiplier. */
    public static final float VANILLA_DISTANCE = 4.0F;

    private CameraTweaks() {
    }

    private static SkyMeConfig.Camera config() {
        return SkyMeConfigManager.get().camera;
    }

    /**
     * Map the cycled camera type, skipping the front view when hidden.
     * {@code THIRD_PERSON_BACK} advances to it; returning {@code FIRST_PERSON}
     * there makes the cycle wrap straight back to first person.
     */
    public static CameraType cycle(CameraType next) {
        // Only the front view is replaced; every other camera type passes through unchanged.
        if (config().noFrontCamera && next == CameraType.THIRD_PERSON_FRONT) {
            return CameraType.FIRST_PERSON;
        }
        return next;
    }

    /**
     * Scale and clamp the third-person camera distance, relative to vanilla 4.
     */
    public static float distance(float external) {
        // The setting is clamped to 3–12 and divided by vanilla's 4, so the scale runs from 0.75×
        // to 3×. A setting of 8 turns a distance of 4 into 8.
        float multiplier = Math.clamp(config().cameraDistance, MIN_DISTANCE, MAX_DISTANCE);
        return external * multiplier / VANILLA_DISTANCE;
    }

    /**
     * Whether the camera keeps vanilla's block-collision clipping.
     */
    public static boolean clip() {
        return config().cameraClip;
    }
}
