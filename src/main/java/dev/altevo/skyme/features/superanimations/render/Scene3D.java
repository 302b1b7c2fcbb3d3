package dev.altevo.skyme.features.superanimations.render;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A small in-GUI 3D layer: textured boxes are projected through an
 * orthographic view rotation, back faces are culled in screen space,
 * faces are shaded against a fixed light, and the queued faces are drawn
 * in painter's order as affine quads through {@link Canvas}.
 *
 * Each face is given as an origin corner plus two edge vectors, so UV
 * orientation is just which skin rectangle is paired with which corners.
 * A face may carry a glow strength for a second, additive pass. Box
 * edges can be queued as outline lines drawn after all faces.
 */
public final class Scene3D {

    /**
     * Declaration order fixes skin indices: skins[0] is DOWN through skins[5] is EAST.
     */
    public enum Dir { DOWN, UP, NORTH, SOUTH, WEST, EAST }

    /** How a box is drawn: tint, alpha, glow pass, culling and shading. */
    public record Look(int rgb, float alpha, float glow, int glowRgb, boolean doubleSided, boolean shaded) {
        public static final Look PLAIN = new Look(0xFFFFFF, 1, 0, 0xFFFFFF, false, true);

        public static Look of(int rgb, float alpha) {
            return new Look(rgb, alpha, 0, 0xFFFFFF, false, true);
        }

        /** Adds an additive glow pass of the given strength and tint. */
        public Look glowing(float glow, int glowRgb) {
            return new Look(rgb, alpha, glow, glowRgb, doubleSided, shaded);
        }

        /** Visible from behind — faces draw even when back-facing. */
        public Look twoSided() {
            return new Look(rgb, alpha, glow, glowRgb, true, shaded);
        }

        /** Full brightness: no per-face light ramp. */
        public Look unshaded() {
            return new Look(rgb, alpha, glow, glowRgb, doubleSided, false);
        }
    }

    /**
     * One face's uv rectangle over a texture of the given size, with an
     * optional separate texture for the glow pass.
     */
    public record Skin(Identifier texture, int width, int height, float u0, float v0, float u1, float v1,
                       @Nullable Identifier glow) {

        /** The whole square texture. */
        public static Skin whole(Identifier texture, int size) {
            return new Skin(texture, size, size, 0, 0, size, size, null);
        }

        /**
         * One frame of a vertical strip of square frames; {@code index}
         * wraps around the frame count.
         */
        public static Skin frame(Identifier texture, int size, int frames, int index, @Nullable Identifier glow) {
            // floorMod wraps negative indices too: index -1 with 4 frames gives frame 3.
            int i = Math.floorMod(index, frames);
            // Example: size 16, 4 frames, index 2 gives v from 32 to 48 on a 16×64 texture.
            return new Skin(texture, size, size * frames, 0, i * size, size, (i + 1) * size, glow);
        }

        public Skin withGlow(@Nullable Identifier glow) {
            return new Skin(texture, width, height, u0, v0, u1, v1, glow);
        }

        /** The same skin on all six faces. */
        public Skin[] all() {
            return new Skin[] {this, this, this, this, this, this};
        }
    }

    /** The fixed light direction used for face shading. */
    private static final Vector3f LIGHT = new Vector3f(-0.35f, 0.55f, 0.76f).normalize();

    private final Canvas canvas;
    private final float cx;
    private final float cy;
    private final float unit;
    private final Matrix4f view;
    private final List<Face> faces = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();

    public Scene3D(Canvas canvas, float cx, float cy, float unit, float pitch, float yaw) {
        this.canvas = canvas;
        this.cx = cx;
        this.cy = cy;
        this.unit = unit;
        // Points get yaw first, then pitch, because the matrix post-multiplies.
        this.view = new Matrix4f().rotateX(pitch).rotateY(yaw);
    }

    /** Projects a model-space point through pose + view to screen pixels. */
    public Vector2f project(Matrix4f pose, float x, float y, float z) {
        Vector3f p = new Matrix4f(view).mul(pose).transformPosition(x, y, z, new Vector3f());
        // Screen y grows downward, so model +y is subtracted to point up.
        return new Vector2f(cx + p.x * unit, cy - p.y * unit);
    }

