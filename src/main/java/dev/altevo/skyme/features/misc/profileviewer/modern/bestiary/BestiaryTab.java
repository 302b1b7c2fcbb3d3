package dev.altevo.skyme.features.misc.profileviewer.modern.bestiary;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
 * The modern Bestiary tab, driven by the profile's kill counts and the NEU repo's bestiary catalog:
 * the left column lists categories with tier progress, the right shows the selected category's
 * families as mob heads over a completion bar. Families and categories carry tooltips, and a filter
 * box matches mob and family names. Kills / Deaths and Easiest-to-level live in their own sub-tabs.
 */
public class BestiaryTab implements PvModernPage {
    private static final ItemStack BOOK = new ItemStack(Items.WRITABLE_BOOK);

    /** Translucent dark veil laid over never-killed family heads. */
    private static final int UNFOUND_DIM = 0xB0181C23;

    private static final int HEADER = 27;
    /** Height of the category filter box. */
    private static final int FILTER = 14;
    /**
     * ROW is the category row pitch, SLOT the family cell pitch (cells draw SLOT - 1, leaving a 1
     * px gap), and DIST the space kept under the completion bar.
     */
    private static final int ROW = 21;
    private static final int SLOT = 19;
    private static final int DIST = 6;

    /** The family-cell background panel. */
    private static final int WELL = 0xFF181C23;
    /** Completion bar colors for never-killed and low-completion families. */
    private static final int UNFOUND = 0xFF3A404A;
    private static final int LOW = 0xFF6B7280;
    /** Label color for category rows that don't match a live filter. */
    private static final int DIM = 0xFF5A626E;
    private static final int DEATH = 0xFFFF6B6B;

    /** The selected category, remembered across tab instances within the session. */
    private static volatile int rememberedCategory;

    private final @Nullable JsonObject bestiary;
    private final Map<String, Long> kills;
    private final Map<String, Long> deaths;
    private final String lastKilled;
    private final int claimedMilestone;
    private final KillsDeathsView killsDeaths;
    private final EasiestView easiest = new EasiestView(this::showCategory);
    private final PvSubTabs subTabs;
    private final BestiaryFilter filter = new BestiaryFilter(this::filterChanged);
    private final BestiaryScroll listScroll = new BestiaryScroll(ROW);
    private final BestiaryScroll gridScroll = new BestiaryScroll(SLOT);

    /** Family tooltips, built once per family progress object. Keyed by identity, so a catalog swap
     * never serves stale text. */
    private final Map<BestiaryProgress.FamilyProgress, List<Component>> tooltips = new IdentityHashMap<>();

    /** Set once the repo catalog has loaded; progress is derived from it and the profile's counts. */
    private volatile @Nullable BestiaryCatalog catalog;
    /**
     * Volatile because these fields are written by the background load and read on the render
     * thread.
     */
    private volatile @Nullable BestiaryProgress progress;
    private volatile boolean catalogMissing;
    private volatile boolean loading;
    /** The repo generation the catalog was last loaded against; a differing current generation (repo
     * refreshed) makes {@link #render} kick off a reload. */
    private volatile int catalogGeneration = Integer.MIN_VALUE;

    /** The progress the match flags were built against - family-object identity changes on a catalog
     * swap, so {@link #render} rebuilds when this moves. */
    private @Nullable BestiaryProgress matchedProgress;
    private int selected = rememberedCategory;
    private String query = "";
    /**
     * Starts empty so the first render with progress sees a size mismatch and builds the flags.
     */
    private boolean[] categoryMatches = new boolean[0];

    private Set<BestiaryProgress.FamilyProgress> familyMatches = Set.of();
    /** Geometry from the last render pass, read by the clicks that follow. */
    private int filterX;
    private int filterY;
    private int filterWidth;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int listTop;

    public BestiaryTab(PvContext context) {
        JsonObject pp = context.playerProfile();
        this.bestiary = PvJson.object(pp, "bestiary");
        this.kills = counts(PvJson.object(this.bestiary, "kills"));
        this.deaths = counts(PvJson.object(this.bestiary, "deaths"));
        String last = PvJson.getString(this.bestiary, "kills.last_killed_mob");
        this.lastKilled = last == null ? "" : last;
        // -1 means no claim is recorded. The header tooltip shows claim lines only for 0 or more.
        this.claimedMilestone = (int) PvJson.getLong(this.bestiary, "milestone.last_claimed_milestone", -1L);
        this.killsDeaths = new KillsDeathsView(
            PvJson.object(pp, "player_stats.kills"),
            PvJson.object(pp, "player_stats.deaths"));
        this.subTabs = new PvSubTabs("bestiary", List.of(
            new PvSubTabs.Entry("Bestiary", BOOK, this.bestiary == null ? "No bestiary data on this profile" : ""),
            new PvSubTabs.Entry("Kills / Deaths", new ItemStack(Items.IRON_SWORD),
                this.killsDeaths.hasData() ? "" : "No kill / death stats on this profile"),
            new PvSubTabs.Entry("Easiest to level", new ItemStack(Items.EXPERIENCE_BOTTLE),
                this.bestiary == null ? "No bestiary data on this profile" : "")));
        // With the repo already loaded, the catalog loads on the constructing thread and stamps
        // its generation, so the first render's ensureCatalog has nothing to do. Otherwise render
        // starts the load once the repo is there.
        if (NeuRepoManager.isLoaded()) {
            loadCatalog();
        }
    }

