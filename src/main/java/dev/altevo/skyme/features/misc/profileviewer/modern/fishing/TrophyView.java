/*
 * Draws a trophy fish or trophy frog panel in three stacked parts: a header card with catch totals
 * and per-tier completion, a four-slot rank strip (fish only), and a scrolling grid with one cell
 * per catalog entry. Each call to render gets the cached, sorted rows from rows(), then draws
 * header, armor and grid in that order. Each part returns a tooltip only when hovered, and the
 * first non-null one is drawn last so it sits on top. The FishingScroll instance is shared by grid
 * drawing and by wheel and key input.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.fishing;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Trophy fish / frog content: Odger ranks with live progress, a catalog grid that scrolls as a
 * unit, and per-tier counts where Hypixel actually sends them (frogs only report tiers reached).
 */
final class TrophyView {

    private static final int HEADER = 27;
    private static final int ARMOR = 24;
    private static final int CELL_W = 104;
    private static final int CELL_H = 22;
    private static final int GAP = 3;
    /**
     * Vertical step between grid rows, 22 + 3 = 25, also handed to the FishingScroll constructor.
     */
    private static final int CELL_PITCH = CELL_H + 3;
    private static final int WELL = 0xFF181C23;
    private static final int PIP_OFF = 0xFF3A404A;
    /**
     * Same base as WELL but with alpha 0x99, so it half-covers the icon of entries with no
     * catches.
     */
    private static final int DIM = 0x99181C23;

    /**
     * Opaque fill behind each helmet icon in the rank strip.
     */
    static final int LIGHT_WELL = 0xFF4A5466;

