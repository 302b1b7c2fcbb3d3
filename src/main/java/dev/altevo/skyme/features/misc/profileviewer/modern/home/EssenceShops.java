package dev.altevo.skyme.features.misc.profileviewer.modern.home;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.utils.ProfileViewerUtils;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The Essence shops page — every shop with its balance, its perks, and the essence
 * each perk still needs, in one view.
 *
 * <p>The balances come from {@code currencies.essence.NAME.current}; the perk levels
 * from {@code player_data.perks} (or {@code dungeons.perks}).
 *
 * <p>The layout is a master–detail view: the left selector picks a shop (one row
 * per shop — balance and a levels progress bar), and the right panel is that shop's
 * title and balance, a summary (perks maxed, levels, essence to max, still needed),
 * and a grid of its perks with their levels. Every perk's tooltip carries its cost
 * math (next tier, to max, affordable now, missing).
 *
 * <p>Costs come from the NEU item repository via {@link EssenceShopsData}.
 */
public final class EssenceShops implements PvModernPage {

    private static final int PAD = 4;
    private static final int GAP = 4;

    private static final int HEADER = 11;
    private static final int ROW = 12;
    private static final int STAT_ROW = 10;

    /** The wheel step, shared by both panes. */
    private static final int WHEEL = 14;

    /** The hover wash drawn under a (possibly clipped) row, ARGB. */
    private static final int ROW_HOVER = 0x18FFFFFF;

    /** The contrast well drawn under shop icons. */
    public static final int LIGHT_WELL = 0xFF4A5466;

    // Fixed layout positions for the selector rows (header and row y offsets, content
    // height).
    private static final int[] ROW_Y = new int[EssenceShopsData.SHOPS.size()];
    /**
     * Indexed by Group ordinal.
     */
    private static final int[] HEADER_Y = new int[EssenceShopsData.Group.values().length];
    private static final int SELECTOR_CONTENT;
    static {
        int y = 0;
        for (EssenceShopsData.Group group : EssenceShopsData.Group.values()) {
            HEADER_Y[group.ordinal()] = y;
            y += HEADER;
            for (int i = 0; i < EssenceShopsData.SHOPS.size(); i++) {
                if (EssenceShopsData.SHOPS.get(i).group() == group) {
                    ROW_Y[i] = y;
                    y += ROW;
                }
            }
        }
        SELECTOR_CONTENT = y;
    }

    /** The inspected shop, as an index into {@link EssenceShopsData#SHOPS}. */
    private static int selected;

    /** Player-head fallbacks for the shop icons, built once. */
    private static ItemStack @org.jspecify.annotations.Nullable[] skulls;
    /** Every perk's {@link EssenceShopsData.Perk#icon} item as a stack, built once on first use. */
    private static ItemStack @org.jspecify.annotations.Nullable[][] perkIcons;

    // ── per-player data ──

    /** The current essence per shop. */
    private final long[] balances = new long[EssenceShopsData.SHOPS.size()];
    /** The level per perk, parallel to each shop's perks — clamped to the perk's maximum. */
    private final int[][] levels = new int[EssenceShopsData.SHOPS.size()][];

    /** Whether the essence currency block was present. */
    private final boolean essenceData;
    /** Whether the perk level block was present. */
    private final boolean perkData;

    /** Whether any balance or perk level is above zero. */
    private final boolean hasData;

    // ── per-frame state ──

    /** Per-shop summaries, rebuilt whenever the cost map changes (or on first use), so a
     *  repository load completing mid-session upgrades "loading" to real numbers. */
    private Summary @org.jspecify.annotations.Nullable [] summaries;

    /**
     * This is the cost map instance the summaries were built from. It is compared by identity in
     * ensureSummaries.
     */
    private @org.jspecify.annotations.Nullable Map<String, int[]> summaryCosts;

    /** The combined summary over every shop — the headline the compact tile shows. */
    private Summary total = Summary.EMPTY;

    private final List<Hit> hits = new ArrayList<>();
    private int areaX, areaY, areaWidth, areaHeight;
    private int selectorRight;

    /**
     * Both values are recomputed while drawing and read by the scroll and input handlers.
     */
    private int selectorScroll, selectorMax;
    private boolean revealSelected = true;

    private int perkScroll, perkMax;
    /**
     * The default is used only until the first drawPerks call replaces it with the real view
     * height.
     */
    private int perkPage = 48;

    /**
     * Builds the page's data from the profile JSON — the essence currencies under
     * {@code currencies.essence} and the perks under {@code player_data.perks}
     * (falling back to {@code dungeons.perks}). Every level is clamped here, and the
     * cost summaries are computed up front.
     */
    public EssenceShops(JsonObject json) {
        JsonObject essence = PvJson.object(json, "currencies.essence");
        JsonObject perkData = PvJson.object(json, "player_data.perks");
        // The dungeons block is read only when the player_data block is absent.
        if (perkData == null) perkData = PvJson.object(json, "dungeons.perks");
        this.essenceData = essence != null;
        this.perkData = perkData != null;
        boolean hasData = false;
        for (int i = 0; i < EssenceShopsData.SHOPS.size(); i++) {
            EssenceShopsData.Shop shop = EssenceShopsData.SHOPS.get(i);
            // `current` is what the player can spend — a missing value reads as zero.
            double balance = PvJson.getDouble(essence, shop.essenceType() + ".current", 0);
            // A negative balance reads as zero, and the cast drops any fraction, so 1234.9 becomes
            // 1234.
            balances[i] = (long) Math.max(0, balance);
            // The levels array is parallel to the shop's perks list, so index j here is the same
            // perk index used everywhere else.
            int[] shopLevels = new int[shop.perks().size()];
            for (int j = 0; j < shopLevels.length; j++) {
                EssenceShopsData.Perk perk = shop.perks().get(j);
                // Only the upper bound is applied, so a level above the perk's maximum reads as
                // maxed. Later code relies on level <= max when it indexes the tier costs.
                shopLevels[j] = Math.min(perk.max(), EssenceShopsData.level(perkData, perk));
                hasData |= shopLevels[j] > 0;
            }
            levels[i] = shopLevels;
            hasData |= balances[i] > 0;
        }
        this.hasData = hasData;
        // The cost load is requested before the first summaries, so they carry real numbers
        // whenever the costs are already available.
        EssenceShopsData.loadCostsNow();
        ensureSummaries();
    }

