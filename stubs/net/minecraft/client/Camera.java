// Stand-in for the game's camera (game not available here): keeps its position and facing; culls nothing.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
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
