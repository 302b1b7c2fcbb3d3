// Stand-in for the game's matrix stack (game not available here): a stack of poses (position and normal matrices) kept with JOML.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public Pose last() {
        return poses.getLast();
    }

    public void pushPose() {
        Pose last = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void popPose() {
        if (poses.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        poses.removeLast();
    }

    public boolean isEmpty() {
        return poses.size() == 1;
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose last = last();
        last.pose.scale(x, y, z);
        // Only the inverse scale reaches the normal matrix here; the game's stack also
        // renormalizes it.
        if (x != y || y != z) last.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
    }

    public void mulPose(Quaternionfc rotation) {
        Pose last = last();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    public void mulPose(Matrix4fc pose) {
        // The normal matrix is left unchanged, whereas the game's stack also updates it unless the
        // matrix is a pure translation.
        last().pose.mul(pose);
    }

    public void setIdentity() {
        last().pose.identity();
        last().normal.identity();
    }

    /** One entry: the position matrix and the normal matrix. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }
    }
}
