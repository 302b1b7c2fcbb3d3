package dev.altevo.skyme.features.superanimations;

import dev.altevo.skyme.features.superanimations.render.Canvas;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Reusable cutscene pieces - the item finale, the count-up tier reveal, and the bust card - so
 * the drawing logic lives in one place.
 *
 * <p>Every function here paints straight onto a shared {@link Canvas} frame.
 */
public final class Pieces {
    /**
     * One count-up tier: the value it triggers at, its label and label/ray color, its screen-dim
     * backdrop, and the rainbow flag.
     */
    public record Tier(double at, String label, int color, int backdrop, boolean rainbow) {
    }

    private Pieces() {
    }

    /**
     * Item-drop finale: rotating ray beams, glow, the bounced-in item with idle bob/spin, a
     * rarity-bordered info panel with name, odds, first-drop and price lines, and the optional
     * banner above it. Coordinates are relative to {@code headerY}. Gates on the beat-relative
     * {@code elapsed = time - start}; flushes the item list itself.
     */
    public static void finale(Canvas g, float time, float start, DropItem item, float headerY) {
        float elapsed = time - start;
        // Before its beat starts, nothing is drawn.
        if (elapsed < 0) {
            return;
        }
        float alpha = Cutscene.prog(time, start, start + 0.5f);
        int rarity = item.rarityColor();
        g.rays(320, headerY, 260, 14, elapsed * 0.35f, rarity, 0.45f * alpha);
        g.glow(320, headerY, 120f, rarity, 0.5f * alpha);
        g.glow(320, headerY, 46f, Canvas.shade(rarity, 0.5f), 0.55f * alpha);
        float grow = Cutscene.easeBack(alpha);
        // The stamp spin is 6 at elapsed 0 and 0 at 1.2s. The idle sway fades in only after 1.2s,
        // so the two hand over without overlapping.
        float stamp = Math.max(0, 1.2f - elapsed) * 5f; // extra spin that decays over the first 1.2s
        float spin = (float) Math.sin(elapsed * 1.1f) * 0.35f * Cutscene.prog(elapsed, 1.2f, 2.0f);
        g.item(item.stack(), 320,
                headerY + (float) Math.sin(elapsed * 2.0f) * 4f, 76f * grow,
                stamp + spin, (float) Math.sin(elapsed * 1.3f) * 0.12f, 0);
        g.flushItems();

        float textY = headerY + 64;
        float showText = Cutscene.prog(elapsed, 0.30f, 0.60f);
        if (showText > 0) {
            // These conditions must match the lines drawn below. Otherwise the panel is sized for
            // a different number of lines than it shows.
            int lines = 1 + (item.odds() != null && g.config().oddsLine ? 1 : 0)
                    + (item.first() != null ? 1 : 0)
                    + (g.config().showPrice && item.price() > 0 ? 1 : 0);
            float width = g.textWidth(item.name(), 16, false);
            if (item.odds() != null && g.config().oddsLine) {
                width = Math.max(width, g.textWidth(item.odds(), 11, false));
            }
            if (item.first() != null) {
                width = Math.max(width, g.textWidth(item.first(), 11, false));
            }
            if (g.config().showPrice && item.price() > 0) {
                width = Math.max(width, g.textWidth(Cutscene.coins(item.price()) + " coins", 15, false));
            }
            float panelWidth = width + 36;
            // For example, three lines give 12 + 3 * 17 + 4 = 67. A name alone gives 29, with no
            // extra gap.
            float panelHeight = 12 + lines * 17f + (lines > 1 ? 4 : 0);
            g.shadow(320, textY + panelHeight / 2, panelWidth * 0.6f, panelHeight, 0.45f * showText);
            // The top sits 13 above textY so the panel wraps the name line, which is drawn at
            // textY.
            g.panel(320 - panelWidth / 2, textY - 13, panelWidth, panelHeight, 0x0C0A12, 0.72f * showText,
                    Canvas.shade(rarity, -0.20f), 0.9f * showText);
        }
        if (g.config().dropBanner && item.bannerText() != null) {
            float bannerAlpha = Cutscene.prog(elapsed, 0.25f, 0.60f);
            // A bannerColor of -1 selects the rainbow banner instead of a solid color.
            if (item.bannerColor() == -1) {
                g.rainbow(item.bannerText(), 320, headerY - 74, 22f, elapsed, bannerAlpha);
            } else {
                // The banner starts 10 px higher and settles as bannerAlpha rises.
                g.text(item.bannerText(), 320, headerY - 74 + (1 - bannerAlpha) * -10, 20f,
                        item.bannerColor(), Canvas.Align.CENTER, bannerAlpha, true);
            }
        }
        g.text(item.name(), 320, textY, 16f, rarity, Cutscene.prog(elapsed, 0.35f, 0.70f));
        float baseline = textY + 20;
        if (item.odds() != null && g.config().oddsLine) {
            g.text(item.odds(), 320, baseline, 11f, 0xD7D7D7, Cutscene.prog(elapsed, 0.6f, 0.9f));
            baseline += 15;
        }
        if (item.first() != null) {
            g.text(item.first(), 320, baseline, 11f, 0xFFD86A, Cutscene.prog(elapsed, 0.8f, 1.1f));
            baseline += 15;
        }
        if (g.config().showPrice && item.price() > 0) {
            // The shown price counts up from 0.7s to 2.4s, separate from the 0.7-0.9s fade-in.
            float counted = Cutscene.easeOut(Cutscene.prog(elapsed, 0.7f, 2.4f));
            g.text(Cutscene.coins(item.price() * counted) + " coins", 320, baseline + 4, 15f,
                    0xFFD84A, Cutscene.prog(elapsed, 0.7f, 0.9f));
        }
    }

