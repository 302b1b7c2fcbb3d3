/*
 * Draws the Garden tab's overview page as four cards: garden island, farming, Anita's perks and
 * garden chips. They sit in a two-column grid when the area is wide enough and are stacked
 * otherwise. Each card reads the shared GardenTab.State (member, island, weight, fortune, version)
 * and hands its hover flags and tooltip lines to the shared Tip. drawFarming records where the
 * fortune row was drawn, and fortuneClicked hit-tests against that, so a click can only match
 * after at least one draw. texts() returns a plain-string summary of the same figures, and the
 * all-crop fortune estimate is cached per state version.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.utils.LevelFinder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The default Garden view: garden, farming, Anita's perks and garden chips cards, each with hover
 * tooltips. The fortune row opens the Fortune page when clicked.
 */
final class OverviewView extends GardenTab.View {

    /**
     * Built once and reused every frame as the garden card's icon.
     */
    private final ItemStack grass = new ItemStack(Items.GRASS_BLOCK);

    /**
     * Bounds of the fortune row from the latest drawFarming; the width stays 0 until the first
     * draw, so fortuneClicked returns false before then.
     */
    private int fortuneX, fortuneY, fortuneW;

    // result of FarmingFortune.everyCrop, recomputed only when the state version changes
    private double fortuneCache = -1;
    /**
     * Together with fortuneCache, this records which state version the cached estimate was
     * computed for.
     */
    private int fortuneVersion = -1;

    OverviewView(GardenTab.State state) {
        super(state);
    }

    /**
     * Returns the height used below y, so the caller can size scrolling. With avail 300 (wide) the
     * rows sit side by side and the result is 80 + 3 + 66 = 149. With avail 200 all four cards
     * stack and the result is 83 * 2 + 83 + 66 = 315.
     */
    @Override
    int draw(GuiGraphicsExtractor g, int x, int y, int avail, int height, int scroll, int mouseX, int mouseY,
             GardenUi.Tip tip) {
        GardenMember member = state.member;
        // Below 250 pixels each card takes the full width instead of half.
        boolean wide = avail >= 250;
        // The 3-pixel gap is taken out first, and the right column gets avail - half - 3, so an
        // odd remainder goes right: avail 300 gives a left width of 148 and a right width of 149.
        int half = wide ? (avail - 3) / 2 : avail;

        int rowH = 80;
        drawGarden(g, member, x, y, half, rowH, mouseX, mouseY, tip);
        // In the narrow layout the farming card goes directly under the garden card, leaving a
        // 3-pixel gap.
        int farmY = wide ? y : y + rowH + 3;
        drawFarming(g, member, wide ? x + half + 3 : x, farmY, wide ? avail - half - 3 : avail, rowH, mouseX, mouseY, tip);

        int rowHY = farmY + rowH + 3;
        int rowH2 = 66;
        drawPerks(g, member, x, rowHY, half, rowH2, mouseX, mouseY, tip);
        int chipsY = wide ? rowHY : rowHY + rowH2 + 3;
        drawChips(g, member, wide ? x + half + 3 : x, chipsY, wide ? avail - half - 3 : avail, rowH2, mouseX, mouseY, tip);
        return chipsY + rowH2 - y;
    }

