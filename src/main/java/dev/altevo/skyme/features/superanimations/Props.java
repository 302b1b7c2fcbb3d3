/*
 * Holds the shared pieces the cutscenes draw with: sprite strips, cached item-model stacks, a
 * centred single-frame draw, a placement that maps model points to screen, and a small particle
 * system. `Debris` is driven in a fixed order: `burst` adds bits, `step` moves them and drops
 * expired ones, and `render` draws each bit through `frame`. The model cache is one static map
 * that every caller shares.
 */
package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.superanimations.render.Canvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shared props for the cutscenes: sprite strips from {@code textures/superanimations/shared/}, item
 * models, 3D placements and a small sprite particle system ({@link Debris}).
 */
final class Props {

    /**
     * A sheet of `width`×`height` pixels cut into `frames` cells of `frameW`×`frameH`, laid out in
     * a row or, when `vertical`, in a column.
     */
    record Strip(Identifier texture, int width, int height, int frameW, int frameH, int frames, boolean vertical) {
        Strip(String path, int width, int height, int frameW, int frameH, int frames, boolean vertical) {
            this(tex(path), width, height, frameW, frameH, frames, vertical);
        }

        /**
         * `floorMod` wraps any index, including negative ones, into range. For GLYPHS, frame 17
         * gives 1×8 = 8 and frame -1 gives 15×8 = 120. Vertical strips always use u 0.
         */
        float u(int frame) {
            return vertical ? 0 : Math.floorMod(frame, frames) * (float) frameW;
        }

        /**
         * Mirrors `u` for column strips: COIN frame 9 gives 1×16 = 16.
         */
        float v(int frame) {
            return vertical ? Math.floorMod(frame, frames) * (float) frameH : 0;
        }
    }

    /**
     * The sheet size must equal cell size times frame count along the strip axis (GLYPHS 16×8 =
     * 128, COIN 8×16 = 128), or frames would sample outside their cells.
     */
    static final Strip GLYPHS = new Strip("shared/fx_glyphs", 128, 8, 8, 8, 16, false);
    static final Strip CHIPS = new Strip("shared/fx_chip_wood", 32, 8, 8, 8, 4, false);
    static final Strip DUST = new Strip("shared/fx_dust", 32, 8, 8, 8, 4, false);
    static final Strip SPARK = new Strip("shared/fx_spark", 32, 8, 8, 8, 4, false);
    static final Strip STAR = new Strip("shared/fx_star", 64, 16, 16, 16, 4, false);
    static final Strip SMOKE = new Strip("shared/fx_smoke", 128, 16, 16, 16, 8, false);
    static final Strip SHOCKWAVE = new Strip("shared/fx_shockwave", 384, 64, 64, 64, 6, false);
    static final Strip COIN = new Strip("shared/fx_coin", 16, 128, 16, 16, 8, true);
    static final Strip GLOW = new Strip("shared/fx_glow", 64, 64, 64, 64, 1, false);
    static final Strip RAY = new Strip("shared/fx_light_ray", 16, 64, 16, 64, 1, false);

    private Props() {
    }

    /**
     * Turns a path relative to the superanimations texture folder into an id. For example,
     * "shared/fx_dust" becomes "textures/superanimations/shared/fx_dust.png" passed to `SkyMe.id`.
     */
    static Identifier tex(String path) {
        return SkyMe.id("textures/superanimations/" + path + ".png");
    }

    /** Cached stacks pointing at the {@code superanimations/} item models. */
    private static final Map<String, ItemStack> MODELS = new HashMap<>();

    /** A paper stack rendered with the named {@code superanimations/} item model. */
    static ItemStack model(String name) {
        // Repeated names return the same ItemStack instance, so changing a returned stack would
        // change every later use of that model.
        return MODELS.computeIfAbsent(name, n -> {
            ItemStack stack = new ItemStack(Items.PAPER);
            stack.set(DataComponents.ITEM_MODEL, SkyMe.id("superanimations/" + n));
            return stack;
        });
    }

    /** Keeps the stack unless it is plain paper without its own model; then the named model stands in. */
    static ItemStack orIcon(ItemStack stack, String model) {
        return stack.is(Items.PAPER) && !stack.has(DataComponents.ITEM_MODEL)
            ? model(model) : stack;
    }

    static void frame(Canvas canvas, Strip strip, int index, float x, float y, float w, float h, float rotation, int rgb, float alpha, boolean additive) {
        // Skips nearly invisible draws entirely, including the push/pop.
        if (alpha <= 0.003f) {
            return;
        }
        // Push/pop keeps this translate and rotate from leaking into later draws.
        canvas.push();
        canvas.translate(x, y);
        if (rotation != 0) {
            canvas.rotate(rotation);
        }
        // Drawing at -w/2, -h/2 after the translate centres the frame on x, y, so rotation turns
        // it about its middle.
        canvas.image(strip.texture(), strip.width(), strip.height(),
            strip.u(index), strip.v(index), strip.frameW(), strip.frameH(), -w / 2, -h / 2, w, h,
            rgb, alpha, additive);
        canvas.pop();
    }

