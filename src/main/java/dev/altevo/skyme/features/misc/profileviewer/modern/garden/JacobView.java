/*
 * Draws the Jacob's Contest page of the garden view and returns how many pixels tall it came out,
 * so the caller can stack and scroll it. The page has two cards at the top, medal stock and Anita
 * perks with bracket counters, that sit side by side or stacked depending on width. Below them are
 * a per-crop table and the full contest list. The crop table's sort toggle stores its hit box
 * during draw, and click reads that box, so a click only registers after at least one draw. texts
 * gives the same data as plain lines.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Jacob tab: the three medal inventories, the brackets each crop reached, and every past contest. */
final class JacobView extends GardenTab.View {
    /**
     * Indexed like GardenStatic.MEDAL_COLORS and the orb loops, 0 for Bronze up to 4 for Diamond;
     * a crop bracket b is named by MEDAL_NAMES[b - 1].
     */
    private static final String[] MEDAL_NAMES = {"Bronze", "Silver", "Gold", "Platinum", "Diamond"};

    /**
     * Kept across frames and flipped only by click; when false the crop table keeps Jacob's crop
     * order.
     */
    private boolean sortByBest;
    // Click target of the crops card's sort toggle, rebuilt every frame.
    private int sortX;
    private int sortY;
    private int sortW;

    JacobView(GardenTab.State state) {
        super(state);
    }

    /**
     * Returns the height consumed from y: 40 for the no-data notice, otherwise the bottom of the
     * last card minus y. Every contest row counts toward that height, including the ones skipped
     * as off-screen.
     */
    @Override
    int draw(GuiGraphicsExtractor g, int x, int y, int width,
             int top, int bottom, int mouseX, int mouseY, GardenUi.Tip tooltip) {
        GardenMember member = state.member;
        Font font = PvKit.font();
        int cursor = y;

        if (!member.hasJacob) {
            GardenUi.notice(g, "No Jacob's Contest data on this profile", x, cursor, width, 40);
            return 40;
        }

        int rowHeight = 12;
        int cardHeight;

        // At 250 pixels or wider the two top cards split the width with a 3-pixel gap. For
        // example, 300 gives half = 148 and the brackets card starts at x + 151 with width 149.
        // Below 250, half equals width and side is false.
        int half = width >= 250 ? (width - 3) / 2 : width;
        boolean side = half < width;
        cardHeight = 70;
        drawMedals(g, member, x, cursor, half, cardHeight, mouseX, mouseY, tooltip);
        drawBrackets(g, member, side ? x + half + 3 : x, side ? cursor : cursor + cardHeight + 3,
                side ? width - half - 3 : width, cardHeight, mouseX, mouseY, tooltip);
        // Side by side the cards take one 70-pixel row; stacked they take 70 + 3 + 70 = 143. Both
        // cases add a 6-pixel gap, so the cursor moves 76 or 149.
        cursor += (side ? cardHeight : 2 * cardHeight + 3) + 6;

        // --- Per-crop stats -------------------------------------------------------------------
        int golds = 0;
        for (GardenMember.CropStats stats : member.crops) {
            // Bracket 3 or more means the gold orb is filled, since orbs fill while medal <
            // bracket; the same test adds the star and the highlight colour below.
            if (stats.bracket >= 3) {
                golds++;
            }
        }
        GardenUi.section(g, "Crops", "unique golds " + golds + "/13", x, cursor + 2, width);
        cursor += 13;
        // A 14-pixel header strip, then 12 pixels per crop, then 3 pixels of bottom padding.
        int listHeight = 14 + GardenStatic.CROPS.size() * rowHeight + 3;
        PvKit.card(g, x, cursor, width, listHeight);

        int right = x + width - 5;
        // Column anchors scale with the width but never go below fixed minimums. At width 300 the
        // bracket orbs start at x + 108 and "Best" ends at x + 198, right-aligned on bestLeft.
        int bracketLeft = x + Math.max(84, width * 36 / 100);
        int bestLeft = x + Math.max(160, width * 66 / 100);
        g.text(font, "Bracket", bracketLeft, cursor + 3, -6050631, false);
        g.text(font, "Best", bestLeft - font.width("Best"), cursor + 3, -6050631, false);
        String sortLabel = sortByBest ? "Personal best \u25be" : "Personal best";
        // These three fields are overwritten on every draw so the hit box used by click follows
        // the label's current width, which changes when the arrow is added.
        sortW = font.width(sortLabel);
        sortX = right - sortW;
        sortY = cursor + 2;
        boolean sortHover = PvKit.hovered(mouseX, mouseY, sortX, sortY, sortW, 10);
        g.text(font, sortLabel, sortX, cursor + 3, sortHover ? -1643792 : -6050631, false);
        tooltip.set(sortHover, GardenUi.lines(
                sortByBest ? "\u00a77Sorted by personal best" : "\u00a77In Jacob's crop order",
                "\u00a7eClick to sort " + (sortByBest ? "by crop" : "by personal best")));

        // Indices into both GardenStatic.CROPS and member.crops, which are read in parallel, so
        // the sort moves crops and their stats together.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < GardenStatic.CROPS.size(); i++) {
            order.add(i);
        }
        if (sortByBest) {
            // Arguments are swapped to sort descending. ArrayList sorting is stable, so crops with
            // equal personal bests keep Jacob's order.
            order.sort((a, b) -> Long.compare(member.crops[b].personalBest,
                    member.crops[a].personalBest));
        }