    private final FishingData data;
    private final boolean frogs;
    private final FishingScroll scroll = new FishingScroll(CELL_PITCH);
    /**
     * Cache filled by rows(); builtFrom holds the key it was built from, and -1 marks that nothing
     * has been built yet.
     */
    private List<Row> rows = List.of();
    private int builtFrom = -1;
    /**
     * counts holds one value per tier index 0..3. best is the highest tier index with a positive
     * count, or -1 if none. found is how many of the four tiers are positive.
     */
    private record Row(TrophyCatalog.Def def, long[] counts, long total, int best, int found) {
    }
    TrophyView(FishingData data, boolean frogs) {
        this.data = data;
        this.frogs = frogs;
    }
    /**
     * Frogs count as present if exact counts exist, any task is completed, or the fished total is
     * non-negative; fish depend only on hasTrophy.
     */
    boolean hasData() {
        return frogs ? data.frogCountsExact || !data.completedTasks.isEmpty() || data.trophyFrogFished >= 0
                : data.hasTrophy;
    }
    String missing() {
        return frogs ? "No trophy frog data on this profile"
                : "No trophy fish data – the player's API settings may be off";
    }
    /**
     * Rebuilds only when the key changes: the id-list hash mixed with the NeuItemStacks
     * generation. Changes to fields of data alone leave the key unchanged, so earlier rows are
     * reused.
     */
    private List<Row> rows() {
        List<String> ids = frogs ? TrophyCatalog.frogIds() : TrophyCatalog.fishIds();
        int key = ids.hashCode() * 31 + NeuItemStacks.generation();
        if (key != builtFrom) {
            builtFrom = key;
            var built = new ArrayList<Row>();
            for (String id : ids) {
                TrophyCatalog.Def def = TrophyCatalog.def(id, frogs);
                long[] counts = data.tierCounts(def.key(), frogs);
                long total = 0;
                int best = -1;
                int found = 0;
                // Reads indices 0..3, so tierCounts must return at least four entries.
                for (int tier = 0; tier < 4; tier++) {
                    total += counts[tier];
                    if (counts[tier] > 0) {
                        best = tier;
                        found++;
                    }
                }
                // For fish, the total becomes the larger of the tier sum and the trophyCounts
                // entry; for example, tiers summing to 10 with a recorded 12 gives 12.
                if (!frogs) {
                    total = Math.max(total, data.trophyCounts.getOrDefault(def.key(), 0L));
                }
                built.add(new Row(def, counts, total, best, found));
            }
            // Order: higher best tier first, then more tiers found, then the larger total, then
            // name ascending. Entries with best -1 end up after every caught one.
            built.sort(Comparator.comparingInt(Row::best).reversed()
                    .thenComparing(Comparator.comparingInt(Row::found).reversed())
                    .thenComparing(Comparator.comparingLong(Row::total).reversed())
                    .thenComparing(row -> row.def().name()));
            rows = List.copyOf(built);
        }
        return rows;
    }
    void render(GuiGraphicsExtractor gg, int mx, int my, int x, int y, int width, int height) {
        List<Row> list = rows();
        List<Component> tip = header(gg, list, mx, my, x, y, width);
        // The grid starts 3 px below the 27 px header, at y + 30; for fish, the 24 px strip plus 3
        // px pushes it to y + 57.
        int gridTop = y + HEADER + 3;
        if (!frogs) {
            List<Component> armorTip = armor(gg, list, mx, my, x, gridTop, width);
            if (tip == null) {
                tip = armorTip;
            }
            gridTop += ARMOR + 3;
        }
        // The grid gets whatever height is left below gridTop inside the panel.
        List<Component> gridTip = grid(gg, list, mx, my, x, gridTop, width, y + height - gridTop);
        if (tip == null) {
            tip = gridTip;
        }
        if (tip != null) {
            PvKit.tooltip(gg, tip, mx, my);
        }
    }
    private @Nullable List<Component> header(GuiGraphicsExtractor gg, List<Row> list, int mx, int my,
            int x, int y, int width) {
        Font font = PvKit.font();
        PvKit.card(gg, x, y, width, HEADER);
        PvKit.iconWell(gg, frogs ? TrophyCatalog.icon("COMMON_FROG", 0, true)
                : TrophyCatalog.icon("GOLDEN_FISH", 3, false), x + 4, y + 4, 16);
        int textX = x + 28;
        int endX = x + width - 5;
        // A negative total means unknown and is shown as a dash.
        long caught = frogs ? data.trophyFrogFished : data.trophyTotal;
        String title = frogs ? "Trophy Frogs" : "Trophy Fish";
        PvKit.text(gg, title, textX, y + 5, 0xFFE6EAF0);
        // Frogs show completed tiers out of entries × 4, e.g. 10 frogs gives "/ 40 tiers"; fish
        // index RANKS by trophyRank, which must stay within 0..4.
        String right = frogs ? completedTiers(list) + " / " + list.size() * 4 + " tiers"
                : "Rank: " + RANKS[data.trophyRank];
        // A fish rank above 0 takes the colour of tier rank − 1, e.g. rank 2 uses TIER_FORMATS[1].
        PvKit.textRight(gg, right, endX, y + 5, frogs ? 0xFFA3ACB9
                : data.trophyRank > 0 ? textColor(TrophyCatalog.TIER_FORMATS[data.trophyRank - 1]) : 0xFFA3ACB9);
        int leftEnd = textX + font.width(title);
        // The caught count fills the space between the title's end and the right label, leaving 6
        // px before the label.
        gg.text(font, PvKit.fit(" · " + (caught >= 0 ? PvKit.full(caught) + " caught" : "– caught"),
                endX - font.width(right) - 6 - leftEnd), leftEnd, y + 5, 0xFFA3ACB9, false);
        // Tier completion labels: how many fish have at least one catch recorded at that tier.
        int line2 = y + 16;
        String[] labels = new String[4];
        int total = 0;
        // Measures the full labels first; if their width plus 6 px spacing each exceeds the row,
        // only the first letter of each tier name is drawn.
        for (int tier = 3; tier >= 0; tier--) {
            int t = tier;
            long count = list.stream().filter(row -> row.counts()[t] > 0).count();
            labels[tier] = count + "/" + list.size();
            total += font.width(TrophyCatalog.TIER_NAMES[tier] + " " + labels[tier]) + 6;
        }
        boolean compact = total > endX - textX;
        int cursor = textX;
        for (int tier = 3; tier >= 0; tier--) {
            String label = (compact ? TrophyCatalog.TIER_NAMES[tier].substring(0, 1) : TrophyCatalog.TIER_NAMES[tier]) + " " + labels[tier];
            gg.text(font, label, cursor, line2, textColor(TrophyCatalog.TIER_FORMATS[tier]), true);
            cursor += font.width(label) + 6;
        }
        // The last catch is shown for fish only, when parsing yields an entry and more than 40 px
        // remain after the tier labels. A negative tier value drops the tier name.
        Map.Entry<String, Integer> last = frogs ? null : TrophyCatalog.parseLastCaught(data.lastCaught);
        if (last != null && endX - cursor > 40) {
            String lastMsg = PvKit.fit("Last: " + TrophyCatalog.def(last.getKey(), false).name()
                    + (last.getValue() >= 0 ? " " + TrophyCatalog.TIER_NAMES[last.getValue()] : ""), endX - cursor);
            gg.text(font, lastMsg, endX - font.width(lastMsg), line2, 0xFFA3ACB9, false);
        }
        // The header is always drawn; the tooltip list is built only while the mouse is over the
        // header card.
        if (!PvKit.hovered(mx, my, x, y, width, HEADER)) {
            return null;
        }
        var tip = new ArrayList<Component>();
        tip.add(Component.literal(title).withStyle(ChatFormatting.GOLD));
        tip.add(pair(frogs ? "Trophy frogs fished " : "Total caught ",
                caught >= 0 ? PvKit.full(caught) : "–"));
        for (int tier = 3; tier >= 0; tier--) {
            int t = tier;
            long count = list.stream().filter(row -> row.counts()[t] > 0).count();
            // The catch sum is left out for frogs without exact counts, since their per-tier
            // values then only mark completion.
            long catches = list.stream().mapToLong(row -> row.counts()[t]).sum();
            tip.add(Component.literal(TrophyCatalog.TIER_NAMES[tier] + " ").withStyle(TrophyCatalog.TIER_FORMATS[tier])
                    .append(Component.literal(count + "/" + list.size() + (frogs ? " frogs" : " fish")).withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(frogs && !data.frogCountsExact ? "" : " · " + PvKit.full(catches) + " caught")
                            .withStyle(ChatFormatting.GRAY)));
        }
        if (!frogs) {
            if (last != null) {
                TrophyCatalog.Def def = TrophyCatalog.def(last.getKey(), false);
                tip.add(Component.literal("Last catch ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(def.name()).withStyle(def.color()))
                        .append(last.getValue() >= 0
                                ? Component.literal(" " + TrophyCatalog.TIER_NAMES[last.getValue()]).withStyle(TrophyCatalog.TIER_FORMATS[last.getValue()])
                                : Component.empty()));
            } else {
                tip.add(Component.literal("Never caught a trophy fish").withStyle(ChatFormatting.RED));
            }
            // A rank above 0 also names the tier of the claimed reward, again using rank − 1.
            tip.add(pair("Odger's rank ", RANKS[data.trophyRank]
                    + (data.trophyRank > 0 ? " (" + TrophyCatalog.TIER_NAMES[data.trophyRank - 1] + " reward claimed)" : "")));
        } else {
            tip.add(pair("Tiers completed ", completedTiers(list) + " / " + list.size() * 4));
            if (!data.frogCountsExact) {
                tip.add(Component.literal("Hypixel doesn't send counts per tier for frogs:").withStyle(ChatFormatting.DARK_GRAY));
                tip.add(Component.literal("only which tiers are done").withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        return tip;
    }
    /**
     * Sums found over all rows, so the result ranges from 0 to entries × 4.
     */
    private static int completedTiers(List<Row> list) {
        int done = 0;
        for (Row row : list) {
            done += row.found();
        }
        return done;
    }
    /**
     * Four equal slots of (width − 4) / 4 px. Slot rank counts entries whose best tier is at least
     * rank. Rank 0 needs min(15, entries); higher ranks need every entry. For example, with 18
     * fish and 16 caught at any tier, slot 0 shows 15/15.
     */
    private @Nullable List<Component> armor(GuiGraphicsExtractor gg, List<Row> list, int mx, int my, int x, int y, int width) {
        Font font = PvKit.font();
        PvKit.card(gg, x, y, width, ARMOR);
        int slotW = (width - 4) / 4;
        List<Component> tip = null;
        for (int rank = 0; rank < 4; rank++) {
            int r = rank;
            int sx = x + 2 + rank * slotW;
            long qualified = list.stream().filter(row -> row.best() >= r).count();
            int required = rank == 0 ? Math.min(15, list.size()) : list.size();
            boolean ok = qualified >= required;
            // Claimed comes from the stored rank, independent of the counts, so it can be true
            // while the requirement is unmet.
            boolean claimed = data.trophyRank > rank;
            ItemStack armorItem = TrophyCatalog.repoItem(HELMETS[rank][1], new ItemStack(Items.LEATHER_HELMET));
            SkyMeUi.roundedFill(gg, sx + 1, y + 3, 18, 18, LIGHT_WELL);
            PvKit.icon(gg, armorItem, sx + 2, y + 4, 16);
            int textX = sx + 21;
            int textW = slotW - 23;
            gg.text(font, PvKit.fit(HELMETS[rank][0], textW), textX, y + 3,
                    textColor(TrophyCatalog.TIER_FORMATS[rank]), true);
            // The shown count is capped at required. The check mark appears only when the slot is
            // both claimed and met. Colour is GOOD for claimed and met, yellow for met but
            // unclaimed, grey otherwise.
            gg.text(font, PvKit.fit(Math.min(qualified, required) + "/" + required + (claimed && ok ? " ✔" : ""), textW),
                    textX, y + 13, ok ? (claimed ? SkyMeUi.GOOD : 0xFFFFC857) : 0xFFA3ACB9, false);
            if (PvKit.hovered(mx, my, sx, y, slotW, ARMOR)) {
                tip = new ArrayList<>();
                tip.add(Component.literal(HELMETS[rank][0] + " Trophy Hunter").withStyle(TrophyCatalog.TIER_FORMATS[rank]));
                tip.add(pair("Fish at " + TrophyCatalog.TIER_NAMES[rank] + " or better ",
                        Math.min(qualified, required) + " / " + required));
                tip.add(Component.literal(claimed ? "Odger's reward claimed" : ok ? "Ready to claim at Odger" : "Not reached yet")
                        .withStyle(claimed ? ChatFormatting.GREEN : ok ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
                // Covers the case where the stored rank is ahead of what the per-tier counts
                // support.
                if (claimed && !ok) {
                    tip.add(Component.literal("Hypixel's fish counts are behind the claimed rank").withStyle(ChatFormatting.GRAY));
                }
                tip.add(Component.literal(rank == 0 ? "Needs 15 different fish at Bronze or better"
                        : "Needs every fish at " + TrophyCatalog.TIER_NAMES[rank] + " or better").withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        return tip;
    }
    private @Nullable List<Component> grid(GuiGraphicsExtractor gg, List<Row> list, int mx, int my,
            int x, int y, int width, int height) {
        Font font = PvKit.font();
        if (height < CELL_H) {
            return null;
        }
        // Columns that fit at 104 px plus a 3 px gap, with at least one; e.g. width 330 gives (330
        // − 5 + 3) / 107 = 3.
        int cols = Math.max(1, (width - 5 + GAP) / (CELL_W + GAP));
        // Ceiling division: 10 entries in 3 columns gives 4 grid rows.
        int rowCount = (list.size() + cols - 1) / cols;
        // Content height drops the trailing gap after the last row; the returned offset shifts
        // every row upward.
        int top = y - scroll.update(x, y, width, height, rowCount * CELL_PITCH - GAP);
        // Cells shrink by 5 px when scroll.scrollable() is true; e.g. width 330, 3 columns,
        // scrollable gives (330 − 5 − 6) / 3 = 106.
        int cellW = (width - (scroll.scrollable() ? 5 : 0) - (cols - 1) * GAP) / cols;
        // Cell hover only counts while scroll.inView accepts the mouse position.
        boolean target = scroll.inView(mx, my);
        List<Component> tip = null;
        // Clips cells that are partly scrolled out; the scissor is turned off before the bar is
        // drawn.
        gg.enableScissor(x, y, x + width, y + height);
        for (int index = 0; index < list.size(); index++) {
            int cx = x + (index % cols) * (cellW + GAP);
            int cy = top + (index / cols) * CELL_PITCH;
            // Skips cells lying fully above or below the visible band.
            if (cy + CELL_H < y || cy > y + height) {
                continue;
            }
            Row row = list.get(index);
            boolean hot = target && PvKit.hovered(mx, my, cx, cy, cellW, CELL_H);
            PvKit.card(gg, cx, cy, cellW, CELL_H, hot);
            SkyMeUi.roundedFill(gg, cx + 2, cy + 2, 18, 18, WELL);
            // Caught entries get an outline and icon in their best tier. Uncaught ones show the
            // tier-0 icon under the translucent DIM layer.
            if (row.best() >= 0) {
                int accent = TrophyCatalog.TIER_COLORS[row.best()];
                gg.outline(cx + 2, cy + 2, 18, 18, accent);
                PvKit.icon(gg, TrophyCatalog.icon(row.def().id(), row.best(), frogs), cx + 3, cy + 3, 16);
            } else {
                PvKit.icon(gg, TrophyCatalog.icon(row.def().id(), 0, frogs), cx + 3, cy + 3, 16);
                gg.fill(cx + 2, cy + 2, cx + 20, cy + 20, DIM);
            }
            int textX = cx + 23;
            int endX = cx + cellW - 3;
            // The count is drawn only when positive, and for frogs only when counts are exact.
            String count = row.total() > 0 && (!frogs || data.frogCountsExact) ? PvKit.compact(row.total()) : "";
            if (!count.isEmpty()) {
                PvKit.textRight(gg, count, endX, cy + 3, 0xFFE6EAF0);
            }
            // The name shrinks by the count's width plus 3 px when a count is drawn.
            int nameWidth = endX - textX - (count.isEmpty() ? 0 : font.width(count) + 3);
            int nameColor = row.best() >= 0 ? textColor(row.def().color()) : 0xFFA3ACB9;
            gg.text(font, PvKit.fit(row.def().name(), nameWidth), textX, cy + 3, nameColor, row.best() >= 0);
            // Four 7×4 pips spaced 9 px apart, one per tier, lit in tier colour when that tier has
            // a catch.
            for (int tier = 0; tier < 4; tier++) {
                SkyMeUi.roundedFill(gg, textX + tier * 9, cy + 14, 7, 4, row.counts()[tier] > 0 ? TrophyCatalog.TIER_COLORS[tier] : PIP_OFF);
            }
            if (hot) {
                tip = tooltip(row);
            }
        }
        gg.disableScissor();
        scroll.drawBar(gg);
        return tip;
    }
    private List<Component> tooltip(Row row) {
        var tip = new ArrayList<Component>();
        TrophyCatalog.Def def = row.def();
        tip.add(Component.literal(def.name()).withStyle(def.color())
                .append(row.best() >= 0 ? Component.literal(" " + TrophyCatalog.TIER_NAMES[row.best()].toUpperCase(Locale.ROOT))
                        .withStyle(TrophyCatalog.TIER_FORMATS[row.best()], ChatFormatting.BOLD) : Component.empty()));
        boolean counts = !frogs || data.frogCountsExact;
        for (int tier = 3; tier >= 0; tier--) {
            // Non-positive counts read "Undiscovered". Frogs without exact counts show "Caught"
            // instead of a number.
            String text = row.counts()[tier] <= 0 ? "Undiscovered" : counts ? PvKit.full(row.counts()[tier]) : "Caught";
            tip.add(Component.literal(TrophyCatalog.TIER_NAMES[tier] + ": ").withStyle(TrophyCatalog.TIER_FORMATS[tier])
                    .append(Component.literal(text).withStyle(row.counts()[tier] > 0 ? ChatFormatting.WHITE : ChatFormatting.DARK_GRAY)));
        }
        if (counts) {
            tip.add(pair("Total: ", PvKit.full(row.total())));
        }
        if (!def.hint().isEmpty()) {
            tip.add(Component.empty());
            tip.addAll(def.hint());
        }
        if (!counts) {
            tip.add(Component.literal("Only which tiers are done (no counts from Hypixel)").withStyle(ChatFormatting.DARK_GRAY));
        }
        return tip;
    }
    /**
     * Delegates wheel input to the shared scroll state and returns its result.
     */
    boolean mouseScrolled(double mx, double my, double amount) {
        return scroll.wheel(mx, my, amount);
    }
    boolean keyPressed(int key) {
        return scroll.key(key);
    }
    /**
     * Calls rows(), so it may rebuild the cache, and lists each entry's name, lowest-cased best
     * tier or "none", and total.
     */
    List<String> textsForTesting() {
        var out = new ArrayList<String>();
        out.add(frogs ? "Trophy Frogs"
                : "Trophy Fish " + (data.trophyTotal >= 0 ? PvKit.full(data.trophyTotal) : "–")
                + " caught, rank " + RANKS[data.trophyRank]);
        for (Row row : rows()) {
            out.add(row.def().name() + ": "
                    + (row.best() >= 0 ? TrophyCatalog.TIER_NAMES[row.best()].toLowerCase(Locale.ROOT) : "none")
                    + ", " + row.total());
        }
        return out;
    }
    /**
     * Reads the rows field directly rather than rows(), so it reflects the last build and is empty
     * before any render or textsForTesting call. It counts entries with a positive tier 3.
     */
    String summary() {
        List<Row> list = rows;
        long maxed = list.stream().filter(row -> row.counts()[3] > 0).count();
        long caught = frogs ? data.trophyFrogFished : data.trophyTotal;
        return (frogs ? "Trophy frogs " : "Trophy fish ")
                + (caught >= 0 ? PvKit.full(caught) : "–") + " · Diamond " + maxed + "/" + list.size();
    }
    /**
     * Indexed by rank: element 0 is the display name, element 1 the repo item id, with a leather
     * helmet as fallback.
     */
    private static final String[][] HELMETS = {
            {"Novice", "BRONZE_HUNTER_HELMET"}, {"Adept", "SILVER_HUNTER_HELMET"},
            {"Expert", "GOLD_HUNTER_HELMET"}, {"Master", "DIAMOND_HUNTER_HELMET"}};
    /**
     * Indexed by trophyRank, with 0 meaning no rank.
     */
    private static final String[] RANKS = {"None", "Novice", "Adept", "Expert", "Master"};
    /**
     * RGB values in ChatFormatting declaration order for its sixteen colour constants.
     */
    private static final int[] CODE_COLORS = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    /**
     * Adds opaque alpha to the matching colour; ordinals past the colour constants fall back to
     * 0xFFE6EAF0.
     */
    static int textColor(ChatFormatting f) {
        return f.ordinal() < CODE_COLORS.length ? 0xFF000000 | CODE_COLORS[f.ordinal()] : 0xFFE6EAF0;
    }
    /**
     * Grey key followed by a white value, used for tooltip lines.
     */
    static Component pair(String key, String value) {
        return Component.literal(key).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }
}
