/*
 * Draws the Autopet card: a header with the rule usage, then a scrolling list with one row per
 * rule in `data.rules` and a hover tooltip. Each frame, `render` asks `scroll.update` for the
 * current offset before placing any row, so the list height must match `rules.size() * ROW`.
 * `mouseScrolled` and `keyPressed` feed the same `PetsScroll`, which is state shared across
 * frames. `name` and `detail` build the row text used by both the drawing and `textsForTesting`,
 * so the test strings match what is shown.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.pets;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Autopet panel: the {@code /autopet} rules and how many of the allowed slots they use.
 */
final class AutopetView {
    /**
     * Height in pixels of each rule row; it is both the step between rows and the unit of the
     * scroll content height, so 4 rules give 88 px.
     */
    private static final int ROW = 22;

    private static final int ON = 0xFF_55FF55;
    private static final int OFF = 0xFF_FF6B6B;

    private static final ItemStack RULE_ICON = new ItemStack(Items.REPEATER);

    private final PetsData data;
    private final PetsScroll scroll = new PetsScroll(ROW);

    AutopetView(PetsData data) { this.data = data; }

    /** Rules used out of the rule cap; the cap shown is never below the rule count. */
    String usage() {
        // For example, 3 rules with a `rulesLimit` of 0 reads "3 / 3" instead of "3 / 0".
        return data.rules.size() + " / " + Math.max(data.rulesLimit, data.rules.size());
    }

    void render(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        Font f = PvKit.font();
        PvKit.card(g, x, y, w, h);

        PvKit.label(g, "Autopet rules", x + 5, y + 5, true);
        if (data.hasAutopet) {
            PvKit.textRight(g, usage(), x + w - 5, y + 5, 0xFFE6EAF0);
        }

        // Stays null when nothing is hovered; a hovered row later in the loop replaces the header
        // tooltip.
        List<Component> tip = null;
        if (data.hasAutopet && PvKit.hovered(mx, my, x + 5, y + 4, w - 10, 10)) {
            tip = List.of(
                    Component.literal("Autopet rules " + usage()).withStyle(ChatFormatting.WHITE),
                    Component.literal(
                            data.rules.stream().filter(r -> !r.disabled()).count() + " on, "
                                    + data.rules.stream().filter(PetsData.Rule::disabled).count()
                                    + " off").withStyle(ChatFormatting.GRAY));
        }

        // The list starts 17 px below the card top and ends 2 px above its bottom.
        int list = y + 17;
        int listH = h - 19;
        // Width the row text is fitted into; the name, the state and the detail widths are all cut
        // from it.
        int textW = w - 10 - 5;

        // The returned offset moves every row upward by that many pixels.
        int offset = scroll.update(x + 1, list, w - 2, listH, data.rules.size() * ROW);
        // The scissor clips rows that are scrolled partly past the list edges.
        g.enableScissor(x + 1, list, x + w - 1, list + listH);
        if (data.rules.isEmpty()) {
            PvKit.text(g, PvKit.fit(data.hasAutopet
                                    ? "No autopet rules set" : "No autopet data on this profile",
                            textW), x + 5, list + 2, 0xFFA3ACB9);
        }
        int row = list - offset;
        for (PetsData.Rule rule : data.rules) {
            // Draws only rows that overlap the visible band: with list = 100 and ROW = 22, a row
            // at 78 ends at 100 and is skipped, while a row at 80 is drawn.
            if (row + ROW > list && row < list + listH) {
                // The hover also needs `scroll.inView`, not only the row box.
                boolean hot = scroll.inView(mx, my)
                        && PvKit.hovered(mx, my, x + 3, row, textW + 4, ROW);
                if (hot) {
                    g.fill(x + 3, row, x + 5 + textW, row + ROW - 1, 0x24_FFFFFF);
                }

                // A rule with no pet falls back to the repeater icon.
                PvKit.iconWell(g, rule.pet() != null ? rule.pet().icon() : RULE_ICON, x + 4, row + 1, 16);
                String state = rule.disabled() ? "Off" : "On";
                // A disabled rule is grey whatever its pet; an enabled rule without a pet uses the
                // fixed fallback colour.
                int nameCol = rule.disabled() ? 0xFFA3ACB9
                        : rule.pet() != null ? rule.pet().nameColor() : 0xFFFFC857;
                // Leaves 26 px for the icon, plus the width of "On"/"Off" and a 6 px gap, so the
                // name never runs into the state.
                PvKit.text(g, PvKit.fit(name(rule), textW - 26 - f.width(state) - 6), x + 27, row + 2, nameCol);
                PvKit.textRight(g, state, x + 5 + textW, row + 2, rule.disabled() ? OFF : ON);

                g.text(f, PvKit.fit(detail(rule), textW - 23), x + 27, row + 12, 0xFFA3ACB9, false);

                if (hot) {
                    tip = tooltip(rule);
                }
            }
            row += ROW;
        }
        g.disableScissor();
        scroll.drawBar(g);

        // Drawn after the scissor is off so the tooltip is not clipped to the list.
        if (tip != null) {
            PvKit.tooltip(g, tip, mx, my);
        }
    }