    // ── derived data ──

    /** One shop's or the combined perk standing and its essence math. */
    private record Summary(boolean costsKnown, int maxed, int count,
                           int levels, int maxLevels, long toMax, int unknown) {
        static final Summary EMPTY = new Summary(false, 0, 0, 0, 0, 0, 0);

        /**
         * A shop with no perks is never complete, so it does not show as maxed.
         */
        boolean complete() { return count > 0 && maxed == count; }
    }

    /** One selector row's hit box, in screen space, for {@link #mouseClicked}. */
    private record Hit(int shop, int x, int y, int width, int height) { }

    /** Recomputes the cost-derived summaries when the cost map is a different instance
     *  than the one they were built from. */
    private void ensureSummaries() {
        Map<String, int[]> costs = EssenceShopsData.costs();
        // The cost map is compared by identity, not by contents, so any new map instance triggers
        // a rebuild. A null map with summaries already built returns early until the repository
        // replaces it.
        if (summaries != null && costs == summaryCosts) return;

        Summary[] fresh = new Summary[EssenceShopsData.SHOPS.size()];
        int maxed = 0, count = 0, levels = 0, maxLevels = 0, unknown = 0;
        long toMax = 0;
        for (int i = 0; i < fresh.length; i++) {
            fresh[i] = summarize(i, costs);
            maxed += fresh[i].maxed();
            count += fresh[i].count();
            levels += fresh[i].levels();
            maxLevels += fresh[i].maxLevels();
            // The sum is held in a long, since the total over every shop can be large.
            toMax += fresh[i].toMax();
            unknown += fresh[i].unknown();
        }
        // The combined entry's costsKnown reflects only whether a map exists. Its toMax is a sum
        // of per-shop lower bounds.
        total = new Summary(costs != null, maxed, count, levels, maxLevels, toMax, unknown);
        summaries = fresh;
        summaryCosts = costs;
    }

    /**
     * One shop's standing: perks maxed, levels, and what the perks it has left cost.
     * {@code costs} is the repository map captured once by the caller.
     *
     * <p>Perks without a full cost list in the map are skipped in the sum and counted
     * as unknown, so the essence to max becomes a lower bound. Costs come from
     * {@link EssenceShopsData#costsOf} — the same lookup the tooltips use.
     */
    private Summary summarize(int shopIndex, @org.jspecify.annotations.Nullable Map<String, int[]> costs) {
        List<EssenceShopsData.Perk> perks = EssenceShopsData.SHOPS.get(shopIndex).perks();
        int maxed = 0, levels = 0, maxLevels = 0, unknown = 0;
        long toMax = 0;
        for (int i = 0; i < perks.size(); i++) {
            EssenceShopsData.Perk perk = perks.get(i);
            int level = this.levels[shopIndex][i];
            levels += level;
            maxLevels += perk.max();
            if (level >= perk.max()) { maxed++; continue; }
            int[] tiers = EssenceShopsData.costsOf(costs, perk);
            // A list covering fewer tiers than the perk's maximum counts as unpriced;
            // tiers the player already has are not summed.
            if (tiers == null || tiers.length < perk.max()) {
                unknown++;
                continue;
            }
            // tiers[t] is the cost of going from tier t to t+1, so only the tiers from the current
            // level up are summed. For max 5, level 2 and tiers {10,20,30,40,50}, toMax is
            // 30+40+50 = 120.
            for (int tier = level; tier < perk.max(); tier++) toMax += tiers[tier];
        }
        return new Summary(costs != null, maxed, perks.size(), levels, maxLevels, toMax, unknown);
    }

    /**
     * The summaries are refreshed first, so a late repository load shows up without rebuilding the
     * page.
     */
    private Summary summary(int shopIndex) {
        ensureSummaries();
        return summaries[shopIndex];
    }

    /**
     * The shop's own icon — the NEU item stack when the repository has one, the
     * shop's player-head texture otherwise.
     */
    private static ItemStack shopIcon(int shopIndex) {
        // The repository stack is looked up on every call. The skull fallbacks are built for every
        // shop the first time any shop needs one.
        ItemStack named = NeuItemStacks.getItemStack(EssenceShopsData.SHOPS.get(shopIndex).neuShop());
        if (named != null && !named.isEmpty()) return named;
        if (skulls == null) {
            ItemStack[] built = new ItemStack[EssenceShopsData.SHOPS.size()];
            for (int i = 0; i < built.length; i++) {
                built[i] = ProfileViewerUtils.createSkull(EssenceShopsData.SHOPS.get(i).texture());
            }
            skulls = built;
        }
        return skulls[shopIndex];
    }

    /**
     * A perk's icon: NEU's {@code EAGLE;4} item for {@code eagles_advantage} when the
     * repository has it, the perk's vanilla item everywhere else.
     */
    private static ItemStack perkIcon(int shopIndex, int perkIndex) {
        // The eagle lookup runs before the cache and on every call, so it takes effect as soon as
        // the repository has the item.
        if (EssenceShopsData.SHOPS.get(shopIndex).perks().get(perkIndex).id().equals("eagles_advantage")) {
            ItemStack eagle = NeuItemStacks.getItemStack("EAGLE;4");
            if (eagle != null && !eagle.isEmpty()) return eagle;
        }
        if (perkIcons == null) {
            ItemStack[][] built = new ItemStack[EssenceShopsData.SHOPS.size()][];
            for (int s = 0; s < built.length; s++) {
                List<EssenceShopsData.Perk> perks = EssenceShopsData.SHOPS.get(s).perks();
                built[s] = new ItemStack[perks.size()];
                for (int p = 0; p < perks.size(); p++) built[s][p] = new ItemStack(perks.get(p).icon());
            }
            perkIcons = built;
        }
        return perkIcons[shopIndex][perkIndex];
    }

