/*
 * Draws the pet-score panel as two cards that scroll on their own and share one tooltip. The left
 * card places its lines by moving `ry` down a fixed step at a time. In order, it shows the score
 * drawn at double size, the Magic Find bonus, progress toward the next tier, six stat rows and the
 * tier list. Its scroll height is estimated up front as `154 + rewards.size() * 11`, so adding or
 * moving lines means updating that number too. The right card lists `data.raises` with their
 * summed points, using a separate `PetsScroll`. Both cards write to the same `tip` variable, the
 * last hovered element wins, and the tooltip is drawn after both cards.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.pets;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

/**
 * The pet-score panel: a scrolling left card with the score, its breakdown and the Magic Find
 * tiers, next to a scrolling list of ways to raise the score on the right.
 */
final class PetScoreView {
    private static final int MAGIC_FIND = 0xFF55FFFF;
    private static final int REACHED = 0xFF55FF55;
    /**
     * Height of one row in the raise list, used as the row step and as the unit of that list's
     * scroll height.
     */
    private static final int RAISE_ROW = 21;

    private final PetsData data;
    /**
     * The left scroll uses an 11 px step, the same spacing as the left card's text lines.
     */
    private final PetsScroll left = new PetsScroll(11);
    private final PetsScroll right = new PetsScroll(RAISE_ROW);

    PetScoreView(PetsData data) { this.data = data; }

