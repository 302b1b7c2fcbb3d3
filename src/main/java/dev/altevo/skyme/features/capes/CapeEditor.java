/*
 * Holds an editable cape design: imported frames, a Settings object, and a paint layer at output
 * scale. face builds one front face by placing the frame with an affine transform, recolouring it
 * and drawing the paint on top, and renderTexture copies that face into the front, lining and edge
 * areas of a 64x32 texture. Edits change settings or paint, and callers call checkpoint before an
 * edit to make it undoable and changed after one so that version bumps. snapshot gives an
 * independent copy for rendering.
 */
package dev.altevo.skyme.features.capes;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The cape editor's model: the imported frames, how they are placed on the cape's front face
 * (fit, zoom, offset, flips, quarter turns), colour changes, the lining (inner side), and a paint
 * layer drawn with the brush and fill tools. Renders 64x32-based cape textures at any scale.
 */
public final class CapeEditor {
    /** The front face on the 64x32 cape texture. */
    static final int FACE_X = 1, FACE_Y = 1, FACE_W = 10, FACE_H = 16;
    /**
     * At most 50 states are kept. The oldest is dropped first.
     */
    private static final int MAX_UNDO = 50;

    public enum Tool { MOVE, BRUSH, FILL }

    /** FILL covers the face (cropping), FIT shows the whole image, STRETCH ignores the aspect. */
    public enum Fit { FILL, FIT, STRETCH }

    /** The inner side: the front mirrored, the front as is, or a plain colour. */
    public enum Lining { MIRROR, FRONT, COLOUR }

    /** Every setting of an edit; percentages are plain ints. */
    public static final class Settings {
        public Fit fit = Fit.FILL;
        /**
         * Percent of the fitted size. offsetX/offsetY are percent of the face size, turns counts
         * quarter turns, hue is in degrees, and brightness is percent of 255.
         */
        public int zoom = 100;
        public int offsetX = 0;
        public int offsetY = 0;
        public boolean flipX = false;
        public boolean flipY = false;
        public int turns = 0;
        public int background = 0xFF000000;
        public Lining lining = Lining.MIRROR;
        public int liningColour = 0xFF202020;
        public int frametime = CapeImages.DEFAULT_FRAMETIME;
        public int tint = 0xFFFFFFFF;
        public int tintStrength = 0;
        public int hue = 0;
        public int saturation = 100;
        public int brightness = 0;
        public int contrast = 100;

        /**
         * Copies field by field. A new setting must be added here too, or undo and snapshot lose
         * it.
         */
        Settings copy() {
            Settings copy = new Settings();
            copy.fit = fit; copy.zoom = zoom; copy.offsetX = offsetX; copy.offsetY = offsetY;
            copy.flipX = flipX; copy.flipY = flipY; copy.turns = turns; copy.background = background;
            copy.lining = lining; copy.liningColour = liningColour; copy.frametime = frametime;
            copy.tint = tint; copy.tintStrength = tintStrength; copy.hue = hue; copy.saturation = saturation;
            copy.brightness = brightness; copy.contrast = contrast;
            return copy;
        }
    }

    private record State(Settings settings, BufferedImage paint) {
    }

    /**
     * An immutable copy, so snapshots can share it.
     */
    private final List<BufferedImage> frames;
    private final int initialFrametime;
    public Settings settings;
    /** Paint over the front face, at output scale; transparent where nothing was painted. */
    private BufferedImage paint;
    private final Deque<State> undo = new ArrayDeque<>();
    /**
     * Bumped by every edit. Preview code compares it to decide whether to redraw.
     */
    private int version = 0;

