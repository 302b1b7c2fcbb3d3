/*
 * Builds two ranked lists from kill and death count JSON objects and draws them side by side as
 * scrollable columns. Keys that MobNames.stripLevel maps to the same name are merged into one row.
 * rebuild runs once at construction with no catalog and again whenever a catalog is supplied, then
 * swaps new immutable lists and totals into volatile fields. render lays out both columns, and
 * each column returns a tooltip for whatever it hovers, with the kills column's tooltip taking
 * priority. Wheel and key input goes to the two scroll states, which column re-anchors to its
 * viewport every frame.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.bestiary;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
 * Glance tab: killed and died-to column lists, each with its own scrollbar.
 * A reported "total" entry is used as the column total when present.
 */
final class KillsDeathsView {

    /**
     * HEADER is the height of the title strip above each list and ROW the height of one row, so
     * ten rows need 120 pixels of content.
     */
    private static final int HEADER = 15, ROW = 12;
    private static final ItemStack SWORD = new ItemStack(Items.IRON_SWORD);
    private static final ItemStack SKULL = new ItemStack(Items.SKELETON_SKULL);

    /**
     * Kept so that a missing source can be told apart from a source with nothing to show.
     */
    private final @Nullable JsonObject killsJson, deathsJson;

    /** {@code ids} carries every source key summed into this row, for the tooltip. */
    record Row(String name, long count, List<String> ids, @Nullable ItemStack icon) {}

    private volatile List<Row> kills = List.of(), deaths = List.of();
    private volatile long totalKills, totalDeaths;

    /**
     * Each column keeps its own offset, so scrolling one list never moves the other.
     */
    private final BestiaryScroll killsScroll = new BestiaryScroll(24), deathsScroll = new BestiaryScroll(24);

    KillsDeathsView(@Nullable JsonObject kills, @Nullable JsonObject deaths) {
        this.killsJson = kills;
        this.deathsJson = deaths;
        rebuild(null);
    }

    boolean hasData() { return killsJson != null || deathsJson != null; }

    /** Rebuilds both lists, adding up level variants under their family name and looking up family icons. */
    void rebuild(@Nullable BestiaryCatalog catalog) {
        // Single-element arrays let rows hand back its total alongside the list.
        long[] kt = new long[1], dt = new long[1];
        List<Row> killRows = rows(killsJson, catalog, kt);
        List<Row> deathRows = rows(deathsJson, catalog, dt);
        totalKills = kt[0];
        totalDeaths = dt[0];
        kills = killRows;
        deaths = deathRows;
    }

    private static List<Row> rows(@Nullable JsonObject source,
                                  @Nullable BestiaryCatalog catalog, long[] totalOut) {
        Map<String, long[]> sums = new LinkedHashMap<>();
        Map<String, List<String>> ids = new LinkedHashMap<>();
        // A reported value of -1 means no usable "total" key was seen, and catchAll sums only the
        // counts that become rows.
        long catchAll = 0, reported = -1;
        if (source != null) {
            for (Map.Entry<String, JsonElement> e : source.entrySet()) {
                long n;
                try {
                    // Non-primitive values and values that getAsDouble rejects are skipped, and
                    // the cast truncates, so 3.9 counts as 3.
                    if (!e.getValue().isJsonPrimitive()) continue;
                    n = (long) e.getValue().getAsDouble();
                } catch (Exception ex) { continue; }
                // The "total" key never becomes a row, and a negative reported total later falls
                // back to the summed counts.
                if (e.getKey().equals("total")) {
                    reported = n;
                    continue;
                }
                // Zero and negative counts create no row and add nothing to catchAll.
                if (n <= 0) continue;
                String mob = MobNames.stripLevel(e.getKey());
                // If two keys strip to the same mob with counts 5 and 7, the row shows 12 and
                // lists both raw keys in source order.
                sums.computeIfAbsent(mob, k -> new long[1])[0] += n;
                ids.computeIfAbsent(mob, k -> new ArrayList<>()).add(e.getKey());
                catchAll += n;
            }
        }
        // A reported total wins even when it differs from the sum of the rows.
        totalOut[0] = reported >= 0 ? reported : catchAll;
        List<Row> rows = new ArrayList<>();
        sums.forEach((mob, n) -> rows.add(new Row(
                MobNames.pretty(mob, catalog), n[0], List.copyOf(ids.get(mob)),
                catalog != null ? catalog.familyIcons.get(mob) : null)));
        // Sorts by descending count, and the stable sort keeps ties in first-seen order.
        rows.sort((a, b) -> Long.compare(b.count, a.count));
        return List.copyOf(rows);
    }

    void render(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        // Leaves a 4-pixel gap, so with w = 205 the kills column gets 100 and the deaths column
        // gets 101.
        int colW = (w - 4) / 2;
        List<Component> tip = column(g, mx, my, "Kills", kills, totalKills, killsJson != null,
                killsScroll, x, y, colW, h, true);
        List<Component> tipR = column(g, mx, my, "Deaths", deaths, totalDeaths, deathsJson != null,
                deathsScroll, x + colW + 4, y, w - colW - 4, h, false);
        // When both columns produce a tooltip, the kills tooltip is the one shown.
        if (tip == null) tip = tipR;
        if (tip != null) PvKit.tooltip(g, tip, mx, my);
    }

