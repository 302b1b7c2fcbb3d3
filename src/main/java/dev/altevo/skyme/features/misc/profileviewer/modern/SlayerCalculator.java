/*
 * Renders a scrollable card for one chosen slayer: a row of head buttons picks the slayer, a
 * per-slayer number field sets the target level, and a table lists for each boss tier the XP a
 * kill gives, the kills needed and the total quest cost. Level thresholds, boss XP and prices come
 * from SlayerTables, and the current mayor's perks are read again on every frame to scale XP and
 * price. render records where the heads were drawn and mouseClicked hit-tests against that, so
 * head clicks only land once a frame has been drawn.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern;

import dev.altevo.skyme.features.misc.profileviewer.modern.dungeons.NumberField;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

// The profile page's slayer calculator: head buttons for choosing the slayer,
// a target-level field, and the XP and boss count that level costs
final class SlayerCalculator {
    /**
     * xp is the slayer's current total XP and level its current level; head may be null, in which
     * case the button is drawn without an icon.
     */
    record Entry(String id, String name, @Nullable Identifier head, long xp, int level) { }

    private static final int ROW = 11;
    // Size of each slayer head button
    private static final int HEAD = 20;
    private static final int WELL = 0xFF181C23;
    // Far off every clip rect, so hover checks stay in one place
    private static final int OFF = -10_000;

    private final List<Entry> entries;
    /**
     * One field per entry, aligned by index with entries, so each slayer keeps its own target
     * level while another is shown.
     */
    private final NumberField[] fields;
    private final SkillsScroll scroll = new SkillsScroll();
    private int selected;
    // Where the slayer buttons were drawn, for click hit-testing
    private int headsX = OFF;
    private int headsY = OFF;

    SlayerCalculator(List<Entry> entries) {
        this.entries = entries;
        this.fields = new NumberField[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            // The highest reachable level is the last threshold index: the ten-entry wolf table
            // gives a cap of 9, so a level-3 wolf starts at 4 and a level-9 one stays at 9.
            int cap = SlayerTables.thresholds(entry.id()).length - 1;
            // One level ahead by default
            fields[i] = new NumberField(1, cap, Math.min(cap, entry.level() + 1));
        }
    }

    void select(int index) {
        if (index < 0 || index >= entries.size() || index == selected) {
            return;
        }
        // Drops focus from the field being hidden, so typed keys don't keep editing a slayer that
        // is no longer shown.
        fields[selected].unfocus();
        selected = index;
    }

    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y, int w, int h) {
        if (entries.isEmpty()) {
            return;
        }
        Font font = PvKit.font();
        Entry entry = entries.get(selected);
        NumberField field = fields[selected];
        SlayerTables.Mods mods = SlayerTables.mods();
        long[] thresholds = SlayerTables.thresholds(entry.id());
        int goal = field.value();
        // XP still missing to the goal, never negative: a goal of 5 on the wolf table is 5,000 XP,
        // so a slayer at 1,200 XP needs 3,800. The index clamp keeps a goal past the table's end
        // from reading out of bounds.
        long needed = Math.max(0, thresholds[Math.min(goal, thresholds.length - 1)] - entry.xp());

        long[] bossXp = SlayerTables.bossXp(entry.id());
        // Shows only tiers this slayer has that also have both boss XP and a quest price, so a
        // wolf gets four rows and a vampire five.
        int tiers = Math.min(SlayerTables.highestTier(entry.id()), Math.min(bossXp.length, SlayerTables.QUEST_COST.length));
        // Header, five rows for the picker and level text, one row per tier, and padding: 12 + 55
        // + 44 + 4 = 115 pixels for four tiers.
        int cardH = 12 + ROW * 5 + tiers * ROW + 4;

        // The scroll clamps its offset to the content height given here, and top moves everything
        // drawn below up by that offset.
        int top = y - scroll.update(x, y, w, h, 12 + cardH);
        int contentW = scroll.scrollable() ? w - SkillsScroll.BAR_SPACE : w;
        boolean over = scroll.inView(mouseX, mouseY);
        // When the pointer is outside the pane it is moved to OFF, so buttons and rows that are
        // clipped away can't show hover or tooltips.
        int mx = over ? mouseX : OFF;
        int my = over ? mouseY : OFF;
        List<Component> tip = null;

        graphics.enableScissor(x, y, x + w, y + h);
        PvKit.label(graphics, "Slayer calculator", x, top + 2, false);
        List<String> labels = mods.labels();
        String modsText = !mods.known() ? "Mayor unknown"
                : labels.isEmpty() ? "No slayer perks" : String.join(" · ", labels);
        // Shortened to the room left beside the heading, then right-aligned against the content
        // edge.
        modsText = PvKit.fit(modsText, contentW - font.width("SLAYER CALCULATOR") - 8);
        int modsX = x + contentW - font.width(modsText);
        graphics.text(font, modsText, modsX, top + 2, SkyMeUi.TEXT_MUTED, false);
        if (PvKit.hovered(mx, my, modsX, top, font.width(modsText), 11)) {
            tip = modsTooltip(mods);
        }

        int cardY = top + 12;
        PvKit.card(graphics, x, cardY, contentW, cardH);

        // The slayer picker: a row of mob heads
        int innerX = x + 4;
        int barRight = x + contentW - 4;
        headsX = innerX;
        headsY = cardY + 4;
        for (int i = 0; i < entries.size(); i++) {
            int bx = innerX + i * (HEAD + 3);
            if (bx + HEAD > barRight) {
                break; // no room left on the card
            }
            boolean hovered = PvKit.hovered(mx, my, bx, headsY, HEAD, HEAD);
            SkyMeUi.roundedFill(graphics, bx, headsY, HEAD, HEAD,
                    i == selected ? 0xFF2B4A5A : hovered ? 0xFF2A303A : WELL);
            if (i == selected) {
                graphics.outline(bx, headsY, HEAD, HEAD, SkyMeUi.ACCENT);
            }
            Identifier head = entries.get(i).head();
            if (head != null) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, head, bx + 2, headsY + 2, 0, 0,
                        16, 16, 16, 16);
            }
            if (hovered) {
                tip = List.of(
                        Component.literal(entries.get(i).name() + " " + entries.get(i).level())
                                .withStyle(ChatFormatting.GREEN),
                        Component.literal("Click to calculate this slayer").withStyle(ChatFormatting.DARK_GRAY)
                );
            }
        }

        int fieldY = cardY + 4 + HEAD + 5;
        // The field sits 50 pixels in from the card's right edge, and the prefix text is fitted to
        // end 4 pixels short of it.
        field.render(graphics, barRight - 50, fieldY - 1, mx, my);
        if (field.hovered(mx, my)) {
            tip = List.of(
                    Component.literal("Target level").withStyle(ChatFormatting.WHITE),
                    Component.literal("1–" + (thresholds.length - 1) + "; click and type, - / + or the mouse wheel")
                            .withStyle(ChatFormatting.GRAY)
            );
        }

        String prefix = entry.name() + " " + entry.level() + " → ";
        PvKit.text(graphics,
                PvKit.fit(prefix, barRight - 50 - 4 - innerX),
                innerX, fieldY + 1, 0xFFE6EAF0);
        String needLabel = needed <= 0 ? "Already level " + goal
                : PvKit.full(needed) + " XP to level " + goal;
        PvKit.text(graphics, PvKit.fit(needLabel, contentW - 8), innerX, fieldY + 13,
                needed <= 0 ? 0xFF5BE38A : 0xFFFFC857);

        y = fieldY + 27;
        // Column edges are sized for the widest expected figures: the boss column leaves room for
        // nine-digit counts, and the XP column sits to its left.
        int bossX = barRight - Math.max(54, font.width("999,999,999") + 6);
        int xpX = bossX - Math.max(46, font.width("999,999") + 6);
        // Vampire quests are paid in motes, and every other slayer in coins.
        String unit = entry.id().equals("vampire") ? "MOTES" : "COINS";
        int unitX = barRight - font.width(unit);
        graphics.text(font, "TIER", innerX, y, 0xFFA3ACB9, false);
        if (xpX - font.width("XP/BOSS") > innerX + 30) { // only where it won't run into the tier column
            graphics.text(font, "XP/BOSS", xpX - font.width("XP/BOSS"), y, 0xFFA3ACB9, false);
        }
        graphics.text(font, "BOSSES", bossX - font.width("BOSSES"), y, 0xFFA3ACB9, false);
        graphics.text(font, unit, unitX, y, 0xFFA3ACB9, false);
        graphics.fill(innerX, y + ROW - 2, barRight, y + ROW - 1, 0xFF2A303A);
        y += ROW + 1;

        for (int i = 0; i < tiers; i++, y += ROW) {
            double xpPerBoss = bossXp[i] * mods.xpMultiplier();
            // Rounds kills up so the last boss covers the remainder: 3,800 XP at tier 4 with the
            // Aatrox XP buff is 500 × 1.25 = 625 per boss, so ceil(6.08) = 7 bosses.
            long bosses = needed <= 0 ? 0 : (long) Math.ceil(needed / xpPerBoss);
            // Total cost is kills times the tier's quest price, scaled by the mayor price
            // multiplier: 7 × 50,000 = 350,000 with no price perks.
            long price = Math.round(bosses * SlayerTables.QUEST_COST[i] * mods.priceMultiplier());
            boolean hoveringRow = PvKit.hovered(mx, my, x + 2, y - 1, contentW - 4, ROW);
            if (hoveringRow) {
                graphics.fill(x + 2, y - 1, x + contentW - 2, y + ROW - 1, 0x18FFFFFF);
            }
            PvKit.text(graphics, "T" + (i + 1), innerX, y, SlayerTables.TIER_COLORS[i]);
            String per = trim(xpPerBoss);
            // Uses the same width check as the XP/BOSS heading, so a narrow card hides the whole
            // column instead of overlapping the tier labels.
            if (xpX - font.width(per) > innerX + 30) {
                graphics.text(font, per, xpX - font.width(per), y, 0xFFA3ACB9, false);
            }
            PvKit.textRight(graphics, PvKit.full(bosses), bossX,  y, bosses > 0 ? 0xFFE6EAF0 : 0xFF6B7380);
            PvKit.textRight(graphics, PvKit.compact(price), barRight, y, bosses > 0 ? 0xFFFFC857 : 0xFF6B7380);
            if (hoveringRow) {
                List<Component> rowTip = new ArrayList<>();
                int tierColor = SlayerTables.TIER_COLORS[i];
                rowTip.add(Component.literal(entry.name() + " Tier " + (i + 1))
                        .withStyle(style -> style.withColor(tierColor)));
                rowTip.add(ModernSkillsPage.pair("XP per boss ", per
                        + (mods.xpMultiplier() > 1 ? " (base " + bossXp[i] + ")" : "")));
                rowTip.add(ModernSkillsPage.pair("Bosses to level " + goal + " ", PvKit.full(bosses)));
                rowTip.add(ModernSkillsPage.pair("Quest price ", PvKit.full(Math.round(
                        SlayerTables.QUEST_COST[i] * mods.priceMultiplier())) + " each"));
                rowTip.add(ModernSkillsPage.pair("Total ", PvKit.full(price)
                        + (entry.id().equals("vampire") ? " motes" : " coins")));
                tip = rowTip;
            }
        }
        // The clip ends before the bar and tooltip, so the tooltip, drawn last on top, isn't cut
        // to the pane; it uses the real pointer because tip was only set while the pointer was in
        // view.
        graphics.disableScissor();
        scroll.drawBar(graphics);
        if (tip != null) {
            PvKit.tooltip(graphics, tip, mouseX, mouseY);
        }
    }

    private static List<Component> modsTooltip(SlayerTables.Mods mods) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Mayor slayer perks").withStyle(ChatFormatting.GOLD));
        if (!mods.known()) {
            lines.add(Component.literal("Not read yet (join SkyBlock once)").withStyle(ChatFormatting.GRAY));
            return lines;
        }
        // The § prefixes are Minecraft formatting codes, giving a green tick for an active perk
        // and a dark gray cross for an inactive one.
        lines.add(Component.literal((mods.aatroxXp() ? "§a✔" : "§8✘") + " §7Slayer XP Buff §8(Aatrox, +25% XP)"));
        lines.add(Component.literal((mods.aatroxPrice() ? "§a✔" : "§8✘") + " §7SLASHED Pricing §8(Aatrox, half price)"));
        lines.add(Component.literal((mods.auraXp() ? "§a✔" : "§8✘") + " §7Work Smarter §8(Aura, +50% XP)"));
        lines.add(Component.literal((mods.auraPrice() ? "§a✔" : "§8✘") + " §7Fundraising §8(Aura, ×2 price)"));
        return lines;
    }

    private static String trim(double v) {
        // Whole values go through PvKit.full; fractional ones keep two decimals with US digit
        // grouping, so 25 × 1.25 reads as 31.25.
        return v == Math.floor(v) ? PvKit.full(v) : String.format(Locale.US, "%,.2f", v);
    }

    // The selected field first, then the picker; true when one took the click
    boolean mouseClicked(double mx, double my) {
        if (fields.length == 0) {
            return false;
        }
        if (fields[selected].mouseClicked(mx, my)) {
            return true;
        }
        // Heads sit 23 pixels apart, a 20-pixel button plus a 3-pixel gap: 30 pixels right of
        // headsX is slot 1 with remainder 7, a hit, while 45 pixels gives remainder 22, inside the
        // gap, so nothing is picked.
        if (my >= headsY && my < headsY + HEAD && mx >= headsX) {
            int slot = (int) ((mx - headsX) / (HEAD + 3));
            if (slot < entries.size() && (mx - headsX) % (HEAD + 3) < HEAD) {
                select(slot);
                return true;
            }
        }
        return false;
    }

    boolean mouseScrolled(double mx, double my, double amount) {
        // The shown field gets the wheel first, to change its value; only if it declines does the
        // pane scroll.
        if (fields.length > 0 && fields[selected].mouseScrolled(mx, my, amount)) {
            return true;
        }
        return scroll.wheel(mx, my, amount);
    }

    // A focused field swallows keys; otherwise the arrows and paging scroll the pane
    boolean keyPressed(int keyCode) {
        if (fields.length > 0 && fields[selected].focused()) {
            return fields[selected].keyPressed(keyCode);
        }
        return scroll.key(keyCode);
    }

    boolean typing() {
        // True while the shown slayer's field has focus and is taking keys.
        return fields.length > 0 && fields[selected].focused();
    }

    void stopTyping() {
        if (fields.length > 0) {
            // select unfocuses the previous field, so the shown field is the only one that can
            // hold focus, and unfocusing it ends all typing here.
            fields[selected].unfocus();
        }
    }

    // What each slayer's answer reads as, for tests
    List<String> textsForTesting() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            long[] thresholds = SlayerTables.thresholds(entry.id());
            int goal = fields[i].value();
            long needed = Math.max(0, thresholds[Math.min(goal, thresholds.length - 1)] - entry.xp());
            int highest = SlayerTables.highestTier(entry.id());
            // Unlike the rendered table, this always counts bosses at the slayer's highest tier,
            // using the current mayor XP multiplier.
            long cost = needed <= 0 ? 0 : (long) Math.ceil(needed /
                    (SlayerTables.bossXp(entry.id())[highest - 1] * SlayerTables.mods().xpMultiplier()));
            out.add(entry.name() + " to " + goal + ": " + PvKit.full(needed) + " XP, T" + highest
                    + " " + PvKit.full(cost) + " bosses");
        }
        return out;
    }
}
