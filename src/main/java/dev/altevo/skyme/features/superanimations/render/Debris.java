package dev.altevo.skyme.features.superanimations.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.resources.Identifier;

/**
 * A cheap particle system for the screen debris: bits with a position, velocity, life, fade curve and rotation,
 * drawn through the shared canvas.
 */
public final class Debris {
    /** A run of square frames in one texture, laid side by side when wider than tall, stacked otherwise. */
    public record Sheet(Identifier texture, int width, int height, int frames) {
        /**
         * Frames are square, so the strip length divided by the frame count is the side. A 64×16
         * sheet of 4 frames has 16-pixel frames.
         */
        int frameSize() {
            return width >= height ? width / frames : height / frames;
        }

        /** Draws frame {@code frame} centred on {@code (x, y)}, {@code size} wide, turned by {@code rotation}. */
        public void draw(Canvas canvas, int frame, float x, float y, float size, float rotation,
                         int rgb, float alpha, boolean additive) {
            // Wraps any frame number, negatives included: frame −1 of 4 is frame 3.
            int index = Math.floorMod(frame, frames);
            int frameSize = frameSize();
            float u = width >= height ? index * frameSize : 0F;
            float v = width >= height ? 0F : index * frameSize;
            // rotation as a right-handed 2×2 (Z turn): columns (cos, sin) and (−sin, cos)
            float c = (float) Math.cos(rotation) * size;
            float s = (float) Math.sin(rotation) * size;
            // Top-left corner of the turned square: the centre minus half of each edge vector. At
            // rotation 0 and size 16 this is (x − 8, y − 8).
            float x0 = x - c / 2F + s / 2F;
            float y0 = y - s / 2F - c / 2F;
            canvas.quad(texture, width, height, u, v, u + frameSize, v + frameSize,
                    x0, y0, c, s, -s, c, rgb, alpha, additive);
        }
    }

    private static final class Bit {
        Sheet sheet;
        int frame;
        boolean animate;
        float x, y, vx, vy, life, max, size, grow, rotation, spin, gravity;
        int rgb;
        boolean additive;
    }

    private final List<Bit> bits = new ArrayList<>();
    private final Random random = new Random();
    private float amount = 1F;

    /** Scales the count of every {@link #burst}. */
    public void setAmount(float amount) {
        this.amount = amount;
    }

    public Random random() {
        return random;
    }

    /**
     * One bit. {@code frame} is the sheet frame for the bit's life; a negative frame picks one at random.
     * {@code animate} plays the sheet across the life instead. {@code rotation} is seeded at random and
     * {@code spin} gets a random direction.
     */
    public void spawn(Sheet sheet, int frame, boolean animate, float x, float y, float vx, float vy,
                      float life, float size, float grow, float spin, float gravity, int rgb, boolean additive) {
        Bit bit = new Bit();
        bit.sheet = sheet;
        // Random.nextInt throws unless the sheet has at least one frame.
        bit.frame = frame < 0 ? random.nextInt(sheet.frames()) : frame;
        bit.animate = animate;
        bit.x = x;
        bit.y = y;
        bit.vx = vx;
        bit.vy = vy;
        // max must stay positive, because render divides by it for the age and the fade.
        bit.max = life;
        bit.life = life;
        bit.size = size;
        bit.grow = grow;
        // About one full turn in radians.
        bit.rotation = random.nextFloat() * 6.28F;
        bit.spin = spin * (random.nextBoolean() ? 1 : -1);
        bit.gravity = gravity;
        bit.rgb = rgb;
        bit.additive = additive;
        bits.add(bit);
    }

    /** An omnidirectional burst around {@code (x, y)}, biased slightly upwards. */
    public void burst(Sheet sheet, float x, float y, int count, float speed, float life, float size,
                      float spin, float gravity, int rgb, boolean additive) {
        // Math.round applies, so count 5 at amount 0.5 gives 3 bits, and amount 0 gives none.
        int n = Math.round(count * amount);
        for (int i = 0; i < n; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Each bit moves at 0.3 to 1.1 times speed.
            float s = speed * (0.3F + random.nextFloat() * 0.8F);
            // The start is jittered up to 5 pixels each way, and subtracting 0.35×speed from vy
            // gives the upward bias. Life varies 0.7–1.2× and size 0.6–1.4×.
            spawn(sheet, -1, false, x + (random.nextFloat() - 0.5F) * 10F, y + (random.nextFloat() - 0.5F) * 10F,
                    (float) Math.cos(angle) * s, (float) Math.sin(angle) * s - speed * 0.35F,
                    life * (0.7F + random.nextFloat() * 0.5F), size * (0.6F + random.nextFloat() * 0.8F),
                    0F, spin, gravity, rgb, additive);
        }
    }

    public void step(float dt) {
        Iterator<Bit> iterator = bits.iterator();
        while (iterator.hasNext()) {
            Bit bit = iterator.next();
            // Expired bits are removed before they move. Gravity reaches the velocity before the
            // position is updated.
            bit.life -= dt;
            if (bit.life <= 0F) {
                iterator.remove();
                continue;
            }
            bit.vy += bit.gravity * dt;
            bit.x += bit.vx * dt;
            bit.y += bit.vy * dt;
            bit.size += bit.grow * dt;
            bit.rotation += bit.spin * dt;
        }
    }

    public void render(Canvas canvas) {
        for (Bit bit : bits) {
            float age = 1F - bit.life / bit.max;
            // age·frames reaches frames at age 1, hence the cap at the last frame. With 4 frames,
            // age 0.6 shows frame 2.
            int frame = bit.animate ? Math.min(bit.sheet.frames() - 1, (int) (age * bit.sheet.frames())) : bit.frame;
            // last 40% of the life: fade out
            float alpha = Math.min(1F, bit.life / bit.max * 2.5F);
            bit.sheet.draw(canvas, frame, bit.x, bit.y, bit.size, bit.rotation, bit.rgb, alpha, bit.additive);
        }
    }

    public int size() {
        return bits.size();
    }
}
