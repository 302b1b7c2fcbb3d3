/*
 * Plays a rare-drop reveal whose intensity depends on a tier clamped to 0–3. The constructor
 * copies the given DropItem with the tier's banner text and colour. `update` fires named cues and
 * spawns particles by time, while `render` layers the scene by time. The item falls in until 0.9 s
 * and lands at 0.7 s with glow and expanding rims. Orbiting stars are drawn in two passes around
 * `Pieces.finale`, so they appear to circle behind and in front of it.
 */
package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.superanimations.render.Canvas;
import dev.altevo.skyme.features.superanimations.render.Particles;

import net.minecraft.resources.Identifier;

/**
 * The rare drop reveal, in four tiers. Higher tiers get bigger bursts, more orbiting stars, light
 * rays and, at the top tier, a shower of coloured stars.
 */
public final class RareDropFinale extends Cutscene {
    public static final String ID = "rareDrop";

    /**
     * Indexed by tier together with BANNER_TEXT. Both need exactly four entries to match the 0–3
     * clamp.
     */
    private static final int[] BANNER = {0x5555FF, 0xAA00AA, 0xFF55FF, 0xFFFFFFFF};
    private static final Identifier STAR = Canvas.texture("star");

    private static final String[] BANNER_TEXT = {"RARE DROP!", "VERY RARE DROP!", "CRAZY RARE DROP!", "INSANE DROP!"};
    private final DropItem item;
    private final int tier;

    public RareDropFinale(DropItem item, int tier) {
        super(Outcome.WIN);
        // Clamping keeps the index inside the four-entry arrays: tier 7 becomes 3 and -1 becomes
        // 0.
        this.tier = Math.clamp(tier, 0, 3);
        // Every other DropItem field is carried over; only banner text and colour come from the
        // tier.
        this.item = new DropItem(item.name(), item.rarityColor(), item.stack(), item.price(),
            BANNER_TEXT[this.tier], BANNER[this.tier], item.odds(), item.first());
    }

    public static String bannerText(int tier) {
        return BANNER_TEXT[Math.clamp(tier, 0, 3)];
    }

    public DropItem item() {
        return item;
    }

