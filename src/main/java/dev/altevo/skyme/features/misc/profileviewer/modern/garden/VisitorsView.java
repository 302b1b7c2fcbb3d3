/*
 * Draws the Garden visitor tab of the profile viewer and cycles its grid filter on click. `draw`
 * puts a totals card and a per-rarity card side by side when the width is at least 250, and stacks
 * them otherwise. Below them come a filter pill with a summary line, then one card per rarity
 * holding a grid of visitor cells that pass the current filter. `draw` records the pill's bounds
 * in fields, and `click` tests against those bounds, so a click can only change the filter after a
 * draw has placed the pill. `texts` gives a plain-text summary of the same island data.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The visitor book: visit, decline and accept totals, the unique-visitor and offer milestones, a
 * per-rarity breakdown, the visitors currently waiting, and a filterable grid of every visitor.
 * Frame colours: green = accepted at least once, yellow = visited but never accepted, dark = never
 * visited.
 */
final class VisitorsView extends GardenTab.View {
    /**
     * The index of each entry is the case number used in `matches`, and index 0 reaches the
     * default branch, which shows every visitor. A new entry needs a matching case there.
     */
    private static final String[] FILTERS = {"All", "Never visited", "Visited", "Visited, never accepted", "Accepted"};

    /**
     * Index into FILTERS, advanced by `click` and read by `matches`.
     */
    private int filter;
    /**
     * These hold the pill's hit box from the last draw; a width of 0 means no pill is currently
     * shown.
     */
    private int filterX;
    private int filterY;
    private int filterW;

    VisitorsView(GardenTab.State state) {
        super(state);
    }