    private @Nullable List<Component> column(GuiGraphicsExtractor g, int mx, int my, String title,
                                             List<Row> rows, long total, boolean has,
                                             BestiaryScroll scroll,
                                             int x, int y, int w, int h, boolean killsCol) {
        Font font = PvKit.font();
        List<Component> tip = null;
        PvKit.card(g, x, y, w, h);
        PvKit.icon(g, killsCol ? SWORD : SKULL, x + 4, y + 3, 10);
        PvKit.label(g, title, x + 17, y + 4, true);
        PvKit.textRight(g, has ? PvKit.full(total) : "–", x + w - 5, y + 4,
                killsCol ? 0xFFE6EAF0 : 0xFFFF6B6B);

        // Column header: totals plus the kill:death headline in the hover.
        if (PvKit.hovered(mx, my, x, y, w, HEADER)) {
            tip = new ArrayList<>();
            tip.add(Component.literal(title).withStyle(killsCol ? ChatFormatting.GREEN : ChatFormatting.RED));
            tip.add(pair("Total ", has ? PvKit.full(total) : "no data"));
            tip.add(pair("Different mobs ", PvKit.full(rows.size())));
            // Reads both instance totals, so either header shows the ratio only when both are
            // positive, for example 150 kills and 40 deaths show "3.8".
            if (totalKills > 0 && totalDeaths > 0)
                tip.add(pair("Kills per death ",
                        String.format(Locale.US, "%.1f", (double) totalKills / totalDeaths)));
        }

        int listY = y + HEADER, listH = h - HEADER - 3;
        // Runs before the empty check so the scroll's viewport and clamped offset stay current
        // even when the list is empty.
        int off = scroll.update(x, listY, w, listH, rows.size() * ROW);
        int rowW = w - 8 - (scroll.scrollable() ? 5 : 0);
        // The text says "None" when the source exists but has no positive entries, and gives the
        // no-data message when the source is absent.
        if (rows.isEmpty()) {
            g.text(font, PvKit.fit(has ? "None" : "No data on this profile", w - 10),
                    x + 5, listY + 2, 0xFFA3ACB9, false);
            return tip;
        }
        g.enableScissor(x, listY, x + w, listY + listH);
        for (int i = 0; i < rows.size(); i++) {
            int ry = listY - off + i * ROW;
            // Skips rows lying wholly above or below the viewport, while the scissor clips rows
            // that are only partly visible.
            if (ry + ROW < listY || ry > listY + listH) continue;
            Row r = rows.get(i);
            int ix = x + 4;
            // Requires the pointer to be inside the viewport, so rows scrolled under the header or
            // card edge cannot be hovered.
            boolean hover = scroll.inView(mx, my) && PvKit.hovered(mx, my, ix, ry, rowW, ROW);
            if (hover) g.fill(ix - 1, ry, ix + rowW + 1, ry + ROW, 0x22FFFFFF);
            String n = PvKit.full(r.count);
            int nameX = ix + 13;
            if (r.icon != null) PvKit.icon(g, r.icon, ix, ry + 1, 10);
            // The name is fitted into the space left after the right-aligned count plus a 4-pixel
            // gap.
            g.text(font, PvKit.fit(r.name, ix + rowW - font.width(n) - 4 - nameX),
                    nameX, ry + 2, 0xFFA3ACB9, false);
            PvKit.textRight(g, n, ix + rowW, ry + 2, i == 0 ? 0xFFFFC857 : 0xFFE6EAF0);
            // A hovered row replaces the header tooltip.
            if (hover) tip = rowTooltip(r, i, total, killsCol);
        }
        g.disableScissor();
        scroll.drawBar(g);
        return tip;
    }

    private static List<Component> rowTooltip(Row r, int rank, long total, boolean killsCol) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(r.name).withStyle(ChatFormatting.WHITE));
        tip.add(pair(killsCol ? "Kills " : "Deaths ", PvKit.full(r.count)));
        // Share is skipped when the column total is zero. Because the total may be the reported
        // one, shares need not add up to 100%.
        if (total > 0) tip.add(pair("Share ", PvKit.percent((double) r.count / total)));
        tip.add(pair("Rank ", "#" + (rank + 1)));
        // Lists at most six source ids, so nine merged ids show six lines plus "…3 more".
        if (r.ids.size() > 1) {
            tip.add(Component.literal("Added up from:").withStyle(ChatFormatting.DARK_GRAY));
            for (int s = 0; s < Math.min(6, r.ids.size()); s++)
                tip.add(Component.literal(" " + r.ids.get(s)).withStyle(ChatFormatting.DARK_GRAY));
            if (r.ids.size() > 6)
                tip.add(Component.literal(" …" + (r.ids.size() - 6) + " more")
                        .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // Single-source families show their full internal id.
            tip.add(Component.literal(r.ids.getFirst()).withStyle(ChatFormatting.DARK_GRAY));
        }
        return tip;
    }

    /**
     * Labels carry their own trailing space, since the value is appended directly.
     */
    static Component pair(String label, String value) {
        return Component.literal(label).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    boolean mouseScrolled(double mx, double my, double sy) {
        // The short-circuit stops at the first column under the pointer, because wheel returns
        // false outside its viewport.
        return killsScroll.wheel(mx, my, sy) || deathsScroll.wheel(mx, my, sy);
    }

    boolean keyPressed(int keyCode) {
        // The non-short-circuit | lets a key scroll both columns at once.
        return killsScroll.key(keyCode) | deathsScroll.key(keyCode);
    }

    long totalKills() { return totalKills; }

    long totalDeaths() { return totalDeaths; }

    /**
     * Returns the immutable list built by the latest rebuild.
     */
    List<Row> kills() { return kills; }

    List<Row> deaths() { return deaths; }
}
