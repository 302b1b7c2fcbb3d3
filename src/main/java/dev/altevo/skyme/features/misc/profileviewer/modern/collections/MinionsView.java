/*
 * Draws the Minions section of a profile viewer and handles its clicks, wheel and keys. Each
 * render starts a background build of MinionData when it needs one, re-finds the selected minion
 * after a rebuild, then draws the header card and either the category grid with its detail card or
 * the cheapest-next list. Drawing records the toggle button rectangle, the grid hit boxes and the
 * list geometry, and mouseClicked tests against these, so clicks act on what the last frame
 * showed. The shared fields selected, cheapest and next tie the two views together, and clicking a
 * list row opens that minion in the grid.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.collections;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.collections.MinionData.Minion;
import dev.altevo.skyme.features.misc.profileviewer.modern.collections.MinionData.TierCost;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The Minions part of the Collections tab: a header card with the unique-minion progress and the
 * next minion-slot milestone, a grid of minions grouped by category showing the highest crafted
 * tier, and a detail card for the clicked minion with every tier and what the missing ones cost.
 *
 * <p>The grid and the cheapest-next list are two views of this tab (toggled with the button in
 * the header card or <b>C</b>); the detail card is only shown when the pane is at least 250px wide.
 */
final class MinionsView {
    /**
     * Layout metrics in pixels: header card height, grid cell pitch (an 18px box plus a 1px gap),
     * category title height and list row height. The click handlers use the same values as the
     * drawing code, so changing one moves both the drawing and the hit tests.
     */
    private static final int HEADER = 27;
    private static final int SLOT = 19;
    private static final int SECTION = 12;
    private static final int ROW = 12;
    /**
     * ARGB colours. DIM has alpha 0x99 and the same dark as WELL, and it is drawn over the item
     * icon of a minion type with no crafted tier.
     */
    private static final int WELL = 0xFF181C23;
    private static final int CRAFTED = 0xFF2E6B45;
    private static final int MISSING = 0xFF4A2A30;
    private static final int DIM = 0x99181C23; // dim for unreached minions

    private final MinionData data;
    /**
     * Each view keeps its own scroll state, created with that view's pitch, so switching views
     * does not move the other view's position.
     */
    private final CollScroll gridScroll = new CollScroll(SLOT);
    private final CollScroll listScroll = new CollScroll(ROW);

    // The grid/cheapest-next view toggle (header card button or keyboard).
    private boolean cheapest;
    // Set while the minion data is being built off-thread.
    private volatile boolean loading;
    // Last data version seen, and the selected minion (detail view).
    private int seenVersion = -1;
    private @Nullable Minion selected;
    // The list view's rows, recomputed when bazaar prices become available.
    private @Nullable List<MinionData.NextTier> next;
    /**
     * Whether bazaar prices were available when next was built; cheapest() rebuilds the rows when
     * this no longer matches.
     */
    private boolean nextPriced;
    /**
     * Toggle button rectangle from the last header draw; mouseClicked tests clicks against it.
     */
    private int toggleX;
    private int toggleY;
    private int toggleWidth;

    private final List<Hit> hits = new ArrayList<>(); // grid minion hit areas of the last frame
    /**
     * Cheapest-list geometry from the last frame, used by mouseClicked to turn a click's y into a
     * row index.
     */
    private int listX;
    private int listTop;
    private int listWidth;

    /**
     * Screen box of one grid cell drawn in the last frame, kept for click tests.
     */
    private record Hit(int x, int y, int size, MinionData.Minion minion) {}

    MinionsView(MinionData data) {
        this.data = data;
    }

