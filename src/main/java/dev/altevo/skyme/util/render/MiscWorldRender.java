/*
 * Draws spheres into level rendering, either as filled quads or as wireframe lines. Each draw
 * method offsets the center by the camera, splits the packed ARGB color into channels, and submits
 * a callback that walks a latitude/longitude grid. quadCorners supplies the four corners of each
 * patch in that grid. Both render types are created on first use and then reused.
 */
package dev.altevo.skyme.util.render;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;

public final class MiscWorldRender {

    private static final double TAU = 2 * Math.PI;

    /**
     * Cached render types, built lazily by quads() and lines() on the first draw rather than when
     * the class loads.
     */
    private static RenderType quads;
    private static RenderType lines;

    private MiscWorldRender() {}

    private static RenderType quads() {
        if (quads == null) {
            quads = RenderType.create("skyme_misc_quads",
                    RenderSetup.builder(RenderPipelines.DEBUG_QUADS).createRenderSetup());
        }
        return quads;
    }

    private static RenderType lines() {
        if (lines == null) {
            lines = RenderType.create("skyme_misc_lines",
                    RenderSetup.builder(RenderPipelines.LINES).setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING).createRenderSetup());
        }
        return lines;
    }

    public static Vec3 cameraPos(LevelRenderContext context) {
        return context.levelState().cameraRenderState.pos;
    }

    public static void filledSphere(LevelRenderContext context, int argb, Vec3 center, float radius, int slices) {
        Vec3 cam = cameraPos(context);
        // Vertices are emitted relative to the camera, so the world position is shifted by the
        // camera position before any geometry is built.
        double cx = center.x - cam.x;
        double cy = center.y - cam.y;
        double cz = center.z - cam.z;
        // Alpha sits in the top byte, so the unsigned shift keeps it in 0..255; 0x80FF0000 gives
        // a=128, r=255, g=0, b=0.
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;

        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), quads(), (pose, consumer) -> {
            // There are slices latitude bands, each split into twice as many longitude steps, so
            // slices=8 gives 128 patches and 512 vertices. A slices value of zero or less draws
            // nothing.
            for (int i = 0; i < slices; i++) {
                for (int j = 0; j < slices * 2; j++) {
                    double[][] c = quadCorners(cx, cy, cz, radius, slices, i, j);
                    for (double[] pt : c) {
                        consumer.addVertex(pose, (float) pt[0], (float) pt[1], (float) pt[2]).setColor(r, g, b, a);
                    }
                }
            }
        });
    }

    public static void wireframeSphere(LevelRenderContext context, int argb, Vec3 center, float radius, int slices) {
        Vec3 cam = cameraPos(context);
        double cx = center.x - cam.x;
        double cy = center.y - cam.y;
        double cz = center.z - cam.z;
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        float lineWidth = 2.0F;

        context.submitNodeCollector().submitCustomGeometry(context.poseStack(), lines(), (pose, consumer) -> {
            for (int i = 0; i < slices; i++) {
                for (int j = 0; j < slices * 2; j++) {
                    double[][] c = quadCorners(cx, cy, cz, radius, slices, i, j);
                    // Only edges 0-1, 1-2 and 2-3 are drawn. Edge 3-0 lies on the same latitude as
                    // the previous band's edge 1-2, or collapses to the pole when i is 0.
                    for (int e = 0; e < 3; e++) {
                        double[] from = c[e];
                        double[] to = c[e + 1];
                        double dx = to[0] - from[0];
                        double dy = to[1] - from[1];
                        double dz = to[2] - from[2];
                        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // At the poles two corners coincide, so the edge has zero length and its
                        // normal falls back to zero instead of dividing by zero.
                        float nx = len == 0 ? 0F : (float) (dx / len);
                        float ny = len == 0 ? 0F : (float) (dy / len);
                        float nz = len == 0 ? 0F : (float) (dz / len);
                        consumer.addVertex(pose, (float) from[0], (float) from[1], (float) from[2])
                                .setNormal(pose, nx, ny, nz).setColor(r, g, b, a).setLineWidth(lineWidth);
                        consumer.addVertex(pose, (float) to[0], (float) to[1], (float) to[2])
                                .setNormal(pose, nx, ny, nz).setColor(r, g, b, a).setLineWidth(lineWidth);
                    }
                }
            }
        });
    }

    // Four corners of the latitude/longitude patch (i, j) on the sphere surface.
    private static double[][] quadCorners(double centerX, double centerY, double centerZ, float radius, int slices, int i, int j) {
        // t runs 0..π down from the +Y pole and p runs 0..2π around the Y axis. With slices=4, i=0
        // and j=0, corner 0 is exactly center+(0, radius, 0).
        int phi = slices * 2;
        double t0 = Math.PI * i / slices;
        double t1 = Math.PI * (i + 1) / slices;
        double p0 = TAU * j / phi;
        double p1 = TAU * (j + 1) / phi;
        return new double[][]{
                {centerX + radius * Math.sin(t0) * Math.cos(p0), centerY + radius * Math.cos(t0), centerZ + radius * Math.sin(t0) * Math.sin(p0)},
                {centerX + radius * Math.sin(t1) * Math.cos(p0), centerY + radius * Math.cos(t1), centerZ + radius * Math.sin(t1) * Math.sin(p0)},
                {centerX + radius * Math.sin(t1) * Math.cos(p1), centerY + radius * Math.cos(t1), centerZ + radius * Math.sin(t1) * Math.sin(p1)},
                {centerX + radius * Math.sin(t0) * Math.cos(p1), centerY + radius * Math.cos(t0), centerZ + radius * Math.sin(t0) * Math.sin(p1)}
        };
    }
}
