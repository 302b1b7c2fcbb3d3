// Stand-in for the game's camera (game not available here): keeps its position and facing; culls nothing.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Quaternionf rotation = new Quaternionf();
    private final Frustum cullFrustum = new Frustum();

    public Vec3 position() {
        return position;
    }

    /** Stand-in only: places the camera (as following the player would). */
    public void setPosition(Vec3 position) {
        this.position = position;
    }

    /** Puts the camera at the entity's eyes, or behind it in third person (no blocks to clip against here). */
    public void setup(Entity entity, boolean detached, float partialTick) {
        // The forward and up vectors and the rotation are never updated here, and partialTick and
        // a mirrored front view are ignored. The game turns these to the entity's interpolated
        // view.
        Vec3 eyes = entity.getEyePosition();
        if (!detached) {
            position = eyes;
            return;
        }
        float distance = getMaxZoom(4.0F);
        Vec3 look = entity.getLookAngle();
        position = eyes.subtract(look.x * distance, look.y * distance, look.z * distance);
    }

    /** How far back a third-person camera goes; nothing blocks it here. */
    private float getMaxZoom(float maxZoom) {
        return maxZoom;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public Vector3fc upVector() {
        return up;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    /** What the camera is inside: no fluid here. */
    public FogType getFluidInCamera() {
        return FogType.NONE;
    }

    public Frustum getCullFrustum() {
        return cullFrustum;
    }

    private float calculateFov(float partialTick) {
        return 70.0F;
    }
}
