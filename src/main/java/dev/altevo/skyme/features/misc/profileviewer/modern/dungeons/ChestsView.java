/*
 * Builds a two-pane profile-viewer page from a ChestHistory. The constructor tallies, once, the
 * opened chests by type, the total rerolls, and the drop counts (essence and books left out,
 * sorted by count). Each render splits the width into a summary pane and a run list, each with its
 * own ScrollArea and scissor region. Hovered rows return tooltips, and the run list's tooltip wins
 * if both exist. mouseScrolled uses splitX, which only render sets, so scroll routing reflects the
 * last drawn layout; span and ago turn millisecond differences into short labels.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.dungeons;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Croesus: the runs Hypixel still lists, with a summary of the chests opened from them and their drops.
 */
public final class ChestsView {

    /** Chest types, strongest first; others follow in the order first seen. */
    private static final String[] TYPES = {"bedrock", "obsidian", "emerald", "diamond", "gold", "wood", "paid", "free"};

    /**
     * Pixel height of every row; it is also used in the sumH and runsH content heights, so
     * changing it changes scroll extents as well as spacing.
     */
    private static final int ROW = 11;
    private static final int GAP = 4;
    private static final int MASTER = 0xFFFF6B78;
    private static final int NORMAL = 0xFF5BE38A;
    private static final int KUUDRA = 0xFFFFAA00;
    private static final int ESSENCE = 0xFFFF55FF;
    private static final int ROW_HOVER = 0x18FFFFFF;
    private static final int OFF = -10_000;        // off screen, a ScrollArea hit test fails

    private final ChestHistory history;
    /**
     * Keys are lowercased so they match the lowercase TYPES entries; insertion order lets unknown
     * types follow in first-seen order.
     */
    private final Map<String, Integer> openedByType = new LinkedHashMap<>();
    /**
     * Immutable and sorted by count, highest first. List.sort is stable, so equal counts keep
     * their first-seen order.
     */
    private final List<Map.Entry<String, Integer>> drops;
    private final int opened;
    private final int rerolls;
    private final ScrollArea left = new ScrollArea();
    private final ScrollArea right = new ScrollArea();
    /**
     * Written on each render as the middle of the gap between panes, and read by mouseScrolled; it
     * stays 0 until the first render.
     */
    private int splitX;

    public ChestsView(ChestHistory history) {
        this.history = history;
        int opened = 0;
        int rerolls = 0;
        Map<String, Integer> drops = new LinkedHashMap<>();
        // Only the opened chest of a run adds to opened, openedByType and drops, while rerolls add
        // up over every chest in every run, opened or not.
        for (ChestHistory.Run run : history.runs()) {
            if (run.opened() != null) {
                opened++;
                openedByType.merge(run.opened().type().toLowerCase(Locale.ROOT), 1, Integer::sum);
                for (String reward : run.opened().rewards()) {
                    // Skipping essence and books here keeps them out of the Drops section and out
                    // of the summary height in render.
                    if (ChestHistory.isEssence(reward) || ChestHistory.isBook(reward)) {
                        continue;
                    }
                    drops.merge(reward, 1, Integer::sum);
                }
            }
            for (ChestHistory.Chest chest : run.chests()) {
                rerolls += chest.rerolls();
            }
        }
        this.opened = opened;
        this.rerolls = rerolls;
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(drops.entrySet());
        // Counts are positive ints built from merges of 1, so subtracting them cannot overflow.
        sorted.sort((a, b) -> b.getValue() - a.getValue());
        this.drops = List.copyOf(sorted);
    }

