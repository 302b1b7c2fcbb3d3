// Stand-in for the game's vertex sink (game not available here): takes vertices and their attributes; the pose overloads transform the position first.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f position = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
        Vector2f position = pose.transformPosition(x, y, new Vector2f());
        return addVertex(position.x(), position.y(), 0.0F);
    }

    /**
     * The transformed normal is not normalized here, unlike the game, which normalizes it after
     * the normal matrix unless the pose's normals are trusted.
     */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(normal.x(), normal.y(), normal.z());
    }
}
