// Stand-in for the game's textured rectangle draw state (game not available here): the corners, texture coordinates and colour.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

public record BlitRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose, int x0, int y0, int x1, int y1, float u0,
        float u1, float v0, float v1, int color, @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds)
        implements GuiElementRenderState {

    public BlitRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose, int x0, int y0, int x1, int y1, float u0, float u1,
            float v0, float v1, int color, @Nullable ScreenRectangle scissorArea) {
        // The bounds are only the posed rectangle here. The game's class also intersects them with
        // a non-null scissorArea, so this stub can report larger bounds.
        this(pipeline, textureSetup, pose, x0, y0, x1, y1, u0, u1, v0, v1, color, scissorArea,
                new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose));
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        consumer.addVertexWith2DPose(pose, x0, y0).setUv(u0, v0).setColor(color);
        consumer.addVertexWith2DPose(pose, x0, y1).setUv(u0, v1).setColor(color);
        consumer.addVertexWith2DPose(pose, x1, y1).setUv(u1, v1).setColor(color);
        consumer.addVertexWith2DPose(pose, x1, y0).setUv(u1, v0).setColor(color);
    }
}