    // ── PvModernPage ──

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float a,
                       int areaX, int areaY, int areaWidth, int areaHeight) {
        // Hit boxes are rebuilt each frame from what is drawn, so clicks act on the layout of the
        // previous render.
        hits.clear();
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        ensureSummaries();
        // The selection is static and outlives this page instance, so it is clamped into SHOPS
        // before any array is indexed with it.
        selected = Math.clamp(selected, 0, EssenceShopsData.SHOPS.size() - 1);

        // Hover only counts inside the area: outside it, no row is hovered.
        boolean over = PvKit.hovered(mouseX, mouseY, areaX, areaY, areaWidth, areaHeight);
        // The far-off sentinel makes every hover test in this frame fail when the mouse is outside
        // the area.
        int mx = over ? mouseX : -10_000;
        int my = over ? mouseY : -10_000;

        int selectorWidth = selectorWidth(areaWidth);
        selectorRight = areaX + selectorWidth;
        drawSelector(g, mx, my, areaX, areaY, selectorWidth, areaHeight);
        drawDetail(g, mx, my, areaX + selectorWidth + GAP, areaY, areaWidth - selectorWidth - GAP, areaHeight);
    }

    // ── selector ──

    /** Content-fit to the longest shop name and balance, bounded by the pane. */
    private int selectorWidth(int available) {
        Font font = PvKit.font();
        int nameWidth = 0, balanceWidth = 0;
        for (int i = 0; i < EssenceShopsData.SHOPS.size(); i++) {
            nameWidth = Math.max(nameWidth, font.width(EssenceShopsData.SHOPS.get(i).name()));
            balanceWidth = Math.max(balanceWidth, font.width(PvKit.compact(balances[i])));
        }
        int wanted = PAD + 13 + nameWidth + GAP + 2 + balanceWidth + PAD + 3; // the bar's scroll gutter
        // The lower bound never exceeds the upper, whatever the available width. At 300 px the
        // width stays between 84 and 120; at 100 px it stays between 50 and 84.
        return Math.clamp(wanted, Math.min(84, available / 2), Math.max(84, available * 2 / 5));
    }

    private void drawSelector(GuiGraphicsExtractor g, int mouseX, int mouseY,
                              int x, int y, int width, int height) {
        PvKit.card(g, x, y, width, height);
        int top = y + PAD - 1;
        int viewHeight = height - PAD * 2 + 2;
        // The scroll limit is worked out before the reveal step, so the reveal's result can be
        // clamped in the same frame.
        selectorMax = Math.max(0, SELECTOR_CONTENT - viewHeight);
        if (revealSelected) {
            // Keep the inspected row inside the window when the selection moves.
            int rowY = ROW_Y[selected];
            // When scrolling up to reveal a row, the window stops HEADER pixels above it so the
            // group header just above stays in view. The clamp below corrects any overshoot.
            if (rowY < selectorScroll + HEADER) selectorScroll = Math.max(0, rowY - HEADER);
            else if (rowY + ROW > selectorScroll + viewHeight) selectorScroll = rowY + ROW - viewHeight;
            revealSelected = false;
        }
        selectorScroll = Math.clamp(selectorScroll, 0, selectorMax);

        int contentX = x + PAD;
        // Three pixels on the right are kept free for the scroll bar, but only when the list
        // scrolls.
        int valueRight = x + width - PAD - (selectorMax > 0 ? 3 : 0);

        // Scroll-clip the group headers and rows; hits are recorded only for the
        // visible slice.
        g.enableScissor(x + 1, top, x + width - 1, top + viewHeight);
        for (EssenceShopsData.Group group : EssenceShopsData.Group.values()) {
            PvKit.label(g, group.label, contentX, top + HEADER_Y[group.ordinal()] - selectorScroll + 2, true);
        }

        Font font = PvKit.font();
        for (int i = 0; i < EssenceShopsData.SHOPS.size(); i++) {
            int rowTop = top + ROW_Y[i] - selectorScroll;
            if (rowTop + ROW <= top || rowTop >= top + viewHeight) continue; // fully clipped
            EssenceShopsData.Shop shop = EssenceShopsData.SHOPS.get(i);
            // Hover follows the clip: a half-scrolled-under row must not claim clicks
            // in its hidden half.
            int visibleTop = Math.max(rowTop, top);
            int visibleHeight = Math.min(rowTop + ROW, top + viewHeight) - visibleTop;
            boolean hover = PvKit.hovered(mouseX, mouseY, x + 1, visibleTop, width - 2, visibleHeight);
            if (i == selected) {
                g.fill(x + 1, rowTop, x + width - 1, rowTop + ROW,
                        SkyMeUi.withAlpha(SkyMeUi.ACCENT, 0x40));
                g.fill(x + 1, rowTop, x + 3, rowTop + ROW, SkyMeUi.ACCENT);
            } else if (hover) {
                g.fill(x + 1, rowTop, x + width - 1, rowTop + ROW, ROW_HOVER);
            }
            // The icon on a contrast well.
            SkyMeUi.roundedFill(g, contentX - 1, rowTop, 12, 12, LIGHT_WELL);
            PvKit.icon(g, shopIcon(i), contentX, rowTop + 1, 10);
            // Balance right, name left.
            String balance = PvKit.compact(balances[i]);
            PvKit.textRight(g, balance, valueRight, rowTop + 2,
                    balances[i] > 0 ? 0xFFE6EAF0 : 0xFFA3ACB9);
            int nameX = contentX + 13;
            PvKit.text(g, PvKit.fit(shop.name(),
                    valueRight - font.width(balance) - GAP - nameX), nameX, rowTop + 2, shop.color());
            // The levels progress bar along the row's bottom.
            Summary summary = summary(i);
            int barWidth = valueRight - nameX;
            g.fill(nameX, rowTop + 11, valueRight, rowTop + ROW, 0xFF2A303A);
            // The product is taken in long before dividing. For a bar 80 px wide at 15 of 40
            // levels, 30 px are filled.
            int progressed = summary.maxLevels() <= 0 ? 0
                    : (int) ((long) barWidth * summary.levels() / summary.maxLevels());
            if (progressed > 0) {
                g.fill(nameX, rowTop + 11, nameX + progressed, rowTop + ROW,
                        summary.complete() ? PvKit.maxedColor() : PvKit.progressColor());
            }
            // The hit box covers only the visible slice of the row, matching the hover test above.
            hits.add(new Hit(i, x + 1, visibleTop, width - 2, visibleHeight));
            if (hover) PvKit.tooltip(g, shopTooltip(i), mouseX, mouseY);
        }
        g.disableScissor();

        if (selectorMax > 0) {
            scrollBar(g, x + width - 4, top, viewHeight, selectorScroll, selectorMax, SELECTOR_CONTENT);
        }
    }

    // ── detail panel ──

    private void drawDetail(GuiGraphicsExtractor g, int mouseX, int mouseY,
                            int x, int y, int width, int height) {
        PvKit.card(g, x, y, width, height);
        Font font = PvKit.font();
        EssenceShopsData.Shop shop = EssenceShopsData.SHOPS.get(selected);
        Summary summary = summary(selected);
        int pad = PAD + 1;
        int contentX = x + pad, contentWidth = width - pad * 2;
        int rightX = contentX + contentWidth;

        // Header: the shop icon on its contrast well, then name + Balance on one row;
        // only the name truncates.
        SkyMeUi.roundedFill(g, contentX - 1, y + pad - 2, 18, 18, LIGHT_WELL);
        PvKit.icon(g, shopIcon(selected), contentX, y + pad - 1, 16);
        int cy = y + pad + 3;
        String balance = PvKit.full(balances[selected]);
        int balanceWidth = font.width(balance);
        String balanceLabel = "Balance ";
        int labelWidth = font.width(balanceLabel);
        int nameX = contentX + 16 + GAP;
        int nameWidth = rightX - nameX - balanceWidth - GAP - 2;
        String title = shop.name() + " Essence";
        // The "Balance" label is drawn only when it fits beside the whole title. Its width
        // includes the trailing space, which leaves a gap before the number.
        boolean labelFits = font.width(title) + labelWidth <= nameWidth;
        PvKit.text(g, PvKit.fit(title, nameWidth), nameX, cy, shop.color());
        PvKit.textRight(g, balance, rightX, cy, balances[selected] > 0 ? 0xFFFFC857 : 0xFFA3ACB9);
        if (labelFits) {
            int labelRight = rightX - balanceWidth - labelWidth;
            g.text(font, "Balance", labelRight, cy, 0xFFA3ACB9, false);
        }
        // The divider sits just below the 18 px icon well, which starts at y + 3.
        g.fill(contentX, y + 23, rightX, y + 24, 0xFF2A303A);
        if (PvKit.hovered(mouseX, mouseY, contentX, y + pad - 2, contentWidth, 19)) {
            PvKit.tooltip(g, shopTooltip(selected), mouseX, mouseY);
        }
        int rowY = y + 27;

        // Two-column stat rows: perks maxed and levels left, essence to max and still
        // needed right.
        int statWidth = (contentWidth - GAP * 2) / 2;
        int rightColX = rightX - statWidth;
        int statsColor = summary.complete() ? PvKit.maxedColor() : 0xFFE6EAF0;
        stat(g, "Perks maxed", "Maxed", summary.maxed() + "/" + summary.count(),
                null, statsColor, contentX, rowY, statWidth);
        stat(g, "Perk levels", "Levels", summary.levels() + "/" + summary.maxLevels(),
                null, statsColor, contentX, rowY + STAT_ROW, statWidth);
        int statRows = 2;
        if (!summary.costsKnown()) {
            // The repository has not landed yet: say so instead of showing a misleading
            // zero.
            stat(g, "Essence to max", "To max", "\u2026", null, 0xFFA3ACB9, rightColX, rowY, statWidth);
            stat(g, "Still needed", "Needed", "\u2026", null, 0xFFA3ACB9, rightColX, rowY + STAT_ROW, statWidth);
            g.text(font, PvKit.fit("Loading the NEU item repository\u2026", contentWidth),
                    contentX, rowY + STAT_ROW * 2, 0xFFA3ACB9, false);
            statRows = 3;
        } else if (summary.complete()) {
            stat(g, "Essence to max", "To max", "Maxed", null, PvKit.maxedColor(),
                    rightColX, rowY, statWidth);
            stat(g, "Still needed", "Needed", "None", null, PvKit.progressColor(),
                    rightColX, rowY + STAT_ROW, statWidth);
        } else if (summary.toMax() <= 0) {
            stat(g, "Essence to max", "To max", "\u2013", null, 0xFFA3ACB9, rightColX, rowY, statWidth);
            stat(g, "Still needed", "Needed", "\u2013", null, 0xFFA3ACB9, rightColX, rowY + STAT_ROW, statWidth);
            stat(g, "Unknown cost", "Unpriced", perksText(summary.unknown()),
                    String.valueOf(summary.unknown()), 0xFFA3ACB9, rightColX, rowY + STAT_ROW * 2, statWidth);
            statRows = 3;
        } else {
            String lower = summary.unknown() > 0 ? "+" : ""; // unpriced perks add essence the bound misses
            stat(g, "Essence to max", "To max", PvKit.full(summary.toMax()) + lower,
                    PvKit.compact(summary.toMax()) + lower, 0xFFFFC857, rightColX, rowY, statWidth);
            // The shortfall never drops below zero. When some perks are unpriced it is only a
            // lower bound, which is why it carries the same "+" suffix.
            long needed = Math.max(0, summary.toMax() - balances[selected]);
            if (needed == 0 && summary.unknown() == 0) {
                stat(g, "Still needed", "Needed", "None", null, PvKit.progressColor(), rightColX, rowY + STAT_ROW, statWidth);
            } else if (needed == 0) {
                stat(g, "Still needed", "Needed", "\u2013", null, 0xFFA3ACB9, rightColX, rowY + STAT_ROW, statWidth);
            } else {
                stat(g, "Still needed", "Needed", PvKit.full(needed) + lower, PvKit.compact(needed) + lower,
                        0xFFE6EAF0, rightColX, rowY + STAT_ROW, statWidth);
            }
            if (summary.unknown() > 0) {
                stat(g, "Unknown cost", "Unpriced", perksText(summary.unknown()),
                        String.valueOf(summary.unknown()), 0xFFA3ACB9, rightColX, rowY + STAT_ROW * 2, statWidth);
                statRows = 3;
            }
        }
        // The hover band grows with the number of stat rows, so a third row is covered too.
        if (PvKit.hovered(mouseX, mouseY, contentX, rowY - 1, contentWidth, statRows * STAT_ROW)) {
            PvKit.tooltip(g, shopTooltip(selected), mouseX, mouseY);
        }
        // statRows also moves everything below it down, so the perk list starts lower when a third
        // stat row is shown.
        rowY += statRows * STAT_ROW + 1;

        PvKit.bar(g, contentX, rowY, contentWidth, 3,
                summary.maxLevels() <= 0 ? 0 : (double) summary.levels() / summary.maxLevels(), summary.complete());
        rowY += 7;
        PvKit.label(g, "Perks", contentX, rowY, true);
        String hint = "hover for effects";
        int hintRight = rightX - font.width(hint); // dropped when the panel is narrow
        if (hintRight >= contentX + font.width("PERKS") + 8) {
            g.text(font, hint, hintRight, rowY, 0xFFA3ACB9, false);
        }
        rowY += HEADER;

        drawPerks(g, mouseX, mouseY, x, width, contentX, contentWidth, rowY, y + height - 3);
    }

    /**
     * The selected shop's perks — two columns when the panel is wide enough, scrolling
     * when they overflow — each row its icon, short name (full name when it fits), thin
     * level bar, and a {@code level/max} right edge.
     */
    private void drawPerks(GuiGraphicsExtractor g, int mouseX, int mouseY,
                           int x, int width, int contentX, int contentWidth,
                           int top, int bottom) {
        int viewHeight = Math.max(0, bottom - top);
        List<EssenceShopsData.Perk> perks = EssenceShopsData.SHOPS.get(selected).perks();
        // The map the summaries were built from is used, so tooltips agree with the totals shown.
        // render has already called ensureSummaries this frame.
        Map<String, int[]> costs = this.summaryCosts;
        int columns = contentWidth >= 270 ? 2 : 1;
        // Perks fill each column top to bottom before moving to the next. With 7 perks in 2
        // columns there are 4 rows, and perk 5 lands in column 1, row 1.
        int rows = (perks.size() + columns - 1) / columns;
        int contentHeight = rows * ROW;
        perkMax = Math.max(0, contentHeight - viewHeight);
        // A page scrolls one row less than the view height, so one row stays on screen. The page
        // is never smaller than one row.
        perkPage = Math.max(ROW, viewHeight - ROW);
        perkScroll = Math.clamp(perkScroll, 0, perkMax);

        // The gutter is kept only when the list overflows and the scroll bar is drawn.
        int gutter = perkMax > 0 ? 4 : 0;
        int columnWidth = (contentWidth - gutter - (columns - 1) * 6) / columns;
        Font font = PvKit.font();
        int levelWidth = font.width("10/10"); // the widest form — columns stay straight

        g.enableScissor(x + 1, top, x + width - 1, bottom);
        for (int i = 0; i < perks.size(); i++) {
            int cx = contentX + (i / rows) * (columnWidth + 6);
            int ry = top + (i % rows) * ROW - perkScroll;
            if (ry + ROW <= top || ry >= bottom) continue;

            EssenceShopsData.Perk perk = perks.get(i);
            int level = levels[selected][i];
            boolean maxed = level >= perk.max();
            int visibleTop = Math.max(ry, top);
            boolean hover = PvKit.hovered(mouseX, mouseY, cx, visibleTop,
                    columnWidth, Math.min(ry + ROW, bottom) - visibleTop);
            if (hover) g.fill(cx - 1, ry, cx + columnWidth, ry + ROW, ROW_HOVER);

            PvKit.icon(g, perkIcon(selected, i), cx, ry + 1, 10);
            int rightX = cx + columnWidth - 1;
            String levelText = level + "/" + perk.max();
            PvKit.textRight(g, levelText, rightX, ry + 2,
                    maxed ? PvKit.maxedColor() : level == 0 ? 0xFFA3ACB9 : 0xFFE6EAF0);

            // The level bar scales with the column but stays between 14 and 30 px.
            int barWidth = Math.clamp(columnWidth / 6, 14, 30);
            int barX = rightX - levelWidth - GAP - barWidth;
            PvKit.bar(g, barX, ry + 4, barWidth, 3, (double) level / perk.max(), maxed);

            int nameX = cx + 13;
            int space = (barX - GAP) - nameX;
            // The full name is preferred. The short name is used when the full one does not fit,
            // and is then clipped if needed.
            String name = font.width(perk.fullName()) <= space ? perk.fullName() : perk.shortName();
            PvKit.text(g, PvKit.fit(name, space), nameX, ry + 2,
                    level > 0 ? 0xFFE6EAF0 : 0xFFA3ACB9);

            if (hover) {
                PvKit.tooltip(g, perkTooltip(selected, i, costs), mouseX, mouseY);
            }
        }
        g.disableScissor();

        if (perkMax > 0) scrollBar(g, x + width - 4, top, viewHeight, perkScroll, perkMax, contentHeight);
    }

    private static String perksText(int unknown) {
        return unknown + (unknown == 1 ? " perk" : " perks");
    }

    /** A label/value stat row: {@code shortValue} replaces the value when the full row
     *  would overflow the column, and {@code shortLabel} replaces the label when it still
     *  does not fit; the label clips before the value does. */
    private static void stat(GuiGraphicsExtractor g, String label, String shortLabel, String value,
                             @org.jspecify.annotations.Nullable String shortValue, int valueColor,
                             int x, int y, int width) {
        Font font = PvKit.font();
        // The short value is tried first. The label is swapped only if the row still overflows,
        // and then clipped. At least PAD pixels are always left for the label, so it is never
        // given a negative width.
        String shown = shortValue != null && font.width(label) + PAD + font.width(value) > width
                ? shortValue : value;
        int shownWidth = font.width(shown);
        String shownLabel = font.width(label) + PAD + shownWidth <= width ? label : shortLabel;
        g.text(font, PvKit.fit(shownLabel, Math.max(PAD, width - shownWidth - PAD)),
                x, y, 0xFFA3ACB9, false);
        PvKit.textRight(g, shown, x + width, y, valueColor);
    }

    /** A thin dark track with an accent-coloured thumb. */
    private static void scrollBar(GuiGraphicsExtractor g, int x, int y, int height,
                                  int scroll, int max, int itemSpace) {
        if (height <= 0) return;
        g.fill(x, y, x + 2, y + height, 0xFF2A303A);
        // The thumb is proportional to the visible share of the content and never shorter than 14
        // px unless the track itself is. A 100 px track over 400 px of content gives a 25 px
        // thumb.
        int thumb = Math.clamp((long) height * height / Math.max(1, itemSpace), Math.min(14, height), height);
        // max is the scroll limit. Both callers pass it only when it is above zero, so this
        // division does not hit zero.
        int thumbY = y + (int) ((long) (height - thumb) * scroll / max);
        g.fill(x, thumbY, x + 2, thumbY + thumb, SkyMeUi.ACCENT);
    }

    // ── tooltips ──

    private List<Component> shopTooltip(int shopIndex) {
        EssenceShopsData.Shop shop = EssenceShopsData.SHOPS.get(shopIndex);
        Summary summary = summary(shopIndex);
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(shop.name() + " Essence").withColor(shop.color()));
        tip.add(line("\u00A77Balance: \u00A76" + PvKit.full(balances[shopIndex])));
        tip.add(line("\u00A77Perks maxed: \u00A7e" + summary.maxed() + "\u00A77/" + summary.count()));
        tip.add(line("\u00A77Perk levels: \u00A7e" + summary.levels() + "\u00A77/" + summary.maxLevels()));
        if (summary.complete()) {
            tip.add(line("\u00A7dAll perks maxed"));
        } else if (!summary.costsKnown()) {
            tip.add(line("\u00A78Costs: the NEU item repository is still loading\u2026"));
        } else if (summary.toMax() <= 0) {
            // Nothing priced left: every remaining perk lacks a repo cost. Say so rather
            // than show a "to max: 0" that reads like "already paid".
            tip.add(line("\u00A77Essence to max: \u00A78unknown"));
            // The wording switches between singular and plural on the unknown count.
            tip.add(line("\u00A78" + (summary.unknown() == 1 ? "The perk left has" : "The " + summary.unknown() + " perks left have") + " no cost in the NEU repo"));
        } else {
            String lower = summary.unknown() > 0 ? "+" : ""; // unpriced perks add to the true total
            tip.add(line("\u00A77Essence to max: \u00A76" + PvKit.full(summary.toMax()) + lower));
            long needed = Math.max(0, summary.toMax() - balances[shopIndex]);
            if (summary.unknown() > 0) {
                tip.add(needed == 0
                        ? line("\u00A77Still needed: \u00A7aenough for the priced perks")
                        : line("\u00A77Still needed: \u00A7f" + PvKit.full(needed) + lower));
                tip.add(line("\u00A78" + (summary.unknown() == 1 ? "1 perk has" : summary.unknown() + " perks have") + " no cost in the NEU repo (not counted)"));
            } else {
                tip.add(needed == 0
                        ? line("\u00A7aEnough essence to max every perk")
                        : line("\u00A77Still needed: \u00A7c" + PvKit.full(needed)));
            }
        }
        // The hint is shown only on rows that would change the selection if clicked.
        if (shopIndex != selected) tip.add(line("\u00A7eClick to open"));
        return tip;
    }

    /**
     * One perk: its name and level, the current tier's effect, and — unless maxed —
     * its cost math (next tier, to max, affordable now or missing).
     */
    private List<Component> perkTooltip(int shopIndex, int perkIndex,
                                        @org.jspecify.annotations.Nullable Map<String, int[]> costs) {
        EssenceShopsData.Perk perk = EssenceShopsData.SHOPS.get(shopIndex).perks().get(perkIndex);
        int level = levels[shopIndex][perkIndex];
        boolean maxed = level >= perk.max();
        List<Component> tip = new ArrayList<>();
        tip.add(line("\u00A7f" + perk.fullName()));
        String tone = maxed ? "\u00A7d" : level > 0 ? "\u00A7e" : "\u00A7c";
        tip.add(line("\u00A77Level: " + tone + level + "\u00A77/" + perk.max()
                + (maxed ? " \u00A7dMaxed" : "")));

        // Current tier's effect; an unopened perk previews tier 1's.
        String effect = perk.effectAt(level);
        if (effect != null) {
            tip.add(Component.empty());
            if (level <= 0) tip.add(line("\u00A7cNot unlocked \u00A78(tier 1 shown)"));
            tip.addAll(wrap("\u00A77" + effect, 190));
        }

        if (maxed) return tip;

        tip.add(Component.empty());
        if (costs == null) {
            tip.add(line("\u00A78Costs: loading the NEU repo\u2026"));
            return tip;
        }
        int[] tiers = EssenceShopsData.costsOf(costs, perk);
        if (tiers == null || tiers.length < perk.max()) {
            // Fewer priced tiers than the perk's maximum: the cost can't be given.
            tip.add(line("\u00A78This perk's cost isn't in the NEU repo"));
            return tip;
        }
        // This index is in range because the level is below max here and tiers has at least max
        // entries.
        long next = tiers[level];
        long toMax = 0;
        for (int tier = level; tier < perk.max(); tier++) toMax += tiers[tier];
        tip.add(line("\u00A77Next tier: \u00A76" + PvKit.full(next) + " \u00A77essence"));
        tip.add(line("\u00A77To max: \u00A76" + PvKit.full(toMax) + " \u00A77essence"));
        long balance = balances[shopIndex];
        if (balance >= next) {
            tip.add(line("\u00A7aAffordable now \u00A78(" + PvKit.full(balance) + " owned)"));
        } else {
            tip.add(line("\u00A77Missing for the next tier: \u00A7c" + PvKit.full(next - balance)));
        }
        return tip;
    }

    private static Component line(String text) {
        return Component.literal(text);
    }

    /**
     * Greedy word-wrap to a pixel width. A wrapped line starts with the last colour
     * code of the text before it, so the colour carries over.
     */
    private static List<Component> wrap(String text, int maxWidth) {
        Font font = PvKit.font();
        List<Component> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        boolean first = true;
        for (String word : text.split(" ")) {
            String candidate = first ? line + word : line + " " + word;
            // The first word is never broken, even if it is wider than maxWidth on its own.
            // Splitting on single spaces turns runs of spaces into empty words.
            if (!first && font.width(candidate) > maxWidth) {
                lines.add(line(line.toString()));
                // The carried colour comes from the text before the word, so a code inside the
                // word stays with the word.
                line = new StringBuilder(lastColour(candidate.substring(0, candidate.length() - word.length())) + word);
            } else {
                line = new StringBuilder(candidate);
            }
            first = false;
        }
        if (!line.isEmpty()) lines.add(line(line.toString()));
        return lines;
    }

    /** The last colour code in {@code text}, grey when there is none. */
    private static String lastColour(String text) {
        // The scan starts one before the end so that a lone § at the very end is never taken as a
        // code. The code returned is the § and the character after it.
        for (int i = text.length() - 2; i >= 0; i--) {
            if (text.charAt(i) == '\u00A7') return text.substring(i, i + 2);
        }
        return "\u00A77";
    }

    // ── interaction ──

    private void select(int index) {
        // Clamping means Up on the first shop and Down on the last leave the selection where it
        // is.
        int clamped = Math.clamp(index, 0, EssenceShopsData.SHOPS.size() - 1);
        // The perk scroll resets only when the shop actually changes. The reveal step runs again
        // in either case.
        if (clamped != selected) perkScroll = 0;
        selected = clamped;
        revealSelected = true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary button counts, and only inside the page's area.
        if (button != 0 || !PvKit.hovered((int) mouseX, (int) mouseY, areaX, areaY, areaWidth, areaHeight)) {
            return false;
        }
        // The loop runs over a copy, so changes to hits do not reach it.
        for (Hit hit : List.copyOf(hits)) {
            if (PvKit.hovered((int) mouseX, (int) mouseY, hit.x(), hit.y(), hit.width(), hit.height())) {
                select(hit.shop());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!PvKit.hovered((int) mouseX, (int) mouseY, areaX, areaY, areaWidth, areaHeight)) return false;
        // The wheel delta is scaled to pixels and rounded. A positive delta scrolls the content
        // up.
        int amount = (int) Math.round(delta * WHEEL);
        // Anything left of the selector's right edge scrolls the selector, and the rest scrolls
        // the perk grid.
        if (mouseX < selectorRight) {
            // The method returns false when the pane under the mouse cannot scroll, so the event
            // is reported as unhandled.
            if (selectorMax <= 0) return false;
            selectorScroll = Math.clamp(selectorScroll - amount, 0, selectorMax);
        } else {
            if (perkMax <= 0) return false;
            perkScroll = Math.clamp(perkScroll - amount, 0, perkMax);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, boolean shift, boolean ctrl) {
        switch (keyCode) {
            case GLFW.GLFW_KEY_DOWN -> select(selected + 1);
            case GLFW.GLFW_KEY_UP -> select(selected - 1);
            // perkPage is the value from the most recent drawPerks call, or its initial value
            // before the first frame.
            case GLFW.GLFW_KEY_PAGE_UP -> perkScroll = Math.clamp(perkScroll - perkPage, 0, perkMax);
            case GLFW.GLFW_KEY_PAGE_DOWN -> perkScroll = Math.clamp(perkScroll + perkPage, 0, perkMax);
            case GLFW.GLFW_KEY_HOME -> perkScroll = 0;
            case GLFW.GLFW_KEY_END -> perkScroll = perkMax;
            default -> { return false; }
        }
        return true;
    }

    // ── preview tile + data sink ──

    /** The shops shown in the preview: all carrying essence, richest first, six at most. */
    private List<Integer> compactShops() {
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < balances.length; i++) if (balances[i] > 0) shown.add(i);
        // The list is sorted by balance, richest first, and the result is capped at six entries,
        // returned as a sublist view.
        shown.sort(Comparator.<Integer>comparingLong(i -> balances[i]).reversed());
        return shown.size() > 6 ? shown.subList(0, 6) : shown;
    }

    /** Two columns from card-width 220 up. */
    private static int compactColumns(int width) {
        return width >= 220 ? 2 : 1;
    }

    public int compactHeight(int width) {
        int columns = compactColumns(width);
        int shopRows = (compactShops().size() + columns - 1) / columns;
        // The extra row is for the "Perks maxed" line. With five shops in two columns there are 3
        // rows, giving 16 + 44 + 2 = 62.
        return PAD * 4 + 11 * (shopRows + 1) + 2;
    }

    public void renderCompact(GuiGraphicsExtractor g, int mouseX, int mouseY,
                              int x, int y, int width) {
        ensureSummaries();
        PvKit.card(g, x, y, width, compactHeight(width));
        Font font = PvKit.font();
        PvKit.label(g, "Essence", x + PAD, y + PAD, true);
        String hint = "click for all";
        if (x + width - PAD - font.width(hint) >= x + PAD + font.width("ESSENCE") + 8) {
            g.text(font, hint, x + width - PAD - font.width(hint), y + PAD, 0xFFA3ACB9, false);
        }

        List<Integer> shown = compactShops();
        int columns = compactColumns(width);
        int inner = width - PAD * 2;
        int columnWidth = (inner - (columns - 1) * 8) / columns;
        int rows = (shown.size() + columns - 1) / columns;
        int rowTop = y + PAD + ROW;
        for (int i = 0; i < shown.size(); i++) {
            int shopIndex = shown.get(i);
            // Shops fill each column top to bottom, like the perk grid.
            int columnX = x + PAD + (i / Math.max(1, rows)) * (columnWidth + 8);
            int rowY = rowTop + (i % Math.max(1, rows)) * 11;
            SkyMeUi.roundedFill(g, columnX - 1, rowY - 2, 12, 12, LIGHT_WELL); // uniform icon wells
            boolean hover = PvKit.statRow(g, shopIcon(shopIndex),
                    EssenceShopsData.SHOPS.get(shopIndex).name(),
                    PvKit.compact(balances[shopIndex]), 0xFFE6EAF0,
                    columnX, rowY, columnWidth, mouseX, mouseY);
            if (hover) PvKit.tooltip(g, shopTooltip(shopIndex), mouseX, mouseY);
        }
        // The totals row sits right below the last shop row, whatever the column count.
        int summaryY = rowTop + rows * 11;
        int statsColor = total.complete() ? PvKit.maxedColor() : 0xFFE6EAF0;
        if (PvKit.statRow(g, new ItemStack(Items.ENCHANTED_BOOK), "Perks maxed",
                total.maxed() + "/" + total.count(), statsColor, x + PAD, summaryY, inner, mouseX, mouseY)) {
            PvKit.tooltip(g, totalTooltip(), mouseX, mouseY);
        }
    }

    /**
     * The combined perk standing: the overall maxed and level counts, then every shop
     * with its own maxed count.
     */
    private List<Component> totalTooltip() {
        List<Component> tip = new ArrayList<>();
        tip.add(line("\u00A7dEssence shop perks"));
        tip.add(line("\u00A77Perks maxed: \u00A7e" + total.maxed() + "\u00A77/" + total.count()
                + " \u00A78\u00B7 \u00A77levels \u00A7e" + total.levels() + "\u00A77/" + total.maxLevels()));
        tip.add(Component.empty());
        for (int i = 0; i < EssenceShopsData.SHOPS.size(); i++) {
            Summary summary = summary(i);
            EssenceShopsData.Shop shop = EssenceShopsData.SHOPS.get(i);
            tip.add(Component.literal(shop.name() + ": ").withColor(shop.color())
                    .append(line((summary.complete() ? "\u00A7d" : "\u00A7e")
                            + summary.maxed() + "\u00A77/" + summary.count() + " maxed")));
        }
        return tip;
    }

    public boolean hasData() {
        return hasData;
    }

    @Override
    public @org.jspecify.annotations.Nullable String missingData() {
        // Only when neither the essence nor the perk block came back.
        return essenceData || perkData ? null
                : "No essence data \u2013 the player's API settings are probably off";
    }

    @Override
    public String summary() {
        ensureSummaries();
        return "Essence perks maxed " + total.maxed() + "/" + total.count();
    }

    public List<String> textsForTesting() {
        ensureSummaries();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < EssenceShopsData.SHOPS.size(); i++) {
            texts.add(EssenceShopsData.SHOPS.get(i).name() + " " + PvKit.full(balances[i]));
        }
        texts.add("Perks maxed " + total.maxed() + "/" + total.count());
        Summary summary = summary(selected);
        texts.add(EssenceShopsData.SHOPS.get(selected).name() + " Essence");
        texts.add("Perk levels " + summary.levels() + "/" + summary.maxLevels());
        if (summary.costsKnown()) texts.add("Essence to max " + PvKit.full(summary.toMax()));
        // The selected shop's perks with their levels.
        List<EssenceShopsData.Perk> perks = EssenceShopsData.SHOPS.get(selected).perks();
        for (int i = 0; i < perks.size(); i++) {
            texts.add(perks.get(i).fullName() + " " + levels[selected][i] + "/" + perks.get(i).max());
        }
        return texts;
    }
}