    void render(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        Font f = PvKit.font();

        /* Narrow panels split the width in half; wider ones give the left card 46%, kept
         * between 130 and 170. */
        int lw = w < 260 ? w / 2 : Math.clamp(w * 46 / 100, 130, 170);

        List<Component> tip = null;

        // The left card takes width `lw`: w = 200 gives 100, w = 300 gives 138, and w = 400 gives
        // 184, which is clamped to 170.
        PvKit.card(g, x, y, lw, h);
        // With no scrolling, the first tier line sits about 155 px below the card top, and each
        // tier adds 11 px.
        int lheight = 154 + data.rewards.size() * 11;
        int lo = left.update(x + 1, y + 1, lw - 2, h - 2, lheight);
        g.enableScissor(x + 1, y + 1, x + lw - 1, y + h - 1);
        int rx = x + 5;
        // Subtracting the scroll offset `lo` here moves every later line, because each one is
        // placed relative to `ry`.
        int ry = y + 5 - lo;
        int iw = lw - 10 - 5;

        PvKit.label(g, "Pet score", rx, ry, true);
        int score = data.score();
        Matrix3x2fStack pose = g.pose();
        // Translates first and then scales by 2, so the score grows from its own top-left corner;
        // the pop restores the normal scale for later text.
        pose.pushMatrix();
        pose.translate(rx, ry + 12);
        pose.scale(2f, 2f);
        PvKit.text(g, PvKit.full(score), 0, 0, 0xFFFFC857);
        pose.popMatrix();
        PvKit.text(g, PvKit.fit("+" + data.magicFind() + " ✯ Magic Find", iw), rx, ry + 33, MAGIC_FIND);
        // The hover box covers the large score and the Magic Find line below it.
        if (left.inView(mx, my) && PvKit.hovered(mx, my, rx, ry + 10, iw, 32)) {
            tip = scoreTooltip();
        }
        ry += 46;

        // A null next tier means every tier is reached, which selects the "Top tier reached"
        // branch.
        Map.Entry<Integer, Integer> next = data.nextTier();
        Map.Entry<Integer, Integer> cur = data.currentTier();
        if (next != null) {
            // With no current tier, progress is measured from 0.
            int base = cur != null ? cur.getKey() : 0;
            // With base 100, next 200 and score 150, frac is 0.5; `Math.max(1, ...)` keeps the
            // divisor non-zero.
            double frac = (double) (score - base) / Math.max(1, next.getKey() - base);
            String togo = (next.getKey() - score) + " to go";
            String mf = "+" + next.getValue() + " MF";
            // Room left for the tier text after the right-aligned "to go" text and a 4 px gap.
            int room = iw - f.width(togo) - 4;
            String line = null;
            // Tries ever shorter labels and keeps the first one that fits `room`.
            for (String cand : new String[]{
                    "Next: " + next.getKey() + " → " + mf, next.getKey() + " → " + mf,
                    mf}) {
                if (f.width(cand) <= room) {
                    line = cand;
                    break;
                }
            }
            if (line == null) {
                /* Nothing fits: keep only the remaining number and shorten the tier line. */
                togo = String.valueOf(next.getKey() - score);
                // The remaining count loses its " to go" suffix, so 50 to go shows as "50", and
                // the tier text is cut to fit the rest.
                line = PvKit.fit(next.getKey() + " → " + mf, iw - f.width(togo) - 4);
            }
            g.text(f, line, rx, ry, 0xFFA3ACB9, false);
            PvKit.textRight(g, togo, rx + iw, ry, 0xFFE6EAF0);
            PvKit.bar(g, rx, ry + 10, iw, 4, frac, false);
            // The hover box spans the tier line and the bar under it.
            if (left.inView(mx, my) && PvKit.hovered(mx, my, rx, ry - 1, iw, 17)) {
                tip = List.of(
                        Component.literal("Next Magic Find tier").withStyle(ChatFormatting.AQUA),
                        Component.literal(score + " / " + next.getKey() + " pet score").withStyle(ChatFormatting.YELLOW),
                        Component.literal("+" + next.getValue() + " Magic Find at " + next.getKey()).withStyle(ChatFormatting.GRAY));
            }
        } else {
            g.text(f, PvKit.fit("Top tier reached", iw), rx, ry, 0xFFA3ACB9, false);
            // Shows a completely filled bar when no tier is left.
            PvKit.bar(g, rx, ry + 10, iw, 4, 1.0, true);
        }
        ry += 22;

        // `row` always returns true, so the tooltip depends only on the hover test; an `apiScore`
        // of 0 or below shows a dash.
        if (row(g, "Highest (Hypixel)", data.apiScore > 0 ? PvKit.full(data.apiScore) : "–", rx, ry, iw)
                && inLeft(mx, my, rx, ry, iw)) {
            tip = List.of(
                    Component.literal("Hypixel's highest pet score").withStyle(ChatFormatting.WHITE),
                    Component.literal("leveling.highest_pet_score; the Magic Find bonus uses it").withStyle(ChatFormatting.GRAY));
        }
        ry += 11;
        // This row shares the score tooltip with the large score.
        if (row(g, "From pets now", PvKit.full(data.computedScore()), rx, ry, iw)
                && inLeft(mx, my, rx, ry, iw)) {
            tip = scoreTooltip();
        }
        ry += 11;
        row(g, "Rarity points", PvKit.full(data.rarityPoints), rx, ry, iw);
        ry += 11;
        row(g, "Max level points", PvKit.full(data.maxPoints), rx, ry, iw);
        ry += 11;
        // The " / known" part appears only once the type count is known.
        if (row(g, "Pet types", data.typesOwned + (data.typesKnown > 0 ? " / " + data.typesKnown : ""), rx, ry, iw)
                && inLeft(mx, my, rx, ry, iw)) {
            tip = List.of(
                    Component.literal("Pet types owned").withStyle(ChatFormatting.WHITE),
                    Component.literal(data.typesKnown > 0
                                    ? data.typesOwned + " owned + " + data.missing.size() + " missing = " + data.typesKnown
                                    : "Waiting for the NEU item repository").withStyle(ChatFormatting.GRAY),
                    Component.literal("The wisps count as one type; the Bingo pet isn't counted").withStyle(ChatFormatting.DARK_GRAY));
        }
        ry += 11;
        // The tooltip lists each sacrificed pet, or "None" when the list is empty.
        if (row(g, "Sacrificed", String.valueOf(data.sacrificed.size()), rx, ry, iw)
                && inLeft(mx, my, rx, ry, iw)) {
            List<Component> list = new ArrayList<>();
            list.add(Component.literal("Pets sacrificed (Taming level cap)").withStyle(ChatFormatting.WHITE));
            if (data.sacrificed.isEmpty()) {
                list.add(Component.literal("None").withStyle(ChatFormatting.GRAY));
            }
            for (String name : data.sacrificed) {
                list.add(Component.literal("• " + name).withStyle(ChatFormatting.GRAY));
            }
            tip = list;
        }
        // Leaves a larger 15 px gap before the tier heading.
        ry += 15;

        PvKit.label(g, "Magic Find tiers", rx, ry, true);
        ry += 12;
        for (Map.Entry<Integer, Integer> tier : data.rewards.entrySet()) {
            // A tier keyed at 0 is not listed.
            if (tier.getKey() == 0) {
                continue;
            }
            // A tier counts as reached when the score is at least its key, so 100 is reached at
            // exactly 100.
            boolean reached = score >= tier.getKey();
            g.text(f, (reached ? "✔ " : "  ") + tier.getKey(), rx, ry, reached ? REACHED : 0xFFA3ACB9, false);
            PvKit.textRight(g, "+" + tier.getValue() + " MF", rx + iw, ry, reached ? MAGIC_FIND : 0xFFA3ACB9);
            ry += 11;
        }

        g.disableScissor();
        left.drawBar(g);

        /* Right card: the ways to raise the score. */
        int rx2 = x + lw + 4;
        // The right card takes the remaining width after a 4 px gap.
        int rw = w - lw - 4;
        PvKit.card(g, rx2, y, rw, h);

        // The summed points appear in the header only when they are above zero.
        int total = 0;
        for (PetsData.Raise raise : data.raises) {
            total += raise.points();
        }

        PvKit.label(g, "Raise your score", rx2 + 5, y + 5, true);
        if (total > 0) {
            PvKit.textRight(g, "+" + total, rx2 + rw - 5, y + 5, MAGIC_FIND);
        }

        int list = y + 17;
        int listH = h - 19;
        int textW = rw - 10 - 5;

        // The content height is one `RAISE_ROW` per raise; the returned offset shifts the rows up.
        int offset = right.update(rx2 + 1, list, rw - 2, listH, data.raises.size() * RAISE_ROW);
        g.enableScissor(rx2 + 1, list, rx2 + rw - 1, list + listH);
        if (data.raises.isEmpty()) {
            /* Types unknown means the repository hasn't finished loading yet. */
            String msg = data.typesKnown > 0
                    ? "Nothing left: every pet type is maxed"
                    : "Waiting for the NEU item repository, which is still loading";
            int ty = list + 2;
            for (FormattedCharSequence line : f.split(Component.literal(msg), textW)) {
                g.text(f, line, rx2 + 5, ty, 0xFFA3ACB9, true);
                ty += 10;
            }
        }
        int row = list - offset;
        for (PetsData.Raise raise : data.raises) {
            // Uses the same visible-band test as the left card, so only rows overlapping the list
            // are drawn.
            if (row + RAISE_ROW > list && row < list + listH) {
                boolean hot = right.inView(mx, my)
                        && PvKit.hovered(mx, my, rx2 + 3, row, textW + 4, RAISE_ROW);
                if (hot) {
                    g.fill(rx2 + 3, row, rx2 + 5 + textW, row + RAISE_ROW - 1, 0x24_FFFFFF);
                }
                PvKit.icon(g, raise.icon(), rx2 + 5, row + 2, 16);
                String plus = "+" + raise.points();
                // Leaves 22 px for the icon, plus the "+points" width and a 4 px gap.
                PvKit.text(g, PvKit.fit(raise.name(), textW - 22 - f.width(plus) - 4), rx2 + 24, row + 1,
                        raise.nameColor());
                PvKit.textRight(g, plus, rx2 + 5 + textW, row + 1, MAGIC_FIND);
                g.text(f, PvKit.fit(raise.how(), textW - 19), rx2 + 24, row + 10, 0xFFA3ACB9, false);
                if (hot) {
                    tip = List.of(
                            Component.literal(raise.name()).withColor(raise.nameColor() & 0xFFFFFF),
                            Component.literal(raise.detail()).withStyle(ChatFormatting.GRAY),
                            Component.literal("+" + raise.points() + " pet score").withStyle(ChatFormatting.AQUA));
                }
            }
            row += RAISE_ROW;
        }
        g.disableScissor();
        right.drawBar(g);

        // Drawn after both scissors are off, so it can extend past either card.
        if (tip != null) {
            PvKit.tooltip(g, tip, mx, my);
        }
    }

