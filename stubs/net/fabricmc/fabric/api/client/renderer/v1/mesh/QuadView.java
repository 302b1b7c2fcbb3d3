// Stand-in for Fabric API's quad view (library not available here): one block quad, tinted and written to a vertex consumer.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface QuadView {
    /** Sets the colour of the four vertices. */
    QuadView color(int c0, int c1, int c2, int c3);

    /** Writes the quad to {@code consumer} in the pose's space. */
    void buffer(int overlay, PoseStack.Pose pose, VertexConsumer consumer);
}