    public CapeEditor(CapeImages.Animation input) {
        this.frames = List.copyOf(input.frames());
        this.initialFrametime = CapeStore.clampFrametime(input.frametime());
        this.settings = new Settings();
        this.settings.frametime = initialFrametime;
        // The paint size comes from outputScale, which depends only on the frames, so the paint
        // keeps this size for the editor's life.
        int scale = outputScale();
        this.paint = new BufferedImage(FACE_W * scale, FACE_H * scale, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Settings and paint are copied so later edits do not reach the snapshot. The undo stack is
     * not carried over.
     */
    private CapeEditor(CapeEditor source) {
        this.frames = source.frames;
        this.initialFrametime = source.initialFrametime;
        this.settings = source.settings.copy();
        this.paint = copy(source.paint);
        this.version = source.version;
    }

    /** A frozen copy to render while editing goes on. */
    public CapeEditor snapshot() {
        return new CapeEditor(this);
    }

    public boolean animated() {
        return frames.size() > 1;
    }

    public int frames() {
        return frames.size();
    }

    public int version() {
        return version;
    }

    /** Marks an edit, so previews are redrawn. */
    public void changed() {
        version++;
    }

    /** Remembers the current state for undo. */
    public void checkpoint() {
        // Both settings and paint are copied, because edits change the paint in place.
        undo.push(new State(settings.copy(), copy(paint)));
        while (undo.size() > MAX_UNDO) {
            undo.removeLast();
        }
    }

    public void undo() {
        // Takes the most recent state. An empty stack does nothing, and the current state is not
        // kept, so there is no redo.
        State state = undo.poll();
        if (state != null) {
            settings = state.settings();
            paint = state.paint();
            changed();
        }
    }

    /** Back to the imported image with default settings (undoable). */
    public void reset() {
        // The checkpoint comes first, so the reset itself can be undone.
        checkpoint();
        settings = new Settings();
        settings.frametime = initialFrametime;
        // The cleared paint keeps the old size.
        paint = new BufferedImage(paint.getWidth(), paint.getHeight(), BufferedImage.TYPE_INT_ARGB);
        changed();
    }

    /** Scale of the output over 64x32: enough to keep the source's detail on the face, 1 to 16. */
    public int outputScale() {
        BufferedImage first = frames.getFirst();
        // For example, a 64x64 source gives max(6.4, 4) = 6.4, which rounds up to 7. The face is
        // then 70x112 and the texture 448x224.
        int needed = (int) Math.ceil(Math.max(first.getWidth() / (double) FACE_W, first.getHeight() / (double) FACE_H));
        return Math.max(1, Math.min(16, needed));
    }

    /** Paints a square of {@code size} face pixels centred at (u, v), both 0..1 across the face. */
    public void brush(double u, double v, int size, int colour) {
        // The scale is recovered from the paint width, so u/v map onto paint pixels.
        int scale = paint.getWidth() / FACE_W;
        // For size 2 at scale 7, the square is 14 paint pixels across, starting 7 left of and 7
        // above (cx, cy).
        int side = Math.max(1, size) * scale;
        int cx = (int) Math.floor(u * paint.getWidth());
        int cy = (int) Math.floor(v * paint.getHeight());
        // Pixels outside the paint are skipped. Neither brush nor fill calls checkpoint.
        for (int y = cy - side / 2; y < cy - side / 2 + side; y++) {
            for (int x = cx - side / 2; x < cx - side / 2 + side; x++) {
                if (x >= 0 && y >= 0 && x < paint.getWidth() && y < paint.getHeight()) {
                    paint.setRGB(x, y, colour);
                }
            }
        }
        changed();
    }

    /** Flood-fills the area of equal colour (as shown on frame 0) around (u, v). */
    public void fill(double u, double v, int colour) {
        // The face is rendered at the paint's scale so face pixels match paint pixels one to one.
        // Only frame 0 decides the regions.
        BufferedImage face = face(0, paint.getWidth() / FACE_W);
        int w = face.getWidth();
        int h = face.getHeight();
        int sx = (int) Math.floor(u * w);
        int sy = (int) Math.floor(v * h);
        if (sx < 0 || sy < 0 || sx >= w || sy >= h) {
            return;
        }
        // Regions compare exact ARGB values, including paint already shown on the face.
        int target = face.getRGB(sx, sy);
        // Writes go to paint while reads use the rendered face, so filling never changes the
        // region being traced. The seen array stops revisits.
        boolean[] seen = new boolean[w * h];
        Deque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] {sx, sy});
        while (!queue.isEmpty()) {
            int[] p = queue.poll();
            int x = p[0];
            int y = p[1];
            // Bounds are checked when a point is taken from the queue, so neighbours can be queued
            // without checks.
            if (x < 0 || y < 0 || x >= w || y >= h || seen[y * w + x] || face.getRGB(x, y) != target) {
                continue;
            }
            seen[y * w + x] = true;
            paint.setRGB(x, y, colour);
            queue.add(new int[] {x + 1, y});
            queue.add(new int[] {x - 1, y});
            queue.add(new int[] {x, y + 1});
            queue.add(new int[] {x, y - 1});
        }
        changed();
    }

