/*
 * Shows a profile's attribute shards as a rarity-grouped icon grid plus a "cheapest to max" list,
 * both driven by rows built from the shard repo and the player's syphon record. render first
 * builds the rows when the repo instance changes, then reprices them, then draws the header, the
 * grid and, on wide panels, the list. The filter and sort controls cycle on click and are
 * remembered in static fields for the next instance. A cached filtered and sorted list is dropped
 * whenever the filter, sort, rows or prices change.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.price.PriceService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Attribute shards: the repo's shard list, split along the profile's syphoned record into what is
 * unlocked, what is maxed, and what it costs to finish. Level is derived from the shards syphoned
 * walking the rarity's cost table; the shards still needed to max each shard are priced on the
 * bazaar to total the cost of maxing the whole profile.
 */
final class ShardsView implements FView {
    /**
     * Height of the header card; the body starts HEAD + 4 pixels below the top.
     */
    private static final int HEAD = 30;

    /**
     * max is the length of the rarity's cost table and forMax is that table's sum. owned and
     * captured are 0 when the profile has no hunting box entry.
     */
    private record Row(ForagingRepo.Shard shard, Supplier<ItemStack> icon, int syphoned, int level,
                       int max, int forMax, long owned, long captured) {
        /**
         * A shard counts as unlocked after one syphon, even if that is short of level one.
         */
        boolean unlocked() { return syphoned > 0; }
        /**
         * Rows with an empty cost table have max 0 and are never maxed.
         */
        boolean maxed() { return max > 0 && level >= max; }
        /** Shards still needed to reach the max level. */
        int need() { return Math.max(0, forMax - syphoned); }
    }

    /**
     * A grid line is either a heading, with a rarity name and no rows, or a row of cells with a
     * null heading.
     */
    private record Line(@Nullable String heading, List<Row> rows) { }

    /**
     * Indexes into FILTERS match the cases in visible() and must stay in step with them.
     */
    private static final String[] FILTERS = {"All", "Unlocked", "Locked", "Not maxed", "Maxed"};
    /**
     * Indexes 0 to 3 select the rarity, name, level and cost branches in visible(); grid() also
     * shows rarity headings only at index 0.
     */
    private static final String[] SORTS = {"Rarity", "Name", "Level", "Cost"};
    /** Filter and sort are shared by every instance of the view. */
    private static volatile int rememberedFilter;
    private static volatile int rememberedSort;

    private final ForagingData data;

    private @Nullable List<Row> rows;
    /** The repo the built rows were made from, so a repo swap rebuilds them. */
    private @Nullable ForagingRepo rowsRepo;
    /**
     * Each new view starts from the last filter and sort chosen in any instance.
     */
    private int filter = rememberedFilter;
    private int sort = rememberedSort;

    private final FScroll gridScroll = new FScroll(19);
    private final FScroll listScroll = new FScroll(21);

    /** Pricing is a pass over every shard; it is redone at most once a second. */
    private long pricedAt;
    /**
     * Not-maxed syphonable rows from the last pricing pass, cheapest total first.
     */
    private List<Row> notMaxed = List.of();
    /**
     * Null means the filtered and sorted list must be rebuilt on the next visible() call.
     */
    private @Nullable List<Row> visibleCache;
    private double totalCost;
    /**
     * Count of not-maxed rows with no usable bazaar price, left out of totalCost.
     */
    private int unpriced;

    /** The control row's clickable extents, laid out once per frame by the header. */
    private int filterX;
    private int sortX;
    private int buttonY;
    private int filterWidth;
    private int sortWidth;

    ShardsView(ForagingData data) {
        this.data = data;
    }

