package dev.altevo.skyme.features.superanimations.render;

import dev.altevo.skyme.SkyMe;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Sprite-sheet helpers next to {@link Canvas}: draw a single frame or a
 * sub-rectangle of a texture.
 *
 * Everything is drawn in the canvas's current transform stack — push,
 * translate, optionally rotate, scale, pop — so frames turn in place.
 */
public final class Sprites {

    private Sprites() {
    }

    /** The skyme-shipped GUI texture at {@code textures/superanimations/<name>.png}. */
    public static Identifier tex(String name) {
        return SkyMe.id("textures/superanimations/" + name + ".png");
    }

    /**
     * Draws one frame of a sheet centred at (cx, cy). {@code vertical}
     * means the sheet is a column of {@code frames} frames; otherwise a
     * row. {@code frame} wraps around the frame count.
     */
    public static void frame(Canvas canvas, Identifier texture, int sheetW, int sheetH, int frames,
                             boolean vertical, int frame, float cx, float cy, float w, float h,
                             float degrees, int rgb, float alpha, boolean additive) {
        // Skips frames that are invisible under the canvas alpha, and sizes that are zero or
        // negative.
        if (alpha * canvas.alpha <= 0.003f || w <= 0 || h <= 0) return;
        // For a row sheet 64 px wide with 4 frames, each frame is 16 px wide.
        int fw = vertical ? sheetW : sheetW / frames;
        int fh = vertical ? sheetH / frames : sheetH;
        // The frame index wraps, including negative values.
        int f = Math.floorMod(frame, frames);
        canvas.push();
        canvas.translate(cx, cy);
        if (degrees != 0) canvas.rotate(degrees);
        // The blit scales the frame's pixels to the requested screen size
        // and multiplies by the shared color.
        canvas.scale(w / fw, h / fh);
        // Drawing at −fw/2, −fh/2 centres the frame on the translated origin, so the rotation
        // turns it in place. The integer halving is off by half a pixel for odd sizes.
        canvas.graphics().blit(additive ? Canvas.ADDITIVE : RenderPipelines.GUI_TEXTURED, texture,
                -fw / 2, -fh / 2,
                vertical ? 0 : f * fw, vertical ? f * fh : 0,
                fw, fh, sheetW, sheetH, canvas.argb(rgb, alpha));
        canvas.pop();
    }

    /** Draws a sub-rectangle of a sheet with its top-left corner at (cx, cy) in canvas space. */
    public static void region(Canvas canvas, Identifier texture, int sheetW, int sheetH,
                              int u, int v, int regionW, int regionH, float cx, float cy,
                              float w, float h, int rgb, float alpha) {
        if (alpha * canvas.alpha <= 0.003f || w <= 0 || h <= 0) return;
        canvas.push();
        canvas.translate(cx, cy);
        canvas.scale(w / regionW, h / regionH);
        // Drawn from (0, 0), so (cx, cy) is the top-left corner rather than the centre.
        canvas.graphics().blit(RenderPipelines.GUI_TEXTURED, texture,
                0, 0, u, v, regionW, regionH, sheetW, sheetH, canvas.argb(rgb, alpha));
        canvas.pop();
    }
}