    @Override
    int draw(GuiGraphicsExtractor graphics, int x, int startY, int width,
             int visibleTop, int visibleBottom, int mouseX, int mouseY, GardenUi.Tip tip) {
        GardenIsland island = state.island;
        // Clearing the width before the null check makes `click` ignore input while only the
        // notice is drawn.
        filterW = 0;
        if (island == null) {
            GardenUi.notice(graphics, String.valueOf(state.islandStatus()), x, startY, width, 40);
            // The return value is the height used, so the notice takes a fixed 40 pixels.
            return 40;
        }
        Font font = PvKit.font();
        boolean wide = width >= 250;
        // Example: width 300 gives columnW (300 - 3) / 2 = 148, and the right card gets 300 - 148
        // - 3 = 149, with a 3-pixel gap between them.
        int columnW = wide ? (width - 3) / 2 : width;
        // The extra 10 pixels make room for the UNKNOWN row that `drawRarities` adds under the
        // same condition, so both cards keep one height.
        int halfH = 82 + (unknownRarity(island) ? 10 : 0);
        drawTotals(graphics, island, x, startY, columnW, halfH, mouseX, mouseY, tip);
        int rightX = wide ? x + columnW + 3 : x;
        int rightY = wide ? startY : startY + halfH + 3;
        drawRarities(graphics, island, rightX, rightY, wide ? width - columnW - 3 : width,
                halfH, mouseX, mouseY, tip);
        // In both layouts rightY is the top of the lower or right card, so this places the pill 6
        // pixels under the cards.
        int y = rightY + halfH + 6;

        String filterLabel = "Filter: " + FILTERS[filter];
        filterX = x;
        filterY = y;
        filterW = GardenUi.pillWidth(filterLabel);
        GardenUi.pill(graphics, filterLabel, x, y, PvKit.hovered(mouseX, mouseY, x, y, filterW, 12));
        tip.set(PvKit.hovered(mouseX, mouseY, x, y, filterW, 12), GardenUi.lines(
                "§eClick to change the filter",
                "§7Green: offer accepted",
                "§eYellow: visited, never accepted",
                "§8Dark: never visited"));

        // These totals cover every visitor whatever the filter is, so the summary line does not
        // change when the filter does.
        int recorded = 0;
        int accepted = 0;
        int visited = 0;
        for (GardenIsland.Visitor visitor : island.visitors) {
            recorded++;
            if (visitor.completed() > 0L) {
                accepted++;
            }
            if (visitor.visits() > 0L) {
                visited++;
            }
        }
        String visitorLine = "Visitors: " + accepted + "/" + recorded + " accepted · "
                + visited + " visited";
        // When the line would run into the pill (8-pixel gap), the "Visitors: " prefix is dropped,
        // and `fit` then trims whatever still overflows; the text is right-aligned to x + width.
        if (font.width(visitorLine) > width - filterW - 8) {
            visitorLine = accepted + "/" + recorded + " accepted · " + visited + " visited";
        }
        visitorLine = PvKit.fit(visitorLine, width - filterW - 8);
        graphics.text(font, visitorLine, x + width - font.width(visitorLine), y + 2,
                SkyMeUi.TEXT_MUTED, false);
        tip.set(PvKit.hovered(mouseX, mouseY, x + width - font.width(visitorLine),
                y, font.width(visitorLine), 12), GardenUi.lines(
                "§fVisitors in the list below",
                "§7Accepted at least once: §f" + accepted + "§7/" + recorded,
                "§7Visited at least once: §f" + visited,
                "§8Counted from each visitor's own numbers"));
        y += 16;

        // Group by rarity: known rarities in their fixed order, unknown ones after them.
        Map<String, List<GardenIsland.Visitor>> groups = new LinkedHashMap<>();
        // Seeding the known rarities keeps them in their fixed order. `computeIfAbsent` then
        // appends any other rarity string after them in first-seen order, and the empty seeded
        // groups are skipped when drawing.
        for (String rarity : GardenStatic.VISITOR_RARITIES) {
            groups.put(rarity, new ArrayList<>());
        }
        for (GardenIsland.Visitor visitor : island.visitors) {
            if (matches(visitor)) {
                groups.computeIfAbsent(visitor.rarity(), r -> new ArrayList<>()).add(visitor);
            }
        }
        // Example: width 300 gives (300 - 6) / 21 = 14 columns; at least one column is used even
        // in a very narrow view.
        int cols = Math.max(1, (width - 6) / CELL);
        boolean any = false;
        for (Map.Entry<String, List<GardenIsland.Visitor>> group : groups.entrySet()) {
            if (group.getValue().isEmpty()) {
                continue;
            }
            any = true;
            // The caption counts the whole rarity from the unfiltered list, so it shows full
            // progress even when the filter hides some of its visitors.
            int total = 0;
            int anyAccepted = 0;
            for (GardenIsland.Visitor visitor : island.visitors) {
                if (!visitor.rarity().equals(group.getKey())) {
                    continue;
                }
                total++;
                if (visitor.completed() > 0L) {
                    anyAccepted++;
                }
            }
            String count = anyAccepted + "/" + total + " accepted";
            String caption = GardenStatic.VISITOR_RARITIES.contains(group.getKey())
                    ? GardenStatic.title(group.getKey()) : "Rarity not known yet";
            graphics.text(font, PvKit.fit(caption, width - font.width(count) - 6),
                    x, y + 2, GardenStatic.rarityColor(group.getKey()), true);
            graphics.text(font, count, x + width - font.width(count), y + 2, SkyMeUi.TEXT_MUTED, false);
            y += 12;
            // Ceiling division: 15 visitors in 14 columns give 2 rows and a card 2 * 21 + 5 = 47
            // pixels tall.
            int rows = (group.getValue().size() + cols - 1) / cols;
            int cardHeight = rows * CELL + 5;
            PvKit.card(graphics, x, y, width, cardHeight);
            for (int i = 0; i < group.getValue().size(); i++) {
                int cellX = x + 3 + (i % cols) * CELL;
                int cellY = y + 3 + (i / cols) * CELL;
                // Cells outside the visible band are skipped, yet y still advances by the full
                // card height, so scrolling height stays the same.
                if (cellY > visibleBottom || cellY + CELL < visibleTop) {
                    continue;
                }
                drawVisitor(graphics, group.getValue().get(i), cellX, cellY, mouseX, mouseY, tip);
            }
            y += cardHeight + 5;
        }
        if (!any) {
            GardenUi.notice(graphics, "No visitor matches this filter", x, y, width, 26);
            y += 26;
        }
        // Returns the total content height so the caller can size scrolling.
        return y - startY;
    }