    /** Draws into {@code x,y,w,h}; adds the tooltip to show, if any, to {@code overlays}. */
    void render(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int w, int h,
            List<List<Component>> overlays) {
        // The guard is set on the render thread before the async build starts, so only one build
        // runs at a time. whenComplete clears it whether the build succeeds or throws, so a failed
        // build is tried again on a later frame while needsBuild stays true. The field is volatile
        // because the worker thread clears it.
        if (data.needsBuild() && !loading) {
            loading = true;
            CompletableFuture.runAsync(data::build).whenComplete((v, e) -> loading = false);
        }
        if (data.version() != seenVersion) { // data rebuilt: drop cached rows and re-find the selection
            seenVersion = data.version();
            next = null;
            Minion previous = selected;
            selected = null;
            List<Minion> minions = data.minions();
            // The selection is matched by type rather than by identity, because a rebuild can
            // produce new Minion objects while grid() and the hit tests compare by ==. If several
            // minions share a type, the last one found wins.
            if (previous != null && minions != null) {
                for (Minion m : minions) {
                    if (m.type().equals(previous.type())) selected = m;
                }
            }
        }
        // A null list has two meanings: it is still being built, or the repository could not be
        // read.
        if (data.minions() == null && !data.repoMissing()) {
            CollectionsTab.notice(g, "Loading the minion list from the NEU repo…", x, y, w, h);
            return;
        }
        if (data.minions() == null) {
            CollectionsTab.notice(g, "The minion list isn't available – the NEU item repository couldn't be read", x, y, w, h);
            return;
        }
        List<Component> tip = header(g, mouseX, mouseY, x, y, w);
        // The body starts 3px (SECTION / 4) below the header card.
        int ay = y + HEADER + SECTION / 4;
        int ah = h - HEADER - SECTION / 4;
        if (cheapest) {
            tip = firstTip(tip, cheapest(g, mouseX, mouseY, x, ay, w, ah));
        } else {
            // The detail card takes a third of the pane, limited to 96..120px, and only when the
            // pane is 250px or wider. For example, w=300 gives 99 and w=400 gives 120. The grid
            // loses that width plus a 4px gap.
            int dw = w >= 250 ? Math.clamp(w * 33 / 100, 96, 120) : 0;
            tip = firstTip(tip, grid(g, mouseX, mouseY, x, ay, w - (dw > 0 ? dw + 4 : 0), ah));
            if (dw > 0) tip = firstTip(tip, detail(g, mouseX, mouseY, x + w - dw, ay, dw, ah));
        }
        if (tip != null) overlays.add(tip);
    }

    /**
     * Returns the first non-null tooltip, so cards drawn earlier win: header, then grid or list,
     * then detail.
     */
    private static @Nullable List<Component> firstTip(@Nullable List<Component> tip, @Nullable List<Component> other) {
        return tip != null ? tip : other;
    }

    // ── header card: unique minions, slot progress, list-view toggle ──────────

