/*
 * Draws a profile viewer's pet panel: a header with a pet count, total value and a sort button, a
 * scrollable grid of owned and missing pet slots, and a side inspector for the selected slot. The
 * constructor and resort() build the immutable cells list, with owned pets sorted first and
 * missing pets after them. render() lays everything out each frame and stores the grid geometry in
 * fields. mouseClicked, keyPressed and revealSelected read that geometry, so they only line up
 * with what the last render() drew. Selection is held as a string key rather than an index, so it
 * survives re-sorting, and the inner Details helper stacks the inspector rows downward while
 * collecting at most one hover tooltip.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.pets;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Interactive pet grid with a rich detail inspector. */
final class PetsGrid {

    private static final int SLOT = 20;
    private static final int GAP = 2;
    private static final int PAD = 3;
    private static final int HEADER = 15;
    private static final int ACTIVE = 0xFF55FF55;
    private static final int MISSING_FILL = 0xFF3A0F10;
    private static final int MISSING_EDGE = 0xFFCC3333;
    private static final int SLOT_EDGE = 0xFF2A303A;
    private static final int MISSING_TEXT = 0xFFFF6B6B;

    /** Click: RARITY, LEVEL, XP, NAME, VALUE. */
    enum Sort {
        RARITY("Rarity"),
        LEVEL("Level"),
        XP("XP"),
        NAME("Name"),
        VALUE("Value");

        final String label;

        Sort(String label) {
            this.label = label;
        }

        /**
         * Wraps around after the last constant, so VALUE (ordinal 4) gives (4 + 1) % 5 = 0, which
         * is RARITY. The sort button steps through this cycle.
         */
        Sort next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** Remembered across refreshes, tabs, and profiles. */
    private static Sort remembered = Sort.RARITY;

    private final PetsData data;
    /**
     * Holds owned pets followed by missing pets, typed as Object and told apart with instanceof
     * wherever it is read.
     */
    private Sort sort = remembered;
    private List<Object> cells = List.of();
    /**
     * The identity of data.missing at the last resort(); render() compares references and rebuilds
     * the cells when the list object has been replaced.
     */
    @Nullable private List<PetsData.Missing> cellsMissing;
    /**
     * A key() string, not an index: "o" plus the owned order, or "m" plus the missing type. An
     * empty string matches no cell.
     */
    private String selectedKey;
    /**
     * 22 equals SLOT + GAP, one grid row, and 11 equals the height a detail row advances.
     */
    private final PetsScroll gridScroll = new PetsScroll(22);
    private final PetsScroll detailScroll = new PetsScroll(11);
    /**
     * The measured inspector height, valid only while detailsHeightKey matches the current
     * selection and pane width.
     */
    private int detailsHeight;
    private String detailsHeightKey = "";
    /**
     * The layout fields from here to headerText are written by render() and reused by the click,
     * key and reveal handlers until the next frame.
     */
    private int cols = 1;
    private int visibleRows = 1;
    private int gridLeft;
    private int gridTop;
    private int gridHeight;
    private int gridOffset;
    private int sortX;
    private int sortY;
    private int sortW;
    private String headerText = "";

    PetsGrid(PetsData data) {
        this.data = data;
        // Default selection is the active pet.
        var active = data.owned.stream().filter(o -> o.active).findFirst().orElse(null);
        resort();
        selectedKey = active != null ? key(active) : (cells.isEmpty() ? "" : key(cells.getFirst()));
    }

    private static String key(@Nullable Object cell) {
        // Owned pets are keyed by their order value and missing pets by their type, so the same
        // pet keeps its key when the cells are re-sorted. Null or any other object gives "", which
        // matches no cell.
        if (cell instanceof PetsData.Owned o) return "o" + o.order;
        if (cell instanceof PetsData.Missing m) return "m" + m.type();
        return "";
    }

    /**
     * A linear scan that turns selectedKey into a position in the current cells list. It returns
     * -1 when the selection is empty or its pet is no longer present.
     */
    private int selectedIndex() {
        for (int i = 0; i < cells.size(); i++) {
            if (key(cells.get(i)).equals(selectedKey)) return i;
        }
        return -1;
    }

