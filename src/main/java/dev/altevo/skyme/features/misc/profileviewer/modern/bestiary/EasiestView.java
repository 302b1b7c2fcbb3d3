/*
 * Draws a bestiary pane in three stacked strips and handles input on it. The strips are a header
 * card with milestone progress and the cheapest plan, a control row (island/category cycler,
 * two-part sort switch, hide-maxed checkbox) and a scrollable list of mob families. render starts
 * a background location lookup for the catalog and clamps the category, then reuses the cached
 * BestiaryLeveling result unless progress, locations, sort, hide-maxed or category changed. Each
 * frame stores its pixel layout in fields that mouseClicked, mouseScrolled, controlCenter and
 * rowCenter read, so input and those lookups depend on a render having run. The three user choices
 * are mirrored in static fields so the next view opens with the same settings.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.bestiary;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Lists what is cheapest to level next in the bestiary, and where. */
final class EasiestView {
    /**
     * Icon drawn in the header's icon well.
     */
    private static final ItemStack BOTTLE = new ItemStack(Items.EXPERIENCE_BOTTLE);
    /**
     * Strip heights in pixels: render places the header at y, the controls at y + 30 and the list
     * at y + 46, with 3-pixel gaps. ROW is also the row height given to BestiaryScroll.
     */
    private static final int HEADER = 27, CONTROLS = 13, ROW = 21;
    /**
     * ARGB fill of an idle chip; CHIP_HOVER is used for hovered chips and for the active sort
     * half.
     */
    private static final int CHIP = 0xFF232A33;
    private static final int CHIP_HOVER = 0xFF2C3440;

    // Remembered across views.
    private static volatile BestiaryLeveling.Sort rememberedSort = BestiaryLeveling.Sort.FEWEST_KILLS;
    /**
     * Written by the setters and read only as initial values, so a new EasiestView starts with the
     * last sort, checkbox and island.
     */
    private static volatile boolean rememberedHideMaxed = true;
    /**
     * May index past the categories of a different profile; render clamps it before any use in
     * drawing.
     */
    private static volatile int rememberedCategory = -1;

    /**
     * Receives the categoryIndex of a clicked list row.
     */
    private final IntConsumer showCategory;
    /**
     * Owns the list scroll offset and scrollbar; setCategory and setSort reset it so a changed
     * list starts at the top.
     */
    private final BestiaryScroll scroll = new BestiaryScroll(ROW);

    /**
     * Instance copies taken from the remembered values at construction; the setters update both
     * copies together.
     */
    private BestiaryLeveling.Sort sort = rememberedSort;
    private boolean hideMaxed = rememberedHideMaxed;
    /** Index into progress.categories; -1 means all islands. */
    private int category = rememberedCategory;

    // Fetched on a worker thread.
    private volatile @Nullable Map<BestiaryCatalog.Family, BestiaryLocations.Location> locations;
    /**
     * Catalog the last lookup finished for, compared by identity. It is set in a finally block, so
     * a lookup that throws still marks that catalog as done, and locations keeps its previous
     * value (null at first).
     */
    private volatile @Nullable BestiaryCatalog locationsFor;
    /**
     * True while a lookup runs, so the per-frame ensureLocations call does not start a second one.
     */
    private volatile boolean locating;

    /**
     * Cached result plus the inputs it was built from; result() compares progress and locations by
     * identity and the rest by value.
     */
    private BestiaryLeveling.@Nullable Result result;
    private @Nullable BestiaryProgress resultProgress;
    private @Nullable Map<BestiaryCatalog.Family, BestiaryLocations.Location> resultLocations;
    private BestiaryLeveling.@Nullable Sort resultSort;
    private boolean resultHideMaxed;
    private int resultCategory;

    // Layout from the last frame, read by input handling.
    private int islandX, sortX, sortSplit, sortWidth, maxedX, maxedWidth, islandWidth, controlsY;
    /**
     * List geometry from the last list() call; listTop is the screen y of row 0 after scrolling.
     */
    private int listX, listY, listWidth, listHeight, listTop;

    EasiestView(IntConsumer showCategory) {
        this.showCategory = showCategory;
    }

    /**
     * Called every frame. It returns at once while a lookup is running or when this same catalog
     * instance was already looked up. Otherwise it runs BestiaryLocations.of on the common
     * ForkJoin pool, and the finally block clears locating even if the lookup throws.
     */
    private void ensureLocations(BestiaryCatalog catalog) {
        if (locating || locationsFor == catalog) return;
        locating = true;
        CompletableFuture.runAsync(() -> {
            try {
                locations = BestiaryLocations.of(catalog);
            } finally {
                locationsFor = catalog;
                locating = false;
            }
        });
    }