    /**
     * A visitor with accepted offers but zero visits matches only filters 0 and 4, because filters
     * 1 to 3 all test visits.
     */
    private boolean matches(GardenIsland.Visitor visitor) {
        return switch (filter) {
            case 1 -> visitor.visits() <= 0L && visitor.completed() <= 0L;
            case 2 -> visitor.visits() > 0L;
            case 3 -> visitor.visits() > 0L && visitor.completed() <= 0L;
            case 4 -> visitor.completed() > 0L;
            default -> true;
        };
    }

    private void drawVisitor(GuiGraphicsExtractor graphics, GardenIsland.Visitor visitor,
                             int x, int y, int mouseX, int mouseY, GardenUi.Tip tip) {
        // The hover box and outline are CELL - 1 wide, so neighbouring cells 21 pixels apart never
        // share a hovered pixel.
        boolean hovered = PvKit.hovered(mouseX, mouseY, x, y, CELL - 1, CELL - 1);
        PvKit.iconWell(graphics, GardenStatic.visitorHead(visitor.id()), x, y, 16);
        int frame;
        // Accepted beats visited: a visitor with both gets the green frame.
        if (visitor.completed() > 0L) {
            frame = 0xff5be38a;
        } else if (visitor.visits() > 0L) {
            frame = 0xffffc857;
        } else {
            frame = 0xff3a414d;
        }
        // While hovered, the white outline replaces the status colour.
        graphics.outline(x, y, CELL - 1, CELL - 1, hovered ? 0xffffffff : frame);
        if (visitor.visits() <= 0L && visitor.completed() <= 0L) {
            GardenUi.dim(graphics, x + 2, y + 2, 16);
        }

        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(GardenStatic.visitorName(visitor.id()))
                .withColor(GardenStatic.rarityColor(visitor.rarity()) & 0x00ffffff));
        lines.add(Component.literal(GardenStatic.title(visitor.rarity())).withStyle(ChatFormatting.DARK_GRAY));
        lines.add(GardenUi.pair("Visits ", GardenUi.full(visitor.visits())));
        lines.add(GardenUi.pair("Accepted ", GardenUi.full(visitor.completed())));
        lines.add(GardenUi.pair("Declined ", GardenUi.full(visitor.declined())));
        lines.add(Component.literal(visitor.completed() > 0L ? "§aOffer accepted"
                : visitor.visits() > 0L ? "§eVisited, never accepted" : "§8Never visited"));
        tip.set(hovered, lines);
    }

    /**
     * Stacks two milestone rows of 16 pixels, starting 5 pixels down, then three stat rows 11
     * apart, for 5 + 32 + 33 = 70 pixels inside a card of at least 82.
     */
    private void drawTotals(GuiGraphicsExtractor graphics, GardenIsland island,
                            int x, int y, int width, int height, int mouseX, int mouseY, GardenUi.Tip tip) {
        PvKit.card(graphics, x, y, width, height);
        y = milestone(graphics, "Unique visitors", island.uniqueServed, island.uniqueMilestone,
                GardenStatic.UNIQUE_MILESTONES, x, y + 5, width, mouseX, mouseY, tip);
        y = milestone(graphics, "Offers accepted", island.offersAccepted, island.offersMilestone,
                GardenStatic.OFFERS_MILESTONES, x, y, width, mouseX, mouseY, tip);
        int inner = width - 10;
        tip.set(PvKit.statRow(graphics, new ItemStack(Items.OAK_DOOR), "Visits",
                        GardenUi.full(island.totalVisits), 0xffe6eaf0, x + 5, y, inner, mouseX, mouseY),
                GardenUi.lines("§aVisits",
                        "§7Visitors that came to the Garden: §f" + GardenUi.full(island.totalVisits)));
        y += 11;
        boolean hoveredDeclined = PvKit.statRow(graphics, new ItemStack(Items.BARRIER),
                "Declined", GardenUi.full(island.totalDeclined), 0xffe6eaf0, x + 5, y, inner, mouseX, mouseY);
        // The accept rate is offers accepted divided by visits, and 0.0 when there are no visits
        // to avoid dividing by zero. Example: 150 accepted over 200 visits gives 0.75.
        double acceptRate = island.totalVisits <= 0L ? 0.0
                : (double) island.offersAccepted / island.totalVisits;
        tip.set(hoveredDeclined, GardenUi.lines(
                "§cDeclined offers",
                "§7" + GardenUi.full(island.totalDeclined)
                        + " §8(visits − accepted where Hypixel has no total)",
                "§7Accept rate: §f" + GardenUi.percent(acceptRate)));
        y += 11;
        tip.set(PvKit.statRow(graphics, new ItemStack(Items.EMERALD),
                        "Accept rate", GardenUi.percent(acceptRate), 0xffe6eaf0, x + 5, y, inner, mouseX, mouseY),
                GardenUi.lines(
                        "§aAccept rate",
                        "§7Offers accepted per visit: §f" + GardenUi.percent(acceptRate)));
    }

    /**
     * Draws one milestone row: the title on the left, value and tier on the right, and a 2-pixel
     * progress bar under them. It returns y + 16 so the caller can chain rows.
     */
    private static int milestone(GuiGraphicsExtractor graphics, String title, long value,
                                 GardenIsland.Progress adjusted, long[] table, int x, int y, int width,
                                 int mouseX, int mouseY, GardenUi.Tip tip) {
        int right = x + width - 5;
        PvKit.text(graphics, title, x + 5, y, 0xffe6eaf0);
        String tier = adjusted.maxed() ? "max tier" : "tier " + adjusted.level();
        String blurb = GardenUi.full(value) + " · " + tier;
        Font font = PvKit.font();
        // If title and blurb would collide, the blurb switches to the compact number and a short
        // tier such as "T3".
        if (font.width(title) + font.width(blurb) + 6 > width - 10) {
            blurb = GardenUi.compact(value) + " · " + (adjusted.maxed() ? "max" : "T" + adjusted.level());
        }
        PvKit.textRight(graphics, blurb, right, y,
                adjusted.maxed() ? 0xffffc857 : 0xffe6eaf0);
        PvKit.bar(graphics, x + 5, y + 10, width - 10, 2, adjusted.fill(), adjusted.maxed());

        List<Component> lines = new ArrayList<>();
        // The highest level is table.length - 1, and table[level + 1] is the next threshold. That
        // index is read only when the row is not maxed, which keeps it inside the array for the
        // last level.
        lines.add(Component.literal(title + " milestone " + adjusted.level() + "/" + (table.length - 1))
                .withStyle(ChatFormatting.GREEN));
        lines.add(GardenUi.pair(title + " ", GardenUi.full(value)));
        if (adjusted.maxed()) {
            lines.add(Component.literal("Maxed").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            lines.add(GardenUi.pair("To milestone " + (adjusted.level() + 1) + " ",
                    GardenUi.full(adjusted.into()) + " / " + GardenUi.full(adjusted.need())
                            + " (" + GardenUi.percent(adjusted.fill()) + ")"
                            + " · at " + GardenUi.full(table[adjusted.level() + 1])));
        }
        tip.set(PvKit.hovered(mouseX, mouseY, x, y - 1, width, 14), lines);
        return y + 16;
    }

    private void drawRarities(GuiGraphicsExtractor graphics, GardenIsland island,
                              int x, int y, int width, int height, int mouseX, int mouseY, GardenUi.Tip tip) {
        Font font = PvKit.font();
        PvKit.card(graphics, x, y, width, height);
        PvKit.label(graphics, "Accepted by rarity", x + 5, y + 4, true);
        int rowY = y + 16;
        int right = x + width - 5;
        // A copy, so adding the UNKNOWN row never alters the shared static list.
        List<String> rows = new ArrayList<>(GardenStatic.VISITOR_RARITIES);
        if (unknownRarity(island)) {
            rows.add("UNKNOWN");
        }
        for (String rarity : rows) {
            boolean unknown = rarity.equals("UNKNOWN");
            long accepted = 0;
            int kinds = 0;
            int total = 0;
            for (GardenIsland.Visitor visitor : island.visitors) {
                // The UNKNOWN row gathers every visitor whose rarity is outside the known list
                // into one row, while the grid in `draw` keeps each such rarity string as its own
                // group.
                if (unknown ? GardenStatic.VISITOR_RARITIES.contains(visitor.rarity())
                        : !visitor.rarity().equals(rarity)) {
                    continue;
                }
                total++;
                // `accepted` sums offer counts, while `kinds` counts visitors with at least one
                // accepted offer. Example: two visitors with 3 and 0 accepted offers give "3
                // offers · 1/2".
                accepted += visitor.completed();
                if (visitor.completed() > 0L) {
                    kinds++;
                }
            }
            graphics.text(font, GardenStatic.title(rarity), x + 5, rowY,
                    GardenStatic.rarityColor(rarity), true);
            String number = GardenUi.full(accepted) + " offers · " + kinds + "/" + total;
            // If the row text would overlap the title, it falls back to the compact count and
            // drops the word "offers".
            if (font.width(GardenStatic.title(rarity)) + font.width(number) + 6 > width - 10) {
                number = GardenUi.compact(accepted) + " · " + kinds + "/" + total;
            }
            PvKit.textRight(graphics, number, right, rowY, 0xffe6eaf0);
            List<Component> lines = new ArrayList<>(GardenUi.lines(
                    "§f" + GardenStatic.title(rarity) + (unknown ? " rarity" : " visitors"),
                    "§7Offers accepted: §f" + GardenUi.full(accepted),
                    "§7Visitors accepted at least once: §f" + kinds + "§7/" + total));
            if (unknown) {
                lines.add(Component.literal("§8Visitors whose rarity isn't known yet: the visitor"));
                lines.add(Component.literal("§8list comes with the NEU item repository, which is"));
                lines.add(Component.literal("§8still loading (or this visitor is new)"));
            }
            tip.set(PvKit.hovered(mouseX, mouseY, x, rowY - 1, width, 11), lines);
            rowY += 10;
        }
        // Leaves a 2-pixel gap between the last rarity row and the waiting row.
        rowY += 2;
        boolean hovered = PvKit.statRow(graphics, new ItemStack(Items.BELL), "Waiting now",
                String.valueOf(island.active.size()),
                island.active.isEmpty() ? 0xffa3acb9 : 0xffe6eaf0, x + 5, rowY, width - 10, mouseX, mouseY);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Visitors waiting on the Garden").withStyle(ChatFormatting.GREEN));
        if (island.active.isEmpty()) {
            lines.add(Component.literal("§8None when last saved"));
        }
        // Each waiting visitor gets a name line, with its status in grey when one is set, and a
        // second line only when it has requirements.
        for (GardenIsland.Active active : island.active) {
            lines.add(Component.literal("§f" + GardenStatic.visitorName(active.id())
                    + (active.status().isEmpty() ? "" : " §8(" + active.status() + ")")));
            if (!active.requirements().isEmpty()) {
                lines.add(Component.literal("§7  wants " + active.requirements()));
            }
        }
        tip.set(hovered, lines);
    }

    /**
     * Both `draw`, for the card height, and `drawRarities`, for the extra row, call this, so the
     * two always agree on whether the UNKNOWN row exists.
     */
    private static boolean unknownRarity(GardenIsland island) {
        for (GardenIsland.Visitor visitor : island.visitors) {
            if (!GardenStatic.VISITOR_RARITIES.contains(visitor.rarity())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filter pill: each click steps to the next grid filter.
     */
    @Override
    boolean click(double x, double y) {
        // The 12-pixel height matches the pill hit box used in `draw`, and the right and bottom
        // edges are exclusive.
        if (filterW <= 0 || x < filterX || x >= filterX + filterW
                || y < filterY || y >= filterY + 12) {
            return false;
        }
        // Steps through FILTERS and wraps from the last entry back to "All".
        filter = (filter + 1) % FILTERS.length;
        return true;
    }

    @Override
    List<String> texts() {
        // Returns an empty list when no island is loaded; otherwise returns four summary lines
        // built from the island's raw totals.
        List<String> lines = new ArrayList<>();
        GardenIsland island = state.island;
        if (island == null) {
            return lines;
        }
        lines.add("Unique visitors " + island.uniqueServed + " (milestone "
                + island.uniqueMilestone.level() + ")");
        lines.add("Offers accepted " + island.offersAccepted + " (milestone "
                + island.offersMilestone.level() + ")");
        lines.add("Visits " + island.totalVisits + ", declined " + island.totalDeclined);
        lines.add("Visitors known " + island.visitors.size() + ", waiting " + island.active.size());
        return lines;
    }

    /**
     * Pixel pitch of the visitor grid, used for the column count, cell positions, row height and
     * the CELL - 1 outline.
     */
    private static final int CELL = 21;
}