    /** Contract: the active pet is pinned first under every sort. */
    private void resort() {
        // Names compare in lower case under Locale.ROOT, so case and the default locale do not
        // change the order.
        var name = Comparator.comparing((PetsData.Owned o) -> o.name.toLowerCase(Locale.ROOT));
        // Reversed so that more XP comes first; several of the sorts below use this as a
        // tiebreaker.
        var xp = Comparator.comparingDouble(PetsData.Owned::xp).reversed();
        Comparator<PetsData.Owned> order = switch (sort) {
            // Rarity rank descending, then level descending, then XP descending. For example, two
            // pets of the same rarity at level 100 are ordered by their XP.
            case RARITY -> Comparator.<PetsData.Owned>comparingInt(o -> o.rarity.ordinal())
                .reversed()
                .thenComparing(Comparator.<PetsData.Owned>comparingInt(o -> o.level).reversed())
                .thenComparing(xp);
            case LEVEL -> Comparator.<PetsData.Owned>comparingInt(o -> o.level)
                .reversed()
                .thenComparing(xp);
            case XP -> xp.thenComparing(name);
            // An alphabetical order, where a tie between equal names puts the higher rarity first.
            case NAME -> name.thenComparing(
                Comparator.<PetsData.Owned>comparingInt(o -> o.rarity.ordinal()).reversed());
            case VALUE ->
                Comparator.<PetsData.Owned>comparingDouble(PetsData.Owned::value).reversed().thenComparing(name);
        };
        var ownedOrder = new ArrayList<PetsData.Owned>(data.owned);
        // The first key maps active pets to 0 and the rest to 1, so the active pet precedes
        // everything under every sort, and the chosen comparator only orders what follows.
        ownedOrder.sort(Comparator.<PetsData.Owned>comparingInt(o -> o.active ? 0 : 1).thenComparing(order));
        var cells = new ArrayList<Object>(ownedOrder);
        // Missing pets are appended in the order data.missing already has; no sort is applied to
        // them.
        cells.addAll(data.missing);
        this.cells = List.copyOf(cells);
        this.cellsMissing = data.missing;
    }

