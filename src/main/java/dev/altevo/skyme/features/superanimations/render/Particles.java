package dev.altevo.skyme.features.superanimations.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * The in-GUI particle engine the animations throw bursts from. A particle
 * is born on the canvas, integrates its own gravity, fades out over its
 * own lifetime, and renders through the canvas like any other sprite.
 *
 * {@link #amount} scales every emission, so the same call sites can throw
 * more or fewer particles.
 *
 * {@link Shape} is the set of flat particle looks a burst, plume or fall
 * can use.
 */
public final class Particles {

    /** Flat renderings a particle can take. */
    public enum Shape {
        SPARK,   // an additive spark sprite
        STAR,    // an additive, slowly turning star sprite
        SQUARE,  // a flat coloured square
        COIN,    // a tumbling coin sprite
        CHUNK,   // a rotating square with a dark rim and a coloured core
        GLYPH,   // a random character from GLYPHS
    }

    private static final String GLYPHS = "\u1511\u0296\u14f5\u21b8\u14b7\u2393\u22a3\u2351\u254e\u22ee\ua58c\ua58e\u14b2\u30ea!\u00a1\u1451\u2237\u14ed\u2138";

    private static final class Particle {
        float x;
        float y;
        float vx;
        float vy;
        float life;
        float max;
        float size;
        float gravity;
        float rotation;
        int color;
        Shape shape;
        char glyph;
    }

    private final List<Particle> particles = new ArrayList<>();
    private final Random random = new Random();

    /** Emission multiplier — see the class doc. */
    private float amount = 1;

    public void setAmount(float amount) {
        this.amount = amount;
    }

    /** The particles' RNG; animations draw extra movement jitter from it. */
    public Random random() {
        return random;
    }

    public void clear() {
        particles.clear();
    }

    public int size() {
        return particles.size();
    }

    /** A ring/cone burst around {@code (x, y)}. */
    public void burst(float x, float y, int count, int[] colors, float speed, float life, float size, float gravity, Shape shape) {
        // Emission scales with amount and rounds: count 20 at amount 0.5 gives 10, and amount 0
        // gives none.
        int n = Math.round(count * amount);
        for (int i = 0; i < n; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Each particle gets between 0.3× and 1.2× the nominal speed, so a burst spreads into
            // a soft disc rather than a thin ring.
            float out = speed * (0.3f + random.nextFloat() * 0.9f);
            Particle p = new Particle();
            p.x = x;
            p.y = y;
            p.vx = (float) Math.cos(angle) * out;
            p.vy = (float) Math.sin(angle) * out - speed * 0.3f; // bias a little above the centre
            p.max = life;
            p.life = life;
            // Colours cycle by index. colors must be non-empty whenever n > 0, because i % 0
            // throws.
            p.color = colors[i % colors.length];
            // Size varies from 0.6× to 1.4× the nominal size.
            p.size = size * (0.6f + random.nextFloat() * 0.8f);
            p.gravity = gravity;
            p.shape = shape;
            p.rotation = random.nextFloat() * 6;
            p.glyph = GLYPHS.charAt(random.nextInt(GLYPHS.length()));
            particles.add(p);
        }
    }

    /**
     * Call every frame while an emitter is active: spawns {@code rate}
     * particles per call (fractional carry via a dice roll on the
     * leftover) rising from a narrow column at {@code x}.
     */
    public void rise(float x, float y, float rate, int[] colors, float spread, float upSpeed, float life, float size, Shape shape) {
        float wanted = rate * amount;
        // Carries the fraction with a dice roll: wanted 2.3 spawns 2, plus a third 30% of the
        // time. Over many frames this averages to the requested rate.
        int n = (int) Math.floor(wanted) + (random.nextFloat() < wanted % 1 ? 1 : 0);
        for (int i = 0; i < n; i++) {
            Particle p = new Particle();
            p.x = x + (random.nextFloat() - 0.5f) * spread;
            p.y = y + random.nextFloat() * 10;
            p.vx = (random.nextFloat() - 0.5f) * 20;
            p.vy = -upSpeed * (0.5f + random.nextFloat());
            p.max = life;
            p.life = life;
            p.color = colors[i % colors.length];
            p.size = size * (0.6f + random.nextFloat() * 0.8f);
            // Rising particles keep gravity and rotation at 0, so they move in a straight line.
            p.shape = shape;
            p.glyph = GLYPHS.charAt(random.nextInt(GLYPHS.length()));
            particles.add(p);
        }
    }

    /** A falling particle: starts at {@code fallSpeed} px/s and accelerates under a fixed gravity. */
    public void fall(float x, float y, float fallSpeed, float life, float size, int color, Shape shape) {
        // Here amount acts as a spawn probability. At 0.25 about a quarter of calls emit, and at 1
        // or more every call emits.
        if (random.nextFloat() > amount) return;
        Particle p = new Particle();
        p.x = x;
        p.y = y;
        p.vy = fallSpeed;
        p.max = life;
        p.life = life;
        p.size = size;
        p.color = color;
        p.gravity = 60;
        p.shape = shape;
        p.rotation = random.nextFloat() * 6;
        particles.add(p);
    }

    /** Integrates every particle by {@code dt} seconds and culls the dead. */
    public void step(float dt) {
        // Removes through the iterator so culling during the loop doesn't throw
        // ConcurrentModificationException.
        Iterator<Particle> it = particles.iterator();
        while (it.hasNext()) {
            Particle p = it.next();
            p.life -= dt;
            // Life is spent before the check, so a particle dies on the step that takes it to 0
            // and is never integrated past that point.
            if (p.life <= 0) {
                it.remove();
                continue;
            }
            // Velocity is updated before position (semi-implicit Euler), so gravity affects this
            // step's movement.
            p.vy += p.gravity * dt;
            p.x += p.vx * dt;
            p.y += p.vy * dt;
            p.rotation += dt * 4;
        }
    }

    public void render(Canvas canvas) {
        for (Particle p : particles) {
            // The clamp keeps fade alpha in 0..1 even if life overshoots max.
            float t = Math.clamp(p.life / p.max, 0, 1); // 1 → 0 over the particle's life
            switch (p.shape) {
                case SPARK -> canvas.sprite(Canvas.SPARK, 16, p.x, p.y, p.size * 4, 0, p.color, t * 0.75f, true);
                case STAR -> canvas.sprite(Canvas.STAR, 16, p.x, p.y, p.size * 5, p.rotation * 0.3f, p.color, t, true);
                case SQUARE -> canvas.rect(p.x - p.size / 2, p.y - p.size / 2, p.size, p.size, p.color, t);
                case COIN -> {
                    // The 0.15 floor keeps a tumbling coin from vanishing when it is edge-on.
                    float squish = 0.15f + Math.abs((float) Math.cos(p.rotation));
                    canvas.sprite(Canvas.COIN, 8, p.x, p.y, p.size * 2.4f, squish, 0, 0xFFFFFF, t);
                }
                case CHUNK -> {
                    canvas.push();
                    canvas.translate(p.x, p.y);
                    canvas.rotate(p.rotation);
                    // Dark rim square at 0.8 of the particle's alpha. The core below is inset by
                    // 0.8 on every side, leaving a visible border.
                    canvas.rect(-p.size, -p.size, p.size * 2, p.size * 2, 0x000000, t * 0.8f);
                    canvas.rect(-p.size + 0.8f, -p.size + 0.8f, p.size * 2 - 1.6f, p.size * 2 - 1.6f, p.color, t);
                    canvas.pop();
                }
                case GLYPH -> canvas.text(String.valueOf(p.glyph), p.x, p.y, p.size * 6, p.color, t);
            }
        }
    }
}