    private @Nullable List<Component> header(GuiGraphicsExtractor g, int mouseX, int mouseY,
            int x, int y, int w) {
        Font font = PvKit.font();
        PvKit.card(g, x, y, w, HEADER);
        PvKit.iconWell(g, CollIcons.item("COBBLESTONE_GENERATOR_12", Items.SKELETON_SKULL), x + 4, y + 4, 16);
        int textX = x + 28;
        int rightX = x + w - 5;
        int totalSlots = data.slots() + data.bonusSlots;
        String slotText = totalSlots + " slots";
        PvKit.textRight(g, slotText, rightX, y + 5, 0xFFFFC857); // yellow next to the slot count
        PvKit.text(g, "Minions", textX, y + 5, 0xFFE6EAF0);
        int afterTitle = textX + font.width("Minions");
        // The summary is fitted into the gap between the end of the title and the slot count,
        // minus 6px of spacing.
        g.text(font, PvKit.fit(" · " + data.unique + " unique · " + data.maxedCount() + " maxed",
                rightX - font.width(slotText) - 6 - afterTitle), afterTitle, y + 5, 0xFFA3ACB9, false);
        // the view toggle
        String label = cheapest ? "Grid" : "Cheapest next";
        // The button is the label plus 4px padding on each side, right-aligned under the slot
        // count.
        toggleWidth = font.width(label) + 8;
        toggleX = rightX - toggleWidth;
        toggleY = y + 14;
        boolean tHover = PvKit.hovered(mouseX, mouseY, toggleX, toggleY, toggleWidth, 11);
        SkyMeUi.roundedFill(g, toggleX, toggleY, toggleWidth, 11, tHover ? 0xFF2C3440 : 0xFF232A33);
        g.text(font, label, toggleX + 4, toggleY + 2, tHover ? 0xFFE6EAF0 : 0xFFA3ACB9, false);
        // unique-tier progress + slot-milestone hint
        int total = Math.max(1, data.totalTiers());
        // The bar is a third of the text width, limited to 30..90px.
        int barWidth = Math.clamp((w - 28) / 3, 30, 90);
        PvKit.bar(g, textX, y + 18, barWidth, 4, data.unique / (double) total, data.unique >= total);
        int nextSlotIn = data.nextSlotAt();
        // A negative milestone means no slot is left to unlock. Otherwise the hint counts what is
        // still missing: milestone 100 and 92 unique give "next slot 8 more".
        String slotHint = nextSlotIn < 0 ? "all slots" : "next slot " + (nextSlotIn - data.unique) + " more";
        g.text(font, PvKit.fit(slotHint, toggleX - 4 - (textX + barWidth + 4)), textX + barWidth + 4, y + 16, 0xFFA3ACB9, false);
        // The toggle tooltip returns early, so it replaces the header's general tooltip.
        if (tHover) {
            return List.of(
                    Component.literal(cheapest ? "Show the minion grid" : "Cheapest next tiers").withStyle(ChatFormatting.WHITE),
                    Component.literal(cheapest ? "Every minion type with its highest tier" : "Every tier that can be crafted next, cheapest first")
                            .withStyle(ChatFormatting.GRAY),
                    Component.literal("Click or press C").withStyle(ChatFormatting.DARK_GRAY));
        }
        if (!PvKit.hovered(mouseX, mouseY, x, y, w, HEADER)) return null;
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal("Minions").withStyle(ChatFormatting.GREEN));
        tip.add(pair("Unique minions ", PvKit.full(data.unique) + " / " + PvKit.full(data.totalTiers())));
        tip.add(pair("Types maxed ", data.maxedCount() + " / " + (data.minions() == null ? 0 : data.minions().size())));
        tip.add(Component.empty());
        tip.add(pair("Minion slots ", String.valueOf(totalSlots)));
        tip.add(Component.literal("  " + data.slots() + " from unique minions").withStyle(ChatFormatting.DARK_GRAY));
        if (data.bonusSlots > 0) {
            tip.add(Component.literal("  +" + data.bonusSlots + " from the Community Shop").withStyle(ChatFormatting.DARK_GRAY));
        }
        if (nextSlotIn > 0) {
            tip.add(pair("Next slot at ", nextSlotIn + " unique (" + (nextSlotIn - data.unique) + " more)"));
        } else {
            tip.add(Component.literal("Every slot from unique minions unlocked").withStyle(ChatFormatting.GOLD));
        }
        tip.add(Component.literal("Crafted tiers are shared by the co-op").withStyle(ChatFormatting.DARK_GRAY));
        if (!data.hasData) {
            tip.add(Component.literal("Hypixel sent no crafted minions for this profile").withStyle(ChatFormatting.RED));
        }
        return tip;
    }

    // ── grid card: minion slots grouped by category ───────────────────────────

    private @Nullable List<Component> grid(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int w, int h) {
        Font font = PvKit.font();
        PvKit.card(g, x, y, w, h);
        hits.clear();
        // Usable width is the card minus 8px padding and 5px reserved for the scrollbar, divided
        // by the cell pitch, with at least one column. For example, w=200 gives 187/19 = 9
        // columns.
        int cols = Math.max(1, (w - 8 - 5) / SLOT); // 5: reserved space for the scrollbar
        int contentHeight = 0;
        for (String cat : MinionData.CATEGORIES) {
            int count = data.category(cat).size();
            // Each non-empty category adds its title, ceil(count/cols) rows and a 2px gap. For
            // example, 20 minions in 9 columns give 12 + 3*19 + 2 = 71. This must match the
            // advances at the title and after each category in the drawing loop, or the scroll
            // range drifts.
            if (count > 0) contentHeight += SECTION + (count + cols - 1) / cols * SLOT + 2;
        }
        // The scroll offset returned by update is subtracted from the starting y of the content.
        int sy = y + 2 - gridScroll.update(x + 2, y + 2, w - 4, h - 4, contentHeight);
        int gx = x + 4;
        g.enableScissor(x + 1, y + 2, x + w - 1, y + h - 2);
        List<Component> tip = null;
        for (String cat : MinionData.CATEGORIES) {
            List<Minion> types = data.category(cat);
            if (types.isEmpty()) continue;
            int mastered = 0;
            for (Minion m : types) if (m.maxed()) mastered++;
            // The OTHER category is looked up with an empty key for its icon.
            PvKit.icon(g, CollectionsData.categoryIcon(cat.equals("OTHER") ? "" : cat), gx, sy + 1, 10);
            // Title case by hand: the first character is kept and the rest lower-cased, so
            // "FARMING" becomes "Farming".
            g.text(font, cat.charAt(0) + cat.substring(1).toLowerCase(Locale.ROOT), gx + 13, sy + 2, 0xFFE6EAF0, true);
            String count = mastered + "/" + types.size() + " maxed";
            // The maxed count is right-aligned and moves 5px left while the scrollbar is shown.
            g.text(font, count, x + w - 6 - (gridScroll.scrollable() ? 5 : 0) - font.width(count), sy + 2,
                    mastered == types.size() ? PvKit.maxedColor() : 0xFFA3ACB9, false);
            sy += SECTION;
            for (int i = 0; i < types.size(); i++) {
                Minion minion = types.get(i);
                int cx = gx + i % cols * SLOT;
                int cy = sy + i / cols * SLOT;
                // Cells entirely outside the viewport are skipped and get no Hit, so they cannot
                // be clicked.
                if (cy + SLOT < y + 2 || cy > y + 2 + h - 4) continue;
                hits.add(new Hit(cx, cy, 18, minion));
                // Hover also requires the pointer inside the scroll viewport, so the clipped part
                // of a partly visible cell does not react.
                boolean hover = gridScroll.inView(mouseX, mouseY) && PvKit.hovered(mouseX, mouseY, cx, cy, 18, 18);
                SkyMeUi.roundedFill(g, cx, cy, 18, 18, WELL);
                int tier = minion.maxCrafted();
                ItemStack stack = CollIcons.item(minion.iconId(tier), Items.SKELETON_SKULL);
                g.item(PvKit.renderable(stack), cx + 1, cy + 1);
                if (tier <= 0) g.fill(cx + 1, cy + 1, cx + 17, cy + 17, DIM); // unreached: dimmed
                if (tier > 0) {
                    // The decoration shows the highest tier number, using a gold section code when
                    // maxed and yellow otherwise.
                    g.itemDecorations(font, stack, cx + 1, cy + 1,
                            (minion.maxed() ? "§6" : "§e") + tier);
                }
                // The selection outline takes precedence over the hover outline.
                if (minion == selected) g.outline(cx, cy, 18, 18, SkyMeUi.ACCENT);
                else if (hover) g.outline(cx, cy, 18, 18, 0xFF5A626E);
                if (hover) tip = minionTooltip(minion);
            }
            sy += (types.size() + cols - 1) / cols * SLOT + 2;
        }
        g.disableScissor();
        gridScroll.drawBar(g);
        return tip;
    }

    /**
     * Builds the grid hover tooltip: cap, highest crafted tier, number crafted and, when tiers are
     * missing, the first missing tier with its ingredients plus the summed remaining cost.
     */
    private List<Component> minionTooltip(Minion minion) {
        List<Component> tip = new ArrayList<>();
        int highest = minion.maxCrafted();
        tip.add(Component.literal(minion.name()).withStyle(ChatFormatting.BLUE));
        tip.add(pair("Max tier ", String.valueOf(minion.cap())));
        tip.add(Component.literal("Highest crafted ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(highest > 0 ? TierPopup.roman(highest) + " (" + highest + ")" : "None")
                        .withStyle(minion.maxed() ? ChatFormatting.GOLD : highest > 0 ? ChatFormatting.YELLOW : ChatFormatting.RED)));
        tip.add(pair("Tiers crafted ", minion.crafted().size() + " / " + minion.cap()));
        List<TierCost> missing = data.missing(minion);
        if (!missing.isEmpty()) {
            TierCost next = missing.getFirst();
            tip.add(Component.empty());
            tip.add(Component.literal("Next: tier " + TierPopup.roman(next.tier()) + " ")
                    .withStyle(ChatFormatting.GRAY).append(costComponent(next)));
            addIngredients(tip, next);
            tip.add(Component.literal("Remaining ").withStyle(ChatFormatting.GRAY).append(remainingComponent(missing)));
        }
        tip.add(Component.literal("Click for its tiers").withStyle(ChatFormatting.DARK_GRAY));
        return tip;
    }

    // ── detail card: selected minion's tiers + remaining cost (hover a tier for its cost tooltip)

    private @Nullable List<Component> detail(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int w, int h) {
        Font font = PvKit.font();
        PvKit.card(g, x, y, w, h);
        Minion minion = selected;
        if (minion == null) { // nothing selected: hint text
            List<FormattedCharSequence> lines = font.split(Component.literal(
                    "Click a minion to see its tiers and what the missing ones cost"), w - 12);
            // Centres the wrapped hint vertically, counting 10px per line.
            int ty = y + (h - lines.size() * 10) / 2;
            for (FormattedCharSequence line : lines) {
                g.text(font, line, x + (w - font.width(line)) / 2, ty, 0xFFA3ACB9, false);
                ty += 10;
            }
            return null;
        }
        List<Component> tip = null;
        int tier = minion.maxCrafted();
        PvKit.iconWell(g, CollIcons.item(minion.iconId(tier), Items.SKELETON_SKULL), x + 4, y + 4, 16);
        // Dims the 16px icon inside the well, which is inset 2px from the well at x+4, y+4.
        if (tier <= 0) g.fill(x + 6, y + 6, x + 22, y + 22, DIM);
        PvKit.text(g, PvKit.fit(minion.name(), w - 30), x + 26, y + 4, 0xFFE6EAF0);
        g.text(font, "T" + tier + " / " + minion.cap(), x + 26, y + 14,
                minion.maxed() ? PvKit.maxedColor() : 0xFFFFC857, false);
        // "Co-op shared" goes 6px after the tier text and is fitted into the width that remains.
        g.text(font, PvKit.fit("Co-op shared", w - 30 - font.width("T" + tier + " / " + minion.cap()) - 6),
                x + 26 + font.width("T" + tier + " / " + minion.cap()) + 6, y + 14, 0xFFA3ACB9, false);
        // every tier as a wide box (✔ crafted / ✘ missing), cost on hover
        PvKit.label(g, "Tiers", x + 5, y + 28, true);
        // Tiers are laid out four per row in 12px rows. Each box is 2px narrower than its column
        // for a gap, so a cap of 11 takes three rows.
        int cols = 4;
        int boxWidth = (w - 10) / cols;
        int ty = y + 39;
        for (int i = 1; i <= minion.cap(); i++) {
            int bx = x + 5 + (i - 1) % cols * boxWidth;
            int by = ty + (i - 1) / cols * 12;
            boolean crafted = minion.crafted().contains(i);
            boolean hover = PvKit.hovered(mouseX, mouseY, bx, by, boxWidth - 2, 11);
            SkyMeUi.roundedFill(g, bx, by, boxWidth - 2, 11, crafted ? CRAFTED : MISSING);
            if (hover) g.outline(bx, by, boxWidth - 2, 11, SkyMeUi.ACCENT);
            String cell = (crafted ? "✔" : "✘") + i;
            g.text(font, cell, bx + (boxWidth - 2 - font.width(cell)) / 2, by + 2,
                    crafted ? 0xFF8CF0B0 : 0xFFFF9AA2, false);
            if (hover) tip = tierTooltip(minion, i, crafted);
        }
        // remaining summary with the cost of every missing tier on hover
        int remainingY = ty + (minion.cap() + cols - 1) / cols * 12 + 4;
        List<TierCost> missing = data.missing(minion);
        // The Remaining block is drawn only if its 22px fit in the card; otherwise it is left out.
        // Its tooltip is assigned after the tier loop and so overrides a tier tooltip.
        if (remainingY + 22 <= y + h) {
            PvKit.label(g, "Remaining", x + 5, remainingY, true);
            g.text(font, missing.isEmpty() ? Component.literal("All crafted").withStyle(ChatFormatting.GOLD)
                    : remainingComponent(missing), x + 5, remainingY + 11, 0xFFFFFFFF, true);
            if (PvKit.hovered(mouseX, mouseY, x + 3, remainingY, w - 6, 21) && !missing.isEmpty()) {
                List<Component> r = new ArrayList<>();
                r.add(Component.literal(minion.name() + " – missing tiers").withStyle(ChatFormatting.BLUE));
                for (TierCost cost : missing) {
                    r.add(Component.literal("Tier " + TierPopup.roman(cost.tier()) + " ")
                            .withStyle(ChatFormatting.GRAY).append(costComponent(cost)));
                }
                r.add(Component.literal("Material cost only (bazaar buy / BIN prices)").withStyle(ChatFormatting.DARK_GRAY));
                tip = r;
            }
        }
        return tip;
    }

    /**
     * Builds the tooltip for one tier: crafted state, then either a no-recipe note or the
     * ingredients and craft cost.
     */
    private List<Component> tierTooltip(Minion minion, int tier, boolean crafted) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(minion.name() + " " + TierPopup.roman(tier)).withStyle(ChatFormatting.BLUE));
        tip.add(crafted ? Component.literal("Crafted").withStyle(ChatFormatting.GREEN)
                : Component.literal("Not crafted").withStyle(ChatFormatting.RED));
        TierCost cost = data.cost(minion, tier);
        if (cost.noRecipe()) {
            tip.add(Component.literal("No recipe data").withStyle(ChatFormatting.DARK_GRAY));
            return tip;
        }
        addIngredients(tip, cost);
        tip.add(Component.literal("Craft cost ").withStyle(ChatFormatting.GRAY).append(costComponent(cost)));
        // Warns that the coin total excludes ingredients that have no price.
        if (!cost.unpriced().isEmpty()) tip.add(Component.literal("Leaves out items with no price").withStyle(ChatFormatting.DARK_GRAY));
        return tip;
    }

    /**
     * Lists at most six ingredients. The check runs before the increment, so the seventh entry
     * adds an ellipsis instead, and exactly six entries show no ellipsis.
     */
    private static void addIngredients(List<Component> tip, TierCost cost) {
        int shown = 0;
        for (var e : cost.ingredients().entrySet()) {
            if (shown++ == 6) {
                tip.add(Component.literal("  …").withStyle(ChatFormatting.DARK_GRAY));
                break;
            }
            // Item ids with no known stack are shown as the raw id in white.
            ItemStack stack = CollIcons.find(e.getKey());
            Component name = stack == null ? Component.literal(e.getKey()).withStyle(ChatFormatting.WHITE)
                    : stack.getHoverName();
            tip.add(Component.literal("  " + PvKit.full(e.getValue()) + "x ")
                    .withStyle(ChatFormatting.DARK_GRAY).append(name));
        }
    }

    /**
     * Three cases: no recipe; nothing priced at all, meaning zero coins with unpriced items; or a
     * coin amount with a "+" suffix when the cost is incomplete.
     */
    private static Component costComponent(TierCost cost) {
        if (cost.noRecipe()) return Component.literal("no recipe data").withStyle(ChatFormatting.DARK_GRAY);
        if (cost.coins() <= 0 && !cost.unpriced().isEmpty()) {
            return Component.literal("unpriced").withStyle(ChatFormatting.DARK_GRAY);
        }
        return Component.literal(PvKit.compact(cost.coins()) + (cost.complete() ? "" : "+") + " coins")
                .withStyle(ChatFormatting.GOLD);
    }

    /**
     * Sums the coins of every missing tier and keeps "+" if any tier is incomplete. For example,
     * 1000 and 2500 coins with one incomplete tier show the compact form of 3500 with "+" and "· 2
     * tiers".
     */
    private static Component remainingComponent(List<TierCost> missing) {
        double coins = 0;
        boolean complete = true;
        for (TierCost cost : missing) {
            coins += cost.coins();
            complete &= cost.complete();
        }
        return Component.literal(PvKit.compact(coins) + (complete ? "" : "+") + " coins")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(" · " + missing.size() + " tier" + (missing.size() == 1 ? "" : "s"))
                        .withStyle(ChatFormatting.GRAY));
    }

    // ── cheapest-next view ────────────────────────────────────────────────────

    private @Nullable List<Component> cheapest(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int y, int w, int h) {
        Font font = PvKit.font();
        PvKit.card(g, x, y, w, h);
        // Rows built before bazaar prices arrived are rebuilt once the price availability changes,
        // and the cached list is reused otherwise.
        boolean bazaar = PriceService.hasData(PriceService.Source.BAZAAR);
        if (next == null || nextPriced != bazaar) {
            next = data.cheapestNext();
            nextPriced = bazaar;
        }
        List<MinionData.NextTier> rows = next;
        if (rows.isEmpty()) {
            CollectionsTab.notice(g, "All tiers crafted", x, y, w, h);
            return null;
        }
        List<Component> tip = null;
        int ay = y + 2;
        int ah = h - 4;
        listX = x + 3;
        // listTop is the first row's y after scrolling, and mouseClicked relies on it.
        listTop = ay - listScroll.update(x + 2, ay, w - 4, ah, rows.size() * ROW);
        // The row width shrinks by 5px while the scrollbar is shown, matching the click test.
        listWidth = w - 6 - (listScroll.scrollable() ? 5 : 0);
        g.enableScissor(x + 1, ay, x + w - 1, ay + ah);
        for (int i = 0; i < rows.size(); i++) {
            int ry = listTop + i * ROW;
            if (ry + ROW < ay || ry > ay + ah) continue;
            MinionData.NextTier tier = rows.get(i);
            boolean hover = listScroll.inView(mouseX, mouseY) && PvKit.hovered(mouseX, mouseY, listX, ry, listWidth, ROW);
            if (hover) SkyMeUi.roundedFill(g, listX, ry, listWidth, 11, 0xFF232A33);
            PvKit.icon(g, CollIcons.item(tier.minion().iconId(tier.cost().tier()),
                    Items.SKELETON_SKULL), listX + 2, ry, 10);
            Component cost = costComponent(tier.cost());
            int costWidth = font.width(cost);
            // The cost is right-aligned. The name is fitted into what remains after the 15px icon
            // inset and spacing.
            g.text(font, cost, listX + listWidth - 3 - costWidth, ry + 2, 0xFFFFFFFF, true);
            g.text(font, PvKit.fit(tier.minion().name() + " " + TierPopup.roman(tier.cost().tier()),
                    listWidth - 22 - costWidth), listX + 15, ry + 2, 0xFFE6EAF0, true);
            // The rows are tiers that can be crafted next, so the tooltip always shows them as not
            // crafted.
            if (hover) tip = tierTooltip(tier.minion(), tier.cost().tier(), false);
        }
        g.disableScissor();
        listScroll.drawBar(g);
        return tip;
    }

    // ── interaction ───────────────────────────────────────────────────────────

    boolean mouseClicked(double mouseX, double mouseY) {
        // Clicks are ignored until the minion list exists.
        if (data.minions() == null) return false;
        // The toggle button is tested first, so it works in both views.
        if (PvKit.hovered((int) mouseX, (int) mouseY, toggleX, toggleY, toggleWidth, 11)) {
            toggle();
            return true;
        }
        if (cheapest) {
            List<MinionData.NextTier> rows = next;
            if (rows == null || !listScroll.inView(mouseX, mouseY)
                    || mouseX < listX || mouseX >= listX + listWidth) return false;
            // Maps the click to a row with floor, so a click above the first row gives a negative
            // index. For example, listTop + 30 gives 30/12 = 2.5, which is row 2.
            int i = (int) Math.floor((mouseY - listTop) / (double) ROW);
            if (i < 0 || i >= rows.size()) return false;
            // Selects the row's minion and switches to the grid, where the detail card shows it if
            // the pane is wide enough.
            selected = rows.get(i).minion();
            cheapest = false;
            return true;
        }
        // Uses the hit boxes from the last drawn frame. Clicking the minion that is already
        // selected deselects it.
        for (Hit hit : hits) {
            if (gridScroll.inView(mouseX, mouseY)
                    && PvKit.hovered((int) mouseX, (int) mouseY, hit.x(), hit.y(), hit.size(), hit.size())) {
                selected = selected == hit.minion() ? null : hit.minion();
                return true;
            }
        }
        return false;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double dy) {
        // The wheel goes only to the view that is currently visible.
        return cheapest ? listScroll.wheel(mouseX, mouseY, dy) : gridScroll.wheel(mouseX, mouseY, dy);
    }

    /** Keyboard: C toggles the view, Escape clears the selected minion in the grid, else scroll. */
    boolean keyPressed(int key) {
        if (key == GLFW.GLFW_KEY_C) {
            toggle();
            return true;
        }
        // Escape is consumed only when a grid selection exists; otherwise it falls through to the
        // scroll key handling.
        if (key == GLFW.GLFW_KEY_ESCAPE && selected != null && !cheapest) {
            selected = null;
            return true;
        }
        return cheapest ? listScroll.key(key) : gridScroll.key(key);
    }

    /**
     * Entering the list view resets its scroll, while the grid keeps its position.
     */
    private void toggle() {
        cheapest = !cheapest;
        if (cheapest) listScroll.reset();
    }

    /** Plain-text lines: unique count, slots and the highest tier of every crafted minion type. */
    List<String> texts() {
        List<String> out = new ArrayList<>();
        out.add("Unique minions " + data.unique);
        out.add((data.slots() + data.bonusSlots) + " slots");
        List<Minion> minions = data.minions();
        if (minions == null) {
            out.add(data.repoMissing() ? "No minion list" : "Loading minions");
        } else {
            for (Minion m : minions) {
                // Only minion types with at least one crafted tier are listed, as highest tier
                // over cap.
                if (m.maxCrafted() > 0) out.add(m.name() + " " + m.maxCrafted() + "/" + m.cap());
            }
        }
        return out;
    }

    /**
     * Builds a grey label followed by a white value for tooltip lines.
     */
    private static MutableComponent pair(String label, String value) {
        return Component.literal(label).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }
}