    /** Whether the mouse is over a left-card row line that starts at {@code y}. */
    private boolean inLeft(int mx, int my, int x, int y, int w) {
        // The box starts 1 px above the text and is 11 px tall, matching the line spacing.
        return left.inView(mx, my) && PvKit.hovered(mx, my, x, y - 1, w, 11);
    }

    /** Draws a label/value line; always returns true so callers can chain a hover check. */
    private static boolean row(GuiGraphicsExtractor g, String label, String value, int x, int y, int w) {
        Font f = PvKit.font();
        // Only the label is shortened to leave room for the value and a 4 px gap; the value is
        // never cut.
        g.text(f, PvKit.fit(label, w - f.width(value) - 4), x, y, 0xFFA3ACB9, false);
        PvKit.textRight(g, value, x + w, y, 0xFFE6EAF0);
        return true;
    }

    /**
     * Shared by the large score and the "From pets now" row.
     */
    private List<Component> scoreTooltip() {
        List<Component> list = new ArrayList<>();
        list.add(Component.literal("Pet score " + data.score()).withStyle(ChatFormatting.GOLD));
        list.add(Component.literal("Each pet type counts once, at its best rarity:").withStyle(ChatFormatting.GRAY));
        list.add(Component.literal(" Common 1 · Uncommon 2 · Rare 3").withStyle(ChatFormatting.DARK_GRAY));
        list.add(Component.literal(" Epic 4 · Legendary 5 · Mythic 6").withStyle(ChatFormatting.DARK_GRAY));
        list.add(Component.literal("+1 per pet type with a max level pet").withStyle(ChatFormatting.GRAY));
        list.add(Component.literal("From the pets now: " + data.rarityPoints + " + " + data.maxPoints
                + " = " + data.computedScore()).withStyle(ChatFormatting.YELLOW));
        if (data.apiScore > 0) {
            list.add(Component.literal("Hypixel's highest: " + data.apiScore).withStyle(ChatFormatting.YELLOW));
        }
        list.add(Component.literal("+" + data.magicFind() + " ✯ Magic Find").withStyle(ChatFormatting.AQUA));
        return list;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        // The left card gets the wheel first; because of short-circuiting, at most one card
        // scrolls per event.
        return left.wheel(mx, my, delta) || right.wheel(mx, my, delta);
    }

    boolean keyPressed(int key) {
        // Keys go to the right list first, and the left card gets a key only if the right one does
        // not use it.
        return right.key(key) || left.key(key);
    }

    /**
     * Unlike the drawn row, the pet-types line here always includes " / " plus `typesKnown`, even
     * when that is 0.
     */
    List<String> textsForTesting() {
        List<String> out = new ArrayList<>();
        out.add("Pet score " + data.score());
        out.add("+" + data.magicFind() + " Magic Find");
        out.add("Highest " + data.apiScore + " · now " + data.computedScore()
                + " (" + data.rarityPoints + " + " + data.maxPoints + ")");
        out.add("Pet types " + data.typesOwned + " / " + data.typesKnown);
        for (PetsData.Raise raise : data.raises) {
            out.add(raise.name() + " +" + raise.points() + " " + raise.how());
        }
        return out;
    }
}