    /** Screen position of a model-space point under the current view only. */
    public Vector2f project(float x, float y, float z) {
        return project(new Matrix4f(), x, y, z);
    }

    /**
     * Queues one box's faces: {@code skins[dir.ordinal()]} may be null to
     * skip a face. The box spans (x0, y0, z0) to (x1, y1, z1) in model
     * units.
     */
    public void box(Matrix4f pose, float x0, float y0, float z0, float x1, float y1, float z1,
                    @Nullable Skin[] skins, Look look) {
        // A nearly transparent box queues nothing at all.
        if (look.alpha() <= 0.003f) return;
        Matrix4f world = new Matrix4f(view).mul(pose);
        for (Dir dir : Dir.values()) {
            // skins needs at least six entries in Dir order. A null entry leaves that face open.
            Skin skin = skins[dir.ordinal()];
            if (skin == null) continue;

            Vector3f[] c = corners(dir, x0, y0, z0, x1, y1, z1);
            // transformPosition overwrites the corner vectors in place. This is fine because
            // corners() returns fresh ones.
            Vector3f p0 = world.transformPosition(c[0]);
            Vector3f p1 = world.transformPosition(c[1]);
            Vector3f p2 = world.transformPosition(c[2]);

            // Facing test in screen space (y-down): the face counts as
            // visible when the cross product of its edge vectors is
            // positive. Hidden faces skip unless the look is two-sided.
            float ax = (p1.x - p0.x) * unit;
            // The y edge components are negated to match screen y-down.
            float ay = -(p1.y - p0.y) * unit;
            float bx = (p2.x - p0.x) * unit;
            float by = -(p2.y - p0.y) * unit;
            boolean visible = ax * by - ay * bx > 0;
            if (!visible && !look.doubleSided()) continue;

            // Lambert against the fixed light with 0.5 ambient.
            Vector3f edge1 = new Vector3f(p1).sub(p0);
            Vector3f edge2 = new Vector3f(p2).sub(p0);
            // The order edge2 × edge1 sets which way the normal points. A back face drawn because
            // the look is two-sided is flipped, so its seen side is the one lit.
            Vector3f normal = edge2.cross(edge1).normalize();
            if (!visible) normal.negate();
            // Brightness ranges from 0.5 (facing away from the light) to 1 (facing it). shade
            // receives bright − 1, between −0.5 and 0.
            float bright = look.shaded() ? 0.5f + 0.5f * Math.max(0, normal.dot(LIGHT)) : 1;

            // Sort key: average depth of the two edge-end corners.
            float depth = (p1.z + p2.z) / 2;
            // Faces are stored already in screen space: an origin pixel plus two pixel edge
            // vectors, used directly as the affine quad.
            faces.add(new Face(skin, cx + p0.x * unit, cy - p0.y * unit, ax, ay,
                    bx, by, depth, Canvas.shade(look.rgb(), bright - 1), look.alpha(),
                    look.glow(), look.glowRgb()));
        }
    }

    /** Queues a cube of edge {@code size} centred on the pose origin. */
    public void cube(Matrix4f pose, float size, Skin skin, Look look) {
        float h = size / 2;
        box(pose, -h, -h, -h, h, h, h, skin.all(), look);
    }

    /**
     * Queues a box's twelve edges as outline lines of the given width
     * under the pose.
     */
    public void edges(Matrix4f pose, float x0, float y0, float z0, float x1, float y1, float z1,
                      float width, int rgb, float alpha) {
        Matrix4f world = new Matrix4f(view).mul(pose);
        float[][] p = new float[8][];
        for (int i = 0; i < 8; i++) {
            // Corner index bits select x (bit 0), y (bit 1) and z (bit 2). For example, 5 is (x1,
            // y0, z1).
            Vector3f v = world.transformPosition((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1,
                    (i & 4) == 0 ? z0 : z1, new Vector3f());
            p[i] = new float[] {cx + v.x * unit, cy - v.y * unit};
        }
        // The first four edges run along x, the next four along y, and the last four along z.
        int[][] e = {{0, 1}, {2, 3}, {4, 5}, {6, 7}, {0, 2}, {1, 3}, {4, 6}, {5, 7},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] edge : e) {
            lines.add(new Line(p[edge[0]][0], p[edge[0]][1], p[edge[1]][0], p[edge[1]][1],
                    width, rgb, alpha));
        }
    }