    void render(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        // This is a reference check, so it only fires when data.missing has been swapped for a new
        // list object.
        if (cellsMissing != data.missing) resort();
        var font = PvKit.font();
        double totalValue = 0;
        // Sums value() across every owned pet. A total of 0 hides both the value segment of the
        // header and the header's value tooltip.
        for (var p : data.owned) totalValue += p.value();
        // `42 pets · 74 missing · 1.84M`.
        headerText = PetsData.count(data.owned.size(), "pet")
            + (data.missing.isEmpty() ? "" : " \u00b7 " + data.missing.size() + " missing")
            + (totalValue > 0 ? " \u00b7 " + PvKit.compact(totalValue) : "");

        var sortShown = "Sort: " + sort.label;
        // The button width is the label width plus 4 pixels of padding on each side, and the
        // button sits flush with the right edge of the panel.
        sortW = font.width(sortShown) + 8;
        sortX = x + w - sortW;
        sortY = y;
        var sortHovered = PvKit.hovered(mx, my, sortX, sortY, sortW, 12);
        SkyMeUi.control(g, sortX, sortY, sortW, 12, sortHovered, true);
        g.text(font, sortShown, sortX + 4, sortY + 2, SkyMeUi.TEXT, false);
        // The header text is truncated to whatever space the sort button leaves, minus a 6-pixel
        // gap.
        g.text(font, PvKit.fit(headerText, w - sortW - 6), x, y + 2, SkyMeUi.TEXT_MUTED, false);

        @Nullable List<Component> pendingTooltip = null;
        @Nullable ItemStack pendingStackTooltip = null;

        // Tooltips are collected rather than drawn at once. The last assignment wins, and at the
        // end a text tooltip outranks an item-stack tooltip.
        if (sortHovered) {
            pendingTooltip = List.of(
                Component.literal("Sort: " + sort.label).withStyle(ChatFormatting.WHITE),
                Component.literal("Click: Rarity \u2192 Level \u2192 XP \u2192 Name \u2192 Value")
                    .withStyle(ChatFormatting.GRAY),
                Component.literal("The active pet always comes first").withStyle(ChatFormatting.DARK_GRAY));
        } else if (totalValue > 0
            && PvKit.hovered(mx, my, x, y, Math.min(font.width(headerText), w - sortW - 6), 12)) {
            pendingTooltip = List.of(
                Component.literal("Pets value " + PvKit.full(totalValue)).withStyle(ChatFormatting.GOLD),
                Component.literal("Each pet at its level, with its held item, skin and candy")
                    .withStyle(ChatFormatting.GRAY));
        }

        var bodyY = y + HEADER;
        var bodyH = h - HEADER;
        // Narrow panels give the detail inspector a bigger share.
        var detailW = w < 260 ? w * 45 / 100 : Math.clamp(w * 42 / 100, 116, 150);
        var gridW = w - detailW - 4;

        PvKit.card(g, x, bodyY, gridW, bodyH);
        gridLeft = x + PAD;
        gridTop = bodyY + PAD;
        gridHeight = bodyH - PAD * 2;
        // The grid's inner width, less the 5 pixels kept for the scrollbar.
        var gridContent = gridW - PAD * 2 - 5;
        // Each column needs SLOT + GAP = 22 pixels, but the last column has no trailing gap, so
        // GAP is added before dividing. A content width of 159 gives (159 + 2) / 22 = 7 columns.
        // The value is at least 1.
        cols = Math.max(1, (gridContent + GAP) / (SLOT + GAP));
        visibleRows = Math.max(1, (gridHeight + GAP) / (SLOT + GAP));
        // A ceiling division: 30 cells across 7 columns give 5 rows, and the content height passed
        // below is 5 * 22 - 2 = 108.
        var rows = (cells.size() + cols - 1) / cols;
        gridOffset = gridScroll.update(
            gridLeft,
            gridTop,
            gridW - PAD * 2,
            gridHeight,
            // Content ends with the last row's icon, not its gap.
            Math.max(0, rows * (SLOT + GAP) - GAP));

        if (cells.isEmpty()) {
            // hasPetsData separates a profile that has no pets from one whose pet data is absent.
            var message = data.hasPetsData ? "No pets on this profile" : "No pet data on this profile";
            PvKit.text(g, PvKit.fit(message, gridW - 10), x + 5, bodyY + 6, 0xFFA3ACB9);
        }
        // The clip ends 1 pixel past the content width, so the slots never draw over the scrollbar
        // strip beside them.
        g.enableScissor(gridLeft, gridTop, gridLeft + gridContent + 1, gridTop + gridHeight);
        var selectedIndex = selectedIndex();
        for (var i = 0; i < cells.size(); i++) {
            // A row-major position: cell i sits at column i % cols and row i / cols, shifted up by
            // the scroll offset. mouseClicked repeats this same formula for hit testing.
            var cx = gridLeft + i % cols * (SLOT + GAP);
            var cy = gridTop + i / cols * (SLOT + GAP) - gridOffset;
            // Skips slots that lie entirely above or below the visible area. Partly visible slots
            // are still drawn and clipped by the scissor.
            if (cy + SLOT < gridTop || cy > gridTop + gridHeight) continue;
            // The slot only counts as hovered if the cursor is also inside the scroll viewport, so
            // slots clipped away do not react.
            var hovered = gridScroll.inView(mx, my) && PvKit.hovered(mx, my, cx, cy, SLOT, SLOT);
            var cell = cells.get(i);
            if (cell instanceof PetsData.Owned owned) {
                drawOwned(g, font, owned, cx, cy, i == selectedIndex, hovered);
                if (hovered) pendingStackTooltip = owned.icon();
            } else if (cell instanceof PetsData.Missing missing) {
                g.fill(cx, cy, cx + SLOT, cy + SLOT, MISSING_FILL);
                g.outline(cx, cy, SLOT, SLOT, i == selectedIndex ? SkyMeUi.ACCENT : MISSING_EDGE);
                PvKit.icon(g, missing.icon(), cx + 2, cy + 2, 16);
                if (hovered) pendingTooltip = missingTooltip(missing);
            }
        }
        g.disableScissor();
        gridScroll.drawBar(g);

        // Fixed detail pane: the inspector scrolls independently.
        var detailX = x + gridW + 4;
        PvKit.card(g, detailX, bodyY, detailW, bodyH);
        // The index is computed before the grid loop and reused here, so the grid and the
        // inspector agree on one selection within a frame.
        var selected = selectedIndex >= 0 ? cells.get(selectedIndex) : null;
        // The row width is 8 pixels less for the padding and 5 less for the inspector's scrollbar.
        var details = new Details(g, font, mx, my, detailX + 4, detailW - 8 - 5);
        // The measured height is cached per selection and pane width; an
        // estimate is used until the selection has been drawn once.
        var detailsKey = key(selected) + "@" + detailW;
        // On the first frame after the selection or width changes, the fixed estimate from
        // contentHeight() sizes the scroll. From the next frame the height measured while drawing
        // is used.
        var contentHeight = detailsKey.equals(detailsHeightKey) ? detailsHeight : contentHeight(selected);
        // The scroll offset is subtracted from the start y, so the rows move upward as the
        // inspector scrolls.
        details.y = bodyY + 4
            - detailScroll.update(detailX + 1, bodyY + 1, detailW - 2, bodyH - 2, contentHeight);
        var contentTop = details.y;
        g.enableScissor(detailX + 1, bodyY + 1, detailX + detailW - 1, bodyY + bodyH - 1);
        if (selected instanceof PetsData.Owned owned) details.owned(owned);
        else if (selected instanceof PetsData.Missing missing) details.missing(missing);
        else PvKit.text(g, "Select a pet", detailX + 5, bodyY + 6, 0xFFA3ACB9);
        g.disableScissor();
        if (selected != null) {
            // Each Details row call advances details.y. The distance from contentTop, plus 6
            // pixels of bottom padding, is the true content height whatever the scroll offset is.
            detailsHeight = details.y - contentTop + 6;
            detailsHeightKey = detailsKey;
        }
        detailScroll.drawBar(g);
        // Cursor over the inspector: it wins the tooltip.
        if (detailScroll.inView(mx, my)) {
            if (details.tooltipStack != null) pendingStackTooltip = details.tooltipStack;
            if (details.tooltip != null) pendingTooltip = details.tooltip;
        }

        if (pendingTooltip != null) PvKit.tooltip(g, pendingTooltip, mx, my);
        else if (pendingStackTooltip != null) PvKit.itemTooltip(g, pendingStackTooltip, mx, my);
    }