    /**
     * Where a 3D model sits inside a cutscene. Points in model space are normalized to the model's
     * bounds and rotated in yaw → pitch → roll order, the same as {@link Canvas#item}.
     */
    record Placement(float[] lo, float[] hi, float x, float y, float size, float yaw, float pitch, float roll) {
        /** Projects a model-space point to screen x, y and depth. */
        float[] project(float u, float v, float depth) {
            // The largest extent becomes 1 so scaling is uniform. With lo {0,0,0} and hi
            // {16,16,1}, span is 16, and point (16,8,0.5) maps to ax 0.5, ay 0, az 0.
            float span = Math.max(hi[0] - lo[0], Math.max(hi[1] - lo[1], hi[2] - lo[2]));
            float ax = (u - (lo[0] + hi[0]) / 2f) / span;
            float ay = (v - (lo[1] + hi[1]) / 2f) / span;
            float az = (depth - (lo[2] + hi[2]) / 2f) / span;

            float cosYaw = (float) Math.cos(yaw);
            float sinYaw = (float) Math.sin(yaw);
            // Yaw turns about the vertical axis, mixing x and z.
            float x1 = ax * cosYaw + az * sinYaw;
            float z1 = -ax * sinYaw + az * cosYaw;
            float y1 = ay;

            float cosPitch = (float) Math.cos(pitch);
            float sinPitch = (float) Math.sin(pitch);
            // Pitch turns about the x axis, mixing y and z.
            float y2 = y1 * cosPitch - z1 * sinPitch;
            float z2 = y1 * sinPitch + z1 * cosPitch;
            float x2 = x1;

            // Roll uses the negated angle, in the screen plane.
            float cosRoll = (float) Math.cos(-roll);
            float sinRoll = (float) Math.sin(-roll);
            float px = x2 * cosRoll - y2 * sinRoll;
            float py = x2 * sinRoll + y2 * cosRoll;

            // Screen y is subtracted because it grows downward. With all angles 0, ax 0.5, size 64
            // and x 320, the screen x is 352.
            return new float[]{x + size * px, y - size * py, size * z2};
        }

        /** Draws the stack at this placement. */
        void draw(Canvas canvas, ItemStack stack) {
            canvas.item(stack, x, y, size, yaw, pitch, roll);
        }
    }

    /** Short-lived particles drawn from the prop strips. */
    static final class Debris {
        /**
         * Mutable particle state. `life` counts down from `max`, which stays fixed for the fade
         * and growth fractions.
         */
        private static final class Bit {
            Strip strip;
            int frame;
            float x, y, vx, vy, gravity, drag, rotation, spin, life, max, size, grow;
            int rgb;
            float alpha;
            boolean additive;
        }

        private final List<Bit> bits = new ArrayList<>();
        private final Random random = new Random();
        /**
         * Multiplier on every burst count. 0 stops new spawns; existing bits keep running.
         */
        private float amount = 1f;

        void setAmount(float amount) {
            this.amount = amount;
        }

        Random random() {
            return random;
        }

        void burst(Strip strip, float x, float y, int count, float speed, float lift, float gravity,
                   float life, float size, int rgb, float alpha, boolean additive, float drag, float grow) {
            // For example, count 5 with amount 0.5 gives round(2.5) = 3 bits.
            int spawn = Math.round(count * amount);
            for (int i = 0; i < spawn; i++) {
                Bit bit = new Bit();
                double angle = random.nextDouble() * Math.PI * 2;
                // Each bit gets between 0.35× and 1.2× `speed`.
                float force = speed * (0.35f + random.nextFloat() * 0.85f);
                bit.strip = strip;
                bit.frame = random.nextInt(strip.frames());
                bit.x = x;
                bit.y = y;
                bit.vx = (float) Math.cos(angle) * force;
                // Vertical spread is flattened to 0.6. `lift` is subtracted, scaled 0.5–1.2, so a
                // positive lift sends bits up the screen.
                bit.vy = (float) Math.sin(angle) * force * 0.6f - lift * (0.5f + random.nextFloat() * 0.7f);
                bit.gravity = gravity;
                bit.drag = drag;
                bit.rotation = random.nextFloat() * 6.28f;
                bit.spin = (random.nextFloat() - 0.5f) * 14;
                // Lifetimes vary between 0.7× and 1.2× `life`.
                bit.life = bit.max = life * (0.7f + random.nextFloat() * 0.5f);
                // Sizes vary between 0.7× and 1.3× `size`.
                bit.size = size * (0.7f + random.nextFloat() * 0.6f);
                bit.grow = grow;
                bit.rgb = rgb;
                bit.alpha = alpha;
                bit.additive = additive;
                bits.add(bit);
            }
        }

        void step(float dt) {
            // The explicit iterator lets expired bits be removed during the loop.
            for (Iterator<Bit> it = bits.iterator(); it.hasNext(); ) {
                Bit bit = it.next();
                bit.life -= dt;
                if (bit.life <= 0) {
                    it.remove();
                    continue;
                }
                // Exponential damping gives the same slowdown at any frame rate. With drag 2 and
                // dt 0.05, velocity keeps exp(-0.1) ≈ 0.905. Gravity is added after damping, so it
                // is not damped that step.
                float damping = (float) Math.exp(-bit.drag * dt);
                bit.vx *= damping;
                bit.vy = bit.vy * damping + bit.gravity * dt;
                bit.x += bit.vx * dt;
                bit.y += bit.vy * dt;
                bit.rotation += bit.spin * dt;
            }
        }

        void render(Canvas canvas) {
            for (Bit bit : bits) {
                // Runs from 1 at spawn down toward 0 at expiry.
                float life = bit.life / bit.max;
                // Size reaches size×(1+grow) at the end of life.
                float size = bit.size * (1f + (1f - life) * bit.grow);
                // Alpha stays full until the last 40% of life, then fades. At life 0.2, the
                // multiplier is 0.5.
                frame(canvas, bit.strip, bit.frame, bit.x, bit.y, size, size, bit.rotation,
                    bit.rgb, bit.alpha * Math.min(1f, life * 2.5f), bit.additive);
            }
        }

        int size() {
            return bits.size();
        }
    }
}