        int rowY = cursor + 14;
        for (int index : order) {
            GardenStatic.Crop crop = GardenStatic.CROPS.get(index);
            GardenMember.CropStats stats = member.crops[index];
            boolean hover = PvKit.hovered(mouseX, mouseY, x + 2, rowY - 1, width - 4, rowHeight);
            if (hover) {
                // The hover band starts one pixel above rowY, matching the hovered test just
                // above.
                g.fill(x + 2, rowY - 1, x + width - 2, rowY - 1 + rowHeight, 419430399);
            }
            PvKit.icon(g, crop.icon(), x + 5, rowY, 10);
            // The name is clipped to the space between the icon text start and the orb column, 22
            // pixels short of bracketLeft.
            g.text(font, PvKit.fit(crop.name() + (stats.bracket >= 3 ? " \u2605" : ""),
                    bracketLeft - x - 22), x + 18, rowY + 1,
                    stats.bracket >= 3 ? -14249 : -1643792, true);
            // The five orbs, filled in up to the held bracket.
            for (int medal = 0; medal < 5; medal++) {
                // Seven pixels per orb; bracket 2 fills only the bronze and silver orbs.
                GardenUi.orb(g, bracketLeft + medal * 7, rowY + 2,
                        GardenStatic.MEDAL_COLORS[medal], medal < stats.bracket);
            }
            // A best of 0 is treated as no placement and shows a dash instead of "#0".
            String best = stats.best > 0 ? "#" + GardenUi.full(stats.best) : "\u2013";
            g.text(font, best, bestLeft - font.width(best), rowY + 1,
                    stats.best > 0 ? -1643792 : -6050631, true);
            String personal = stats.personalBest > 0 ? GardenUi.full(stats.personalBest) : "\u2013";
            // Clipped so it cannot run left into the "Best" column, with 6 pixels kept free.
            personal = PvKit.fit(personal, right - bestLeft - 6);
            g.text(font, personal, right - font.width(personal), rowY + 1, -1643792, true);
            // Called for every row; the Tip receives each row's hover flag in turn.
            tooltip.set(hover, cropTip(member, crop, stats));
            rowY += rowHeight;
        }
        cursor += listHeight + 6;

        // --- Contests, newest first -----------------------------------------------------------
        GardenUi.section(g, "Contest history",
                member.contests.size() + (member.contests.size() == 1 ? " contest" : " contests")
                + " \u00b7 newest first", x, cursor + 2, width);
        // The 13-pixel step matches the one after the Crops section heading.
        cursor += 13;
        if (member.contests.isEmpty()) {
            GardenUi.notice(g, "No contests joined yet", x, cursor, width, 26);
            // The returned height includes the notice so the caller reserves space for it.
            return cursor + 26 - y;
        }

