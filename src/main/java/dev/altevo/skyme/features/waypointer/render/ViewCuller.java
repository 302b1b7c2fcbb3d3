/*
 * Culls axis-aligned world boxes against the sides of the camera view. prepare builds the
 * projection-times-view-rotation matrix and passes it to set, which stores four clip planes and
 * the camera position for mayBeVisible to test boxes against. Until set has run, every box counts
 * as possibly visible.
 */
package dev.altevo.skyme.features.waypointer.render;

import dev.altevo.skyme.features.waypointer.compat.MinecraftCompat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class ViewCuller {
    /**
     * Blocks added to every side of a tested box, so boxes just past a view edge are kept.
     */
    private static final double MARGIN = 2.0;

    private final Matrix4f viewProjection = new Matrix4f();
    /**
     * Four planes of four coefficients (a, b, c, d) each, left unnormalized, so only the sign of a
     * distance matters.
     */
    private final double[] planes = new double[16];
    private double cameraX;
    private double cameraY;
    private double cameraZ;
    private boolean ready;

    void prepare(GameRenderer renderer, Vec3 cameraPos) {
        CameraRenderState camera = MinecraftCompat.gameRenderState(renderer).levelRenderState.cameraRenderState;
        set(viewProjection.set(camera.projectionMatrix).mul(camera.viewRotationMatrix), cameraPos.x, cameraPos.y, cameraPos.z);
    }

    // Extracts the left, right, bottom and top frustum planes from the view-projection matrix.
    void set(Matrix4f matrix, double cameraX, double cameraY, double cameraZ) {
        plane(0, matrix.m03() + matrix.m00(), matrix.m13() + matrix.m10(), matrix.m23() + matrix.m20(), matrix.m33() + matrix.m30());
        plane(1, matrix.m03() - matrix.m00(), matrix.m13() - matrix.m10(), matrix.m23() - matrix.m20(), matrix.m33() - matrix.m30());
        plane(2, matrix.m03() + matrix.m01(), matrix.m13() + matrix.m11(), matrix.m23() + matrix.m21(), matrix.m33() + matrix.m31());
        plane(3, matrix.m03() - matrix.m01(), matrix.m13() - matrix.m11(), matrix.m23() - matrix.m21(), matrix.m33() - matrix.m31());
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.cameraZ = cameraZ;
        ready = true;
    }

    boolean mayBeVisible(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (!ready) {
            return true;
        }
        // Boxes are shifted into camera-relative space to match the matrix, which holds only the
        // view rotation, and widened by MARGIN.
        double x0 = minX - (cameraX + MARGIN), y0 = minY - (cameraY + MARGIN), z0 = minZ - (cameraZ + MARGIN);
        double x1 = maxX + (MARGIN - cameraX), y1 = maxY + (MARGIN - cameraY), z1 = maxZ + (MARGIN - cameraZ);
        for (int i = 0; i < 16; i += 4) {
            double a = planes[i], b = planes[i + 1], c = planes[i + 2];
            // Takes the box corner farthest along the plane normal; if even it is behind the
            // plane, the whole box is outside. Example: plane (1, 0, 0, 0) and a relative box
            // spanning x -5..-3 gives x1 = -1 and distance -1, so it is culled.
            double distance = a * (a > 0 ? x1 : x0) + b * (b > 0 ? y1 : y0) + c * (c > 0 ? z1 : z0) + planes[i + 3];
            if (distance < 0) {
                return false;
            }
        }
        return true;
    }

    private void plane(int index, double a, double b, double c, double d) {
        planes[index * 4] = a;
        planes[index * 4 + 1] = b;
        planes[index * 4 + 2] = c;
        planes[index * 4 + 3] = d;
    }
}
