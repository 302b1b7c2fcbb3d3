// Stand-in for the game's camera render state (game not available here): where the camera is, how it faces, its matrices and culling frustum.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public Matrix4f viewRotationMatrix = new Matrix4f();
    public Matrix4f projectionMatrix = new Matrix4f();
    public Frustum cullFrustum = new Frustum();
    public boolean initialized;
}
