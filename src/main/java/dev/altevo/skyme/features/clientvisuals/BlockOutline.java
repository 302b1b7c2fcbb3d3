/*
 * Replaces the vanilla block outline with a configurable one. init hooks beforeOutline into the
 * event that fires before the block outline is drawn; each frame beforeOutline reads the live
 * config and, when it is enabled, calls draw and cancels vanilla's line. draw moves the pose stack
 * to the targeted block relative to the camera. It then submits an optional translucent fill,
 * built by box and quad, and one line segment per shape edge, coloured by colourAt. pulse and
 * colourAt both use the ClientColours time base, so the alpha breathing and the colour animation
 * stay in step.
 */
package dev.altevo.skyme.features.clientvisuals;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ClientVisualsConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.BlockOutlineRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Recolours vanilla's block outline, with an optional translucent face fill. */
public final class BlockOutline {
    /** How far the fill's boxes are grown outward past the shape. */
    private static final float FILL_GROW = 0.002F;

    private BlockOutline() {}

    static void init() {
        LevelRenderEvents.BEFORE_BLOCK_OUTLINE.register(BlockOutline::beforeOutline);
    }

    private static ClientVisualsConfig.BlockOutline config() {
        return SkyMeConfigManager.get().clientVisuals.blockOutline;
    }

    /** Returning false cancels vanilla's line; on failure vanilla's line is kept. */
    private static boolean beforeOutline(LevelRenderContext context, BlockOutlineRenderState state) {
        // The config is read again on every outline, so a changed setting takes effect on the next
        // frame without registering the listener again.
        ClientVisualsConfig.BlockOutline config = config();
        if (!config.enabled) return true;
        try {
            draw(context, state, config);
            return false;
        } catch (Exception exception) {
            SkyMe.LOGGER.error("[SkyMe] Block outline failed", exception);
            return true;
        }
    }

    /** A 0.3-1.0 breath on the alpha; non-pulsing outlines stay full strength. */
    static float pulse(ClientVisualsConfig.BlockOutline config) {
        if (!config.pulse) return 1.0F;
        // pulseSpeed is cycles per second, clamped to 0.05..10. At 1.0 the sine completes one
        // cycle each second. wave runs 0..1 and the result runs 0.3..1.0, so wave 0.5 gives 0.65.
        double wave = 0.5 + 0.5 * Math.sin(
                ClientColours.seconds() * Math.PI * 2.0 * Math.clamp(config.pulseSpeed, 0.05F, 10.0F));
        return (float) (0.3 + 0.7 * wave);
    }

    private static void draw(LevelRenderContext context, BlockOutlineRenderState state,
                             ClientVisualsConfig.BlockOutline config) {
        Vec3 camera = context.levelState().cameraRenderState.pos;
        BlockPos target = state.pos();
        VoxelShape shape = state.shape();
        float pulse = pulse(config);
        // For example, thickness 2 on a 3840-pixel-wide window gives 2 * 2 = 4. Windows narrower
        // than 1920 keep the factor at 1, so lines never get thinner than the configured
        // thickness.
        float width = Math.clamp(config.thickness, 0.5F, 10.0F)
                * Math.max(1.0F, Minecraft.getInstance().getWindow().getWidth() / 1920.0F);

        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        // After this translation, the shape's block-local coordinates can be emitted directly.
        // Both the fill and the edges rely on that.
        poseStack.translate(target.getX() - camera.x, target.getY() - camera.y, target.getZ() - camera.z);

        if (config.fill) {
            // The fill fades with the same pulse factor as the lines.
            int fill = ClientColours.fade(config.fillColour, pulse);
            context.submitNodeCollector().submitCustomGeometry(poseStack, RenderTypes.debugFilledBox(),
                    (pose, consumer) -> {
                        for (AABB box : shape.toAabbs()) {
                            // Each box grows by 0.002 on every side, so a full block 0..1 becomes
                            // -0.002..1.002. The fill faces then sit just outside the block's own
                            // faces instead of in the same plane.
                            box(pose, consumer, box.inflate(FILL_GROW), fill);
                        }
                    });
        }

        context.submitNodeCollector().submitCustomGeometry(poseStack, RenderTypes.lines(),
                (pose, consumer) -> shape.forAllEdges((minX, minY, minZ, maxX, maxY, maxZ) -> {
                    float dx = (float) (maxX - minX);
                    float dy = (float) (maxY - minY);
                    float dz = (float) (maxZ - minZ);
                    // The normal is the edge's unit direction. For example, an edge from (0,0,0)
                    // to (1,0,0) gets the normal (1,0,0).
                    float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (length == 0.0F) return; // degenerate thin-shape edge: no direction to draw
                    float nx = dx / length;
                    float ny = dy / length;
                    float nz = dz / length;
                    // Each endpoint is sampled at its own block-space position, so position-dependent
                    // colour modes can differ between the two ends.
                    int from = colourAt(config, target.getX() + minX, target.getY() + minY,
                            target.getZ() + minZ, pulse);
                    int to = colourAt(config, target.getX() + maxX, target.getY() + maxY,
                            target.getZ() + maxZ, pulse);
                    // Each edge is emitted as a pair of vertices that share the normal and the
                    // width and differ only in position and colour.
                    consumer.addVertex(pose, (float) minX, (float) minY, (float) minZ)
                            .setColor(from).setNormal(pose, nx, ny, nz).setLineWidth(width);
                    consumer.addVertex(pose, (float) maxX, (float) maxY, (float) maxZ)
                            .setColor(to).setNormal(pose, nx, ny, nz).setLineWidth(width);
                }));
        // Restores the pose pushed at the start of draw, so nothing rendered later stays
        // translated.
        poseStack.popPose();
    }

    /** Samples one edge endpoint: its spatial position is the colour's phase. */
    static int colourAt(ClientVisualsConfig.BlockOutline config, double x, double y, double z, float pulse) {
        // The phase is x + y + z in world coordinates. Endpoints at (10,64,5) and (11,64,5)
        // therefore differ by 1 in phase, which is half a sine period in GRADIENT mode.
        return ClientColours.fade(ClientColours.sample(config.colourMode, config.colour, config.gradientColour,
                config.colourSpeed, x + y + z), pulse);
    }

    /** One axis-aligned box as six quads; colour and corners only. */
    private static void box(PoseStack.Pose pose, VertexConsumer consumer, AABB box, int colour) {
        float x0 = (float) box.minX;
        float y0 = (float) box.minY;
        float z0 = (float) box.minZ;
        float x1 = (float) box.maxX;
        float y1 = (float) box.maxY;
        float z1 = (float) box.maxZ;
        // Each face lists its four corners in order around its edge, so the vertices form one quad
        // rather than a crossed shape.
        quad(pose, consumer, colour, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1); // bottom
        quad(pose, consumer, colour, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0); // top
        quad(pose, consumer, colour, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0); // north
        quad(pose, consumer, colour, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1); // south
        quad(pose, consumer, colour, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0); // west
        quad(pose, consumer, colour, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1); // east
    }

    /** The four vertices of one face. */
    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, int colour,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, float x4, float y4, float z4) {
        // Each vertex gets only a position and a colour, with no normal or width, unlike the line
        // vertices.
        consumer.addVertex(pose, x1, y1, z1).setColor(colour);
        consumer.addVertex(pose, x2, y2, z2).setColor(colour);
        consumer.addVertex(pose, x3, y3, z3).setColor(colour);
        consumer.addVertex(pose, x4, y4, z4).setColor(colour);
    }
}