    /**
     * True once any lookup has finished and none is running; it turns false again while a lookup
     * for a new catalog runs.
     */
    boolean locationsReady() {
        return locationsFor != null && !locating;
    }

    /**
     * Reads the volatile locations once, so the same map is passed to build and stored for
     * comparison even if the worker replaces it in between. Until the lookup finishes, the list is
     * built with an empty map. Once the worker publishes a map, the identity check fails and the
     * list is rebuilt with locations.
     */
    private BestiaryLeveling.Result result(BestiaryProgress progress) {
        Map<BestiaryCatalog.Family, BestiaryLocations.Location> locs = locations;
        if (result == null || resultProgress != progress || resultLocations != locs
                || resultSort != sort || resultHideMaxed != hideMaxed || resultCategory != category) {
            result = BestiaryLeveling.build(progress, locs == null ? Map.of() : locs, category, hideMaxed, sort);
            resultProgress = progress;
            resultLocations = locs;
            resultSort = sort;
            resultHideMaxed = hideMaxed;
            resultCategory = category;
        }
        return result;
    }

    void render(GuiGraphicsExtractor graphics, BestiaryProgress progress, BestiaryCatalog catalog,
                int mouseX, int mouseY, int x, int y, int width, int height) {
        ensureLocations(catalog);
        // Keeps category in -1..size-1: with 3 categories a remembered 5 becomes 2, and with no
        // categories the range is -1..-1, so it falls back to all islands.
        category = Math.clamp(category, -1, progress.categories.size() - 1);
        BestiaryLeveling.Result view = result(progress);

        // Each strip both draws and returns its own tooltip, and the list gets the height left
        // after the header, the controls and two 3-pixel gaps.
        List<Component> tip = header(graphics, progress, view, mouseX, mouseY, x, y, width);
        List<Component> controlsTip = controls(graphics, progress, view, mouseX, mouseY,
                x, y + HEADER + 3, width);
        List<Component> listTip = list(graphics, progress, view, mouseX, mouseY,
                x, y + HEADER + 3 + CONTROLS + 3, width, height - HEADER - 3 - CONTROLS - 3);
        // One tooltip slot, so the top-most thing under the cursor wins.
        if (tip == null) tip = controlsTip;
        if (tip == null) tip = listTip;
        if (tip != null) PvKit.tooltip(graphics, tip, mouseX, mouseY);
    }