    private static void drawOwned(
        GuiGraphicsExtractor g, Font font, PetsData.Owned pet, int x, int y, boolean selected, boolean hovered) {
        var color = pet.rarity.color;
        // Rarity tints the fill; hover brightens it without changing the hue.
        int bg, border;
        {
            // A hovered slot is tinted most strongly, then a selected one, then the rest. Each
            // channel is a dark base plus a fraction of the rarity color's channel.
            var strength = hovered ? 0.36F : selected ? 0.32F : 0.24F;
            // For example, a red channel of 170 at strength 0.24 gives round(16 + 40.8) = 57.
            var r = Math.round(16.0F + (color >> 16 & 0xFF) * strength);
            var gg = Math.round(18.0F + (color >> 8 & 0xFF) * strength);
            var b = Math.round(22.0F + (color & 0xFF) * strength);
            // The active pet reads by rarity fill + a brighter green tint.
            if (pet.active) gg = Math.min(255, gg + 22);
            // Packs the three channels with the alpha byte set to 0xFF; each channel is capped at
            // 255 first.
            bg = 0xFF << 24 | Math.min(255, r) << 16 | Math.min(255, gg) << 8 | Math.min(255, b);
            // The border takes the first match in this order: selected, then active, then hovered,
            // then the plain slot edge.
            border = selected
                ? SkyMeUi.ACCENT
                : pet.active ? ACTIVE : hovered ? SkyMeUi.ACCENT_DIM : SLOT_EDGE;
        }
        g.fill(x, y, x + SLOT, y + SLOT, bg);
        g.outline(x, y, SLOT, SLOT, border);
        // The selected border replaces the active border, so an inner outline keeps a selected
        // active pet marked as active.
        if (selected && pet.active) g.outline(x + 1, y + 1, SLOT - 2, SLOT - 2, ACTIVE);
        PvKit.icon(g, pet.icon(), x + 2, y + 2, 16);
        // Level badge lives inside the 20px slot.
        levelBadge(g, font, String.valueOf(pet.level), pet.maxed() ? 0xFFFFC857 : 0xFFFFFFFF,
            x + SLOT - 1, y + SLOT - 1);
    }

    /** 0.5-scale corner badge anchored at its bottom-right pixel. */
    private static void levelBadge(GuiGraphicsExtractor g, Font font, String text, int color, int cornerX, int cornerY) {
        var pose = g.pose();
        // Pushing before the transform and popping after keeps the translate and scale from
        // affecting anything drawn later.
        pose.pushMatrix();
        // At half scale the text covers width/2 pixels, so starting at cornerX - width/2 puts its
        // right edge on cornerX. The 4.5 lifts the half-height glyphs so they end near cornerY.
        pose.translate(cornerX - font.width(text) / 2f, cornerY - 4.5f);
        pose.scale(0.5F, 0.5F);
        g.text(font, text, 0, 0, color, true);
        pose.popMatrix();
    }

