// Stand-in for the game's filled rectangle draw state (game not available here): the corners and the top and bottom colours.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

public record ColoredRectangleRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose, int x0, int y0, int x1, int y1,
        int col1, int col2, @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds) implements GuiElementRenderState {

    public ColoredRectangleRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose, int x0, int y0, int x1, int y1, int col1,
            int col2, @Nullable ScreenRectangle scissorArea) {
        // Unlike the game's class, this stub does not intersect the posed bounds with a non-null
        // scissorArea, so clipped rectangles report larger bounds.
        this(pipeline, textureSetup, pose, x0, y0, x1, y1, col1, col2, scissorArea,
                new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose));
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        consumer.addVertexWith2DPose(pose, x0, y0).setColor(col1);
        consumer.addVertexWith2DPose(pose, x0, y1).setColor(col2);
        consumer.addVertexWith2DPose(pose, x1, y1).setColor(col2);
        consumer.addVertexWith2DPose(pose, x1, y0).setColor(col1);
    }
}