    /**
     * The tooltip shown is the last one found, so the list overrides the grid and the grid
     * overrides the header.
     */
    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, int left, int top, int width, int height) {
        if (!data.hasAttributes) {
            FCards.notice(g, "No attribute data: the player hasn't syphoned shards, or the API is off",
                    left, top, width, height);
            return;
        }
        ForagingRepo repo = ForagingRepo.get();
        if (repo == null) {
            FCards.notice(g, ForagingRepo.failed()
                            ? "The shard list needs the NEU item repository, which isn't available"
                            : "Loading the shard list from the NEU repo…",
                    left, top, width, height);
            return;
        }
        // Rows are compared by repo identity, so a reloaded repo rebuilds them. Zeroing pricedAt
        // forces a reprice on this same frame.
        if (rows == null || rowsRepo != repo) {
            rows = rows(repo);
            rowsRepo = repo;
            pricedAt = 0;
            visibleCache = null;
        }
        if (System.currentTimeMillis() - pricedAt > 1000) price();

        List<Component> tip = header(g, mouseX, mouseY, left, top, width);
        int bodyY = top + HEAD + 4;
        int bodyHeight = height - HEAD - 4;
        boolean wide = width >= 250;
        // The side list appears only at 250 pixels or wider and takes 38% of the width, clamped to
        // 112..150. For example, width 300 gives a 114-pixel list and a 182-pixel grid after the
        // 4-pixel gap.
        int listWidth = wide ? Math.clamp(width * 38 / 100, 112, 150) : 0;
        int gridWidth = width - (wide ? listWidth + 4 : 0);
        List<Component> grid = grid(g, mouseX, mouseY, left, bodyY, gridWidth, bodyHeight);
        if (grid != null) tip = grid;
        if (wide) {
            List<Component> cheap = cheapest(g, mouseX, mouseY, left + gridWidth + 4, bodyY, listWidth, bodyHeight);
            if (cheap != null) tip = cheap;
        }
        if (tip != null) PvKit.tooltip(g, tip, mouseX, mouseY);
    }

    /**
     * Builds one Row per repo shard, in repo order. Level is how many leading entries of the cost
     * table the syphoned count covers in turn.
     */
    private List<Row> rows(ForagingRepo repo) {
        List<Row> rows = new ArrayList<>();
        for (ForagingRepo.Shard shard : repo.shards) {
            // Unconsumable shards get an empty cost table, which leaves them at level 0 with max
            // 0.
            int[] costs = shard.unconsumable() ? new int[0] : repo.costs(shard.rarity());
            int syphoned = data.syphoned.getOrDefault(shard.stackId(), 0);
            int level = 0;
            int spent = 0;
            // The sum of the whole table becomes forMax, the total syphons needed to max the
            // shard.
            for (int used : costs) spent += used;
            int left = syphoned;
            // Example: costs {1, 2, 3} and 4 syphoned. 1 leaves 3 (level 1), 2 leaves 1 (level 2),
            // and 1 < 3 stops the loop, giving level 2 of 3 with need 6 - 4 = 2. A cost of zero or
            // less also stops the count.
            for (int cost : costs) {
                if (cost <= 0 || left < cost) break;
                left -= cost;
                level++;
            }
            ForagingData.OwnedShard owned = data.ownedByType.get(shard.ownedKey());
            rows.add(new Row(shard, FIcons.repo(shard.internalName(), Items.PRISMARINE_SHARD),
                    syphoned, level, costs.length, spent,
                    owned == null ? 0 : owned.amount(), owned == null ? 0 : owned.captured()));
        }
        return rows;
    }

    /** Prices every not-maxed shard on the bazaar and totals the cost of maxing them all. */
    private void price() {
        pricedAt = System.currentTimeMillis();
        List<Row> open = new ArrayList<>();
        double total = 0;
        int missing = 0;
        for (Row row : rows) {
            // Unsyphonable and maxed rows are skipped, so they add nothing to the total or the
            // missing count.
            if (row.max() == 0 || row.maxed()) continue;
            open.add(row);
            double unit = unitPrice(row.shard());
            if (unit > 0) total += unit * row.need();
            else missing++;
        }
        // Rows with no price sort last through MAX_VALUE. Equal costs fall back to fewer shards
        // needed.
        open.sort(Comparator
                .comparingDouble((Row row) -> {
                    double unit = unitPrice(row.shard());
                    return unit > 0 ? unit * row.need() : Double.MAX_VALUE;
                })
                .thenComparingInt(Row::need));
        notMaxed = open;
        totalCost = total;
        unpriced = missing;
        // The cost sort in visible() reads live prices, so a reprice clears the cached list.
        visibleCache = null;
    }

    /**
     * Takes the bazaar buy price when it is present and positive, otherwise the sell price. It
     * returns 0 when the shard has no bazaar name, no product or neither price, and callers read 0
     * as "no price".
     */
    private static double unitPrice(ForagingRepo.Shard shard) {
        if (shard.bazaarName().isEmpty()) return 0;
        PriceService.BazaarProduct product = PriceService.bazaar(shard.bazaarName());
        if (product == null) return 0;
        return (product.buyPrice().isPresent() && product.buyPrice().getAsDouble() > 0
                ? product.buyPrice() : product.sellPrice()).orElse(0);
    }

    /** Draws the stats line with filter and sort controls, and returns any tooltip. */
    private @Nullable List<Component> header(GuiGraphicsExtractor g, int mouseX, int mouseY, int left, int top, int width) {
        Font font = PvKit.font();
        PvKit.card(g, left, top, width, HEAD);
        PvKit.iconWell(g, FIcons.repo("ATTRIBUTE_SHARD_NATURE_ELEMENTAL;1", Items.PRISMARINE_SHARD).get(),
                left + 4, top + 5, 16);

        // has counts only syphonable shards, so "maxed/has" excludes shards with an empty cost
        // table.
        int has = 0;
        int unlocked = 0;
        int maxed = 0;
        for (Row row : rows) {
            if (row.max() > 0) has++;
            if (row.unlocked()) unlocked++;
            if (row.maxed()) maxed++;
        }

        int textLeft = left + 27;
        // The sort button sits 5 pixels from the right edge and the filter button 3 pixels left of
        // it. These positions are stored so mouseClicked can hit-test the same boxes.
        sortWidth = font.width("Sort: " + SORTS[sort]) + 8;
        filterWidth = font.width(FILTERS[filter]) + 8;
        buttonY = top + 8;
        sortX = left + width - 5 - sortWidth;
        filterX = sortX - 3 - filterWidth;

        List<Component> tip = null;
        if (button(g, "Sort: " + SORTS[sort], sortX, buttonY, sortWidth, mouseX, mouseY)) {
            tip = List.of(FCards.line("§aSort by " + SORTS[sort]),
                    FCards.line("§8Click for " + SORTS[(sort + 1) % SORTS.length]));
        }
        // This check runs after the sort check, so if both boxes were hovered the filter tooltip
        // would win.
        if (button(g, FILTERS[filter], filterX, buttonY, filterWidth, mouseX, mouseY)) {
            tip = List.of(FCards.line("§aShowing: " + FILTERS[filter]),
                    FCards.line("§8Click for " + FILTERS[(filter + 1) % FILTERS.length]));
        }

        // The title and stats line get whatever width remains left of the filter button, minus a
        // 4-pixel gap.
        int line = filterX - 4 - textLeft;
        PvKit.text(g, PvKit.fit("Attribute shards", line), textLeft, top + 5, 0xFFE6EAF0);
        // A negative fusedShards leaves the fused part off this line; the tooltip below clamps it
        // to 0 instead.
        g.text(font, PvKit.fit(unlocked + "/" + rows.size() + " unlocked · "
                        + maxed + "/" + has + " maxed"
                        + (data.fusedShards >= 0 ? " · " + PvKit.full(data.fusedShards) + " fused" : ""), line),
                textLeft, top + 17, 0xFFA3ACB9, false);

        if (tip == null && PvKit.hovered(mouseX, mouseY, textLeft, top + 3, line, 24)) {
            tip = List.of(
                    FCards.line("§aAttribute shards"),
                    FCards.line("§7Unlocked: §e" + unlocked + "§7/" + rows.size()),
                    FCards.line("§7Maxed: §6" + maxed + "§7/" + has),
                    FCards.line("§7Fused: §e" + Math.max(0, data.fusedShards)),
                    FCards.line("§7Not maxed, cost to max: §6" + (totalCost > 0 ? PvKit.compact(totalCost) : "–")),
                    FCards.line("§8Levels from the shards syphoned"));
        }
        return tip;
    }

    /**
     * Draws a 13-pixel-high button, highlighted and outlined when the mouse is over it, and
     * returns that hover state.
     */
    private static boolean button(GuiGraphicsExtractor g, String text, int x, int y, int width, int mouseX, int mouseY) {
        boolean hovered = PvKit.hovered(mouseX, mouseY, x, y, width, 13);
        SkyMeUi.roundedFill(g, x, y, width, 13, hovered ? 0xFF2A303A : 0xFF181C23);
        if (hovered) g.outline(x, y, width, 13, SkyMeUi.ACCENT);
        g.text(PvKit.font(), text, x + 4, y + 3, 0xFFE6EAF0, true);
        return hovered;
    }

    /**
     * Applies the current filter and then the current sort to the rows, and caches the result
     * until something clears visibleCache.
     */
    private List<Row> visible() {
        if (visibleCache != null) return visibleCache;
        List<Row> visible = new ArrayList<>();
        for (Row row : rows) {
            boolean keep = switch (filter) {
                case 1 -> row.unlocked();
                case 2 -> !row.unlocked();
                // "Not maxed" excludes shards that can't be syphoned, which the "Locked" filter
                // still includes.
                case 3 -> row.max() > 0 && !row.maxed();
                case 4 -> row.maxed();
                default -> true;
            };
            if (keep) visible.add(row);
        }

        Comparator<Row> byName = Comparator.comparing(row -> row.shard().shardName(), String.CASE_INSENSITIVE_ORDER);
        switch (sort) {
            case 1 -> visible.sort(byName);
            case 2 -> visible.sort(Comparator.comparingInt(Row::level).reversed().thenComparing(byName));
            // Cost order puts priced shards first, cheapest first, then unpriced ones at MAX_VALUE
            // / 2, then maxed or unsyphonable ones at MAX_VALUE. Name breaks ties within each
            // band.
            case 3 -> visible.sort(Comparator
                    .comparingDouble((Row row) -> {
                        double unit = unitPrice(row.shard());
                        return row.maxed() || row.max() == 0 ? Double.MAX_VALUE
                                : unit > 0 ? unit * row.need() : Double.MAX_VALUE / 2;
                    })
                    .thenComparing(byName));
            // Rows whose rarity sits later in RARITIES come first. A rarity missing from the list
            // gets index -1 and so sorts last.
            default -> visible.sort(Comparator
                    .comparingInt((Row row) -> ForagingRepo.RARITIES.indexOf(row.shard().rarity()))
                    .reversed().thenComparing(byName));
        }
        visibleCache = visible;
        return visible;
    }

    private @Nullable List<Component> grid(GuiGraphicsExtractor g, int mouseX, int mouseY, int left, int top, int width, int height) {
        Font font = PvKit.font();
        PvKit.card(g, left, top, width, height);
        List<Row> shown = visible();

        int padX = 5;
        int cell = 18;
        int step = 19;
        // Number of 19-pixel cells per line. For example, width 200 gives (200 - 10 - 5 + 1) / 19
        // = 9 columns.
        int spread = Math.max(1, (width - padX * 2 - 5 + 1) / step);

        List<Line> lines = new ArrayList<>();
        String group = null;
        List<Row> current = new ArrayList<>();
        for (Row row : shown) {
            // Only rarity sort groups the rows. A rarity change flushes the partial line and adds
            // a heading before the new group's cells.
            if (sort == 0 && !row.shard().rarity().equals(group)) {
                if (!current.isEmpty()) lines.add(new Line(null, current));
                current = new ArrayList<>();
                group = row.shard().rarity();
                lines.add(new Line(group, List.of()));
            }
            current.add(row);
            if (current.size() == spread) {
                lines.add(new Line(null, current));
                current = new ArrayList<>();
            }
        }
        if (!current.isEmpty()) lines.add(new Line(null, current));

        int total = 0;
        for (Line line : lines) total += line.heading() != null ? 12 : step;
        int innerY = top + 4;
        int viewport = height - 8;
        // The scroller is updated before the empty check so it sees zero content when nothing
        // matches.
        int offset = gridScroll.update(left + 1, innerY, width - 2, viewport, total);
        boolean inside = gridScroll.inView(mouseX, mouseY);

        if (shown.isEmpty()) {
            g.text(font, PvKit.fit("No shards match \"" + FILTERS[filter] + "\"", width - padX * 2),
                    left + padX, innerY + 4, 0xFFA3ACB9, false);
            return null;
        }

        List<Component> hovered = null;
        g.enableScissor(left + 1, innerY, left + width - 1, innerY + viewport);
        int lineTop = innerY - offset;
        for (Line line : lines) {
            int lineHeight = line.heading() != null ? 12 : step;
            // Lines wholly outside the viewport are skipped, and the scissor clips the ones that
            // overlap its edges.
            if (lineTop + lineHeight >= innerY && lineTop <= innerY + viewport) {
                if (line.heading() != null) {
                    String rarity = line.heading();
                    // The per-rarity counts come from the filtered list, so the "maxed" tally
                    // reflects the active filter.
                    long of = shown.stream().filter(row -> row.shard().rarity().equals(rarity)).count();
                    long done = shown.stream().filter(row -> row.shard().rarity().equals(rarity) && row.maxed()).count();
                    g.text(font, HuntingView.rarityCode(rarity) + "§l" + rarity,
                            left + padX, lineTop + 2, 0xFFE6EAF0, true);
                    String tally = done + "/" + of + " maxed";
                    g.text(font, tally, left + padX + (width - padX * 2) - 5 - font.width(tally),
                            lineTop + 2, 0xFFA3ACB9, false);
                } else {
                    for (int i = 0; i < line.rows().size(); i++) {
                        Row row = line.rows().get(i);
                        int cellX = left + padX + i * step;
                        // Cells are only hit-tested while the mouse is inside the scroll view, so
                        // cells clipped by the scissor give no tooltip.
                        boolean hit = inside && PvKit.hovered(mouseX, mouseY, cellX, lineTop, cell, cell);
                        drawShard(g, row, cellX, lineTop, hit);
                        if (hit) hovered = tooltip(row);
                    }
                }
            }
            lineTop += lineHeight;
        }
        g.disableScissor();
        gridScroll.drawBar(g);
        return hovered;
    }

    /**
     * Unlocked shards get a darkened rarity-coloured fill and a level number, which is gold once
     * maxed. Maxed shards get a gold outline unless hovered.
     */
    private static void drawShard(GuiGraphicsExtractor g, Row row, int x, int y, boolean hovered) {
        int cell = 18;
        SkyMeUi.roundedFill(g, x, y, cell, cell,
                row.unlocked() ? tint(rarityColor(row.shard().rarity())) : 0xFF181C23);
        ItemStack item = row.icon().get();
        g.item(PvKit.renderable(item), x + 1, y + 1);
        if (row.unlocked()) {
            g.itemDecorations(PvKit.font(), item, x + 1, y + 1,
                    (row.maxed() ? "§6" : "§f") + row.level());
        } else {
            // Locked shards are dimmed by a dark overlay.
            g.fill(x + 1, y + 1, x + cell - 1, y + cell - 1, 0xB0101318);
        }
        if (hovered) g.outline(x, y, cell, cell, SkyMeUi.ACCENT);
        else if (row.maxed()) g.outline(x, y, cell, cell, 0xFFFFC857);
    }

    /**
     * Draws the total cost header and then the notMaxed list from the last pricing pass, in rows
     * 21 pixels tall.
     */
    private @Nullable List<Component> cheapest(GuiGraphicsExtractor g, int mouseX, int mouseY, int left, int top, int width, int height) {
        Font font = PvKit.font();
        PvKit.card(g, left, top, width, height);
        PvKit.label(g, "Not maxed", left + 5, top + 4, true);
        PvKit.textRight(g, totalCost > 0 ? PvKit.compact(totalCost) : "–", left + width - 5, top + 4, 0xFFFFC857);

        List<Component> tip = null;
        Row hovered = null;
        if (PvKit.hovered(mouseX, mouseY, left, top, width, 14)) {
            List<Component> lines = new ArrayList<>();
            lines.add(FCards.line("§aCost to max every shard"));
            lines.add(FCards.line("§7Shards not maxed: §e" + notMaxed.size()));
            lines.add(FCards.line("§7Bazaar cost: §6" + (totalCost > 0 ? PvKit.full(totalCost) : "unknown")));
            if (unpriced > 0) lines.add(FCards.line("§8" + unpriced + " without a bazaar price aren't counted"));
            tip = lines;
        }

        g.fill(left + 5, top + 15, left + width - 5, top + 16, 0xFF2A303A);
        PvKit.label(g, "Cheapest to max", left + 5, top + 19, true);

        int bodyY = top + 30;
        int bodyHeight = height - 33;
        // The content height comes from the row count, so the scroller can be updated before any
        // row is drawn.
        int total = notMaxed.size() * 21;
        int offset = listScroll.update(left + 1, bodyY, width - 2, bodyHeight, total);
        boolean inside = listScroll.inView(mouseX, mouseY);
        // Text width shrinks by 5 pixels when a scrollbar is shown, so the text does not run under
        // the bar.
        int textWidth = width - 10 - (listScroll.scrollable() ? 5 : 0);

        // The header tooltip is still returned when nothing is left to list.
        if (notMaxed.isEmpty()) {
            g.text(font, "All maxed", left + 5, bodyY + 2, PvKit.maxedColor(), true);
            return tip;
        }
        g.enableScissor(left + 1, bodyY, left + width - 1, bodyY + bodyHeight);
        for (int i = 0; i < notMaxed.size(); i++) {
            int rowY = bodyY + i * 21 - offset;
            if (rowY + 21 < bodyY || rowY > bodyY + bodyHeight) continue;
            Row row = notMaxed.get(i);
            boolean hit = inside && PvKit.hovered(mouseX, mouseY, left + 3, rowY, width - 6, 20);
            if (hit) {
                hovered = row;
                SkyMeUi.roundedFill(g, left + 3, rowY, textWidth + 4, 20, 0xFF222833);
            }
            g.item(PvKit.renderable(row.icon().get()), left + 5, rowY + 2);
            String need = "x" + PvKit.full(row.need());
            g.text(font, need, left + 5 + textWidth - font.width(need), rowY + 2, 0xFFA3ACB9, false);
            // The trailing " Shard" is dropped from the name to save width in the narrow list.
            String name = row.shard().shardName().replace(" Shard", "");
            g.text(font, PvKit.fit(name, textWidth - 22 - font.width(need)),
                    left + 25, rowY + 2, 0xFF000000 | rarityColor(row.shard().rarity()), true);
            double unit = unitPrice(row.shard());
            g.text(font, unit > 0 ? PvKit.compact(unit * row.need()) : "no price",
                    left + 25, rowY + 11, unit > 0 ? 0xFFFFC857 : 0xFFA3ACB9, unit > 0);
        }
        g.disableScissor();
        listScroll.drawBar(g);
        if (hovered != null) tip = tooltip(hovered);
        return tip;
    }

    private List<Component> tooltip(Row row) {
        ForagingRepo.Shard shard = row.shard();
        List<Component> out = new ArrayList<>();
        out.add(FCards.line(HuntingView.rarityCode(shard.rarity()) + shard.shardName()));
        out.add(FCards.line("§6" + shard.ability() + (row.level() > 0 ? " " + roman(row.level()) : "")));
        for (String line : shard.description()) out.add(FCards.line(line));
        out.add(Component.empty());
        if (row.max() == 0) {
            out.add(FCards.line("§cCan't be syphoned"));
        } else {
            out.add(FCards.line("§7Level: "
                    + (row.maxed() ? "§6" : row.level() > 0 ? "§e" : "§c") + row.level() + "§7/§a" + row.max()));
            out.add(FCards.line("§7Syphoned: §e" + row.syphoned() + "§7/§a" + row.forMax()));
            // A 20-tick bar of syphon progress. For example, 4 of 6 gives round(13.33) = 13 green
            // and 7 grey ticks, and extra syphons are capped at forMax.
            int filled = row.forMax() == 0 ? 0
                    : (int) Math.round(20.0 * Math.min(row.syphoned(), row.forMax()) / row.forMax());
            out.add(FCards.line("§a" + "|".repeat(filled) + "§8" + "|".repeat(20 - filled)));
        }
        out.add(FCards.line("§7In Hunting Box: §e" + PvKit.full(row.owned())));
        if (row.captured() > 0) {
            out.add(FCards.line("§7Last captured: §a"
                    + HuntingView.DATE.format(Instant.ofEpochMilli(row.captured()))));
        }
        // The cost line is shown only for syphonable shards that are not maxed, matching the rows
        // counted in price().
        if (row.max() > 0 && !row.maxed()) {
            double unit = unitPrice(shard);
            out.add(FCards.line("§7To max: §b" + PvKit.full(row.need()) + " shards"
                    + (unit > 0 ? " §6(" + PvKit.compact(unit * row.need()) + ")" : " §8(no bazaar price)")));
            if (unit > 0) out.add(FCards.line("§8" + PvKit.compact(unit) + " each on the bazaar"));
        }
        out.add(FCards.line(HuntingView.rarityCode(shard.rarity())
                + "§l" + shard.rarity()
                + (shard.alignment().isEmpty() ? "" : " " + shard.alignment().toUpperCase(Locale.ROOT))
                + " SHARD"));
        if (!shard.family().isEmpty()) out.add(FCards.line("§8Family: " + String.join(", ", shard.family())));
        return out;
    }

    /**
     * Only a left click (button 0) is handled. The button boxes are set during render, so clicks
     * are ignored until rows exist.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || rows == null) return false;
        if (PvKit.hovered((int) mouseX, (int) mouseY, filterX, buttonY, filterWidth, 13)) {
            // Each click moves to the next option and wraps at the end. The choice is stored in
            // the shared static, the cached list is cleared, and the grid scrolls back to the top.
            filter = (filter + 1) % FILTERS.length;
            rememberedFilter = filter;
            visibleCache = null;
            gridScroll.reset();
            return true;
        }
        if (PvKit.hovered((int) mouseX, (int) mouseY, sortX, buttonY, sortWidth, 13)) {
            sort = (sort + 1) % SORTS.length;
            rememberedSort = sort;
            visibleCache = null;
            gridScroll.reset();
            return true;
        }
        return false;
    }

    /**
     * The grid gets the wheel first; the side list scrolls only if the grid does not consume it.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return gridScroll.wheel(mouseX, mouseY, amount) || listScroll.wheel(mouseX, mouseY, amount);
    }

    @Override
    public boolean keyPressed(int key) {
        // Keys only scroll the grid, never the side list.
        return gridScroll.key(key);
    }

    @Override
    public @Nullable String missing() {
        return data.hasAttributes ? null : "No attribute shard data on this profile";
    }

    /**
     * Returns the header's words and the current control labels, plus an unlocked count once rows
     * have been built.
     */
    @Override
    public List<String> texts() {
        List<String> out = new ArrayList<>(List.of(
                "Attribute shards", FILTERS[filter], "Sort: " + SORTS[sort], "Not maxed", "Cheapest to max"));
        if (rows != null) {
            long unlocked = rows.stream().filter(Row::unlocked).count();
            out.add(unlocked + "/" + rows.size() + " unlocked");
        }
        return out;
    }

    /**
     * Returns null until render has built the rows at least once.
     */
    @Nullable String summary() {
        if (rows == null) return null;
        long unlocked = rows.stream().filter(Row::unlocked).count();
        return unlocked + "/" + rows.size() + " shards";
    }

    /**
     * Returns RGB without alpha. Any rarity not listed here, including an unknown one, falls back
     * to white.
     */
    static int rarityColor(String rarity) {
        return switch (rarity) {
            case "UNCOMMON" -> 0x55FF55;
            case "RARE" -> 0x5555FF;
            case "EPIC" -> 0xAA00AA;
            case "LEGENDARY" -> 0xFFAA00;
            case "MYTHIC" -> 0xFF55FF;
            default -> 0xFFFFFF;
        };
    }

    /**
     * Keeps 22% of each channel over a dark base of 18, 20 and 24. For example, 0xFFAA00 gives red
     * 18 + 56 = 74, green 20 + 37 = 57 and blue 24, which is 0xFF4A3918.
     */
    private static int tint(int rgb) {
        return 0xFF000000
                | ((18 + ((rgb >> 16) & 0xFF) * 22 / 100) << 16)
                | ((20 + ((rgb >> 8) & 0xFF) * 22 / 100) << 8)
                | (24 + (rgb & 0xFF) * 22 / 100);
    }

    /**
     * Greedy conversion over X, IX, V, IV and I. For example, 14 takes X and then IV, giving
     * "XIV", and 0 gives an empty string.
     */
    private static String roman(int level) {
        String[] symbols = {"X", "IX", "V", "IV", "I"};
        int[] values = {10, 9, 5, 4, 1};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            while (level >= values[i]) {
                out.append(symbols[i]);
                level -= values[i];
            }
        }
        return out.toString();
    }
}