    private static List<Component> missingTooltip(PetsData.Missing missing) {
        return List.of(
            Component.literal(missing.name()).withColor(missing.rarity().color),
            Component.literal("Missing").withStyle(ChatFormatting.RED),
            Component.literal("Best rarity: " + missing.rarity()).withStyle(ChatFormatting.GRAY),
            Component.literal("Pet score +" + missing.points() + " (+1 more at max level)")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Estimated inspector heights used until the real height has been measured once; no selection
     * gives 0.
     */
    private static int contentHeight(@Nullable Object selected) {
        if (selected instanceof PetsData.Owned) return 174;
        if (selected instanceof PetsData.Missing) return 74;
        return 0;
    }

    /** Row helpers for the fixed detail pane; hovering a row sets the tooltip. */
    private static final class Details {
        final GuiGraphicsExtractor graphics;
        final Font font;
        final int mouseX;
        final int mouseY;
        final int x;
        final int width;
        int y;
        @Nullable List<Component> tooltip;
        @Nullable ItemStack tooltipStack;

        /**
         * A Details is built fresh each frame with the cursor position. y starts unset, and
         * render() assigns it before any row is drawn.
         */
        Details(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY, int x, int width) {
            this.graphics = graphics;
            this.font = font;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.x = x;
            this.width = width;
        }

        void head(ItemStack icon, String name, int titleColor, String subtitle, int subtitleColor,
                  @Nullable String chip, int chipColor) {
            // The icon is drawn at 16 pixels, but the hover box below uses the 20-pixel SLOT size.
            PvKit.iconWell(graphics, icon, x, y, 16);
            if (PvKit.hovered(mouseX, mouseY, x, y, SLOT, SLOT)) tooltipStack = icon;
            PvKit.text(graphics, PvKit.fit(name, width - 24), x + 24, y + 1, titleColor);
            var chipW = chip != null ? font.width(chip) : 0;
            // The subtitle gives up the chip's width plus a 4-pixel gap, so the right-aligned chip
            // never overlaps it.
            PvKit.text(graphics, PvKit.fit(subtitle, width - 24 - chipW - 4), x + 24, y + 11, subtitleColor);
            if (chip != null) PvKit.textRight(graphics, chip, x + width, y + 11, chipColor);
            // Advances past the two text lines, which start at offsets 1 and 11.
            y += 24;
        }

        boolean row(String label, String value, int color) {
            // The value is allowed whatever width is left after the label plus 4 pixels, and is
            // truncated beyond that.
            var valueW = Math.min(font.width(value), width - font.width(label) - 4);
            graphics.text(font, label, x, y, 0xFFA3ACB9, false);
            PvKit.textRight(graphics, PvKit.fit(value, valueW), x + width, y, color);
            // The hover box starts 1 pixel above the text and matches the 11-pixel advance, so
            // neighbouring rows do not overlap.
            var hovered = PvKit.hovered(mouseX, mouseY, x, y - 1, width, 11);
            y += 11;
            return hovered;
        }

        /** Label row with an optional 10px item icon left of the value. */
        boolean itemRow(String label, @Nullable ItemStack icon, String value, int color) {
            var labelW = font.width(label) + 4;
            var iconSpace = icon != null ? 10 + 2 : 0;
            var rowY = y;
            graphics.text(font, label, x, y, 0xFFA3ACB9, false);
            // The value stays on the label's line only if the label, the optional 12-pixel icon
            // slot and the value all fit in the width.
            if (labelW + iconSpace + font.width(value) <= width) {
                var right = x + width - font.width(value);
                if (icon != null) PvKit.icon(graphics, icon, right - 11, y - 1, 10);
                PvKit.text(graphics, value, right, y, color);
            } else {
                y += 10;
                // Too wide: the value wraps below the label, indented, with the
                // icon kept inside the content box.
                var indent = Math.min(6, width / 10);
                if (icon != null) PvKit.icon(graphics, icon, x + indent, y - 1, 10);
                PvKit.text(graphics, PvKit.fit(value, width - indent - iconSpace),
                    x + indent + iconSpace, y, color);
            }
            y += 11;
            // The hover height spans both lines when the value wrapped: 11 pixels for one line, 21
            // for two.
            return PvKit.hovered(mouseX, mouseY, x, rowY - 1, width, y - rowY);
        }

        boolean hint(String text) {
            var startY = y;
            for (var line : font.split(Component.literal(text), width)) {
                graphics.text(font, line, x, y, 0xFFA3ACB9, false);
                y += 10;
            }
            y += 1;
            return PvKit.hovered(mouseX, mouseY, x, startY - 1, width, y - startY);
        }

        boolean bar(String label, String value, int color, double progress, boolean maxed) {
            // Hit-tested before drawing, over the full 17 pixels: the label line, the 4-pixel bar
            // at y + 10, and spacing below it.
            var hovered = PvKit.hovered(mouseX, mouseY, x, y - 1, width, 17);
            graphics.text(font, label, x, y, 0xFFA3ACB9, false);
            PvKit.textRight(graphics, value, x + width, y, color);
            PvKit.bar(graphics, x, y + 10, width, 4, progress, maxed);
            y += 17;
            return hovered;
        }

        void owned(PetsData.Owned pet) {
            // Title-row level text degrades when the pane is narrow.
            var levelText = "Lvl " + pet.level + " / " + pet.maxLevel;
            // Room is reserved for the "Active" chip plus 4 pixels only when the pet is active.
            var chipW = pet.active ? font.width("Active") + 4 : 0;
            var availableW = width - 24 - chipW;
            // A maxed pet drops the " / max" part and shows "Lvl 100 Max", or just "Lvl 100" if
            // that does not fit. A level text that is too wide otherwise shrinks to "Lvl 57".
            if (pet.maxed() || font.width(levelText) > availableW) {
                levelText = "Lvl " + pet.level
                    + (pet.maxed() && font.width("Lvl " + pet.level + " Max") <= availableW ? " Max" : "");
            }
            head(
                pet.icon(), pet.name, pet.nameColor(), levelText, pet.maxed() ? PvKit.maxedColor() : 0xFFA3ACB9,
                pet.active ? "Active" : null, ACTIVE);
            // The rarity row only has a tooltip for boosted pets, where it shows the base tier
            // next to the boosted rarity.
            if (row("Rarity", pet.rarity.toString(), pet.nameColor()) && pet.boosted) tooltip = List.of(
                Component.literal("Tier Boost").withStyle(ChatFormatting.GOLD),
                Component.literal(pet.info.tier() + " \u2192 " + pet.rarity).withStyle(ChatFormatting.GRAY));

            // A maxed pet shows full bars and its overflow XP.
            var polarRemaining = pet.maxed();
            // Progress within the current level, as xpInto / xpNext. For example, 5,000 / 20,000
            // gives 0.25. When xpNext is 0 the bar stays empty and shows a dash.
            var levelProgress = polarRemaining ? 1D : (pet.xpNext > 0 ? (double) pet.xpInto / pet.xpNext : 0);
            if (bar(
                "Next level",
                polarRemaining ? "MAX" : (pet.xpNext > 0 ? PvKit.percent(levelProgress) : "\u2013"),
                polarRemaining ? PvKit.maxedColor() : 0xFFE6EAF0,
                levelProgress,
                polarRemaining)) {
                tooltip = polarRemaining
                    ? List.of(
                        Component.literal("Max level").withStyle(ChatFormatting.AQUA),
                        Component.literal("Overflow: " + PvKit.full(Math.max(0, pet.xp() - pet.xpMax)) + " XP")
                            .withStyle(ChatFormatting.GRAY))
                    : List.of(
                        Component.literal("Progress to level " + (pet.level + 1)).withStyle(ChatFormatting.WHITE),
                        Component.literal(PvKit.full(pet.xpInto) + " / " + PvKit.full(pet.xpNext) + " XP")
                            .withStyle(ChatFormatting.YELLOW),
                        Component.literal(PvKit.full(pet.xpNext - pet.xpInto) + " XP to go")
                            .withStyle(ChatFormatting.GRAY));
            }

            // Cumulative XP against the XP needed for max level, capped at 1. When xpMax is 0 the
            // bar is empty, and the tooltip says the repository data is not available.
            var maxProgress = polarRemaining ? 1D : (pet.xpMax > 0 ? Math.min(1, pet.xp() / pet.xpMax) : 0);
            if (bar(
                "To max",
                polarRemaining ? "MAX" : (pet.xpMax > 0 ? PvKit.percent(maxProgress) : "\u2013"),
                polarRemaining ? PvKit.maxedColor() : 0xFFE6EAF0,
                maxProgress,
                polarRemaining)) {
                var lines = new ArrayList<Component>();
                lines.add(Component.literal("Progress to level " + pet.maxLevel).withStyle(ChatFormatting.WHITE));
                if (pet.xpMax > 0) {
                    // Cumulative XP against the max, then overflow or what is left.
                    lines.add(Component.literal(
                            PvKit.full(Math.min(pet.xp(), pet.xpMax)) + " / " + PvKit.full(pet.xpMax) + " XP")
                        .withStyle(ChatFormatting.YELLOW));

                    if (polarRemaining) {
                        lines.add(Component.literal("Overflow: " + PvKit.full(Math.max(0, pet.xp() - pet.xpMax)) + " XP")
                            .withStyle(ChatFormatting.GRAY));
                    } else {
                        lines.add(Component.literal(PvKit.full(pet.xpMax - pet.xp()) + " XP to go")
                            .withStyle(ChatFormatting.GRAY));
                    }
                } else lines.add(Component.literal("Waiting for the NEU repository").withStyle(ChatFormatting.GRAY));

                tooltip = lines;
            }

            // The exact cumulative XP hides under the compact label.
            if (row("Total XP", PvKit.compact(pet.xp()), 0xFFE6EAF0)) tooltip = List.of(
                Component.literal(PvKit.full(pet.xp()) + " XP").withStyle(ChatFormatting.YELLOW));

            // Item and skin render with their NEU icon and rarity color.
            var itemId = pet.info.item().orElse(null);
            // With no stack, the row shows the prettified raw id without an icon, and hovering
            // falls back to a text tooltip.
            var itemIcon = itemId != null ? NeuItemStacks.getItemStack(itemId) : null;
            if (itemRow("Held item", itemIcon, itemId == null ? "None" : itemDisplay(itemIcon, itemId),
                itemId == null ? 0xFFA3ACB9 : heldColor(itemIcon)) && itemId != null) {
                if (itemIcon != null) tooltipStack = itemIcon;
                else tooltip = List.of(Component.literal(PetsData.pretty(itemId)).withStyle(ChatFormatting.WHITE));
            }
            var skinId = pet.info.skin().orElse(null);
            // Skins are looked up under the id prefixed with "PET_SKIN_". The row then behaves
            // like the held item row.
            var skinIcon = skinId != null ? NeuItemStacks.getItemStack("PET_SKIN_" + skinId) : null;
            if (itemRow("Skin", skinIcon, skinId == null ? "None" : itemDisplay(skinIcon, skinId),
                skinId == null ? 0xFFA3ACB9 : heldColor(skinIcon)) && skinId != null) {
                if (skinIcon != null) tooltipStack = skinIcon;
                else tooltip = List.of(Component.literal(PetsData.pretty(skinId)).withStyle(ChatFormatting.WHITE));
            }
            var candy = pet.info.candyUsed();
            // The candy count is shown out of 10, and only a nonzero count gets a tooltip.
            if (row("Candy", candy > 0 ? candy + " / 10" : "None", candy > 0 ? ACTIVE : 0xFFA3ACB9)
                && candy > 0) tooltip = List.of(
                    Component.literal("(" + candy + "/10) Pet Candy Used").withStyle(ChatFormatting.GREEN),
                    Component.literal("Candy lowers the pet's value").withStyle(ChatFormatting.GRAY));
            var value = pet.value();
            if (row("Value", value > 0 ? PvKit.compact(value) : "\u2013", 0xFFFFC857)) tooltip = value > 0
                ? List.<Component>of(
                    Component.literal(PvKit.full(value) + " coins").withStyle(ChatFormatting.GOLD),
                    Component.literal("Price at its level with the held item, skin and candy")
                        .withStyle(ChatFormatting.GRAY))
                : List.of(Component.literal("No price yet").withStyle(ChatFormatting.GRAY));
            if (row(
                "Pet score",
                pet.countsForScore ? "+" + pet.scorePoints + (pet.maxPoint ? " +1" : "") : "0",
                pet.countsForScore ? 0xFF55FFFF : 0xFFA3ACB9)) tooltip = pet.countsForScore ? List.of(
                    Component.literal("Pet score from " + pet.name).withStyle(ChatFormatting.AQUA),
                    Component.literal("+" + pet.scorePoints + " for " + pet.info.tier())
                        .withStyle(ChatFormatting.GRAY),
                    Component.literal(pet.maxPoint ? "+1 for a max level " + pet.name : "+1 more at max level")
                        .withStyle(ChatFormatting.GRAY))
                : List.of(
                    Component.literal("Another " + pet.name + " counts").withStyle(ChatFormatting.GRAY),
                    Component.literal("Only the best pet of each type gives score")
                        .withStyle(ChatFormatting.DARK_GRAY));

            // The closing hint row makes its whole area a hover target for the pet's own item
            // tooltip.
            if (hint("Hover the icon for stats and abilities")) tooltipStack = pet.icon();
        }

        void missing(PetsData.Missing missing) {
            // The rarity color gets the alpha byte set to 0xFF before use. No chip is passed, so
            // the subtitle gets the full width.
            head(missing.icon(), missing.name(), 0xFF000000 | missing.rarity().color, "Not owned", MISSING_TEXT, null, 0);
            // head() has already moved y down by 24, so y - 24 tests the icon area again. The text
            // tooltip set here outranks the stack tooltip head() stored.
            if (PvKit.hovered(mouseX, mouseY, x, y - 24, SLOT, SLOT)) tooltip = missingTooltip(missing);
            row("Best rarity", missing.rarity().toString(), 0xFF000000 | missing.rarity().color);
            if (row("Pet score", "+" + missing.points() + " (+1)", 0xFF55FFFF)) tooltip = List.of(
                Component.literal("+" + missing.points() + " for a " + missing.rarity() + " " + missing.name())
                    .withStyle(ChatFormatting.AQUA),
                Component.literal("+1 more once it reaches max level").withStyle(ChatFormatting.GRAY));
            // The price id is built as "LVL_1_" plus the rarity's enum name, an underscore and the
            // pet type. A missing price becomes 0, which shows a dash and no tooltip.
            var basePrice = PriceService.getItemPrice("LVL_1_" + missing.rarity().name() + "_" + missing.type(), true, true)
                .orElse(0D);
            if (row("Price (Lvl 1)", basePrice > 0 ? PvKit.compact(basePrice) : "\u2013", 0xFFFFC857)
                && basePrice > 0) tooltip = List.of(
                    Component.literal(PvKit.full(basePrice) + " coins").withStyle(ChatFormatting.GOLD),
                    Component.literal("Average auction price").withStyle(ChatFormatting.GRAY));
            row("Type", missing.type(), 0xFFA3ACB9);
        }

        /** Name color from the ItemStack styled component. */
        private static int heldColor(@Nullable ItemStack stack) {
            // Without a stack, and likewise when no color is found, the default constant is
            // returned.
            if (stack == null) return 0xFFE6EAF0;
            var styleColor = stack.getHoverName().getStyle().getColor();
            // The color is taken from the name's own style first, then from its first sibling, for
            // names whose color sits on a child component.
            if (styleColor == null && !stack.getHoverName().getSiblings().isEmpty()) {
                styleColor = stack.getHoverName().getSiblings().getFirst().getStyle().getColor();
            }
            // Forces the alpha byte to 0xFF, since a style color carries only RGB.
            return styleColor != null ? 0xFF000000 | styleColor.getValue() : 0xFFE6EAF0;
        }

        /** Display name from the NEU stack when available. */
        private static String itemDisplay(@Nullable ItemStack stack, String rawId) {
            // Formatting codes are stripped so the row draws the name in the single color chosen
            // by heldColor().
            return stack != null
                ? ChatFormatting.stripFormatting(stack.getHoverName().getString())
                : PetsData.pretty(rawId);
        }
    }

    boolean mouseClicked(double mouseX, double mouseY) {
        // The sort button is tested before the grid. Its bounds, like the cell geometry below, are
        // the ones the last render() stored.
        if (PvKit.hovered((int) mouseX, (int) mouseY, sortX, sortY, sortW, 12)) {
            sort = sort.next();
            // Cycling the sort also updates the shared remembered value, so the next grid opens
            // with the same order.
            remembered = sort;
            resort();
            // After re-sorting, the selected pet may have moved to another row, so the grid
            // scrolls to show it.
            revealSelected();
            return true;
        }
        // Clicks outside the grid viewport, or on empty space inside it, return false so the
        // caller can handle them.
        if (!gridScroll.inView(mouseX, mouseY)) return false;
        for (var i = 0; i < cells.size(); i++) {
            if (PvKit.hovered(
                (int) mouseX,
                (int) mouseY,
                gridLeft + i % cols * (SLOT + GAP),
                gridTop + i / cols * (SLOT + GAP) - gridOffset,
                SLOT,
                SLOT)) {
                select(i);
                return true;
            }
        }
        return false;
    }

    private void select(int index) {
        // Out-of-range indexes are ignored. Callers either clamp the index or pass one found by
        // hit testing.
        if (index < 0 || index >= cells.size()) return;
        var selectedId = key(cells.get(index));
        if (!selectedId.equals(selectedKey)) {
            selectedKey = selectedId;
            // Runs only when the selection actually changes, so clicking the selected slot again
            // keeps the inspector where it is. It passes an all-zero viewport and content height
            // to the inspector scroll.
            detailScroll.update(0, 0, 0, 0, 0);
        }
    }

    private void revealSelected() {
        var index = selectedIndex();
        if (index < 0) return;
        var row = index / cols;
        // The row's top and bottom edges in content coordinates, without gridTop or the scroll
        // offset. For example, row 3 spans 66 to 86.
        gridScroll.reveal(row * (SLOT + GAP), row * (SLOT + GAP) + SLOT);
    }

    boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
        // The inspector gets the wheel first. The grid only scrolls when the inspector does not
        // consume the event.
        return detailScroll.wheel(mouseX, mouseY, verticalAmount) || gridScroll.wheel(mouseX, mouseY, verticalAmount);
    }

    /** Up/Down, Page Up/Down and Home/End navigation over the grid. */
    boolean keyPressed(int keyCode) {
        if (cells.isEmpty()) return false;
        // With nothing selected, navigation starts from index 0.
        var current = Math.max(0, selectedIndex());
        var next = switch (keyCode) {
            // Up and Down move by one cell in list order, not by a grid row.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> current + 1;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> current - 1;
            // Page keys move by one screen of cells. For example, with 7 columns and 8 visible
            // rows, Page Down from index 10 targets 66, which is then clamped to the last cell.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> current - cols * visibleRows;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> current + cols * visibleRows;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> 0;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> cells.size() - 1;
            // A sentinel for keys not handled here; the method then returns false so other
            // handlers can take them.
            default -> Integer.MIN_VALUE;
        };
        if (next == Integer.MIN_VALUE) return false;
        select(Math.clamp(next, 0, cells.size() - 1));
        revealSelected();
        return true;
    }

    List<String> textsForTesting() {
        var texts = new ArrayList<String>();
        // Before the first render() the header text is still empty, so it falls back to the bare
        // pet count.
        texts.add(headerText.isEmpty() ? PetsData.count(data.owned.size(), "pet") : headerText);
        texts.add("Sort: " + sort.label);
        var selectedIndex = selectedIndex();
        var selected = selectedIndex >= 0 ? cells.get(selectedIndex) : null;
        if (selected instanceof PetsData.Owned owned) {
            texts.add(owned.name + " Lvl " + owned.level + " / " + owned.maxLevel + (owned.active ? " Active" : ""));
            texts.add("Rarity " + owned.rarity);
            texts.add("Held item " + owned.info.item().orElse("None"));
            texts.add("Candy " + owned.info.candyUsed());
        } else if (selected instanceof PetsData.Missing missing) texts.add(missing.name() + " Not owned");
        // Every grid cell must be text-reachable: names, rarity, level, state.
        for (var cell : cells) {
            if (cell instanceof PetsData.Owned owned) {
                texts.add(owned.name + " " + owned.rarity.name() + " " + owned.level
                    + (owned.active ? " (active)" : ""));
            } else if (cell instanceof PetsData.Missing missing) {
                texts.add(missing.name() + " missing");
            }
        }
        return texts;
    }

    /** Test seam: sort without UI. */
    void sortForTesting(Sort next) {
        // Unlike the sort button, this leaves the static remembered sort unchanged and does not
        // scroll to the selection.
        sort = next;
        resort();
    }
}