    /**
     * Big prizes tick upward rather than snapping: the value eased in between 0.6s and 4.2s of
     * {@code elapsed}.
     */
    public static double countedValue(double value, float elapsed) {
        return value * Cutscene.easeOut(Cutscene.prog(elapsed, 0.6f, 4.2f));
    }

    /** The highest tier the value has reached so far (tiers ordered by ascending {@code at}). */
    public static @Nullable Tier tierAt(double value, List<Tier> tiers) {
        // This returns null for an empty list or a value below every tier's threshold.
        Tier reached = null;
        for (Tier tier : tiers) {
            // The loop keeps the last tier reached, not the largest `at`. It is the highest tier
            // only when the list ascends.
            if (value >= tier.at()) {
                reached = tier;
            }
        }
        return reached;
    }

    /**
     * The count-up tier reveal: the reached tier's backdrop and ray tint, item glow behind the
     * bobbing bounced-in item, the tier banner (rainbow when the tier asks for it), the name, and
     * the counting total. Flushes the item list itself.
     */
    public static void countTier(Canvas g, float time, float start, DropItem item, List<Tier> tiers) {
        float elapsed = time - start;
        if (elapsed < 0) {
            return;
        }
        double value = countedValue(item.price(), elapsed);
        Tier active = tierAt(value, tiers);
        if (active != null) {
            g.backdrop(0.35f, active.backdrop());
        }
        // Until a tier is reached, the rays and outer glow use the same gold as the coin total.
        int tint = active != null ? active.color() : 0xFFD84A;
        g.rays(320, 150, 300, 16, elapsed * 0.4f, tint, 0.35f * Cutscene.prog(elapsed, 0.0f, 0.5f));
        g.glow(320, 150, 110f, tint, 0.35f * Cutscene.prog(elapsed, 0.0f, 0.5f));
        g.glow(320, 150, 48f, Canvas.shade(item.rarityColor(), 0.5f), 0.5f * Cutscene.prog(elapsed, 0.0f, 0.5f));
        g.item(item.stack(), 320, 150 + (float) Math.sin(elapsed * 2.0f) * 5f,
                80f * Cutscene.easeBack(Cutscene.prog(elapsed, 0.0f, 0.5f)),
                (float) Math.sin(elapsed * 1.2f) * 0.6f, (float) Math.sin(elapsed * 1.7f) * 0.1f, 0);
        g.flushItems();
        if (active != null && g.config().dropBanner) {
            if (active.rainbow()) {
                g.rainbow(active.label(), 320, 70, 26f, elapsed, 1.0f);
            } else {
                g.text(active.label(), 320, 70, 24f, active.color(), Canvas.Align.CENTER, 1.0f, true);
            }
        }
        g.text(item.name(), 320, 214, 15f, item.rarityColor(), Cutscene.prog(elapsed, 0.3f, 0.6f));
        if (g.config().showPrice) {
            g.text(Cutscene.coins(value), 320, 246, 26f, 0xFFD84A, Canvas.Align.CENTER,
                    Cutscene.prog(elapsed, 0.5f, 0.7f), true);
            g.text("coins", 320, 268, 10f, 0xD8C58A, Cutscene.prog(elapsed, 0.5f, 0.7f));
        }
    }

    /**
     * The bust card: a centered outlined panel with the {@code streak} line on top and the
     * {@code title} line below a divider, both shrunk to fit when too wide.
     */
    public static void bustCard(Canvas g, float time, float start, String title, String streak) {
        float elapsed = time - start;
        if (elapsed < 0) {
            return;
        }
        float show = Cutscene.prog(elapsed, 0.0f, 0.35f);
        float fitWidth = 560f;
        // The font shrinks in proportion to fit 560 px. For example, 700 px at size 14 becomes
        // 11.2. The max(1f) guard avoids dividing by zero on empty text, and min caps the size at
        // its normal value.
        float titleSize = Math.min(14f, 14f * fitWidth / Math.max(1f, g.textWidth(streak, 14f, false)));
        float captionSize = Math.min(11f, 11f * fitWidth / Math.max(1f, g.textWidth(title, 11f, false)));
        // The panel width is the wider line plus 48 px of padding, kept between 200 and 600.
        float width = Math.clamp(Math.max(g.textWidth(streak, titleSize, false),
                g.textWidth(title, captionSize, false)) + 48, 200f, 600f);
        float height = 62f;
        float left = 320 - width / 2;
        // The card rises 8 px into place while fading in.
        float top = 180 - height / 2 + (1 - Cutscene.easeOut(show)) * 8f;
        g.shadow(320f, top + height / 2 + 6, width * 0.6f, height * 0.9f, 0.5f * show);
        g.rect(left, top, width, height, 0x0E0C14, 0.92f * show);
        g.outline(left, top, width, height, 0x4A4060, show, 2f);
        g.rect(left + 2, top + 2, width - 4, 1, 0xFFFFFF, 0.08f * show);
        g.text(streak, 320, top + 20, titleSize, 0xBDB3CC, show);
        g.rect(290, top + 31, 60, 1, 0x4A4060, show);
        g.text(title, 320, top + 43, captionSize, 0xDDDDDD, show);
    }
}
