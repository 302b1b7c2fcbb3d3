/*
 * Describes one solid-coloured quad for the GUI renderer. The record holds the corners, the
 * colour, its own copy of the transform and optional clipping, and buildVertices emits the four
 * corners through that transform. The shorter constructor derives screen-space bounds from the
 * corners, the pose and the scissor area, then delegates to the canonical constructor.
 */
package dev.altevo.skyme.features.dungeonmap.map;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

public record DungeonMapFillRenderState(
    RenderPipeline pipeline,
    TextureSetup textureSetup,
    Matrix3x2f pose,
    float minX,
    float minY,
    float maxX,
    float maxY,
    int color,
    @Nullable ScreenRectangle scissorArea,
    @Nullable ScreenRectangle bounds
) implements GuiElementRenderState {
    public DungeonMapFillRenderState {
        // Order the corners so that min holds the larger value on each axis
        if (minX < maxX) {
            float swap = minX;
            minX = maxX;
            maxX = swap;
        }
        if (minY < maxY) {
            float swap = minY;
            minY = maxY;
            maxY = swap;
        }
        // Copies the matrix, so later changes to the caller's pose cannot move a quad that is
        // already stored in this record.
        pose = new Matrix3x2f(pose);
    }

    public DungeonMapFillRenderState(
        RenderPipeline pipeline,
        TextureSetup textureSetup,
        Matrix3x2f pose,
        float minX,
        float minY,
        float maxX,
        float maxY,
        int color,
        @Nullable ScreenRectangle scissorArea
    ) {
        // Bounds take the min and max of each coordinate pair, so they do not depend on the order
        // of the corners or on the swap. For example, minX 10.4 and maxX 2.6 give the integer
        // edges floor 2 and ceil 11, a width of 9.
        this(
            pipeline,
            textureSetup,
            pose,
            minX,
            minY,
            maxX,
            maxY,
            color,
            scissorArea,
            getBounds(
                (int) Math.floor(Math.min(minX, maxX)),
                (int) Math.floor(Math.min(minY, maxY)),
                (int) Math.ceil(Math.max(minX, maxX)),
                (int) Math.ceil(Math.max(minY, maxY)),
                pose,
                scissorArea
            )
        );
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        consumer.addVertexWith2DPose(pose(), minX, minY).setColor(color);
        consumer.addVertexWith2DPose(pose(), minX, maxY).setColor(color);
        consumer.addVertexWith2DPose(pose(), maxX, maxY).setColor(color);
        consumer.addVertexWith2DPose(pose(), maxX, minY).setColor(color);
    }

    private static @Nullable ScreenRectangle getBounds(
        int minX,
        int minY,
        int maxX,
        int maxY,
        Matrix3x2f pose,
        @Nullable ScreenRectangle scissorArea
    ) {
        // The integer rectangle is mapped through the pose and widened to an axis-aligned box.
        // When a scissor area is set, only the overlap is kept, and the nullable return type
        // allows for there being no overlap.
        ScreenRectangle area = new ScreenRectangle(minX, minY, maxX - minX, maxY - minY).transformMaxBounds(pose);

        return scissorArea != null ? scissorArea.intersection(area) : area;
    }
}