    /**
     * Prefers the rule's own pet name, then the linked pet's name, then "Unknown pet".
     */
    private static String name(PetsData.Rule rule) {
        if (!rule.petName().isEmpty()) {
            return rule.petName();
        }
        return rule.pet() != null ? rule.pet().name : "Unknown pet";
    }

    /**
     * Joins the parts with " · ": trigger "T", empty detail and 2 exceptions give "T · 2
     * exceptions".
     */
    private static String detail(PetsData.Rule rule) {
        StringBuilder s = new StringBuilder(rule.trigger());
        if (!rule.detail().isEmpty()) {
            s.append(" · ").append(rule.detail());
        }
        if (rule.exceptions() > 0) {
            s.append(" · ").append(rule.exceptions()).append(rule.exceptions() == 1 ? " exception" : " exceptions");
        }
        return s.toString();
    }

    private static List<Component> tooltip(PetsData.Rule rule) {
        List<Component> out = new ArrayList<>();
        // The alpha byte is masked off, leaving the 24-bit RGB value for `withColor`.
        out.add(Component.literal(name(rule)).withColor((rule.pet() != null ? rule.pet().nameColor() : 0xFFFFC857) & 0xFFFFFF));
        if (rule.pet() != null) {
            out.add(Component.literal("Lvl " + rule.pet().level + " " + rule.pet().rarity).withStyle(ChatFormatting.GRAY));
        }
        out.add(Component.literal("When: " + rule.trigger()).withStyle(ChatFormatting.YELLOW));
        if (!rule.detail().isEmpty()) {
            out.add(Component.literal(rule.detail()).withStyle(ChatFormatting.GRAY));
        }
        if (rule.exceptions() > 0) {
            out.add(Component.literal(rule.exceptions() + (rule.exceptions() == 1 ? " exception" : " exceptions"))
                    .withStyle(ChatFormatting.GRAY));
        }
        out.add(rule.disabled() ? Component.literal("Off").withStyle(ChatFormatting.RED)
                : Component.literal("On").withStyle(ChatFormatting.GREEN));
        return out;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        return scroll.wheel(mx, my, delta);
    }

    boolean keyPressed(int key) {
        return scroll.key(key);
    }

    /**
     * Returns one usage line followed by one "name · detail · On/Off" line per rule.
     */
    List<String> textsForTesting() {
        List<String> out = new ArrayList<>();
        out.add("Autopet " + usage());
        for (PetsData.Rule rule : data.rules) {
            out.add(name(rule) + " · " + detail(rule) + " · " + (rule.disabled() ? "Off" : "On"));
        }
        return out;
    }
}