    /**
     * Draws the header card and returns its tooltip when the cursor is anywhere over the header.
     */
    private @Nullable List<Component> header(GuiGraphicsExtractor g, BestiaryProgress progress, BestiaryLeveling.Result view,
                                             int mouseX, int mouseY, int x, int y, int width) {
        Font font = PvKit.font();
        List<Component> tip = null;
        PvKit.card(g, x, y, width, HEADER);
        PvKit.iconWell(g, BOTTLE, x + 4, y + 4, 16);
        int tx = x + 28;
        int right = x + width - 5;
        // Milestone to aim for: a profile at milestone 4 shows "to 5".
        int next = progress.milestone() + 1;

        // The summary is measured first because the title is fitted into the width left of it,
        // minus a 6-pixel gap.
        String summary = planText(progress, view);
        int summaryWidth = font.width(summary);
        PvKit.textRight(g, summary, right, y + 5, progress.allMaxed() ? PvKit.maxedColor() : 0xFFFFC857);
        String title = PvKit.fit("Easiest to level", right - summaryWidth - 6 - tx);
        PvKit.text(g, title, tx, y + 5, 0xFFE6EAF0);

        // Line 2: how far the profile is, and where the next milestone sits.
        String mobs = view.entries().size() + (view.entries().size() == 1 ? " mob" : " mobs");
        int mobsWidth = font.width(mobs);
        g.text(font, mobs, right - mobsWidth, y + 16, 0xFFA3ACB7, false);

        String level = level(progress.tiers);
        g.text(font, level, tx, y + 16, 0xFFE6EAF0, false);
        int barX = tx + font.width(level) + 4;
        // A quarter of the width beside the 28-pixel icon column, kept within 30..70: width 300
        // gives 68, width 400 gives 93 and is capped at 70.
        int barWidth = Math.clamp((width - 28) / 4, 30, 70);
        // Full bar when everything is maxed; otherwise milestoneProgress() divided by 10.
        PvKit.bar(g, barX, y + 18, barWidth, 4, progress.allMaxed() ? 1 : progress.milestoneProgress() / 10.0, progress.allMaxed());
        String label = progress.allMaxed() ? "maxed"
                : view.tiersNeeded() + (view.tiersNeeded() == 1 ? " tier" : " tiers") + " to " + next;
        g.text(font, PvKit.fit(label, right - mobsWidth - 6 - barX - barWidth - 4), barX + barWidth + 4, y + 16, 0xFFA3ACB7, false);

        // The tooltip goes into more detail than the card: tier counts, the plan's cost and up to
        // eight plan rows.
        if (PvKit.hovered(mouseX, mouseY, x, y, width, HEADER)) {
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal("Easiest to level").withStyle(ChatFormatting.GREEN));
            lines.add(pair("Milestone ", progress.milestone() + " (level " + level(progress.tiers) + ")"));
            lines.add(pair("Tiers unlocked ", PvKit.full(progress.tiers) + " / " + PvKit.full(progress.maxTiers)));
            if (!progress.allMaxed()) {
                lines.add(pair("Milestone " + next + " needs ",
                        view.tiersNeeded() + " more tier" + (view.tiersNeeded() == 1 ? "" : "s")));
                lines.add(Component.empty());
                if (view.planTiers() > 0) {
                    // Names the island only when one is selected, for example "Cheapest way on
                    // <name>: 900 kills".
                    lines.add(Component.literal("Cheapest way" + (category >= 0 ? " on " + progress.categories.get(category).category().name() : "") + ": ")
                            .withStyle(ChatFormatting.GRAY)
                            .append(Component.literal(PvKit.full(view.planKills()) + " kills").withStyle(ChatFormatting.GOLD)));
                    int shown = 0;
                    for (BestiaryLeveling.Entry entry : planEntries(view)) {
                        // On the ninth plan entry this adds one "…N more" line instead and stops.
                        // N is planFamilies minus 8, so 11 families show 8 rows and "…3 more".
                        if (shown++ == 8) {
                            lines.add(Component.literal("  …" + (view.planFamilies() - 8) + " more")
                                    .withStyle(ChatFormatting.DARK_GRAY));
                            break;
                        }
                        lines.add(Component.literal("  " + entry.progress().family().name() + " ")
                                .withStyle(ChatFormatting.GRAY)
                                .append(Component.literal("+" + entry.planTiers() + " tier" + (entry.planTiers() == 1 ? "" : "s"))
                                        .withStyle(ChatFormatting.GREEN))
                                .append(Component.literal(" · "
                                        + PvKit.full(BestiaryLeveling.cost(entry.progress(), entry.planTiers())) + " kills")
                                        .withStyle(ChatFormatting.WHITE)));
                    }
                    // The plan covers fewer tiers than the milestone needs, for example because
                    // only one island is selected.
                    if (view.planTiers() < view.tiersNeeded()) {
                        lines.add(Component.literal("Only " + view.planTiers() + " tier(s) left among the shown mobs")
                                .withStyle(ChatFormatting.YELLOW));
                    }
                    lines.add(Component.literal("Rows in this plan have a green edge").withStyle(ChatFormatting.DARK_GRAY));
                } else {
                    lines.add(Component.literal("Nothing left to level here").withStyle(ChatFormatting.GRAY));
                }
            }
            lines.add(Component.literal("Milestone = unlocked tiers / 10: every tier is 0.1")
                    .withStyle(ChatFormatting.DARK_GRAY));
            tip = lines;
        }
        return tip;
    }

    /** Header summary: what the cheapest plan covers, not only milestone progress. */
    private String planText(BestiaryProgress progress, BestiaryLeveling.Result view) {
        // Picks the header summary: "All maxed", then "Nothing to level" when the plan adds no
        // tiers. A plan short of the milestone reads like "3/6 tiers: 900 kills", and a full plan
        // reads like "Milestone 5: 900 kills".
        if (progress.allMaxed()) {
            return "All maxed";
        }
        if (view.planTiers() <= 0) {
            return "Nothing to level";
        }
        String cost = PvKit.full(view.planKills()) + (view.planKills() == 1 ? " kill" : " kills");
        if (view.planTiers() < view.tiersNeeded()) {
            return view.planTiers() + "/" + view.tiersNeeded() + " tiers: " + cost;
        }
        return "Milestone " + (progress.milestone() + 1) + ": " + cost;
    }

    /**
     * Keeps the plan entries in the result's own order, for the header tooltip.
     */
    private static List<BestiaryLeveling.Entry> planEntries(BestiaryLeveling.Result view) {
        List<BestiaryLeveling.Entry> plan = new ArrayList<>();
        for (BestiaryLeveling.Entry entry : view.entries()) {
            if (entry.planTiers() > 0) {
                plan.add(entry);
            }
        }
        return plan;
    }

    /**
     * Formats a tier count as a milestone level with one decimal: 47 tiers gives "4.7" and 120
     * gives "12.0".
     */
    private static String level(int tiers) {
        return tiers / 10 + "." + tiers % 10;
    }

    /**
     * Lays out and draws the control row left to right: island cycler, sort switch, checkbox. It
     * stores every rectangle for input handling. Widths of 330 and more use the long labels.
     */
    private @Nullable List<Component> controls(GuiGraphicsExtractor g, BestiaryProgress progress, BestiaryLeveling.Result view,
                                               int mouseX, int mouseY, int x, int y, int width) {
        Font font = PvKit.font();
        List<Component> tip = null;
        controlsY = y;
        boolean wide = width >= 330;

        String fewest = wide ? "Fewest kills" : "Fewest";
        String perKill = "Per kill";
        // Both sort labels plus 8 pixels of padding each.
        sortWidth = font.width(fewest) + font.width(perKill) + 16;
        String maxed = wide ? "Hide maxed" : "No max";
        // 12 pixels for the checkbox area, a 5-pixel gap, then the label.
        maxedWidth = 12 + 5 + font.width(maxed);

        // The island selector takes whatever the other two need not have.
        islandX = x;
        // Never below 40; with so little room the sort switch and checkbox extend past x + width.
        islandWidth = Math.max(40, width - sortWidth - maxedWidth - 8);
        sortX = islandX + islandWidth + 4;
        // Border between the two sort halves; the left half is the width of its label plus 8.
        sortSplit = sortX + font.width(fewest) + 8;
        maxedX = sortX + sortWidth + 4;

        boolean islandHovered = PvKit.hovered(mouseX, mouseY, islandX, y, islandWidth, CONTROLS);
        SkyMeUi.roundedFill(g, islandX, y, islandWidth, CONTROLS, islandHovered ? CHIP_HOVER : CHIP);
        if (category >= 0) {
            g.outline(islandX, y, islandWidth, CONTROLS, SkyMeUi.ACCENT);
        }
        String current = category < 0 ? "All islands" : progress.categories.get(category).category().name();
        g.text(font, "◀", islandX + 3, y + 3, 0xFFA3ACB7, false);
        g.text(font, "▶", islandX + islandWidth - 3 - font.width("▶"), y + 3, 0xFFA3ACB7, false);
        // Fitted between the two arrows, then centred in the chip.
        String shown = PvKit.fit(current, islandWidth - 8 - 2 * font.width("◀"));
        g.text(font, shown, islandX + (islandWidth - font.width(shown)) / 2, y + 3,
                category >= 0 ? 0xFFE6EAF0 : 0xFFA3ACB7, false);
        if (islandHovered) {
            tip = List.of(Component.literal("Island / category").withStyle(ChatFormatting.WHITE),
                    Component.literal("Showing: " + current).withStyle(ChatFormatting.GRAY),
                    Component.literal("Click: next · Right-click: previous · Scroll: change")
                            .withStyle(ChatFormatting.DARK_GRAY));
        }

        // Each sort half is its own hover and click target, matching the rectangles that
        // mouseClicked tests.
        boolean fewestHovered = PvKit.hovered(mouseX, mouseY, sortX, y, sortSplit - sortX, CONTROLS);
        boolean perKillHovered = PvKit.hovered(mouseX, mouseY, sortSplit, y, sortX + sortWidth - sortSplit, CONTROLS);
        segment(g, fewest, sortX, y, sortSplit - sortX, sort == BestiaryLeveling.Sort.FEWEST_KILLS, fewestHovered);
        segment(g, perKill, sortSplit, y, sortX + sortWidth - sortSplit, sort == BestiaryLeveling.Sort.PER_KILL, perKillHovered);
        if (fewestHovered) {
            tip = List.of(Component.literal("Sort: fewest kills to the next tier").withStyle(ChatFormatting.WHITE),
                    Component.literal("The mobs whose next tier is closest first").withStyle(ChatFormatting.GRAY));
        } else if (perKillHovered) {
            tip = List.of(Component.literal("Sort: most milestone progress per kill").withStyle(ChatFormatting.WHITE),
                    Component.literal("The most tiers for the fewest kills over the next").withStyle(ChatFormatting.GRAY),
                    Component.literal("10 tiers (one milestone) first: 3 tiers in 3 kills").withStyle(ChatFormatting.GRAY),
                    Component.literal("beat 1 tier in 2 kills").withStyle(ChatFormatting.GRAY));
        }

        boolean maxedHovered = PvKit.hovered(mouseX, mouseY, maxedX, y, maxedWidth, CONTROLS);
        SkyMeUi.roundedFill(g, maxedX, y, maxedWidth, CONTROLS, maxedHovered ? CHIP_HOVER : CHIP);
        // Checked state is an accent square with a dark 3x3 centre; unchecked is a grey square
        // with an outline.
        SkyMeUi.roundedFill(g, maxedX + 3, y + 3, 7, 7, hideMaxed ? SkyMeUi.ACCENT : 0xFF2A303A);
        if (hideMaxed) {
            g.fill(maxedX + 5, y + 5, maxedX + 8, y + 8, 0xFF181C23);
        } else {
            g.outline(maxedX + 3, y + 3, 7, 7, 0xFFA3ACB7);
        }
        g.text(font, maxed, maxedX + 13, y + 3, hideMaxed ? 0xFFE6EAF0 : 0xFFA3ACB7, false);
        if (maxedHovered) {
            tip = List.of(Component.literal("Hide maxed mobs: " + (hideMaxed ? "on" : "off")).withStyle(ChatFormatting.WHITE),
                    Component.literal("Click to " + (hideMaxed ? "show" : "hide") + " the mobs at their last tier")
                            .withStyle(ChatFormatting.GRAY));
        }
        return tip;
    }

    /**
     * Draws one sort half. Active and hovered halves share the lighter fill, and only the active
     * one gets the accent outline and bright text.
     */
    private static void segment(GuiGraphicsExtractor g, String text, int x, int y, int width, boolean active, boolean hovered) {
        SkyMeUi.roundedFill(g, x, y, width, CONTROLS, active ? CHIP_HOVER : hovered ? CHIP_HOVER : CHIP);
        if (active) {
            g.outline(x, y, width, CONTROLS, SkyMeUi.ACCENT);
        }
        g.text(PvKit.font(), text, x + (width - PvKit.font().width(text)) / 2, y + 3,
                active ? 0xFFE6EAF0 : 0xFFA3ACB7, false);
    }

    /**
     * Draws the scrollable list of the result's entries and returns the hovered row's tooltip.
     * Rows show the icon, name, tier step, value, a kills detail and the location.
     */
    private @Nullable List<Component> list(GuiGraphicsExtractor g, BestiaryProgress progress, BestiaryLeveling.Result view,
                                           int mouseX, int mouseY, int x, int y, int width, int height) {
        Font font = PvKit.font();
        List<Component> tip = null;
        PvKit.card(g, x, y, width, height);
        List<BestiaryLeveling.Entry> entries = view.entries();
        listX = x + 2;
        listY = y + 2;
        listHeight = height - 4;
        // The scroll gets the viewport and the full content height (entries × 21) and returns the
        // offset: with offset 42, row 0 sits at listY - 42 and row 2 at listY.
        listTop = listY - scroll.update(listX, listY, width - 4, listHeight, entries.size() * ROW);
        // Leaves 5 pixels for the scrollbar when the content is taller than the viewport.
        listWidth = width - 4 - (scroll.scrollable() ? 5 : 0);

        // The empty message depends only on the checkbox. With hide-maxed on it reads "Every mob
        // here is maxed", and no tooltip is returned.
        if (entries.isEmpty()) {
            String empty = hideMaxed ? "Every mob here is maxed" : "No mobs here";
            g.text(font, empty, x + (width - font.width(empty)) / 2, y + height / 2 - 4, 0xFFA3ACB7, false);
            return null;
        }
        // Clips rows to the viewport; rows that straddle an edge are still drawn and cut off here.
        g.enableScissor(x + 1, listY, x + width - 1, listY + listHeight);
        for (int i = 0; i < entries.size(); i++) {
            int rowY = listTop + i * ROW;
            // Skips rows that lie fully above or below the viewport.
            if (rowY + ROW < listY || rowY > listY + listHeight) continue;
            BestiaryLeveling.Entry entry = entries.get(i);
            BestiaryProgress.FamilyProgress row = entry.progress();
            // The row must also be inside the scroll viewport, so the clipped part of a row
            // outside it does not highlight.
            boolean hovered = scroll.inView(mouseX, mouseY) && PvKit.hovered(mouseX, mouseY, listX, rowY, listWidth, ROW);
            if (hovered) {
                SkyMeUi.roundedFill(g, listX, rowY, listWidth, ROW - 1, CHIP);
            } else if (i % 2 == 1) {
                g.fill(listX, rowY, listX + listWidth, rowY + ROW - 1, 0x0CFFFFFF);
            }
            // Green edge marks rows that are part of the plan.
            if (entry.planTiers() > 0) {
                g.fill(listX, rowY + 2, listX + 2, rowY + ROW - 3, SkyMeUi.GOOD);
            }
            PvKit.icon(g, row.family().icon(), listX + 5, rowY + 2, 16);

            int nameX = listX + 25;
            int rightX = listX + listWidth - 4;

            String value;
            int valueColor;
            // The value shown depends on the sort. Maxed rows show "MAX", per-kill shows the best
            // window as "+3 tiers: 3 kills", and fewest-kills shows the kills left to the next
            // tier.
            if (entry.maxed()) {
                value = "MAX";
                valueColor = PvKit.maxedColor();
            } else if (sort == BestiaryLeveling.Sort.PER_KILL) {
                value = "+" + entry.bestTiers() + (entry.bestTiers() == 1 ? " tier: " : " tiers: ")
                        + PvKit.full(entry.bestKills()) + (entry.bestKills() == 1 ? " kill" : " kills");
                valueColor = 0xFFFFC857;
            } else {
                value = PvKit.full(entry.killsLeft()) + (entry.killsLeft() == 1 ? " kill" : " kills");
                valueColor = 0xFFFFC857;
            }
            int valueWidth = font.width(value);
            PvKit.textRight(g, value, rightX, rowY + 2, valueColor);

            String tier = entry.maxed() ? "T" + row.tier() : "T" + row.tier() + " → " + (row.tier() + 1);
            // Laid out right to left: value at the right edge, an 8-pixel gap, then the tier text;
            // the name gets what remains.
            int tierX = rightX - valueWidth - 8 - font.width(tier);
            g.text(font, tier, tierX, rowY + 2, 0xFFA3ACB7, false);

            String name = PvKit.fit(row.family().name(), tierX - 6 - nameX);
            // Unfound mobs are dimmed and tagged "new" when there is room.
            PvKit.text(g, name, nameX, rowY + 2, entry.unfound() ? 0xFFA3ACB7 : 0xFFE6EAF0);
            // The check measures " new" with its space plus 4 pixels against the name's space, so
            // long names drop the tag.
            if (entry.unfound() && font.width(name) + font.width(" new") + 4 < tierX - 6 - nameX) {
                g.text(font, "new", nameX + font.width(name) + 4, rowY + 2, SkyMeUi.GOOD, false);
            }

            // Second line: the detail is right-aligned and the location text is fitted into the
            // space left of it.
            Component detail = detail(progress, entry);
            int detailWidth = font.width(detail);
            g.text(font, detail, rightX - detailWidth, rowY + 11, 0xFFA3ACB7, false);
            g.text(font, PvKit.fit(entry.location().text(), rightX - detailWidth - 8 - nameX),
                    nameX, rowY + 11, 0xFFA3ACB7, false);

            if (hovered) {
                // Only one row can be hovered, so at most one row tooltip is built per frame.
                tip = rowTooltip(progress, entry);
            }
        }
        g.disableScissor();
        scroll.drawBar(g);
        return tip;
    }

    /**
     * Builds the grey "kills / target · +n → level" detail of a row. Maxed rows show only their
     * kills.
     */
    private Component detail(BestiaryProgress progress, BestiaryLeveling.Entry entry) {
        BestiaryProgress.FamilyProgress row = entry.progress();
        if (entry.maxed()) {
            return Component.literal(PvKit.full(row.kills()) + " kills").withStyle(s -> s.withColor(0xA3ACB9));
        }
        // Per-kill speaks in the best window; fewest-kills answers about the very next tier.
        int displayTiers = sort == BestiaryLeveling.Sort.PER_KILL ? entry.bestTiers() : 1;
        // Per-kill uses the family's tiers() entry at index tier + bestTiers - 1: at tier 3 with a
        // 2-tier window that is index 4. Fewest-kills uses nextTierAt.
        long shownCost = sort == BestiaryLeveling.Sort.PER_KILL
                ? row.family().tiers().get(row.tier() + displayTiers - 1) : row.nextTierAt();
        int shownTiers = progress.tiers + displayTiers;
        // True when the shown tiers cross into the next milestone: 48 tiers at milestone 4 plus 2
        // gives 50, and 5 > 4 turns the step green.
        boolean reaches = shownTiers / 10 > progress.milestone();
        return Component.literal(PvKit.full(row.kills()) + " / " + PvKit.full(shownCost) + " · ")
                .withStyle(s -> s.withColor(0xA3ACB9))
                .append(Component.literal("+" + displayTiers + " → " + level(shownTiers))
                        .withStyle(s -> s.withColor((reaches ? SkyMeUi.GOOD : 0xFFE6EAF0) & 0xFFFFFF)));
    }

    /**
     * Builds the hover tooltip for one row: identity, tier and kills, what its next tier does for
     * the profile, its best rate and plan share, then deaths and the location source.
     */
    private List<Component> rowTooltip(BestiaryProgress progress, BestiaryLeveling.Entry entry) {
        BestiaryProgress.FamilyProgress row = entry.progress();
        BestiaryCatalog.Family family = row.family();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(family.name())
                .withStyle(entry.maxed() ? ChatFormatting.GOLD : row.kills() > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        // Skipped when it repeats the location text exactly; the sub-category is appended only
        // when it is not empty.
        String categoryLine = family.category() + (family.subCategory().isEmpty() ? "" : " › " + family.subCategory());
        if (!categoryLine.equals(entry.location().text())) {
            lines.add(Component.literal("Bestiary: " + categoryLine).withStyle(ChatFormatting.DARK_GRAY));
        }
        lines.add(pair("Where ", entry.location().text()));
        lines.add(pair("Tier ", row.tier() + " / " + row.maxTier())
                .append(entry.maxed() ? Component.literal(" MAX").withStyle(ChatFormatting.GOLD) : Component.empty()));
        lines.add(pair("Kills ", PvKit.full(row.kills())));
        if (entry.maxed()) {
            lines.add(Component.literal("Maxed: no more tiers").withStyle(ChatFormatting.GOLD));
        } else {
            lines.add(pair("Tier " + (row.tier() + 1) + " at ", PvKit.full(row.nextTierAt())
                    + " kills (" + PvKit.percent(row.tierFill()) + " of the way)"));
            lines.add(Component.literal("Kills left ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(PvKit.full(entry.killsLeft())).withStyle(ChatFormatting.GOLD)));

            // What the next tier of this mob means for the profile.
            int afterTiers = progress.tiers + 1;
            lines.add(Component.empty());
            lines.add(Component.literal("Next milestone").withStyle(ChatFormatting.GRAY));
            lines.add(Component.literal("  Tier " + (row.tier() + 1) + " = +1 bestiary tier (0.1 milestone) → "
                    + level(afterTiers)).withStyle(ChatFormatting.WHITE));
            if (afterTiers / 10 > progress.milestone()) {
                lines.add(Component.literal("  This tier reaches milestone " + (afterTiers / 10) + "!")
                        .withStyle(ChatFormatting.GREEN));
            } else {
                lines.add(Component.literal("  " + afterTiers % 10 + " / 10 tiers to milestone "
                        + (progress.milestone() + 1) + " after it").withStyle(ChatFormatting.GRAY));
            }
            lines.add(Component.literal("  Best rate: +" + entry.bestTiers() + " tier" + (entry.bestTiers() == 1 ? "" : "s")
                            + " in " + PvKit.full(entry.bestKills()) + (entry.bestKills() == 1 ? " kill" : " kills")
                            + " (" + PvKit.full(Math.ceil(entry.killsPerTier())) + " per tier)")
                    .withStyle(ChatFormatting.GRAY));
            if (entry.planTiers() > 0) {
                lines.add(Component.literal("  In the cheapest way to milestone " + (progress.milestone() + 1)
                        + ": +" + entry.planTiers() + " tier" + (entry.planTiers() == 1 ? "" : "s"))
                        .withStyle(ChatFormatting.GREEN));
            }
        }
        if (row.kills() <= 0) {
            lines.add(Component.literal("Not killed yet").withStyle(ChatFormatting.YELLOW));
        }
        if (row.deaths() > 0) {
            lines.add(Component.literal("Deaths ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(PvKit.full(row.deaths())).withStyle(ChatFormatting.RED)));
        }
        lines.add(Component.literal("Location: " + entry.location().source()).withStyle(ChatFormatting.DARK_GRAY));
        lines.add(Component.literal("Click to show its island on the Bestiary page").withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /**
     * Tests the control rectangles from the last frame first. A right-click (button 1) steps the
     * island back and any other button steps forward. A click on a list row opens that row's
     * category.
     */
    boolean mouseClicked(BestiaryProgress progress, double mouseX, double mouseY, int button) {
        int mx = (int) mouseX;
        int my = (int) mouseY;
        if (PvKit.hovered(mx, my, islandX, controlsY, islandWidth, CONTROLS)) {
            stepCategory(progress, button == 1 ? -1 : 1);
            return true;
        }
        if (PvKit.hovered(mx, my, sortX, controlsY, sortSplit - sortX, CONTROLS)) {
            setSort(BestiaryLeveling.Sort.FEWEST_KILLS);
            return true;
        }
        if (PvKit.hovered(mx, my, sortSplit, controlsY, sortX + sortWidth - sortSplit, CONTROLS)) {
            setSort(BestiaryLeveling.Sort.PER_KILL);
            return true;
        }
        if (PvKit.hovered(mx, my, maxedX, controlsY, maxedWidth, CONTROLS)) {
            setHideMaxed(!hideMaxed);
            return true;
        }
        // The x test leaves out the scrollbar strip, and rows come from the cached result the last
        // frame drew.
        if (result != null && scroll.inView(mouseX, mouseY) && mouseX < listX + listWidth) {
            // Row under the cursor: with listTop 100 and mouseY 145, floor(45 / 21) gives row 2;
            // values above row 0 give a negative index and are ignored.
            int index = (int) Math.floor((mouseY - listTop) / (double) ROW);
            if (index >= 0 && index < result.entries().size()) {
                showCategory.accept(result.entries().get(index).categoryIndex());
                return true;
            }
        }
        return false;
    }

    /**
     * Wheel over the island cycler steps it, with a positive delta going back; anywhere else the
     * wheel goes to the list scroll.
     */
    boolean mouseScrolled(BestiaryProgress progress, double mouseX, double mouseY, double delta) {
        if (PvKit.hovered((int) mouseX, (int) mouseY, islandX, controlsY, islandWidth, CONTROLS)) {
            stepCategory(progress, delta > 0 ? -1 : 1);
            return true;
        }
        return scroll.wheel(mouseX, mouseY, delta);
    }

    /**
     * Only navigation keys reach the scroll; everything else reports unhandled.
     */
    boolean keyPressed(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_PAGE_UP, GLFW.GLFW_KEY_PAGE_DOWN,
                    GLFW.GLFW_KEY_HOME, GLFW.GLFW_KEY_END -> scroll.key(key);
            default -> false;
        };
    }

    /**
     * Maps -1..n-1 onto 0..n so floorMod can wrap. With 3 categories, stepping back from all
     * islands gives floorMod(-1, 4) - 1 = 2, and stepping forward from 2 gives floorMod(4, 4) - 1
     * = -1.
     */
    void stepCategory(BestiaryProgress progress, int direction) {
        int choices = progress.categories.size() + 1; // +1 for "all islands"
        setCategory(Math.floorMod(category + 1 + direction, choices) - 1);
    }

    /**
     * Stores the value without a range check; render clamps it on the next frame.
     */
    void setCategory(int value) {
        category = value;
        rememberedCategory = value;
        scroll.reset();
    }

    void setSort(BestiaryLeveling.Sort value) {
        sort = value;
        rememberedSort = value;
        scroll.reset();
    }

    void setHideMaxed(boolean value) {
        hideMaxed = value;
        rememberedHideMaxed = value;
    }

    BestiaryLeveling.Sort sort() {
        return sort;
    }

    boolean hideMaxed() {
        return hideMaxed;
    }

    int category() {
        return category;
    }

    /**
     * Centre point of a control from the last frame: slot 0 is the island cycler, 1 the
     * fewest-kills half and 2 the per-kill half. Any other slot gives the checkbox.
     */
    int[] controlCenter(int slot) {
        int y = controlsY + CONTROLS / 2;
        return switch (slot) {
            case 0 -> new int[]{islandX + islandWidth / 2, y};
            case 1 -> new int[]{(sortX + sortSplit) / 2, y};
            case 2 -> new int[]{(sortSplit + sortX + sortWidth) / 2, y};
            default -> new int[]{maxedX + maxedWidth / 2, y};
        };
    }

    /**
     * Uses the last frame's scroll position, so rows scrolled out of view give points outside the
     * list viewport.
     */
    int[] rowCenter(int index) {
        return new int[]{listX + listWidth / 2, listTop + index * ROW + ROW / 2};
    }

    /**
     * Plain-text copy of the current view: the plan summary, the island, then one line per entry
     * with its tier step, kills left, best window, plan share and location. It goes through
     * result(), so it can rebuild the cache, and it relies on category already being in range.
     */
    List<String> texts(BestiaryProgress progress) {
        BestiaryLeveling.Result view = result(progress);
        List<String> out = new ArrayList<>();
        out.add(planText(progress, view));
        out.add("Island " + (category < 0 ? "All islands" : progress.categories.get(category).category().name()));
        for (BestiaryLeveling.Entry entry : view.entries()) {
            BestiaryProgress.FamilyProgress row = entry.progress();
            out.add(row.family().name() + " " + (entry.maxed() ? "MAX"
                    : row.tier() + "→" + (row.tier() + 1) + " left " + entry.killsLeft()
                    + " · " + row.kills() + "/" + row.nextTierAt() + " · best +" + entry.bestTiers()
                    + " in " + entry.bestKills()) + (entry.planTiers() > 0 ? " · plan +" + entry.planTiers() : "")
                    + " @ " + entry.location().text());
        }
        return out;
    }

    /**
     * Grey label followed by a white value, the two-tone line used throughout the tooltips.
     */
    private static MutableComponent pair(String label, String value) {
        return Component.literal(label).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }
}