    /** Runs you can still open. */
    private int claimable(long now) {
        // Evaluated per call against now, because whether a run is expired changes with time and
        // is not cached.
        int count = 0;
        for (ChestHistory.Run run : history.runs()) {
            if (run.opened() == null && !run.expired(now)) {
                count++;
            }
        }
        return count;
    }

    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int x, int y, int w, int h) {
        // A missing history and a present but empty one get different messages; both skip the
        // panes entirely.
        if (!history.present() || history.runs().isEmpty()) {
            PvKit.card(graphics, x, y, w, h);
            PvKit.icon(graphics, PvSkulls.CROESUS, x + w / 2 - 8, y + h / 2 - 26, 16);
            String message = history.present()
                    ? "No recent runs on Croesus"
                    : "No Croesus history in the data (no recent runs, or Hypixel didn't send it)";
            // The message wraps to the card width minus 16 px, and the lines start 4 px above the
            // vertical centre at 10 px apart.
            List<FormattedCharSequence> wrapped = PvKit.font().split(Component.literal(message), w - 16);
            int ty = y + h / 2 - 4;
            for (FormattedCharSequence line : wrapped) {
                graphics.text(PvKit.font(), line, x + (w - PvKit.font().width(line)) / 2, ty, 0xFFA3ACB9, true);
                ty += 10;
            }
            return;
        }
        long now = System.currentTimeMillis();
        // The left pane takes 38% of the width, kept within 108..140 px. For example, w=300 gives
        // 114, and w=500 gives 190 clamped to 140, leaving rightW=500-140-4=356.
        int leftW = Math.clamp(w * 38 / 100, 108, 140);
        int rightW = w - leftW - GAP;
        splitX = x + leftW + GAP - 2;

        List<Component> tooltip = null;
        // Header 15 px, five stat rows, an optional heading plus one row per chest type, an
        // optional heading plus one row per drop, then 3 px padding. For example, 2 types and 3
        // drops give 15+(5+3+4)*11+3=150.
        int sumH = 15 + (4 + 1 + (openedByType.isEmpty() ? 0 : 1 + openedByType.size())
                + (drops.isEmpty() ? 0 : 1 + drops.size())) * ROW + 3;
        // The value from update is subtracted from y, shifting the content up by that many pixels
        // before the scissor clips it.
        int sOff = y - left.update(x, y, leftW, h, sumH);
        // Five pixels are kept free for the scroll bar only when the content overflows.
        int sInner = left.scrollable() ? leftW - 5 : leftW;
        // Outside this pane the mouse is passed as OFF, so rows scrolled under the other pane or
        // hidden by the scissor cannot report a hover.
        boolean sHot = left.inView(mouseX, mouseY);
        graphics.enableScissor(x, y, x + leftW, y + h);
        {
            List<Component> t = drawSummary(graphics, sHot ? mouseX : OFF, sHot ? mouseY : OFF,
                    x, sOff, sInner, Math.max(sumH, h), now);
            if (t != null) {
                tooltip = t;
            }
        }
        graphics.disableScissor();
        left.drawBar(graphics);

        // Header, one row per run, then padding; every run is counted even though drawRuns culls
        // rows off screen.
        int runsH = 15 + history.runs().size() * ROW + 3;
        int rOff = y - right.update(x + leftW + GAP, y, rightW, h, runsH);
        int rInner = right.scrollable() ? rightW - 5 : rightW;
        boolean rHot = right.inView(mouseX, mouseY);
        graphics.enableScissor(x + leftW + GAP, y, x + leftW + GAP + rightW, y + h);
        {
            List<Component> t = drawRuns(graphics, rHot ? mouseX : OFF, rHot ? mouseY : OFF,
                    x + leftW + GAP, rOff, rInner, Math.max(runsH, h), now, y, y + h);
            if (t != null) {
                tooltip = t;
            }
        }
        graphics.disableScissor();
        right.drawBar(graphics);
        // Drawn after both scissors are disabled, so the tooltip is not clipped to either pane.
        if (tooltip != null) {
            PvKit.tooltip(graphics, tooltip, mouseX, mouseY);
        }
    }

    /** {@code null} if no row under the cursor. */
    private @Nullable List<Component> drawSummary(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                      int x, int y, int w, int h, long now) {
        PvKit.card(graphics, x, y, w, h);
        int px = x + 4;
        int inner = w - 8;
        PvKit.label(graphics, PvKit.fit("Croesus history", inner), px, y + 4, true);

        int rowY = y + 16;
        List<Component> tooltip = null;
        List<ChestHistory.Run> runs = history.runs();
        int claimable = claimable(now);
        // statRow reports a hover; a later hovered row replaces any earlier tooltip.
        if (PvKit.statRow(graphics, PvSkulls.CROESUS, "Runs", PvKit.full(runs.size()), 0xFFE6EAF0, px,
                rowY, inner, mouseX, mouseY)) {
            tooltip = List.of(Component.literal("Runs Hypixel still lists").withStyle(ChatFormatting.GOLD),
                    Component.literal("Dungeon and Kuudra runs, newest first").withStyle(ChatFormatting.GRAY));
        }
        rowY += ROW;
        if (PvKit.statRow(graphics, PvIcons.CHEST, "Opened", PvKit.full(opened), 0xFFE6EAF0, px, rowY,
                inner, mouseX, mouseY)) {
            tooltip = List.of(Component.literal("Runs with a chest opened").withStyle(ChatFormatting.GOLD));
        }
        rowY += ROW;
        if (PvKit.statRow(graphics, new ItemStack(Items.CLOCK), "Claimable", PvKit.full(claimable),
                claimable > 0 ? NORMAL : 0xFFA3ACB9, px, rowY, inner, mouseX, mouseY)) {
            tooltip = List.of(Component.literal("Claimable at Croesus").withStyle(ChatFormatting.GOLD),
                    Component.literal("Not opened and less than 72 hours old").withStyle(ChatFormatting.GRAY));
        }
        rowY += ROW;
        if (PvKit.statRow(graphics, PvIcons.FEATHER, "Rerolls", PvKit.full(rerolls), 0xFFE6EAF0, px, rowY,
                inner, mouseX, mouseY)) {
            tooltip = List.of(Component.literal("Chest rerolls (Kismet Feathers)").withStyle(ChatFormatting.GOLD));
        }
        rowY += ROW;
        // runs is non-empty here because render returns early otherwise; a completed time of 0 or
        // less shows a dash instead of an age.
        long oldest = runs.getLast().completed();
        if (PvKit.statRow(graphics, new ItemStack(Items.COBWEB), "Oldest",
                oldest > 0 ? ago(now - oldest) : "–", 0xFFA3ACB9, px, rowY, inner, mouseX, mouseY)) {
            tooltip = List.of(Component.literal("Oldest listed run").withStyle(ChatFormatting.GOLD));
        }
        rowY += ROW;

        if (!openedByType.isEmpty()) {
            PvKit.label(graphics, PvKit.fit("Opened chests", inner), px, rowY + 1, true);
            rowY += ROW;
            // Known types come first in TYPES order, then the loop below draws the remaining keys,
            // skipping those already drawn.
            for (String type : TYPES) {
                Integer count = openedByType.get(type);
                if (count != null) {
                    PvKit.icon(graphics, ChestHistory.typeIcon(type), px, rowY, 9);
                    // The paid and free types get a "Kuudra" prefix on their label.
                    PvKit.text(graphics, PvKit.fit(type.equals("paid") || type.equals("free")
                            ? "Kuudra " + ChestHistory.typeLabel(type) : ChestHistory.typeLabel(type), inner - 40),
                            px + 12, rowY + 1, ChestHistory.typeColor(type));
                    PvKit.textRight(graphics, PvKit.full(count), px + inner, rowY + 1, 0xFFE6EAF0);
                    rowY += ROW;
                }
            }
            for (Map.Entry<String, Integer> entry : openedByType.entrySet()) {
                if (List.of(TYPES).contains(entry.getKey())) {
                    continue;
                }
                PvKit.icon(graphics, ChestHistory.typeIcon(entry.getKey()), px, rowY, 9);
                PvKit.text(graphics, PvKit.fit(ChestHistory.typeLabel(entry.getKey()), inner - 40), px + 12,
                        rowY + 1, 0xFFE6EAF0);
                PvKit.textRight(graphics, PvKit.full(entry.getValue()), px + inner, rowY + 1, 0xFFE6EAF0);
                rowY += ROW;
            }
        }

        if (!drops.isEmpty()) {
            PvKit.label(graphics, PvKit.fit("Drops", inner), px, rowY + 1, true);
            rowY += ROW;
            for (Map.Entry<String, Integer> entry : drops) {
                ChestHistory.Reward reward = history.reward(entry.getKey());
                // The same string is shown at the right edge and reused in the tooltip.
                String count = entry.getValue() + "x";
                PvKit.icon(graphics, reward.icon(), px, rowY, 9);
                // The name width is what remains after the 12 px icon offset plus 2 px, the
                // count's width and a 3 px gap.
                int nameW = inner - 14 - PvKit.font().width(count) - 3;
                PvKit.text(graphics, PvKit.fit(reward.name(), nameW), px + 12, rowY + 1, ChestHistory.tierColor(reward.tier()));
                PvKit.textRight(graphics, count, px + inner, rowY + 1, 0xFFE6EAF0);
                if (PvKit.hovered(mouseX, mouseY, px, rowY, inner, ROW)) {
                    tooltip = List.of(Component.literal(reward.name()).withStyle(style -> style.withColor(ChestHistory.tierColor(reward.tier()))),
                            stat("From opened chests: ", count, ChatFormatting.WHITE),
                            Component.literal("Essence and books not counted").withStyle(ChatFormatting.DARK_GRAY));
                }
                rowY += ROW;
            }
        }
        return tooltip;
    }

    /** {@code top..bottom} is the viewport, used to cull the rows off screen. */
    private @Nullable List<Component> drawRuns(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                   int x, int y, int w, int h, long now, int top, int bottom) {
        Font font = PvKit.font();
        PvKit.card(graphics, x, y, w, h);
        int px = x + 4;
        int edge = x + w - 4;
        PvKit.label(graphics, "Recent runs", px, y + 4, true);
        String hint = "newest first";
        // The hint is drawn only if the header text, the hint and 12 px of spacing fit inside the
        // card width.
        if (font.width("RECENT RUNS") + font.width(hint) + 12 < w) {
            graphics.text(font, hint, edge - font.width(hint), y + 4, 0xFFA3ACB9, false);
        }

        // Column widths come from the widths of sample strings: floor name, time, then the chest
        // label before the loot.
        int floorW = 12 + font.width("Infernal") + 4;
        int timeW = font.width("00h 00m") + 6;
        int chestX = px + floorW + timeW;
        int lootGap = font.width("Obsidian") + 5;

        List<Component> tooltip = null;
        int rowY = y + 16;
        for (ChestHistory.Run run : history.runs()) {
            // Culled rows still advance rowY, so rows that are drawn keep the same positions they
            // would have if nothing were skipped.
            if (rowY + ROW < top || rowY > bottom) { // off the viewport, not drawn
                rowY += ROW;
                continue;
            }
            boolean hot = PvKit.hovered(mouseX, mouseY, x + 2, rowY - 1, w - 4, ROW);
            if (hot) {
                graphics.fill(x + 2, rowY - 1, x + w - 2, rowY - 1 + ROW, ROW_HOVER);
            }
            // Run tiers above 7 use the tier-7 boss icon.
            PvKit.icon(graphics, run.kuudra() ? PvSkulls.KUUDRA : PvSkulls.floorBoss(Math.min(7, run.tier())), px, rowY, 9);
            // For Kuudra runs the first six characters are dropped and the rest trimmed, e.g.
            // "Kuudra Hot" becomes "Hot"; a bare "Kuudra" trims to empty and is restored below.
            String name = run.kuudra() ? run.floor().substring("Kuudra".length()).trim() : run.floor();
            if (name.isEmpty()) {
                name = "Kuudra";
            }
            PvKit.text(graphics, PvKit.fit(name, floorW - 14), px + 12, rowY + 1,
                    run.kuudra() ? KUUDRA : run.master() ? MASTER : NORMAL);

            // A live run shows its time left until expiry in green; an expired one shows how long
            // ago it was completed.
            boolean live = run.completed() > 0 && !run.expired(now);
            graphics.text(font, PvKit.fit(run.completed() <= 0 ? "–"
                            : live ? span(run.expires() - now)
                            : ago(now - run.completed()), timeW - 4),
                    px + floorW, rowY + 1, live ? NORMAL : 0xFFA3ACB9, false);

            ChestHistory.Chest chest = run.opened();
            // The chest column is skipped when it would start less than 10 px before the right
            // edge.
            if (chestX < edge - 10) {
                if (chest == null) {
                    graphics.text(font, PvKit.fit(live ? "Not opened" : "Unopened", edge - chestX), chestX, rowY + 1,
                            live ? 0xFFFFC857 : 0xFFA3ACB9, false);
                } else {
                    PvKit.text(graphics, PvKit.fit(ChestHistory.typeLabel(chest.type()), edge - chestX),
                            chestX, rowY + 1, ChestHistory.typeColor(chest.type()));
                    drawLoot(graphics, chest, chestX + lootGap, rowY + 1, edge - chestX - lootGap);
                }
            }
            if (hot) {
                tooltip = runTooltip(run, now);
            }
            rowY += ROW;
        }
        return tooltip;
    }

    /** The first non-essence reward plus a count of the others; "Essence only" if there is none. */
    private void drawLoot(GuiGraphicsExtractor graphics, ChestHistory.Chest chest, int x, int baseY, int maxW) {
        // Nothing is drawn under 12 px or for an empty reward list. Unlike the summary, books
        // count as items here; only essence is filtered.
        if (maxW < 12 || chest.rewards().isEmpty()) {
            return;
        }
        List<String> items = new ArrayList<>();
        for (String reward : chest.rewards()) {
            if (!ChestHistory.isEssence(reward)) {
                items.add(reward);
            }
        }
        if (items.isEmpty()) {
            PvKit.text(graphics, PvKit.fit("Essence only", maxW), x, baseY, ESSENCE);
            return;
        }
        ChestHistory.Reward reward = history.reward(items.getFirst());
        String truncated = "";
        // Other items show as a count suffix, e.g. 4 items give " +3".
        if (items.size() > 1) {
            truncated = " +" + (items.size() - 1);
        }
        Font font = PvKit.font();
        String label = PvKit.fit(reward.name(), maxW - font.width(truncated));
        Component name = Component.literal(label)
                .withStyle(style -> style.withColor(ChestHistory.tierColor(reward.tier()))
                        .withBold(reward.tier().equals("ULTIMATE")));
        // Bold text is wider than the width fit measured, so if the bold name overflows it falls
        // back to the same label without bold.
        if (font.width(name) > maxW - font.width(truncated)) {
            name = Component.literal(label).withStyle(style -> style.withColor(ChestHistory.tierColor(reward.tier())));
        }
        PvKit.text(graphics, name, x, baseY, 0xFFFFFFFF);
        if (!truncated.isEmpty()) {
            // The suffix is placed right after the name's measured width, bold or not.
            graphics.text(font, truncated, x + font.width(name), baseY, 0xFFA3ACB9, false);
        }
    }

    private List<Component> runTooltip(ChestHistory.Run run, long now) {
        List<Component> tooltip = new ArrayList<>();
        // The title is gold for Kuudra, red for master runs and green otherwise.
        tooltip.add(Component.literal(run.floor() + " Run").withStyle(run.kuudra() ? ChatFormatting.GOLD
                : run.master() ? ChatFormatting.RED : ChatFormatting.GREEN));
        // The age and expiry lines appear only when a completion time is known; the expiry line
        // says either when it left or how long remains.
        if (run.completed() > 0) {
            tooltip.add(Component.literal("Completed " + ago(now - run.completed())).withStyle(ChatFormatting.GRAY));
            tooltip.add(run.expired(now)
                    ? Component.literal("Left Croesus " + ago(now - run.expires())).withStyle(ChatFormatting.DARK_GRAY)
                    : Component.literal("Leaves Croesus in " + span(run.expires() - now)).withStyle(ChatFormatting.GREEN));
        }
        if (!run.party().isEmpty()) {
            tooltip.add(Component.literal("Party").withStyle(ChatFormatting.WHITE));
            for (String name : run.party()) {
                tooltip.add(Component.literal(" " + name));
            }
        }
        // Every chest of the run is listed, not only the opened one. Paid chests are marked
        // "(opened)", and any reroll count above 0 adds "rerolled".
        for (ChestHistory.Chest chest : run.chests()) {
            tooltip.add(Component.literal(ChestHistory.typeLabel(chest.type())
                            + (chest.paid() ? " (opened)" : "")
                            + (chest.rerolls() > 0 ? " · rerolled" : ""))
                    .withStyle(style -> style.withColor(ChestHistory.typeColor(chest.type()))));
            for (String item : chest.rewards()) {
                ChestHistory.Reward reward = history.reward(item);
                tooltip.add(Component.literal("  " + reward.name())
                        .withStyle(style -> style.withColor(ChestHistory.tierColor(reward.tier())).withBold(reward.tier().equals("ULTIMATE"))));
            }
        }
        if (run.chests().isEmpty()) {
            tooltip.add(Component.literal("No chests listed").withStyle(ChatFormatting.DARK_GRAY));
        }
        return tooltip;
    }

    /** Whichever list is under the cursor scrolls. */
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        // Before any render splitX is 0, so events at non-negative x go to the right pane.
        return mouseX < splitX ? left.wheel(mouseX, mouseY, amount) : right.wheel(mouseX, mouseY, amount);
    }

    public boolean keyPressed(int keyCode) {
        // The right pane gets the key first; the left pane sees it only if the right one does not
        // consume it.
        return right.key(keyCode) || left.key(keyCode);
    }

    /** Test hook: the content reduced to text. */
    public List<String> textsForTesting() {
        // Mirrors render: one line for the empty case, otherwise totals, the first listed run and
        // each drop in sorted order.
        List<String> texts = new ArrayList<>();
        if (!history.present() || history.runs().isEmpty()) {
            texts.add("Croesus history: none");
            return texts;
        }
        texts.add("Croesus " + history.runs().size() + " runs, " + opened + " opened, " + rerolls + " rerolls");
        ChestHistory.Run latest = history.runs().getFirst();
        ChestHistory.Chest first = latest.opened();
        texts.add("Latest " + latest.floor() + " " + (first == null ? "not opened" : ChestHistory.typeLabel(first.type())));
        for (Map.Entry<String, Integer> entry : drops) {
            texts.add("Drop " + history.reward(entry.getKey()).name() + " " + entry.getValue() + "x");
        }
        return texts;
    }

    static String ago(long millis) {
        return span(millis) + " ago";
    }

    static String span(long millis) {
        // Negative inputs count as 0, and parts below a minute are dropped. For example,
        // 90,061,000 ms is 1501 minutes, giving "1d 1h" with the minutes left out; 3,000,000 ms
        // gives "50m".
        long minutes = Math.max(0, millis) / 60_000;
        long days = minutes / (60 * 24);
        long hours = minutes / 60 % 24;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes % 60 + "m";
        }
        return minutes % 60 + "m";
    }

    private static MutableComponent stat(String label, String value, ChatFormatting color) {
        // The label is gray, with the value appended in its own colour.
        return Component.literal(label).withStyle(ChatFormatting.GRAY).append(Component.literal(value).withStyle(color));
    }
}