    /**
     * The header shows the garden level with its bar, followed by three stat rows (copper, plots,
     * larva), each carrying its own tooltip.
     */
    private void drawGarden(GuiGraphicsExtractor g, GardenMember member, int x, int y, int w, int h,
                            int mouseX, int mouseY, GardenUi.Tip tip) {
        Font f = PvKit.font();
        PvKit.card(g, x, y, w, h);

        GardenIsland island = state.island;
        int ix = x + 4, iy = y + 4;
        PvKit.iconWell(g, grass, ix, iy, 16);
        int tx = ix + 23;
        int right = x + w - 5;
        List<Component> lines;
        // With no island loaded, the state's status text replaces the level; a null status shows
        // an empty subtitle and an empty bar.
        if (island == null) {
            String status = state.islandStatus();
            PvKit.text(g, "Garden", tx, iy + 1, 0xFFE6EAF0);
            g.text(f, PvKit.fit(status == null ? "" : status, right - tx), tx, iy + 11, 0xFFA3ACB9, false);
            PvKit.bar(g, tx, iy + 21, right - tx, 3, 0.0, false);
            lines = GardenUi.lines("§aGarden", "§7" + status);
        } else {
            GardenIsland.Progress lv = island.level;
            // The overflow level is appended only when it exceeds the base level, so level 15 with
            // overflow 17 reads "Garden 15 (17)".
            String overflow = island.overflowLevel > lv.level()
                ? " (" + island.overflowLevel + ")" : "";
            PvKit.text(g, "Garden " + lv.level() + overflow, tx, iy + 1, lv.maxed() ? 0xFFFFC857 : 0xFFE6EAF0);
            g.text(f, PvKit.fit(lv.maxed() ? "Max · " + GardenUi.full(island.xp) + " XP"
                    : GardenUi.percent(lv.fill()) + " to " + (lv.level() + 1), right - tx),
                tx, iy + 11, 0xFFA3ACB9, false);
            // At max level the bar tracks progress toward the next overflow level out of 10,000
            // XP, so overflowInto 2,500 fills it to 0.25; below max it uses the level's own fill.
            double frac = lv.maxed() ? island.overflowInto / 10000.0 : lv.fill();
            PvKit.bar(g, tx, iy + 21, right - tx, 3, frac, lv.maxed());

            lines = new ArrayList<>();
            lines.add(Component.literal("Garden " + lv.level() + overflow)
                .withStyle(lv.maxed() ? ChatFormatting.GOLD : ChatFormatting.GREEN));
            if (lv.maxed()) {
                lines.add(Component.literal("Max level (15)")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
                lines.add(GardenUi.pair("Overflow level ", String.valueOf(island.overflowLevel)));
                lines.add(GardenUi.pair("To overflow " + (island.overflowLevel + 1) + " ",
                    GardenUi.full(island.overflowInto) + " / " + GardenUi.full(10000.0)
                        + " (" + GardenUi.percent(island.overflowInto / 10000.0) + ")"));
                lines.add(GardenUi.pair("Overflow XP ", GardenUi.full(lv.into())));
            } else {
                lines.add(GardenUi.pair("To level " + (lv.level() + 1) + " ",
                    GardenUi.full(lv.into()) + " / " + GardenUi.full(lv.need())
                        + " (" + GardenUi.percent(lv.fill()) + ")"));
            }
            lines.add(GardenUi.pair("Total XP ", GardenUi.full(island.xp)));
            lines.add(Component.literal("Every 10,000 XP past level 15 counts as an overflow level")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
        // The header tooltip covers the top 31 pixels of the card, which holds the icon, title,
        // subtitle and bar.
        tip.set(PvKit.hovered(mouseX, mouseY, x, y, w, 31), lines);

        // Stat rows start 35 pixels below the card top and are stacked 11 pixels apart.
        int ry = y + 35;
        int rw = w - 10;
        tip.set(PvKit.statRow(g, new ItemStack(Items.COPPER_INGOT), "Copper",
                GardenUi.full(member.copper), 0xFFFF7A4D, x + 5, ry, rw, mouseX, mouseY),
            GardenUi.lines("§cCopper", "§7" + GardenUi.full(member.copper),
                "§8Earned from visitors; spent on crop and", "§8composter upgrades and SkyMart"));
        ry += 11;

        // A missing island shows a dash; the count turns gold once all 24 plots are unlocked.
        String plots = island == null ? "–" : island.unlockedPlots.size() + "/24";
        tip.set(PvKit.statRow(g, new ItemStack(Items.OAK_FENCE), "Plots", plots,
                island != null && island.unlockedPlots.size() >= 24
                    ? 0xFFFFC857 : 0xFFE6EAF0, x + 5, ry, rw, mouseX, mouseY),
            island == null
                ? GardenUi.lines("§ePlots", "§7" + state.islandStatus())
                : GardenUi.lines("§ePlots", "§7Unlocked: §e" + island.unlockedPlots.size() + "§7/24",
                    "§7Each plot gives §6+3☘ Farming Fortune",
                    "§8Map and costs: Plots & Composter"));
        ry += 11;

        // The tooltip multiplies by 2 per larva, so 3 consumed shows +6 Bonus Pest Chance; the
        // value turns gold at 5.
        int larva = member.larva;
        tip.set(PvKit.statRow(g, GardenStatic.item("WRIGGLING_LARVA", Items.SLIME_BALL), "Larva consumed",
                larva + "/5", larva >= 5 ? 0xFFFFC857 : 0xFFE6EAF0,
                x + 5, ry, rw, mouseX, mouseY),
            GardenUi.lines("§5Wriggling Larva", "§7Consumed: §e" + larva + "§7/5",
                "§7Each gives §2+2 Bonus Pest Chance",
                "§7Total: §2+" + (2 * larva) + " Bonus Pest Chance"));
    }

    /**
     * Draws the farming level header, then four rows: farming weight, the clickable fortune
     * estimate, the contest count and unspent medals.
     */
    private void drawFarming(GuiGraphicsExtractor g, GardenMember member, int x, int y, int w, int h,
                             int mouseX, int mouseY, GardenUi.Tip tip) {
        Font f = PvKit.font();
        PvKit.card(g, x, y, w, h);
        PvKit.iconWell(g, new ItemStack(Items.GOLDEN_HOE), x + 4, y + 4, 16);
        int tx = x + 27;
        int right = x + w - 5;

        // The level cap is 50 plus Anita's level-cap perk, so perk 7 gives cap 57.
        int cap = 50 + member.levelCapPerk;
        LevelFinder.LevelInfo lv = LevelFinder.getLevelInfo("Farming", member.farmingXp);
        // Level 60 counts as maxed; capped applies only below 60 once the level reaches the perk
        // cap, and both states draw a full bar.
        boolean maxed = member.farmingLevel >= 60;
        boolean capped = !maxed && member.farmingLevel >= cap;
        PvKit.text(g, "Farming " + member.farmingLevel, tx, y + 5, maxed ? 0xFFFFC857 : 0xFFE6EAF0);
        // Maxed shows total XP, capped shows the cap and perk level, and every other case shows
        // percent progress to the next level.
        String progress = maxed ? "Max · " + GardenUi.compact(member.farmingXp) + " XP"
            : capped ? "Cap " + cap + " · Anita " + member.levelCapPerk + "/10"
            : GardenUi.percent(lv.fill) + " to " + (member.farmingLevel + 1);
        g.text(f, PvKit.fit(progress, right - tx), tx, y + 15, 0xFFA3ACB9, false);
        PvKit.bar(g, tx, y + 25, right - tx, 3, maxed || capped ? 1 : lv.fill, maxed);

        tip.set(PvKit.hovered(mouseX, mouseY, x, y, w, 31),
            GardenUi.lines("§aFarming " + member.farmingLevel,
                "§7Total XP: §f" + GardenUi.full(member.farmingXp),
                "§7Level cap: §f" + cap + " §8(50 + Anita's perks "
                    + member.levelCapPerk + "/10)",
                "§8Same level as the Skills tab"));

        int ry = y + 35;
        int rw = w - 10;
        FarmingWeight weight = state.weight;
        // A dash is shown when no weight object exists or its value is not known.
        String wt = weight == null || !weight.known ? "–" : GardenUi.number(weight.total);
        tip.set(PvKit.statRow(g, GardenStatic.item("ENCHANTED_HAY_BALE", Items.HAY_BLOCK),
                "Farming weight", wt, 0xFFFFC857, x + 5, ry, rw, mouseX, mouseY),
            weightTip(weight));
        ry += 11;

        FarmingFortune ff = state.fortune;
        // Recomputes only when nothing has been cached yet (negative) or the state version has
        // moved on. With no fortune object the cache is left untouched and the row shows a dash.
        if (ff != null && (fortuneCache < 0 || fortuneVersion != state.version)) {
            fortuneCache = ff.everyCrop(state.island);
            fortuneVersion = state.version;
        }
        // remembered so fortuneClicked can hit-test this row
        fortuneX = x + 3;
        fortuneY = ry - 1;
        fortuneW = w - 6;
        // The hover zone starts one pixel above the row and is 11 pixels tall, matching the test
        // in fortuneClicked.
        boolean fhover = PvKit.hovered(mouseX, mouseY, fortuneX, fortuneY, fortuneW, 11);
        if (fhover) {
            // A faint highlight is drawn behind the row while it is hovered, marking it as
            // clickable.
            g.fill(fortuneX, fortuneY, fortuneX + fortuneW, fortuneY + 11, 0x18FFFFFF);
        }
        // The row's own hover result is ignored here; the tooltip uses fhover, whose bounds (x +
        // 3, w - 6) are slightly wider than the row (x + 5, rw).
        PvKit.statRow(g, GardenStatic.item("THEORETICAL_HOE_WHEAT_3", Items.IRON_HOE),
            "Fortune ≈", ff == null ? "–" : "☘" + GardenUi.number(fortuneCache),
            0xFFFFAA00, x + 5, ry, rw, mouseX, mouseY);
        tip.set(fhover,
            GardenUi.lines("§6Farming Fortune (estimate)",
                "§7For every crop: Farming level, Anita, plots,",
                "§7bestiary, shards, accessories, best armour,",
                "§7equipment and pet found in the profile.",
                "§8Crop fortune (tool, upgrades, personal bests)",
                "§8and temporary buffs are on the Fortune page.",
                "§eClick to open the Fortune page"));
        ry += 11;

        tip.set(PvKit.statRow(g, GardenStatic.item("JACOB_NPC", Items.GOLD_INGOT), "Jacob's contests",
                GardenUi.full(member.contests.size()), 0xFFE6EAF0, x + 5, ry, rw, mouseX, mouseY),
            GardenUi.lines("§eJacob's Contests", "§7Contests joined: §f" + member.contests.size(),
                "§8Medals, brackets and every contest: Jacob page"));
        ry += 11;

        // Medal counts are drawn right-aligned, each in its medal colour.
        int[] medals = member.medalsInventory;
        // Indices 0, 1 and 2 are bronze, silver and gold. Separators are attached to bronze and
        // silver, so the three measured widths add up to the full string.
        String goldN = String.valueOf(medals[2]), silverN = medals[1] + " · ", bronzeN = medals[0] + " · ";
        int numbers = f.width(bronzeN + silverN + goldN);
        // The label is fitted into whatever row width is left after the medal numbers and fixed
        // margins, so the numbers never overlap it.
        boolean mhover = PvKit.statRow(g, new ItemStack(Items.GOLD_NUGGET), PvKit.fit("Medals", rw - 14 - numbers - 4),
            "", 0xFFE6EAF0, x + 5, ry, rw, mouseX, mouseY);
        // The numbers start at nx so the gold count ends exactly at the row's right edge, x + 5 +
        // rw.
        int nx = x + 5 + rw - numbers;
        PvKit.text(g, bronzeN, nx, ry, GardenStatic.MEDAL_COLORS[0]);
        PvKit.text(g, silverN, nx + f.width(bronzeN), ry, GardenStatic.MEDAL_COLORS[1]);
        PvKit.text(g, goldN, nx + f.width(bronzeN + silverN), ry, GardenStatic.MEDAL_COLORS[2]);
        tip.set(mhover,
            GardenUi.lines("§eUnspent medals", "§cBronze §f" + medals[0], "§fSilver §f" + medals[1],
                "§6Gold §f" + medals[2], "§8Held, not yet spent at Anita"));
    }

    /**
     * Draws three rows, each with its own tooltip: the level-cap perk and Extra Fortune perk (each
     * a value with a thin bar), then Personal Bests.
     */
    private void drawPerks(GuiGraphicsExtractor g, GardenMember member, int x, int y, int w, int h,
                           int mouseX, int mouseY, GardenUi.Tip tip) {
        Font f = PvKit.font();
        PvKit.card(g, x, y, w, h);
        PvKit.label(g, "Anita's perks", x + 5, y + 4, true);
        PvKit.icon(g, GardenStatic.item("ANITA_NPC", Items.SKELETON_SKULL), x + w - 15, y + 2, 10);

        int ry = y + 16;
        int right = x + w - 5;

        // value right-aligned, progress bar underneath
        String lc = member.levelCapPerk + "/10";
        // The value is drawn right-aligned first so the label can be fitted into the remaining
        // width, minus a 6-pixel gap.
        PvKit.textRight(g, lc, right, ry, member.levelCapPerk >= 10 ? 0xFFFFC857 : 0xFFE6EAF0);
        PvKit.text(g, PvKit.fit("Level cap", right - (x + 5) - f.width(lc) - 6), x + 5, ry, 0xFFE6EAF0);
        // The bar fill is perk / 10, so perk 4 fills it to 0.4, and it turns to the maxed style at
        // 10.
        PvKit.bar(g, x + 5, ry + 10, w - 10, 2, member.levelCapPerk / 10.0, member.levelCapPerk >= 10);
        // The hover zone is 14 pixels tall from ry - 1, covering both the text and the bar at ry +
        // 10.
        tip.set(PvKit.hovered(mouseX, mouseY, x, ry - 1, w, 14),
            GardenUi.lines("§aFarming Level Cap", "§7Level §f" + member.levelCapPerk
                + "§7/10",
                "§7Farming cap: §f" + (50 + member.levelCapPerk)
                    + " §8(50 + 1 per level)"));

        ry += 16;
        // Same layout as the row above; the fortune part of the value is dropped when it does not fit.
        String ed = "Extra Fortune";
        // Each level gives 4 fortune, so 6 levels read "+24☘ 6/15".
        String edv = "+" + (4 * member.doubleDrops) + "☘ " + member.doubleDrops + "/15";
        // When label and full value cannot fit side by side, only the level count is kept.
        if (f.width(ed) + f.width(edv) + 6 > right - (x + 5)) edv = member.doubleDrops + "/15";
        PvKit.textRight(g, edv, right, ry, member.doubleDrops >= 15 ? 0xFFFFC857 : 0xFFE6EAF0);
        PvKit.text(g, PvKit.fit(ed, right - (x + 5) - f.width(edv) - 6), x + 5, ry, 0xFFE6EAF0);
        PvKit.bar(g, x + 5, ry + 10, w - 10, 2, member.doubleDrops / 15.0, member.doubleDrops >= 15);
        // [spent, total] over all levels
        int[] goldN = {0, 0}, ticketN = {0, 0};
        // Totals are summed over every cost row, and spent amounts over the first doubleDrops
        // rows. With doubleDrops 2, rows 0 and 1 count as spent; column 0 is gold medals and
        // column 1 is tickets.
        for (int i = 0; i < GardenStatic.ANITA_FORTUNE_COST.length; i++) {
            goldN[1] += GardenStatic.ANITA_FORTUNE_COST[i][0];
            ticketN[1] += GardenStatic.ANITA_FORTUNE_COST[i][1];
            if (i < member.doubleDrops) {
                goldN[0] += GardenStatic.ANITA_FORTUNE_COST[i][0];
                ticketN[0] += GardenStatic.ANITA_FORTUNE_COST[i][1];
            }
        }
        List<Component> lines = new ArrayList<>(GardenUi.lines("§6Extra Farming Fortune",
            "§7Level §f" + member.doubleDrops + "§7/15"
                + " · §6+" + (4 * member.doubleDrops) + "☘ Farming Fortune",
            "§6Gold medals§7: §f" + goldN[0] + "§7/" + goldN[1] + " §8(" + GardenUi.percent(goldN[0] / (double) goldN[1]) + ")",
            "§aJacob's tickets§7: §f" + GardenUi.full(ticketN[0]) + "§7/" + GardenUi.full(ticketN[1])
                + " §8(" + GardenUi.percent(ticketN[0] / (double) ticketN[1]) + ")"));
        // The next cost is the row indexed by the current level, and it is shown only below 15.
        if (member.doubleDrops < 15) {
            int[] nextCost = GardenStatic.ANITA_FORTUNE_COST[member.doubleDrops];
            lines.add(Component.literal("§7Next level: §6" + nextCost[0] + " gold §7+ §a" + nextCost[1] + " tickets"));
        }
        lines.add(Component.literal("§8Also +2 farming weight per level"));
        tip.set(PvKit.hovered(mouseX, mouseY, x, ry - 1, w, 14), lines);

        ry += 16;
        // Green "Yes" or grey "No", depending on whether personal bests are unlocked.
        tip.set(PvKit.statRow(g, GardenStatic.item("JACOBS_TICKET", Items.PAPER), "Personal bests",
                member.personalBestsUnlocked ? "Yes" : "No",
                member.personalBestsUnlocked ? 0xFF5BE38A : 0xFFA3ACB9, x + 5, ry, w - 10, mouseX, mouseY),
            GardenUi.lines("§aPersonal Bests",
                member.personalBestsUnlocked ? "§7Unlocked: contests count toward each" : "§cNot unlocked at Anita",
                "§7crop's personal best, up to §6+100☘§7 per crop",
                "§8Per crop: Jacob page"));
    }

    /**
     * Lays the chips out as a centred grid of 21-pixel cells. Each cell shows its icon, its level
     * and a hover tooltip with level, ability, sowdust and next cost.
     */
    private void drawChips(GuiGraphicsExtractor g, GardenMember member, int x, int y, int w, int h,
                           int mouseX, int mouseY, GardenUi.Tip tip) {
        Font f = PvKit.font();
        PvKit.card(g, x, y, w, h);
        int totalLevels = 0;
        // Total chip levels are shown out of 200, or "none" when the profile has no chip data.
        for (int level : member.chips) totalLevels += level;
        PvKit.label(g, "Garden chips", x + 5, y + 4, true);
        String chipStatus = member.chipsKnown ? totalLevels + "/200 levels" : "none";
        // Drawn right-aligned by hand, 5 pixels in from the card's right edge.
        g.text(f, chipStatus, x + w - 5 - f.width(chipStatus), y + 4, 0xFFA3ACB9, false);

        int cell = 21;
        // Columns are the number of 21-pixel cells that fit in w - 8, clamped between 1 and the
        // chip count. For example, w 149 gives 141 / 21 = 6 columns when there are at least 6
        // chips.
        int cols = Math.max(1, Math.min(GardenStatic.CHIPS.length, (w - 8) / cell));
        // Ceiling division: n chips in 6 columns need (n + 5) / 6 rows.
        int rowsCount = (GardenStatic.CHIPS.length + cols - 1) / cols;
        int left = x + (w - cols * cell) / 2;
        // The grid is centred vertically in the space below the header, but never placed above y +
        // 15 when it overflows.
        int top = y + 15 + Math.max(0, (h - 18 - rowsCount * cell) / 2);

        for (int i = 0; i < GardenStatic.CHIPS.length; i++) {
            int cx = left + (i % cols) * cell;
            int cy = top + (i / cols) * cell;
            // member.chips is indexed in parallel with CHIPS; column 1 of each CHIPS row is the
            // display name and column 2 the item id.
            int level = member.chips[i];
            ItemStack icon = GardenStatic.item(GardenStatic.CHIPS[i][2], Items.PAPER);
            boolean hover = PvKit.hovered(mouseX, mouseY, cx, cy, cell - 1, cell - 1);
            PvKit.iconWell(g, icon, cx, cy, 16);
            // Chips at level 0 or below get their icon dimmed.
            if (level <= 0) GardenUi.dim(g, cx + 2, cy + 2, 16);
            if (hover) g.outline(cx, cy, cell - 1, cell - 1, 0xFFFFFFFF);
            // level readout, bottom-right of the cell
            String ln = String.valueOf(level);
            // The level number sits in the cell's bottom-right corner, drawn with a shadow.
            g.text(f, ln, cx + cell - 1 - f.width(ln), cy + cell - 9, GardenStatic.chipColor(level), true);

            // Sowdust spent to reach the current level, compared against the amount for the
            // highest level.
            long sd = GardenStatic.chipSowdust(level), sm = GardenStatic.chipSowdustMax();
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(GardenStatic.CHIPS[i][1] + " Chip")
                .withColor(GardenStatic.chipColor(level) & 0xFFFFFF));
            lines.add(Component.literal("§7Level §f" + level + "§7/20"));
            lines.addAll(ability(icon));
            lines.add(Component.literal("§7Sowdust: §a" + GardenUi.full(sd) + "§7/§2" + GardenUi.compact(sm)
                + " §8(" + GardenUi.percent(sd / (double) sm) + ")"));
            // The next-level cost is shown only for levels 1 to 19 and is looked up at index level
            // - 1.
            if (level > 0 && level < 20) {
                lines.add(Component.literal("§7Next level: §a"
                    + GardenUi.full(GardenStatic.CHIP_SOWDUST[level - 1]) + " Sowdust"));
            }
            if (!member.chipsKnown) lines.add(Component.literal("§8No chips saved on this profile"));
            tip.set(hover, lines);
        }
    }

    /** The chip's ability text, taken from the item's lore between "Ability:" and the next blank line. */
    private static List<Component> ability(ItemStack icon) {
        List<Component> out = new ArrayList<>();
        boolean take = false;
        // Lines after the "Ability:" marker are collected until the first blank line; the marker
        // itself is skipped. Without a marker the list is empty, and without a blank line
        // collection runs to the end of the lore.
        for (String line : FarmingFortune.lore(icon)) {
            if (line.startsWith("Ability:")) {
                take = true;
                continue;
            }
            if (take && line.isEmpty()) break;
            if (take) out.add(Component.literal("§8" + line));
        }
        return out;
    }

    /**
     * Builds the weight tooltip: header, crop and bonus totals, each positive bonus entry,
     * per-crop weights in descending order, then the counted medals. A null or unknown weight gets
     * a short placeholder instead.
     */
    private static List<Component> weightTip(FarmingWeight weight) {
        if (weight == null || !weight.known) {
            return GardenUi.lines("§6Farming weight", "§7No collections on this profile (Collections API off?)");
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("Farming weight " + GardenUi.number(weight.total)).withStyle(ChatFormatting.GOLD));
        lines.add(GardenUi.pair("Crops ", GardenUi.number(weight.cropTotal)));
        lines.add(GardenUi.pair("Bonus ", GardenUi.number(weight.bonusTotal())));
        for (Map.Entry<String, Double> entry : weight.bonus.entrySet()) {
            if (entry.getValue() > 0) {
                lines.add(Component.literal("§8  " + entry.getKey() + ": §7" + GardenUi.number(entry.getValue())));
            }
        }
        // crop indices, highest weight first
        List<Integer> crops = new ArrayList<>();
        for (int i = 0; i < weight.crops.length; i++) crops.add(i);
        // Crop indices are sorted rather than values, so each entry still maps to its name in
        // GardenStatic.CROPS.
        crops.sort(Comparator.<Integer>comparingDouble(c -> weight.crops[c]).reversed());
        lines.add(Component.literal("§7Per crop:"));
        for (int i : crops) {
            // Crops with zero or negative weight are left out of the list.
            if (weight.crops[i] <= 0) continue;
            lines.add(Component.literal("§8  " + GardenStatic.CROPS.get(i).name()
                + ": §f" + GardenUi.number(weight.crops[i])));
        }
        lines.add(Component.literal("§8Medals counted: " + weight.medals[0] + " gold, "
            + weight.medals[1] + " platinum, " + weight.medals[2] + " diamond"));
        lines.add(Component.literal("§8Worked out here with EliteFarmers' public formula"));
        lines.add(Component.literal("§8(crops pests dropped are left out); the"));
        lines.add(Component.literal("§8elitebot.dev number can differ slightly"));
        return lines;
    }

    /**
     * Uses half-open bounds matching the 11-pixel row; it stays false until drawFarming has run,
     * because the width starts at 0.
     */
    boolean fortuneClicked(double mouseX, double mouseY) {
        return fortuneW > 0 && mouseX >= fortuneX && mouseX < fortuneX + fortuneW
            && mouseY >= fortuneY && mouseY < fortuneY + 11;
    }

    /**
     * Plain strings with the same figures the cards show, without colour codes.
     */
    @Override
    List<String> texts() {
        GardenMember member = state.member;
        List<String> out = new ArrayList<>();
        GardenIsland island = state.island;
        // Uses the island status when no island is loaded; otherwise the level, plus the overflow
        // level in brackets when it is higher.
        out.add("Garden " + (island == null ? state.islandStatus()
            : island.level.level() + (island.overflowLevel > island.level.level()
            ? " (" + island.overflowLevel + ")" : "")));
        out.add("Copper " + GardenUi.full(member.copper));
        out.add("Larva consumed " + member.larva + "/5");
        out.add("Farming " + member.farmingLevel);
        // The weight line is added only when a weight object exists, showing a dash if its value
        // is unknown.
        if (state.weight != null) out.add("Farming weight " + (state.weight.known ? GardenUi.number(state.weight.total) : "–"));
        out.add("Extra Farming Fortune " + member.doubleDrops + "/15"
            + ", level cap " + member.levelCapPerk + "/10");
        int chipLevels = 0;
        for (int level : member.chips) chipLevels += level;
        out.add("Garden chips " + chipLevels + "/200 levels");
        return out;
    }
}