    /** Draws every queued face in depth order, then every queued line, then clears both queues. */
    public void flush() {
        // The sort is ascending by depth, and List.sort is stable, so faces at equal depth keep
        // their queue order.
        faces.sort(Comparator.comparingDouble(Face::depth));
        for (Face f : faces) {
            Skin s = f.skin();
            canvas.quad(s.texture(), s.width(), s.height(), s.u0(), s.v0(), s.u1(), s.v1(),
                    f.x(), f.y(), f.ax(), f.ay(), f.bx(), f.by(), f.rgb(), f.alpha(), false);
            // The glow pass is additive, with strength capped at 1 and scaled by the face alpha.
            if (f.glow() > 0.003f) {
                // Without a separate glow texture, the base texture is drawn again additively.
                Identifier glowTexture = s.glow() != null ? s.glow() : s.texture();
                canvas.quad(glowTexture, s.width(), s.height(), s.u0(), s.v0(), s.u1(), s.v1(),
                        f.x(), f.y(), f.ax(), f.ay(), f.bx(), f.by(), f.glowRgb(),
                        Math.min(1, f.glow()) * f.alpha(), true);
            }
        }
        faces.clear();
        // Lines are drawn after every face, so outlines always sit on top.
        for (Line l : lines) {
            canvas.line(l.x1, l.y1, l.x2, l.y2, l.width, l.rgb, l.alpha);
        }
        lines.clear();
    }

    /** Three corners of a face: the origin, then the ends of its two spanning edges. */
    private static Vector3f[] corners(Dir dir, float x0, float y0, float z0, float x1, float y1, float z1) {
        // Each triple is the origin, the end of the u edge, and the end of the v edge. Swapping
        // the last two flips both the UV mapping and the facing test.
        return switch (dir) {
            case DOWN -> new Vector3f[] {new Vector3f(x0, y0, z1), new Vector3f(x1, y0, z1), new Vector3f(x0, y0, z0)};
            case UP -> new Vector3f[] {new Vector3f(x0, y1, z0), new Vector3f(x1, y1, z0), new Vector3f(x0, y1, z1)};
            case NORTH -> new Vector3f[] {new Vector3f(x1, y1, z0), new Vector3f(x0, y1, z0), new Vector3f(x1, y0, z0)};
            case SOUTH -> new Vector3f[] {new Vector3f(x0, y1, z1), new Vector3f(x1, y1, z1), new Vector3f(x0, y0, z1)};
            case WEST -> new Vector3f[] {new Vector3f(x0, y1, z0), new Vector3f(x0, y1, z1), new Vector3f(x0, y0, z0)};
            case EAST -> new Vector3f[] {new Vector3f(x1, y1, z1), new Vector3f(x1, y1, z0), new Vector3f(x1, y0, z1)};
        };
    }

    /**
     * Six head-face skins cut from a 64×64 texture, with an optional
     * glow texture on every face.
     */
    public static Skin[] skinHead(Identifier texture, @Nullable Identifier glow) {
        // Entries must follow Dir order. Each rectangle is 8×8 on the 64×64 sheet.
        return new Skin[] {
                // DOWN, UP
                new Skin(texture, 64, 64, 16, 0, 24, 8, glow),
                new Skin(texture, 64, 64, 8, 0, 16, 8, glow),
                // NORTH, SOUTH
                new Skin(texture, 64, 64, 24, 8, 32, 16, glow),
                new Skin(texture, 64, 64, 8, 8, 16, 16, glow),
                // WEST, EAST
                new Skin(texture, 64, 64, 0, 8, 8, 16, glow),
                new Skin(texture, 64, 64, 16, 8, 24, 16, glow)
        };
    }

    /** Depth-sorted face staged in {@link #flush()}. */
    private record Face(Skin skin, float x, float y, float ax, float ay, float bx, float by,
                        float depth, int rgb, float alpha, float glow, int glowRgb) {}

    private record Line(float x1, float y1, float x2, float y2, float width, int rgb, float alpha) {}
}