    /** Positive numeric counters keyed by lowercase id; numbers may arrive as doubles. The
     * {@code last_killed_mob} marker is excluded. {@code merge} sums, so ids that fold to one key add
     * instead of clobbering. */
    private static Map<String, Long> counts(@Nullable JsonObject object) {
        Map<String, Long> result = new HashMap<>();
        if (object == null) return result;
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // last_killed_mob sits in the kills object as a name, not a count. Nested objects and
            // arrays are not counters either.
            if (entry.getKey().equals("last_killed_mob") || !entry.getValue().isJsonPrimitive()) continue;
            try {
                // Counts may arrive as doubles. The cast truncates, so 12.0 becomes 12 and 0.6
                // becomes 0, which the positive check then drops.
                long value = (long) entry.getValue().getAsDouble();
                // Keys fold to lowercase, so "Zombie": 3 and "zombie": 2 become zombie = 5.
                if (value > 0) result.merge(entry.getKey().toLowerCase(Locale.ROOT), value, Long::sum);
            } catch (Exception ignored) {
                // A non-number value; skipped.
            }
        }
        return result;
    }

    /** Reloads the catalog off the render thread when the repo generation moved since the last load. */
    private void ensureCatalog() {
        // The loading flag is checked first, so only one background load runs at a time whatever
        // the generation says.
        if (this.loading || !NeuRepoManager.isLoaded()) return;
        if (this.catalogGeneration == NeuRepoManager.generation()) return;
        this.loading = true;
        // By the time this runs, loadCatalog's finally has already cleared loading and stamped the
        // generation. The handler reports the catalog missing only when no earlier load succeeded,
        // so a failed refresh keeps the previous progress on screen.
        CompletableFuture.runAsync(this::loadCatalog).exceptionally(error -> {
            this.catalogMissing = this.catalog == null;
            this.loading = false;
            return null;
        });
    }

    /** Always clears {@link #loading} and stamps the load generation, whatever happened. */
    private void loadCatalog() {
        // The generation is read before the load starts. If the repo refreshes mid-load, the stamp
        // stays behind the current generation and the next render loads again.
        int generation = NeuRepoManager.generation();
        try {
            BestiaryCatalog loaded = BestiaryCatalog.load();
            if (loaded == null) {
                // A null load leaves the previous catalog and progress in place. Missing is
                // reported only if no catalog was ever loaded.
                this.catalogMissing = this.catalog == null;
                return;
            }
            this.progress = new BestiaryProgress(loaded, this.kills, this.deaths);
            this.killsDeaths.rebuild(loaded);
            // The catalog is published after progress and the kills / deaths view are rebuilt. A
            // render can therefore see new progress while this field still holds the previous
            // catalog or null, and the easiest sub-tab then draws nothing for that frame.
            this.catalog = loaded;
            this.catalogMissing = false;
        } finally {
            // The stamp is written even when the load returned null or threw. A generation that
            // failed is not tried again until the repo generation moves.
            this.catalogGeneration = generation;
            this.loading = false;
        }
    }

    /**
     * Starts a catalog reload when needed, then draws the selected sub-tab. Sub-tab indices follow
     * the entry order in the constructor: 0 Bestiary, 1 Kills / Deaths, 2 Easiest to level.
     */
    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, int x, int y, int width, int height) {
        ensureCatalog();
        this.subTabs.render(graphics, x, y, height, mouseX, mouseY);
        // Body starts past the sub-tab rail (22) and its gap (4).
        int bodyX = x + 22 + 4;
        int bodyWidth = width - 22 - 4;
        // Kills / Deaths is handled before the bestiary checks because it draws from player_stats
        // and needs no catalog.
        if (this.subTabs.selected() == 1) {
            if (!this.killsDeaths.hasData()) {
                notice(graphics, "No kill / death stats on this profile", bodyX, y, bodyWidth, height);
                return;
            }
            this.killsDeaths.render(graphics, mouseX, mouseY, bodyX, y, bodyWidth, height);
            return;
        }
        // One progress reference for the whole pass - the async load swaps it mid-frame otherwise.
        BestiaryProgress progress = this.progress;
        if (this.bestiary == null) {
            notice(graphics, "No bestiary data on this profile", bodyX, y, bodyWidth, height);
            return;
        }
        if (progress == null) {
            notice(graphics, this.catalogMissing
                    ? "The bestiary list needs the NEU item repository, which isn't available"
                    : "Loading the bestiary list from the NEU repo…", bodyX, y, bodyWidth, height);
            return;
        }
        if (this.subTabs.selected() == 2) {
            BestiaryCatalog cat = this.catalog;
            if (cat != null) {
                this.easiest.render(graphics, progress, cat, mouseX, mouseY, bodyX, y, bodyWidth, height);
            }
            return;
        }
        // The flags are rebuilt when the category count changed or progress is a different object.
        // This covers the first frame (empty flag array) and every catalog swap.
        if (this.categoryMatches.length != progress.categories.size() || this.matchedProgress != progress) {
            filterChanged();
        }
        // Clamps the remembered or previous selection into range. With no categories, max(0, -1)
        // keeps it at 0 and the family panel is skipped below.
        this.selected = Math.clamp(this.selected, 0, Math.max(0, progress.categories.size() - 1));
        List<Component> tooltip = header(graphics, progress, mouseX, mouseY, bodyX, y, bodyWidth);
        int columnY = y + HEADER + 3;
        int columnHeight = height - HEADER - 3;
        // The category column takes 44% of the body, held between 100 and 144 px. A 300 px body
        // gives 132; a 400 px body gives 144.
        int listWidth = Math.clamp(bodyWidth * 44 / 100, 100, 144);
        List<Component> categoryTip = categories(graphics, progress, mouseX, mouseY, delta, bodyX, columnY, listWidth, columnHeight);
        List<Component> familyTip = progress.categories.isEmpty() ? null
                : families(graphics, progress.categories.get(this.selected), mouseX, mouseY,
                bodyX + listWidth + 4, columnY, bodyWidth - listWidth - 4, columnHeight);
        // Only one tooltip is drawn per frame: the header first, then the filter box or a category
        // row, then families.
        tooltip = tooltip != null ? tooltip : categoryTip != null ? categoryTip : familyTip;
        if (tooltip != null) PvKit.tooltip(graphics, tooltip, mouseX, mouseY);
    }

    private @Nullable List<Component> header(GuiGraphicsExtractor g, BestiaryProgress p, int mouseX, int mouseY, int x, int y, int width) {
        Font font = PvKit.font();
        PvKit.card(g, x, y, width, HEADER);
        PvKit.iconWell(g, BOOK, x + 4, y + 4, 16);
        int textX = x + 28;
        int right = x + width - 5;
        String percent = PvKit.percent(p.completion());
        PvKit.textRight(g, percent, right, y + 5, p.allMaxed() ? PvKit.maxedColor() : 0xFFFFC857);
        String tail = "Milestone " + p.milestone();
        PvKit.text(g, tail, textX, y + 5, 0xFFE6EAF0);
        int afterTail = textX + font.width(tail);
        // This is the space between the milestone text and the right-aligned percentage, keeping a
        // 6 px gap. fit trims the tier detail to it.
        int detailWidth = right - font.width(percent) - 6 - afterTail;
        String detail = " · " + PvKit.full(p.tiers) + " / " + PvKit.full(p.maxTiers) + " tiers";
        g.text(font, PvKit.fit(detail, detailWidth), afterTail, y + 5, 0xFFA3ACB9, false);

        // Progress toward the next milestone, ten tiers each.
        int barWidth = Math.clamp((width - 28) / 3, 40, 90);
        // Every ten tiers make a milestone, so 7 tiers toward the next fills 0.7 of the bar. An
        // all-maxed bestiary shows the bar full.
        PvKit.bar(g, textX, y + 18, barWidth, 4, p.allMaxed() ? 1 : p.milestoneProgress() / 10.0, p.allMaxed());
        String levelText = p.allMaxed() ? "maxed" : p.milestoneProgress() + "/10";
        g.text(font, levelText, textX + barWidth + 4, y + 16, 0xFFA3ACB9, false);

        // The last kill, pretty-named from the catalog. Skipped when it can't fit legibly rather than
        // letting the card edge eat it mid-word.
        int levelEnd = textX + barWidth + 8 + font.width(levelText);
        if (!this.lastKilled.isEmpty() && right - levelEnd > 30) {
            String last = PvKit.fit("Last: " + MobNames.pretty(this.lastKilled, this.catalog), right - levelEnd);
            g.text(font, last, right - font.width(last), y + 16, 0xFFA3ACB9, false);
        }
        if (!PvKit.hovered(mouseX, mouseY, x, y, width, HEADER)) return null;
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal("Bestiary").withStyle(ChatFormatting.GREEN));
        // Milestone 4 with 7 tiers toward the next reads "4 (level 4.7)".
        tip.add(pair("Milestone ", p.milestone() + " (level " + p.milestone() + "." + p.milestoneProgress() + ")"));
        tip.add(pair("Tiers unlocked ", PvKit.full(p.tiers) + " / " + PvKit.full(p.maxTiers)));
        tip.add(pair("Progress ", percent));
        tip.add(pair("Families found ", p.found + " / " + p.families));
        tip.add(pair("Families maxed ", p.maxed + " / " + p.families));
        if (!p.allMaxed()) tip.add(pair("Next milestone ", p.milestoneProgress() + " / 10 tiers"));
        if (this.claimedMilestone >= 0) {
            tip.add(pair("Rewards claimed up to ", "milestone " + this.claimedMilestone));
            if (p.milestone() > this.claimedMilestone) {
                // For example, milestone 6 reached with rewards claimed up to 4 reports 2
                // unclaimed.
                tip.add(Component.literal(p.milestone() - this.claimedMilestone + " milestone reward(s) not claimed yet")
                        .withStyle(ChatFormatting.YELLOW));
            }
        }
        if (!this.lastKilled.isEmpty()) tip.add(pair("Last killed ", MobNames.pretty(this.lastKilled, this.catalog)));
        tip.add(Component.literal("Milestone = unlocked tiers / 10").withStyle(ChatFormatting.DARK_GRAY));
        return tip;
    }

    private @Nullable List<Component> categories(GuiGraphicsExtractor g, BestiaryProgress p, int mouseX, int mouseY, float delta, int x, int y, int width, int height) {
        Font font = PvKit.font();
        List<Component> tip = null;
        this.filterX = x;
        this.filterY = y;
        this.filterWidth = width;
        boolean focused = this.filter.focused();
        PvKit.card(g, x, y, width, FILTER, focused || PvKit.hovered(mouseX, mouseY, x, y, width, FILTER));
        this.filter.render(g, x + 5, y + 3, width - 10, mouseX, mouseY, delta);
        if (!focused && PvKit.hovered(mouseX, mouseY, x, y, width, FILTER)) {
            tip = List.of(
                    Component.literal("Filter the bestiary").withStyle(ChatFormatting.WHITE),
                    Component.literal("Mob or family name, e.g. \"zealot\"").withStyle(ChatFormatting.GRAY),
                    Component.literal("Click or press / · Esc clears").withStyle(ChatFormatting.DARK_GRAY));
        }

        int listTop = y + FILTER + 2;
        int listHeight = height - FILTER - 2;
        PvKit.card(g, x, listTop, width, listHeight);
        this.listX = x + 2;
        this.listY = listTop + 2;
        this.listWidth = width - 4;
        this.listHeight = listHeight - 4;
        // listTop is the list origin shifted up by the scroll offset. Content height is one ROW
        // per category, so 12 categories give 252 px.
        this.listTop = this.listY - this.listScroll.update(this.listX, this.listY, this.listWidth, this.listHeight, p.categories.size() * ROW);
        // The scrollbar strip is carved out after update, so row fills, hover and clicks stop 5 px
        // short of it.
        this.listWidth -= this.listScroll.scrollable() ? 5 : 0;
        boolean searching = !this.query.isEmpty();
        g.enableScissor(x + 1, this.listY, x + width - 1, this.listY + this.listHeight);
        for (int i = 0; i < p.categories.size(); i++) {
            int rowY = this.listTop + i * ROW;
            // Rows wholly outside the viewport are skipped. Rows that are partly visible are drawn
            // and clipped by the scissor.
            if (rowY + ROW < this.listY || rowY > this.listY + this.listHeight) continue;
            BestiaryProgress.CategoryProgress category = p.categories.get(i);
            boolean hovered = this.listScroll.inView(mouseX, mouseY) && PvKit.hovered(mouseX, mouseY, this.listX, rowY, this.listWidth, ROW);
            boolean chosen = i == this.selected;
            // The length check keeps a flag array of another size from indexing out of range.
            boolean matched = searching && i < this.categoryMatches.length && this.categoryMatches[i];

            // Selection and hover tints, plus an accent stripe on the selected row.
            if (chosen || hovered) SkyMeUi.roundedFill(g, this.listX, rowY, this.listWidth, ROW - 1, chosen ? 0xFF2C3440 : 0xFF232A33);
            if (chosen) g.fill(this.listX, rowY + 2, this.listX + 1, rowY + ROW - 3, SkyMeUi.ACCENT);
            PvKit.icon(g, category.category().icon(), this.listX + 3, rowY + 4, 12);

            // A category with no tiers never reads MAX.
            boolean done = category.maxTiers() > 0 && category.tiers() >= category.maxTiers();
            int percent = (int) Math.floor(category.completion() * 100);
            // Flooring plus the tier check keeps any progress visible. Completion 0.004 floors to
            // 0 and shows "<1%" once a tier is unlocked, and plain "0%" when none is.
            String percentText = done ? "MAX" : (percent == 0 && category.tiers() > 0) ? "<1%" : percent + "%";
            int percentColor = done ? PvKit.maxedColor() : category.tiers() > 0 ? 0xFFE6EAF0 : 0xFFA3ACB9;
            int labelX = this.listX + 17;
            int right = this.listX + this.listWidth - 3;
            // Search hits light up green and the other rows dim while searching; otherwise the
            // selected row brightens and the rest stay subtle.
            int labelColor = matched ? SkyMeUi.GOOD : searching ? DIM : chosen ? 0xFFE6EAF0 : 0xFFA3ACB9;
            g.text(font, PvKit.fit(shortName(category.category().name()), right - labelX), labelX, rowY + 2, labelColor, chosen || matched);
            g.text(font, percentText, right - font.width(percentText), rowY + 11, percentColor, false);

            int tickWidth = right - font.width(percentText) - 4 - labelX;
            g.fill(labelX, rowY + 14, labelX + tickWidth, rowY + 16, 0xFF2A303A);
            int filled = (int) Math.round(tickWidth * category.completion());
            if (filled == 0 && category.tiers() > 0) filled = 1; // any progress flips the tick on
            if (filled > 0) g.fill(labelX, rowY + 14, labelX + filled, rowY + 16,
                    done ? PvKit.maxedColor() : PvKit.progressColor());

            // A filter-box tooltip set above wins over the rows, and only the first hovered row
            // builds one.
            if (hovered && tip == null) tip = categoryTooltip(category);
        }
        g.disableScissor();
        this.listScroll.drawBar(g);
        return tip;
    }

    /** Drops a leading "The " from category names; "Mythological Creatures" shortens further. */
    private static String shortName(String category) {
        if (category.equals("Mythological Creatures")) return "Mythological";
        return category.startsWith("The ") ? category.substring(4) : category;
    }

    private static List<Component> categoryTooltip(BestiaryProgress.CategoryProgress progress) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(progress.category().name()).withStyle(ChatFormatting.GREEN));
        tip.add(pair("Tiers ", PvKit.full(progress.tiers()) + " / " + PvKit.full(progress.maxTiers())));
        tip.add(pair("Progress ", PvKit.percent(progress.completion())));
        tip.add(pair("Families found ", progress.found() + " / " + progress.families().size()));
        tip.add(pair("Families maxed ", progress.maxed() + " / " + progress.families().size()));
        tip.add(pair("Kills ", PvKit.full(progress.kills())));
        tip.add(Component.literal("Click or Up / Down to show").withStyle(ChatFormatting.DARK_GRAY));
        return tip;
    }

    private @Nullable List<Component> families(GuiGraphicsExtractor g, BestiaryProgress.CategoryProgress category, int mouseX, int mouseY, int x, int y, int width, int height) {
        Font font = PvKit.font();
        List<Component> tip = null;
        PvKit.card(g, x, y, width, height);
        String stats = PvKit.fit(category.found() + "/" + category.families().size()
                + " · " + PvKit.full(category.tiers()) + "/" + PvKit.full(category.maxTiers()) + " tiers", width / 2);
        g.text(font, stats, x + width - 5 - font.width(stats), y + 4, 0xFFA3ACB9, false);
        PvKit.text(g, PvKit.fit(category.category().name(), width - 14 - font.width(stats)), x + 5, y + 4, 0xFFE6EAF0);

        // Reserved bottom band for the colour-coded per-family completion bar spanning all families.
        List<BestiaryProgress.FamilyProgress> families = category.families();
        int gridTop = y + 15;
        int gridHeight = height - 15 - DIST - 8;
        // Columns fit the card less 8 px of padding and 5 px of scrollbar room, with at least one.
        // Width 200 gives 187 / 19 = 9 columns, and 20 families then need 3 rows.
        int columns = Math.max(1, (width - 8 - 5) / SLOT);
        int rows = (families.size() + columns - 1) / columns;
        int scrolledTop = gridTop - this.gridScroll.update(x + 2, gridTop, width - 4, gridHeight, rows * SLOT);
        // The grid is centred in the width left after any scrollbar.
        int gridLeft = x + (width - (this.gridScroll.scrollable() ? 5 : 0) - columns * SLOT) / 2 + 1;

        // The completion bar sits at the bottom - fixed, outside the scroll - and its segments light up on
        // hover to pair with the family cell's {@link SkyMeUi#ACCENT} outline.
        int barX = x + 4;
        int barY = y + height - DIST - 4;
        int barWidth = width - 8;
        int[] segmentEdges = segmentEdges(families.size(), barWidth);
        int hovered = -1;
        // The hover band is 8 px tall, starting one pixel above the bar, to match the well plate
        // drawn around it.
        if (PvKit.hovered(mouseX, mouseY, barX, barY - 1, barWidth, 8)) {
            for (int i = 0; i < families.size(); i++) {
                // Edges are half-open, so each x hits at most one segment. A zero-width segment
                // (more families than pixels) can never be hovered.
                if (mouseX >= barX + segmentEdges[i] && mouseX < barX + segmentEdges[i + 1]) hovered = i;
            }
        }
        boolean searching = !this.query.isEmpty();
        g.enableScissor(x + 1, gridTop, x + width - 1, gridTop + gridHeight);
        for (int i = 0; i < families.size(); i++) {
            int cellX = gridLeft + (i % columns) * SLOT;
            int cellY = scrolledTop + (i / columns) * SLOT;
            if (cellY + SLOT < gridTop || cellY > gridTop + gridHeight) continue;
            BestiaryProgress.FamilyProgress family = families.get(i);
            // A hovered grid cell overrides a hover found on the bar.
            if (this.gridScroll.inView(mouseX, mouseY) && PvKit.hovered(mouseX, mouseY, cellX, cellY, SLOT - 1, SLOT - 1)) hovered = i;
            // A rounded plate behind each family head.
            SkyMeUi.roundedFill(g, cellX, cellY, SLOT - 1, SLOT - 1, WELL);
            ItemStack icon = family.family().icon();
            g.item(PvKit.renderable(icon), cellX + 1, cellY + 1);
            if (family.kills() > 0) {
                // "§6" is the legacy gold formatting code and colours a maxed family's tier
                // number. Never-killed families show no number.
                g.itemDecorations(font, icon, cellX + 1, cellY + 1, (family.maxed() ? "§6" : "") + family.tier());
            }
            // Families matching the name search get a green cell ring.
            boolean match = searching && this.familyMatches.contains(family);
            if (hovered == i) g.outline(cellX, cellY, SLOT - 1, SLOT - 1, SkyMeUi.ACCENT);
            else if (match) g.outline(cellX, cellY, SLOT - 1, SLOT - 1, SkyMeUi.GOOD);
        }
        g.disableScissor();

        // A second stratum veils never-killed heads and re-draws their outlines on top.
        g.nextStratum();
        g.enableScissor(x + 1, gridTop, x + width - 1, gridTop + gridHeight);
        for (int i = 0; i < families.size(); i++) {
            int cellX = gridLeft + (i % columns) * SLOT;
            int cellY = scrolledTop + (i / columns) * SLOT;
            // This pass must cull and place cells exactly like the first, or the veils and
            // outlines drift off their heads.
            if (cellY + SLOT < gridTop || cellY > gridTop + gridHeight) continue;
            if (families.get(i).kills() <= 0) {
                g.fill(cellX + 1, cellY + 1, cellX + SLOT - 2, cellY + SLOT - 2, UNFOUND_DIM);
                if (hovered == i) g.outline(cellX, cellY, SLOT - 1, SLOT - 1, SkyMeUi.ACCENT);
                else if (searching && this.familyMatches.contains(families.get(i))) g.outline(cellX, cellY, SLOT - 1, SLOT - 1, SkyMeUi.GOOD);
            }
        }
        g.disableScissor();
        this.gridScroll.drawBar(g);

        // The completion bar itself: a rounded "well" plate it sits recessed into, each family a colour-
        // coded segment via exact integer edges.
        SkyMeUi.roundedFill(g, barX - 1, barY - 1, barWidth + 2, 8, WELL);
        for (int i = 0; i < families.size(); i++) {
            int segmentX = barX + segmentEdges[i];
            // A 200 px bar with 7 families has edges 0, 28, 57, 85, 114, 142, 171 and 200. The
            // segments are 28 or 29 px wide, and the last ends exactly on the bar's edge.
            int fill = segmentEdges[i + 1] - segmentEdges[i];
            // Segment gutters: shave one pixel off each segment except the last, only when the slice is
            // wide enough to spare it; every segment stays at least one pixel wide.
            int width2 = fill - ((fill > 2 && i < families.size() - 1) ? 1 : 0);
            // The hovered family's segment gets an accent outline.
            g.fill(segmentX, barY, segmentX + Math.max(1, width2), barY + 6, completionColor(families.get(i)));
            if (i == hovered) g.outline(segmentX - 1, barY - 1, Math.max(1, width2) + 2, 8, SkyMeUi.ACCENT);
        }

        if (hovered >= 0) {
            // A family hovered through the completion bar gets its grid row scrolled into view.
            if (!this.gridScroll.inView(mouseX, mouseY)) {
                int hoveredRow = hovered / columns;
                // The range covers the row's cells; row 3, for example, spans 57 to 75.
                this.gridScroll.reveal(hoveredRow * SLOT, hoveredRow * SLOT + (SLOT - 1));
            }
            tip = familyTooltip(families.get(hovered));
        }
        return tip;
    }

    /** Start x of each family segment plus the bar's right edge, as exact integer edges that tile the
     * bar with no gap drift. */
    private static int[] segmentEdges(int count, int width) {
        int[] edges = new int[count + 1];
        for (int i = 0; i <= count; i++) {
            // The long product keeps width * i from overflowing. No families yield the single edge
            // [0], and 3 families over 100 px give 0, 33, 66, 100.
            edges[i] = count == 0 ? 0 : (int) ((long) width * i / count);
        }
        return edges;
    }

    /** {@link PvKit#maxedColor} once a family is maxed, {@link #UNFOUND} when never killed, {@link #LOW}
     * below 25%, amber below 75%, and {@link PvKit#progressColor} above. */
    private static int completionColor(BestiaryProgress.FamilyProgress progress) {
        if (progress.maxed()) return PvKit.maxedColor();
        if (progress.kills() <= 0) return UNFOUND;
        double completion = progress.completion();
        if (completion < 0.25) return LOW;
        if (completion < 0.75) return 0xFFFFC857;
        return PvKit.progressColor();
    }

    private List<Component> familyTooltip(BestiaryProgress.FamilyProgress progress) {
        return this.tooltips.computeIfAbsent(progress, this::buildFamilyTooltip);
    }

    private List<Component> buildFamilyTooltip(BestiaryProgress.FamilyProgress progress) {
        BestiaryCatalog.Family family = progress.family();
        List<Component> tip = new ArrayList<>();
        ChatFormatting family_color = progress.maxed() ? ChatFormatting.GOLD
                : progress.kills() > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY;
        tip.add(Component.literal(family.name()).withStyle(family_color));
        tip.add(Component.literal(family.category() + (family.subCategory().isEmpty() ? "" : " › " + family.subCategory()))
                .withStyle(ChatFormatting.DARK_GRAY));
        tip.add(pair("Tier ", progress.tier() + " / " + progress.maxTier())
                .append(progress.maxed() ? Component.literal(" MAX").withStyle(ChatFormatting.GOLD) : Component.empty()));

        // The final tier's requirement.
        long cap = family.tiers().isEmpty() ? 0 : family.tiers().getLast();
        if (progress.maxed()) {
            tip.add(pair("Kills ", PvKit.full(progress.kills()))
                    .append(Component.literal(" (maxed)").withStyle(ChatFormatting.GOLD)));
            // Over-cap kills don't move the tier; surface how far past the last requirement the family has gone.
            if (progress.kills() > cap && cap > 0) {
                tip.add(Component.literal("+" + PvKit.full(progress.kills() - cap) + " past the last tier")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        } else {
            tip.add(pair("Kills ", PvKit.full(progress.kills()) + (cap > 0
                    ? " / " + PvKit.full(cap) + " (" + PvKit.percent((double) progress.kills() / cap) + ")" : "")));
            if (progress.maxTier() > 0) {
                // This is progress inside the current tier. With the tier starting at 100 kills,
                // the next at 250 and 160 kills, it shows 60 / 150 and 90 kills left.
                long toGo = progress.kills() - progress.tierStart();
                long span = progress.nextTierAt() - progress.tierStart();
                tip.add(pair("To tier " + (progress.tier() + 1) + " ", PvKit.full(toGo) + " / " + PvKit.full(span)
                        + " (" + PvKit.percent(progress.tierFill()) + ")"));
                tip.add(pair("Kills left ", PvKit.full(progress.nextTierAt() - progress.kills())));
            }
        }
        if (progress.deaths() > 0) {
            tip.add(Component.literal("Deaths ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(PvKit.full(progress.deaths())).withStyle(ChatFormatting.RED)));
        }

        // The family's mobs, pretty-named and counted per name in catalog order: distinct mob ids can
        // share a display name.
        Map<String, long[]> breakdown = new LinkedHashMap<>();
        for (String mobId : family.mobIds()) {
            // Names come from MobNames.pretty, so two ids sharing a display name add into one
            // line.
            breakdown.computeIfAbsent(MobNames.pretty(mobId, this.catalog), key -> new long[1])[0]
                    += this.kills.getOrDefault(mobId, 0L);
        }
        // Skip a list that just restates the family name.
        boolean solo = breakdown.size() == 1 && breakdown.keySet().iterator().next().equalsIgnoreCase(family.name());
        // An empty mob list adds nothing. A single name equal to the family name, ignoring case,
        // is dropped too.
        if (breakdown.size() > 1 || breakdown.size() == 1 && !solo) {
            tip.add(Component.empty());
            tip.add(Component.literal("Mobs").withStyle(ChatFormatting.GRAY));
            int shown = 0;
            for (Map.Entry<String, long[]> entry : breakdown.entrySet()) {
                // The check runs before the increment, so eight names are listed and the ninth
                // entry becomes a count: 11 names show 8 and "…3 more".
                if (shown++ == 8) {
                    tip.add(Component.literal("…" + (breakdown.size() - 8) + " more").withStyle(ChatFormatting.DARK_GRAY));
                    break;
                }
                tip.add(Component.literal("• " + entry.getKey() + " ").withStyle(ChatFormatting.DARK_GRAY)
                        .append(Component.literal(PvKit.full(entry.getValue()[0])).withStyle(ChatFormatting.GRAY)));
            }
        }
        return tip;
    }

    /** Rebuilds the name-search match flags: case-insensitive contains over family names, mob ids and
     * pretty names, with spaces matching the ids' underscores; a category flags when its name or any of
     * its families matches; the empty query matches nothing. Family objects are catalog-identity, so
     * the flags rebuild on every catalog swap rather than drift. */
    private void filterChanged() {
        BestiaryProgress p = this.progress;
        // The query is stored even before progress exists, so the filter text is current when the
        // catalog arrives and render rebuilds the flags.
        this.query = this.filter.query();
        if (p == null) return;
        boolean[] categories = new boolean[p.categories.size()];
        // An identity set, because flags belong to FamilyProgress objects and a catalog swap
        // brings new objects.
        Set<BestiaryProgress.FamilyProgress> families = Collections.newSetFromMap(new IdentityHashMap<>());
        if (!this.query.isEmpty()) {
            // Only raw mob ids get the underscore form. Family, category and pretty names are
            // lowercased and matched against the query as typed.
            String needle = this.query.replace(' ', '_');
            for (int i = 0; i < categories.length; i++) {
                BestiaryProgress.CategoryProgress category = p.categories.get(i);
                for (BestiaryProgress.FamilyProgress family : category.families()) {
                    if (matches(family.family(), needle)) {
                        families.add(family);
                        categories[i] = true;
                    }
                }
                // A category whose own name matches is flagged even when none of its families
                // does.
                if (category.category().name().toLowerCase(Locale.ROOT).contains(this.query)) categories[i] = true;
            }
        }
        this.categoryMatches = categories;
        this.familyMatches = families;
        this.matchedProgress = p;
        // A non-empty query whose selection doesn't match moves to the first category that does.
        if (!this.query.isEmpty() && (this.selected >= categories.length || !categories[this.selected])) {
            for (int i = 0; i < categories.length; i++) {
                if (categories[i]) {
                    select(i);
                    break;
                }
            }
        }
    }

    private boolean matches(BestiaryCatalog.Family family, String needle) {
        if (family.name().toLowerCase(Locale.ROOT).contains(this.query)) return true;
        for (String mobId : family.mobIds()) {
            if (mobId.contains(needle) || MobNames.pretty(mobId, this.catalog).toLowerCase(Locale.ROOT).contains(this.query)) return true;
        }
        return false;
    }

    /** Selects a category (clamped), resets the family grid scroll when it changes, remembers it for
     * the session and scrolls its row into view. */
    private void select(int category) {
        BestiaryProgress p = this.progress;
        if (p == null || p.categories.isEmpty()) return;
        category = Math.clamp(category, 0, p.categories.size() - 1);
        // The grid scroll resets only when the category actually changes.
        if (category != this.selected) this.gridScroll.reset();
        this.selected = category;
        rememberedCategory = category;
        this.listScroll.reveal(category * ROW, category * ROW + ROW);
    }

    /** Steps through category rows (wrapping). Under a live filter the walk visits only matching rows. */
    private void step(int direction) {
        BestiaryProgress p = this.progress;
        if (p == null || p.categories.isEmpty()) return;
        int count = p.categories.size();
        for (int step = 1; step <= count; step++) {
            // floorMod wraps both ways: stepping -1 from 0 over 12 categories lands on 11. Each
            // row is tried once, the current one last, so with no matching row the selection
            // stays.
            int candidate = Math.floorMod(this.selected + direction * step, count);
            if (this.query.isEmpty() || (candidate < this.categoryMatches.length && this.categoryMatches[candidate])) {
                select(candidate);
                return;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.subTabs.mouseClicked(mouseX, mouseY)) {
            // Picking a sub-tab drops focus from the filter box.
            this.filter.release();
            return true;
        }
        if (this.subTabs.selected() == 2) {
            BestiaryProgress p = this.progress;
            return p != null && this.easiest.mouseClicked(p, mouseX, mouseY, button);
        }
        // The filter and list geometry come from the last Bestiary render, so clicks are read only
        // on that sub-tab.
        if (this.subTabs.selected() != 0 || this.progress == null) return false;
        // Clicking anywhere on the filter box focuses it; anywhere else in the card defocuses it.
        if (PvKit.hovered((int) mouseX, (int) mouseY, this.filterX, this.filterY, this.filterWidth, FILTER)) {
            this.filter.focus();
            return true;
        }
        this.filter.release();
        // listWidth already excludes the scrollbar strip, so clicks there select no row.
        if (this.listScroll.inView(mouseX, mouseY) && mouseX < this.listX + this.listWidth) {
            // listTop includes the scroll offset, so a click 50 px below it is row 2.
            int index = (int) Math.floor((mouseY - this.listTop) / ROW);
            BestiaryProgress p = this.progress;
            if (p != null && index >= 0 && index < p.categories.size()) {
                select(index);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        if (this.subTabs.selected() == 1) return this.killsDeaths.mouseScrolled(mouseX, mouseY, amount);
        if (this.subTabs.selected() == 2) {
            BestiaryProgress p = this.progress;
            return p != null && this.easiest.mouseScrolled(p, mouseX, mouseY, amount);
        }
        return this.listScroll.wheel(mouseX, mouseY, amount) || this.gridScroll.wheel(mouseX, mouseY, amount);
    }

    @Override
    public boolean keyPressed(int key, boolean shift, boolean control) {
        if (this.subTabs.keyPressed(key, shift)) {
            this.filter.release();
            return true;
        }
        if (this.subTabs.selected() == 1) return !control && this.killsDeaths.keyPressed(key);
        if (this.subTabs.selected() == 2) return !control && this.progress != null && this.easiest.keyPressed(key);
        // Bare keys only: modified chords are left to other handlers.
        if (this.progress == null || control) return false;
        // Keys the focused box does not claim return false.
        if (this.filter.focused()) {
            switch (key) {
                case GLFW.GLFW_KEY_UP -> step(-1);
                case GLFW.GLFW_KEY_DOWN -> step(1);
                case GLFW.GLFW_KEY_ESCAPE -> {
                    // Two-level back: first Esc clears a live query, second releases the box.
                    if (!this.filter.query().isEmpty()) this.filter.clear();
                    else this.filter.release();
                }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> this.filter.release();
                default -> { return false; }
            }
            return true;
        }
        switch (key) {
            case GLFW.GLFW_KEY_SLASH, GLFW.GLFW_KEY_KP_DIVIDE -> this.filter.focus();
            case GLFW.GLFW_KEY_UP -> step(-1);
            case GLFW.GLFW_KEY_DOWN -> step(1);
            case GLFW.GLFW_KEY_HOME -> select(0);
            // select clamps, so MAX_VALUE lands on the last category.
            case GLFW.GLFW_KEY_END -> select(Integer.MAX_VALUE);
            case GLFW.GLFW_KEY_PAGE_UP, GLFW.GLFW_KEY_PAGE_DOWN ->
                    { return this.gridScroll.key(key); }
            // Escape with no query to clear declines.
            case GLFW.GLFW_KEY_ESCAPE -> { if (this.query.isEmpty()) return false; this.filter.clear(); }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public @Nullable String summary() {
        BestiaryProgress p = this.progress;
        // Before the catalog loads, the summary shows only the kill total, or null when there are
        // no kill stats.
        if (p == null) return this.killsDeaths.hasData() ? PvKit.full(this.killsDeaths.totalKills()) + " kills" : null;
        return "Bestiary milestone " + p.milestone() + " · " + PvKit.full(p.tiers) + "/" + PvKit.full(p.maxTiers)
                + " tiers" + (this.killsDeaths.hasData() ? " · " + PvKit.full(this.killsDeaths.totalKills()) + " kills" : "");
    }

    @Override
    public @Nullable String missingData() {
        if (this.subTabs.selected() == 1) return this.killsDeaths.hasData() ? null : "No kill / death stats on this profile";
        if (this.bestiary == null) return "No bestiary data on this profile";
        return this.catalogMissing ? "The NEU repo's bestiary list isn't available" : null;
    }

    /** "Show in bestiary" from the easiest-to-level tab: clear the filter and jump to the Bestiary
     * sub-tab on that category. A stale index against a refreshed catalog clamps via {@link #select}. */
    private void showCategory(int category) {
        this.filter.clear();
        this.subTabs.select(0);
        select(category);
    }

    // Test introspection.
    public boolean easiestReadyForTesting() {
        return this.progress != null && this.catalog != null && this.easiest.locationsReady();
    }

    public List<String> easiestTextsForTesting() {
        BestiaryProgress p = this.progress;
        return p == null ? List.of() : this.easiest.texts(p);
    }

    public void easiestFiltersForTesting(int category, boolean hideMaxed, int sort) {
        this.easiest.setCategory(category);
        this.easiest.setHideMaxed(hideMaxed);
        // sort must be a valid Sort ordinal, or values()[sort] throws.
        this.easiest.setSort(dev.altevo.skyme.features.misc.profileviewer.modern.bestiary.BestiaryLeveling.Sort.values()[sort]);
    }

    public int[] easiestStateForTesting() {
        return new int[]{this.easiest.sort().ordinal(), this.easiest.hideMaxed() ? 1 : 0, this.easiest.category()};
    }

    public int[] easiestControlCenterForTesting(int index) {
        return this.easiest.controlCenter(index);
    }

    public int[] easiestRowCenterForTesting(int row) {
        return this.easiest.rowCenter(row);
    }

    public int subTabForTesting() {
        return this.subTabs.selected();
    }

    public int selectedCategoryForTesting() {
        return this.selected;
    }

    /** The index of the category named {@code name}, or -1 - found by name, not position. */
    public int categoryIndexForTesting(String name) {
        BestiaryProgress p = this.progress;
        if (p == null) return -1;
        for (int i = 0; i < p.categories.size(); i++) {
            if (p.categories.get(i).category().name().equals(name)) return i;
        }
        return -1;
    }

    public List<String> textsForTesting() {
        List<String> texts = new ArrayList<>();
        BestiaryProgress p = this.progress;
        if (this.bestiary == null) texts.add("No bestiary data on this profile");
        else if (p == null) texts.add(this.catalogMissing ? "No bestiary list" : "Loading");
        else {
            texts.add("Milestone " + p.milestone());
            texts.add("Tiers " + PvKit.full(p.tiers) + " / " + PvKit.full(p.maxTiers));
            if (!this.lastKilled.isEmpty()) texts.add("Last: " + MobNames.pretty(this.lastKilled, this.catalog));
            if (!p.categories.isEmpty()) {
                BestiaryProgress.CategoryProgress category = p.categories.get(Math.clamp(this.selected, 0, p.categories.size() - 1));
                texts.add(category.category().name());
                for (BestiaryProgress.FamilyProgress family : category.families()) {
                    texts.add(family.family().name() + " " + family.tier() + "/" + family.maxTier());
                }
            }
        }
        texts.add("Kills " + PvKit.full(this.killsDeaths.totalKills()));
        texts.add("Deaths " + PvKit.full(this.killsDeaths.totalDeaths()));
        if (!this.killsDeaths.kills().isEmpty()) {
            texts.add(this.killsDeaths.kills().getFirst().name() + " " + PvKit.full(this.killsDeaths.kills().getFirst().count()));
        }
        return texts;
    }

    private static void notice(GuiGraphicsExtractor g, String message, int x, int y, int width, int height) {
        Font font = PvKit.font();
        PvKit.card(g, x, y, width, height);
        List<FormattedCharSequence> lines = font.split(Component.literal(message), width - 16);
        // Lines are 10 px apart and the block is centred vertically. Three lines in a 100 px card
        // start 35 px down.
        int lineY = y + (height - lines.size() * 10) / 2;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x + (width - font.width(line)) / 2, lineY, 0xFFA3ACB9, true);
            lineY += 10;
        }
    }

    private static MutableComponent pair(String name, String value) {
        return Component.literal(name).withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }
}