    public int tier() {
        return tier;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String name() {
        return "Rare Drop Finale";
    }

    @Override
    public float duration() {
        // Tier 0 is shorter; tiers 1–3 share the longer length.
        return tier == 0 ? 4.2f : 6.4f;
    }

    @Override
    public float speedFactor() {
        return 1.5f;
    }

    @Override
    public boolean noBust() {
        return true;
    }

    @Override
    public String bestDropName() {
        return item.name();
    }

    @Override
    public double bestDropCoins() {
        return item.price();
    }

    @Override
    public void update(float time, float dt) {
        cue(time, 0.7f, "land", () -> {
            Sfx.thud();
            particles.burst(320, 180, 10 + tier * 12, new int[]{item.rarityColor(), 0xFFFFFF},
                200 + tier * 60, 1f, 3f, 200, Particles.Shape.SPARK);
        });
        cue(time, 0.9f, "reveal", () -> Sfx.reveal(tier));

        if (tier == 3 && time > 0.9f) {
            // This gives about 36 star bursts per second at any frame rate. With dt 0.05, spawn
            // starts at 1.8: the first pass always fires, and the second (0.8) fires 80% of the
            // time.
            for (float spawn = 36 * dt; spawn > 0; spawn -= 1) {
                if (particles.random().nextFloat() < spawn) {
                    int rgb = Canvas.hsl(particles.random().nextFloat() * 360, 0.9f, 0.6f);
                    // Bursts land anywhere across x 0–640 and in the top 60% of the height (y
                    // 0–216).
                    particles.burst(particles.random().nextFloat() * 640, particles.random().nextFloat() * 360 * 0.6f,
                        3, new int[]{rgb}, 80, 1f, 3f, 40, Particles.Shape.STAR);
                }
            }
            cue(time, 1.4f, "twinkle1", Sfx::twinkle);
            cue(time, 2.3f, "twinkle2", Sfx::twinkle);
            cue(time, 3.4f, "twinkle3", Sfx::twinkle);
        }
        // The chance per frame is dt×(6+6·tier). For tier 1 with dt 0.05 that is 0.6, and at most
        // one rise happens per frame.
        if (tier >= 1 && time > 1f && time < 4f
            && particles.random().nextFloat() < dt * (6 + tier * 6)) {
            particles.rise(320, 190, 1f, new int[]{0xFFD84A, 0xFFF3B0}, 120, 40, 1.6f, 2.5f, Particles.Shape.SPARK);
        }
    }

    @Override
    public void render(Canvas canvas, float time) {
        // The backdrop fades in over 0.3 s and is darker for higher tiers; tier 3 ends at 0.71.
        canvas.backdrop((0.35f + tier * 0.12f) * prog(time, 0, 0.3f), 0);

        if (time < 0.9f) {
            // The item eases from y -40 to 150 over 0.7 s. From 0.7 to 0.9 s it bounces up by as
            // much as 12 pixels, peaking at 0.8 s.
            float t = easeOut(prog(time, 0, 0.7f));
            float jitter = time > 0.7f ? (float) Math.sin(prog(time, 0.7f, 0.9f) * Math.PI) * 12 : 0;
            canvas.glow(320, lerp(-40, 150, t) - jitter, 60, item.rarityColor(), 0.4f * t);
            // The item spins with time, and its pitch tilt fades to 0 as it arrives.
            canvas.item(item.stack(), 320, lerp(-40, 150, t) - jitter, 76, time * 12, 0.25f * (1 - t), 0);
            canvas.flushItems();
        }
        if (time > 0.9f && tier >= 2) {
            // Light rays appear only for tiers 2 and 3.
            canvas.rays(320, 150, 340, 20, -time * 0.5f, 0xFFFFFF, 0.15f * tier);
        }
        if (time > 0.7f) {
            float t = prog(time, 0.7f, 1f);
            canvas.shadow(320, 196, 46, 9, 0.5f * t);
            canvas.glow(320, 194, 40, item.rarityColor(), 0.35f * t);
            float burst = prog(time, 0.7f, 1.3f);
            if (burst < 1) {
                // The rim grows from 30 pixels to 30+110+25·tier over 0.6 s while fading; for tier
                // 3 it reaches 215.
                float radius = 30 + easeOut(burst) * (110 + tier * 25);
                canvas.rim(320, 160, radius, item.rarityColor(), 0.8f * (1 - burst));
                canvas.rim(320, 160, radius * 0.8f, 0xFFFFFF, 0.5f * (1 - burst));
            }
            // The back pass is drawn before the finale piece so it sits behind it.
            orbit(canvas, time, t, false);
        }
        Pieces.finale(canvas, time, 0.9f, item, 150);
        if (time > 0.7f) {
            orbit(canvas, time, prog(time, 0.7f, 1f), true);
        }
        if (time > 0.7f && time < 1.2f) {
            // A white flash fades out between 0.7 and 1.2 s and is larger for higher tiers.
            canvas.glow(320, 160, 140 + tier * 40, 0xFFFFFF, 0.6f * (1 - prog(time, 0.7f, 1.2f)));
        }
    }

    private void orbit(Canvas canvas, float time, float t, boolean front) {
        // There are 4 stars at tier 0, up to 10 at tier 3.
        int count = 4 + tier * 2;
        for (int i = 0; i < count; i++) {
            double angle = time * 1.3f + i * Math.PI * 2 / count;
            // Each star is drawn in exactly one pass. Stars in the lower half of the ellipse (sin
            // > 0, larger screen y) go in the front pass.
            if (Math.sin(angle) > 0 != front) {
                continue;
            }
            // The radius wobbles between 66 and 78 pixels. The vertical offset is squashed to 0.4,
            // so the orbit reads as a tilted ring.
            float radius = 72 + (float) Math.sin(time * 3 + i) * 6;
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 7 + i * 1.7f);
            canvas.sprite(STAR, 16, 320 + (float) Math.cos(angle) * radius, 150 + (float) Math.sin(angle) * radius * 0.4f,
                12 + 8 * pulse, (float) angle, i % 2 == 0 ? 0xFFFFFF : item.rarityColor(), 0.85f * t * (0.4f + 0.6f * pulse), true);
        }
    }
}