    /** Every frame as a finished cape texture at output scale. */
    public List<BufferedImage> renderAll() {
        List<BufferedImage> out = new ArrayList<>(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            out.add(renderTexture(i, outputScale()));
        }
        return out;
    }

    /** Frame {@code frame} as a cape texture of 64x32 times {@code scale}. */
    public BufferedImage renderTexture(int frame, int scale) {
        BufferedImage face = face(frame, scale);
        // For scale 7 the texture is 448x224, and the front face goes at (7, 7).
        BufferedImage texture = new BufferedImage(64 * scale, 32 * scale, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = texture.createGraphics();
        int fw = FACE_W * scale;
        int fh = FACE_H * scale;
        g.drawImage(face, FACE_X * scale, FACE_Y * scale, null);
        // Inner side.
        int backX = (FACE_X + FACE_W + 1) * scale;
        switch (settings.lining) {
            // The negative width flips the face horizontally into the lining area.
            case MIRROR -> g.drawImage(face, backX + fw, FACE_Y * scale, -fw, fh, null);
            case FRONT -> g.drawImage(face, backX, FACE_Y * scale, null);
            case COLOUR -> {
                g.setColor(new Color(settings.liningColour, true));
                g.fillRect(backX, FACE_Y * scale, fw, fh);
            }
        }
        // Edges take the face's outer rows and columns.
        g.drawImage(face.getSubimage(0, 0, fw, scale), FACE_X * scale, 0, null);
        // The face's bottom strip is placed at (11, 0) in texture pixels.
        g.drawImage(face.getSubimage(0, fh - scale, fw, scale), (FACE_X + FACE_W) * scale, 0, null);
        // The face's left column becomes the side at x = 0.
        g.drawImage(face.getSubimage(0, 0, scale, fh), 0, FACE_Y * scale, null);
        // The face's right column becomes the other side at x = 11, the column between the front
        // and the lining.
        g.drawImage(face.getSubimage(fw - scale, 0, scale, fh), (FACE_X + FACE_W) * scale, FACE_Y * scale, null);
        g.dispose();
        return texture;
    }

    /** The front face of one frame: placed, recoloured, with the paint on top. */
    private BufferedImage face(int frame, int scale) {
        int fw = FACE_W * scale;
        int fh = FACE_H * scale;
        // floorMod wraps any index, so -1 gives the last frame.
        BufferedImage source = frames.get(Math.floorMod(frame, frames.size()));
        BufferedImage face = new BufferedImage(fw, fh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = face.createGraphics();
        // Nearest neighbour keeps pixel art sharp when scaled.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // The background shows wherever the placed image does not reach, for example the margins
        // under FIT.
        g.setColor(new Color(settings.background, true));
        g.fillRect(0, 0, fw, fh);
        // Odd turns swap the source's width and height for fitting.
        boolean sideways = (settings.turns & 1) == 1;
        double sw = sideways ? source.getHeight() : source.getWidth();
        double sh = sideways ? source.getWidth() : source.getHeight();
        double sx = fw / sw;
        double sy = fh / sh;
        switch (settings.fit) {
            // For example, a 64x32 source on a 70x112 face gives sx 1.09 and sy 3.5. FILL uses 3.5
            // for both and crops the sides, while FIT uses 1.09 for both and leaves bands.
            case FILL -> sx = sy = Math.max(sx, sy);
            case FIT -> sx = sy = Math.min(sx, sy);
            case STRETCH -> { }
        }
        double zoom = settings.zoom / 100.0;
        sx *= zoom;
        sy *= zoom;
        AffineTransform transform = new AffineTransform();
        // The transform is built outside in. It centres the source on the origin, rotates, scales
        // and flips, then moves to the face centre plus the offset, where offsetX 50 means half a
        // face width to the right.
        transform.translate(fw / 2.0 + settings.offsetX / 100.0 * fw, fh / 2.0 + settings.offsetY / 100.0 * fh);
        transform.scale(sx * (settings.flipX ? -1 : 1), sy * (settings.flipY ? -1 : 1));
        transform.rotate(Math.PI / 2 * settings.turns);
        transform.translate(-source.getWidth() / 2.0, -source.getHeight() / 2.0);
        g.drawImage(source, transform, null);
        g.dispose();
        // Recolouring runs before the paint is drawn, so painted colours stay exact.
        recolour(face);
        Graphics2D overlay = face.createGraphics();
        overlay.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // The paint is resized to fw by fh, so it follows preview scales other than the output
        // scale.
        overlay.drawImage(paint, 0, 0, fw, fh, null);
        overlay.dispose();
        return face;
    }

    private void recolour(BufferedImage image) {
        Settings s = settings;
        // With neutral values the pixel loop is skipped. A tint colour set with strength 0 has no
        // effect.
        if (s.tintStrength == 0 && s.hue == 0 && s.saturation == 100 && s.brightness == 0 && s.contrast == 100) {
            return;
        }
        float tintAmount = s.tintStrength / 100F;
        float[] hsb = new float[3];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                int r = (argb >> 16) & 0xFF;
                int g = (argb >> 8) & 0xFF;
                int b = argb & 0xFF;
                // Tint multiplies each channel by the tint's channel over 255 and blends by
                // strength. For example, r 200 with tint red 0 at 50% gives 100.
                r = Math.round(r + (((s.tint >> 16) & 0xFF) * r / 255F - r) * tintAmount);
                g = Math.round(g + (((s.tint >> 8) & 0xFF) * g / 255F - g) * tintAmount);
                b = Math.round(b + ((s.tint & 0xFF) * b / 255F - b) * tintAmount);
                Color.RGBtoHSB(r, g, b, hsb);
                // The hue shift in degrees becomes a fraction of a turn and is wrapped back into
                // 0..1 below.
                float hue = hsb[0] + s.hue / 360F;
                // Saturation is scaled by percent and capped at 1.
                float sat = Math.min(1F, hsb[1] * s.saturation / 100F);
                int rgb = Color.HSBtoRGB(hue - (float) Math.floor(hue), sat, hsb[2]);
                r = adjust((rgb >> 16) & 0xFF);
                g = adjust((rgb >> 8) & 0xFF);
                b = adjust(rgb & 0xFF);
                // The original alpha is kept. Only RGB is changed.
                image.setRGB(x, y, (argb & 0xFF000000) | (r << 16) | (g << 8) | b);
            }
        }
    }

    private int adjust(int channel) {
        // Contrast scales around 128, then brightness adds percent times 2.55. For example, 200 at
        // contrast 150 and brightness 10 gives 261.5, which is clamped to 255.
        float value = (channel - 128) * settings.contrast / 100F + 128 + settings.brightness * 2.55F;
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static BufferedImage copy(BufferedImage image) {
        // The copy is always TYPE_INT_ARGB, whatever the source type.
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }
}