        int rows = member.contests.size();
        rowHeight = 11;
        int contestsHeight = rows * rowHeight + 6;
        PvKit.card(g, x, cursor, width, contestsHeight);
        int dateX = x + 84;
        // The collected column ends at splitX, at least 100 pixels right of the date. For example,
        // width 300 gives max(184, 220), so splitX = x + 220.
        int splitX = x + Math.max(dateX - x + 100, width - 80);
        int rowY2 = cursor + 3;
        for (GardenMember.Contest contest : member.contests) {
            // Rows wholly above top or below bottom are not drawn, but rowY2 still advances so the
            // rows that are drawn keep their place in the list.
            if (rowY2 + rowHeight < top || rowY2 > bottom) {
                rowY2 += rowHeight;
                continue;
            }
            boolean hover = PvKit.hovered(mouseX, mouseY, x + 2, rowY2, width - 4, rowHeight);
            if (hover) {
                g.fill(x + 2, rowY2, x + width - 2, rowY2 + rowHeight, 419430399);
            }
            // A negative crop index falls back to wheat seeds and a title built from the raw
            // cropId, both here and in the tooltip.
            GardenStatic.Crop crop = contest.crop() >= 0 ? GardenStatic.CROPS.get(contest.crop()) : null;
            PvKit.icon(g, crop != null ? crop.icon() : new ItemStack(Items.WHEAT_SEEDS), x + 5, rowY2, 10);
            g.text(font, PvKit.fit(crop != null ? crop.name() : GardenStatic.title(contest.cropId()),
                    dateX - x - 22), x + 18, rowY2 + 1, -1643792, true);
            // Date, then collected, then the medal with the placement beside it.
            g.text(font, PvKit.fit(contest.shortDate(), splitX - dateX - 54), dateX, rowY2 + 1,
                    -6050631, false);
            // Right-aligned to splitX; the date is clipped 54 pixels short of splitX so the number
            // has room.
            String collected = GardenUi.full(contest.collected());
            g.text(font, collected, splitX - font.width(collected), rowY2 + 1, -1643792, true);
            // The medal cell gets what is left right of splitX, less 6 pixels of gap and the
            // 5-pixel right margin.
            String medalText = PvKit.fit(medalText(contest), x + width - 5 - splitX - 6);
            g.text(font, medalText, x + width - 5 - font.width(medalText), rowY2 + 1,
                    medalColor(contest.medal()), true);
            tooltip.set(hover, contestTip(contest, crop));
            rowY2 += rowHeight;
        }
        return cursor + contestsHeight - y;
    }

    /** Medal inventory card: the three unspent medals and the earned-in-contests totals. */
    private void drawMedals(GuiGraphicsExtractor g, GardenMember member, int x, int y, int width,
                            int height, int mouseX, int mouseY, GardenUi.Tip tooltip) {
        Font font = PvKit.font();
        PvKit.card(g, x, y, width, height);
        PvKit.label(g, "Medals", x + 5, y + 4, true);
        g.text(font, "unspent", x + width - 5 - font.width("unspent"), y + 4,
                -6050631, false);
        int rowY = y + 16;
        int inner = width - 10;

        // Unspent medals are the ones the player is actually holding.
        int unspent = 0;
        // Only the first three medal kinds are counted as held inventory, shown with brick, iron
        // and gold icons.
        for (int medal = 0; medal < 3; medal++) {
            unspent += member.medalsInventory[medal];
            boolean hover = PvKit.statRow(g,
                    new ItemStack(medal == 0 ? Items.BRICK
                            : medal == 1 ? Items.IRON_INGOT : Items.GOLD_INGOT),
                    MEDAL_NAMES[medal], GardenUi.full(member.medalsInventory[medal]),
                    GardenStatic.MEDAL_COLORS[medal], x + 5, rowY, inner, mouseX, mouseY);
            tooltip.set(hover, GardenUi.lines("\u00a7e" + MEDAL_NAMES[medal] + " medals",
                    "\u00a77Held, not yet spent at Anita: \u00a7f" + member.medalsInventory[medal]));
            rowY += 11;
        }

        // Earned counts come from claimed contests, unlike the inventory above.
        boolean hover = PvKit.statRow(g, GardenStatic.item("JACOB_NPC", Items.SKELETON_SKULL),
                "Earned", "", -1643792, x + 5, rowY, inner, mouseX, mouseY);
        // The earned counts are laid out right to left from the row's right edge, Diamond first,
        // each one ending where the previous separator began.
        int edge = x + 5 + inner;
        for (int medal = 4; medal >= 0; medal--) {
            String text = String.valueOf(member.earnedMedals[medal]);
            int digits = edge - font.width(text);
            PvKit.text(g, text, digits, rowY, GardenStatic.MEDAL_COLORS[medal]);
            // The next number ends one separator width plus 2 pixels further left. The dot is
            // drawn 1 pixel into that gap, and no separator follows Bronze.
            edge = digits - (medal > 0 ? font.width("\u00b7") + 2 : 0);
            if (medal > 0) {
                g.text(font, "\u00b7", edge + 1, rowY, -6050631, false);
            }
        }
        List<Component> earnedTip = new ArrayList<>();
        earnedTip.add(Component.literal("Medals earned in contests").withStyle(ChatFormatting.YELLOW));
        for (int medal = 0; medal < 5; medal++) {
            earnedTip.add(Component.literal(MEDAL_NAMES[medal] + ": " + member.earnedMedals[medal])
                    .withStyle(GardenStatic.medalFormat(GardenStatic.MEDALS[medal])));
        }
        // The unspent total summed in the loop above is shown here so both figures are side by
        // side.
        earnedTip.add(Component.literal("\u00a78Counted from claimed contests; unspent total "
                + unspent));
        tooltip.set(hover, earnedTip);
        rowY += 11;

        // Every contest the player entered, with the ones never claimed in the tooltip.
        hover = PvKit.statRow(g, new ItemStack(Items.CLOCK), "Contests joined",
                GardenUi.full(member.contests.size()), -1643792, x + 5, rowY, inner, mouseX, mouseY);
        int skipped = 0;
        for (GardenMember.Contest contest : member.contests) {
            // A placement of zero or below is counted as a contest whose rewards were never
            // claimed, the same rule contestTip uses.
            if (contest.placement() <= 0) {
                skipped++;
            }
        }
        tooltip.set(hover, GardenUi.lines("\u00a7eContests joined: \u00a7f" + member.contests.size(),
                "\u00a77Never claimed (no placement): \u00a7f" + skipped));
    }

    /** Perks card plus the unique-bracket counters for the five medal colours. */
    private void drawBrackets(GuiGraphicsExtractor g, GardenMember member, int x, int y, int width,
                              int height, int mouseX, int mouseY, GardenUi.Tip tooltip) {
        Font font = PvKit.font();
        PvKit.card(g, x, y, width, height);
        PvKit.label(g, "Perks & brackets", x + 5, y + 4, true);
        int rowY = y + 16;
        int inner = width - 10;

        // Fifteen levels are the top; the value switches to the highlight colour at 15 or more.
        boolean hover = PvKit.statRow(g, GardenStatic.item("ANITA_NPC", Items.SKELETON_SKULL),
                "Extra Fortune", member.doubleDrops + "/15",
                member.doubleDrops >= 15 ? -14249 : -1643792,
                x + 5, rowY, inner, mouseX, mouseY);
        // Each level is shown as 4 fortune, so level 15 reads +60.
        tooltip.set(hover, GardenUi.lines("\u00a76Extra Farming Fortune \u00a77(Anita)",
                "\u00a77Level \u00a7f" + member.doubleDrops + "\u00a77/15 \u00b7 \u00a76+"
                        + (member.doubleDrops * 4) + "\u2618"));
        rowY += 11;

        hover = PvKit.statRow(g, new ItemStack(Items.WHEAT), "Level cap",
                member.levelCapPerk + "/10",
                member.levelCapPerk >= 10 ? -14249 : -1643792,
                x + 5, rowY, inner, mouseX, mouseY);
        // The cap is shown as 50 plus the perk level, so level 10 reads cap 60.
        tooltip.set(hover, GardenUi.lines("\u00a7aFarming Level Cap \u00a77(Anita)",
                "\u00a77Level \u00a7f" + member.levelCapPerk + "\u00a77/10 \u00b7 cap \u00a7f"
                        + (50 + member.levelCapPerk)));
        rowY += 11;

        hover = PvKit.statRow(g, GardenStatic.item("JACOBS_TICKET", Items.PAPER), "Personal bests",
                member.personalBestsUnlocked ? "Yes" : "No",
                member.personalBestsUnlocked ? -10755190 : -6050631,
                x + 5, rowY, inner, mouseX, mouseY);
        tooltip.set(hover, GardenUi.lines("\u00a7aPersonal Bests \u00a77(Anita)",
                member.personalBestsUnlocked ? "\u00a77Unlocked" : "\u00a7cNot unlocked"));
        // Two extra pixels here separate the perk rows from the bracket counters.
        rowY += 13;

        // Unique brackets: crops that have reached each medal colour at least once.
        g.text(font, "Unique brackets", x + 5, rowY, -6050631, false);
        rowY += 10;
        // Five equal cells across the inner width, never narrower than 20. A 148-wide card gives
        // 27.
        int cell = Math.max(20, (width - 10) / 5);
        for (int medal = 0; medal < 5; medal++) {
            int cellX = x + 5 + medal * cell;
            GardenUi.orb(g, cellX, rowY + 2, GardenStatic.MEDAL_COLORS[medal],
                    member.uniqueBrackets[medal] > 0);
            g.text(font, String.valueOf(member.uniqueBrackets[medal]), cellX + 8, rowY + 1,
                    GardenStatic.MEDAL_COLORS[medal], true);
            boolean cellHover = PvKit.hovered(mouseX, mouseY, cellX - 1, rowY, cell, 10);
            // Which crops sit in this bracket.
            List<Component> bracketTip = new ArrayList<>();
            bracketTip.add(Component.literal(MEDAL_NAMES[medal] + " bracket")
                    .withStyle(GardenStatic.medalFormat(GardenStatic.MEDALS[medal])));
            bracketTip.add(Component.literal("\u00a77Crops reached: \u00a7f"
                    + member.uniqueBrackets[medal] + "\u00a77/13"));
            for (int index = 0; index < GardenStatic.CROPS.size(); index++) {
                // The test is bracket > medal, matching the orb fill rule, so a crop appears under
                // every colour up to and including the one it reached.
                if (member.crops[index].bracket > medal) {
                    bracketTip.add(Component.literal("\u00a78  " + GardenStatic.CROPS.get(index).name()));
                }
            }
            tooltip.set(cellHover, bracketTip);
        }
    }

    @Override
    boolean click(double mouseX, double mouseY) {
        // sortW is 0 before the first draw, so no click can toggle the sort until the label has
        // been laid out. The hit box is 10 pixels tall like the hover test in draw.
        if (sortW > 0 && mouseX >= sortX && mouseX < sortX + sortW
                && mouseY >= sortY && mouseY < sortY + 10) {
            sortByBest = !sortByBest;
            // Returning true tells the caller the click was used; the new order shows on the next
            // draw.
            return true;
        }
        return false;
    }

    // --- tooltips and formatting ---------------------------------------------------------------

    private static List<Component> cropTip(GardenMember member, GardenStatic.Crop crop,
                                           GardenMember.CropStats stats) {
        // Builds the crop row tooltip: name, filled and empty orbs with the bracket name, medal
        // counts, contest count, best placement, then personal best data if that perk is unlocked.
        List<Component> out = new ArrayList<>();
        out.add(Component.literal(crop.name()).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD));
        MutableComponent line = Component.literal("Brackets: ").withStyle(ChatFormatting.GRAY);
        for (int medal = 0; medal < 5; medal++) {
            line.append(Component.literal(medal < stats.bracket ? "\u25cf" : "\u25cc")
                    .withStyle(GardenStatic.medalFormat(GardenStatic.MEDALS[medal])));
        }
        // Bracket 0 shows "none"; otherwise the name is taken one below the bracket, so bracket 3
        // reads Gold.
        line.append(Component.literal(" " + (stats.bracket > 0 ? MEDAL_NAMES[stats.bracket - 1] : "none"))
                .withStyle(ChatFormatting.DARK_GRAY));
        out.add(line);
        MutableComponent medals = Component.literal("Medals: ").withStyle(ChatFormatting.GRAY);
        for (int medal = 0; medal < 5; medal++) {
            if (medal > 0) {
                medals.append(Component.literal("/").withStyle(ChatFormatting.DARK_GRAY));
            }
            medals.append(Component.literal(String.valueOf(stats.medals[medal]))
                    .withStyle(GardenStatic.medalFormat(GardenStatic.MEDALS[medal])));
        }
        out.add(medals);
        // The never-claimed note is added only when unclaimed is above zero.
        out.add(GardenUi.pair("Contests ", GardenUi.full(stats.contests)
                + (stats.unclaimed > 0 ? " (" + stats.unclaimed + " never claimed)" : "")));
        out.add(GardenUi.pair("Best placement ", stats.best > 0
                ? "#" + GardenUi.full(stats.best) + (stats.bestParticipants > 0
                ? " / " + GardenUi.full(stats.bestParticipants) : "") : "none"));
        if (!member.personalBestsUnlocked) {
            out.add(Component.literal("\u00a77Personal best: \u00a7cNot unlocked"));
        } else {
            // Fortune is a hundredth per pbIncrement collected, capped at 100; the target is where the cap is reached.
            long bestTarget = crop.pbIncrement() * 10_000L;
            // For example, with pbIncrement 500 and a personal best of 1,234,567: floor(2469.13) =
            // 2469, giving 24.69 fortune. The target is 5,000,000, so the percent shown is about
            // 24.7.
            double bonus = Math.min(100, Math.floor((double) stats.personalBest / crop.pbIncrement()) / 100);
            out.add(GardenUi.pair("Personal best ", GardenUi.full(stats.personalBest) + " / "
                    + GardenUi.compact(bestTarget) + " ("
                    + GardenUi.percent(Math.min(1.0, (double) stats.personalBest / bestTarget)) + ")"));
            out.add(Component.literal("\u00a76+" + GardenUi.number(bonus) + "\u2618 "
                    + crop.name() + " Fortune \u00a78(max 100)"));
        }
        return out;
    }

    /**
     * Builds the contest row tooltip. An empty medal with a placement reads as no medal; an empty
     * medal without one reads as not claimed.
     */
    private static List<Component> contestTip(GardenMember.Contest contest, GardenStatic.Crop crop) {
        List<Component> out = new ArrayList<>();
        out.add(Component.literal(crop != null ? crop.name() : GardenStatic.title(contest.cropId()))
                .withStyle(ChatFormatting.YELLOW));
        out.add(Component.literal("\u00a77" + contest.date()));
        out.add(Component.literal("\u00a78" + GardenUi.ago(contest.start())));
        out.add(GardenUi.pair("Collected ", GardenUi.full(contest.collected())));
        out.add(contest.medal().isEmpty()
                ? Component.literal(contest.placement() > 0 ? "\u00a77Medal: \u00a78none" : "\u00a77Medal: \u00a78not claimed")
                : Component.literal("Medal: " + GardenStatic.title(contest.medal()))
                .withStyle(GardenStatic.medalFormat(contest.medal())));
        if (contest.placement() > 0) {
            out.add(GardenUi.pair("Placement ", "#" + GardenUi.full(contest.placement())
                    + (contest.participants() > 0
                    ? " / " + GardenUi.full(contest.participants()) + " (top "
                    + GardenUi.percent((double) contest.placement() / contest.participants()) + ")" : "")));
        } else {
            out.add(Component.literal("\u00a78Placement unknown (rewards never claimed)"));
        }
        return out;
    }

    /** The medal cell: the medal name plus the placement, e.g. "Diamond #1". */
    private static String medalText(GardenMember.Contest contest) {
        // Either part may be empty. A medal with no placement shows just the name, and a placement
        // with no medal shows just "#n".
        String name = contest.medal().isEmpty() ? "" : GardenStatic.title(contest.medal());
        String place = contest.placement() > 0 ? "#" + GardenUi.full(contest.placement()) : "";
        if (name.isEmpty() && place.isEmpty()) {
            return "\u2013";
        }
        return name.isEmpty() ? place : place.isEmpty() ? name : name + " " + place;
    }

    private static int medalColor(String medal) {
        // Any medal string that medalIndex does not map to a non-negative index is drawn in the
        // fallback colour.
        int index = GardenMember.medalIndex(medal);
        return index >= 0 ? GardenStatic.MEDAL_COLORS[index] : -6050631;
    }

    @Override
    List<String> texts() {
        GardenMember member = state.member;
        List<String> out = new ArrayList<>();
        out.add("Unspent medals " + member.medalsInventory[0] + "/" + member.medalsInventory[1]
                + "/" + member.medalsInventory[2]);
        out.add("Unique brackets " + member.uniqueBrackets[0] + "/" + member.uniqueBrackets[1] + "/"
                + member.uniqueBrackets[2] + "/" + member.uniqueBrackets[3] + "/"
                + member.uniqueBrackets[4]);
        out.add("Contests " + member.contests.size());
        for (int index = 0; index < GardenStatic.CROPS.size(); index++) {
            GardenMember.CropStats stats = member.crops[index];
            out.add(GardenStatic.CROPS.get(index).name() + " bracket " + stats.bracket
                    + ", best #" + stats.best + ", PB " + stats.personalBest);
        }
        if (!member.contests.isEmpty()) {
            // Takes the first element as the latest, which depends on member.contests being stored
            // newest first, as the history heading states.
            out.add("Latest contest " + member.contests.getFirst().date());
        }
        return out;
    }
}
