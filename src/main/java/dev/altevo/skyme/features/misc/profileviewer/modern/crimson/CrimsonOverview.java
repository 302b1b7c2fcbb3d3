/*
 * Draws the Crimson Isle overview tab of a profile viewer from one CrimsonData snapshot. It shows
 * two reputation cards, a dojo grid, a miniboss row, a matriarch card, a daily quest list and a
 * follower checklist, all in one scrolling, clipped region. render first sums the height of every
 * card for the one- or two-column layout and passes it to CrimsonScroll, then draws the cards top
 * to bottom at the scrolled offset. Each card method draws itself and, when the pointer is over
 * part of it, stores tooltip lines in a shared field. render clears that field first and draws
 * whichever tooltip is left after the clip is lifted, so the last hovered element wins.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.crimson;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Overview tab: faction cards, dojo belt, minibosses mini-grid, matriarch, dailies, follower checklist. */
final class CrimsonOverview {

    /**
     * Pixel gap between stacked or side-by-side cards; the content height sum in render counts one
     * per gap, so the layout and that sum must change together.
     */
    private static final int GAP = 3;
    /**
     * Fixed height of each faction card; faction places its rows at fixed offsets up to y + 36
     * inside it.
     */
    private static final int FACTION_H = 46;
    private static final int PAIR_MIN_WIDTH = 230; // two side-by-side columns at or above this

    private final CrimsonData data;
    /**
     * Keeps the scroll position across frames; render calls update before it asks scrollable or
     * inView.
     */
    private final CrimsonScroll scroll = new CrimsonScroll();

    /**
     * Tooltip lines collected during one render pass; they are reset at the start of each pass and
     * overwritten by whichever hovered element is drawn last.
     */
    private List<Component> tooltip;
    /**
     * Item tooltip for the current pass; when set, it is drawn instead of the line tooltip.
     */
    private ItemStack itemTooltip;

    CrimsonOverview(CrimsonData data) {
        this.data = data;
    }

    /**
     * Lays out and draws every card, then the scrollbar and the tooltip. The (x, y, w, h) box is
     * the visible viewport, and card positions are taken from it minus the scroll offset.
     */
    void render(GuiGraphicsExtractor context, int mouseX, int mouseY, int x, int y, int w, int h) {
        tooltip = null;
        itemTooltip = null;
        boolean two = w >= PAIR_MIN_WIDTH;
        // Dojo columns step with width: 300 and up gives 4, 200 to 299 gives 3, narrower gives 2.
        // Rows round up, so 7 tests in 3 columns make (7 + 2) / 3 = 3 rows and a card 16 + 3 * 26
        // = 94 pixels tall.
        int dojoCols = w >= 300 ? 4 : w >= 200 ? 3 : 2;
        int dojoRows = (CrimsonData.DOJO.length + dojoCols - 1) / dojoCols;
        int dojoH = 16 + dojoRows * 26;
        int minibossesH = 44;
        // The daily card reserves at least five 11-pixel rows, so 3 quests still give 16 + 5 * 11
        // + 2 = 73. The follower card shares this height and needs those five rows for its four
        // checks plus the cavity row.
        int dailiesH = 16 + Math.max(5, data.dailyQuests.size()) * 11 + 2;

        // Must match the drawing below. In two columns each row is as tall as its pair, since
        // matriarch reuses minibossesH and follower reuses dailiesH. In one column every card is
        // stacked, which adds a second faction card, counts both heights twice and adds the extra
        // gaps.
        int content = FACTION_H + GAP + dojoH + GAP + (two ? minibossesH + GAP + dailiesH : minibossesH * 2 + dailiesH * 2 + GAP * 3)
                + (two ? 0 : GAP + FACTION_H);
        // The offset returned by the scroll is subtracted, so content moves up as the user scrolls
        // down.
        int top = y - scroll.update(x, y, w, h, content);
        // Reserves 5 pixels on the right for the scrollbar only when the content overflows.
        int cw = scroll.scrollable() ? w - 5 : w;
        // Outside the viewport only the x coordinate is replaced by Integer.MIN_VALUE, so hit
        // tests on clipped cards that may still lie under the pointer do not fire.
        int mx = scroll.inView(mouseX, mouseY) ? mouseX : Integer.MIN_VALUE;

        // Clips all card drawing to the viewport; the clip is lifted before the scrollbar and
        // tooltip so those can extend beyond it.
        context.enableScissor(x, y, x + w, y + h);
        int cy = top;
        // The right column gets cw - half - GAP, so an odd pixel goes to it: with cw = 240, half
        // is 118 and the right column is 119.
        int half = (cw - GAP) / 2;
        if (two) {
            faction(context, true, x, cy, half, mx, mouseY);
            faction(context, false, x + half + GAP, cy, cw - half - GAP, mx, mouseY);
            cy += FACTION_H + GAP;
        } else {
            faction(context, true, x, cy, cw, mx, mouseY);
            cy += FACTION_H + GAP;
            faction(context, false, x, cy, cw, mx, mouseY);
            cy += FACTION_H + GAP;
        }
        dojo(context, x, cy, cw, dojoH, dojoCols, mx, mouseY);
        cy += dojoH + GAP;
        if (two) {
            minibosses(context, x, cy, half, minibossesH, mx, mouseY);
            matriarch(context, x + half + GAP, cy, cw - half - GAP, minibossesH, mx, mouseY);
            cy += minibossesH + GAP;
            dailies(context, x, cy, half, dailiesH, mx, mouseY);
            follower(context, x + half + GAP, cy, cw - half - GAP, dailiesH, mx, mouseY);
        } else {
            minibosses(context, x, cy, cw, minibossesH, mx, mouseY);
            cy += minibossesH + GAP;
            matriarch(context, x, cy, cw, minibossesH, mx, mouseY);
            cy += minibossesH + GAP;
            dailies(context, x, cy, cw, dailiesH, mx, mouseY);
            cy += dailiesH + GAP;
            follower(context, x, cy, cw, dailiesH, mx, mouseY);
        }
        context.disableScissor();

        // The tooltip is drawn last, outside the clip, after the scrollbar.
        scroll.drawBar(context);
        if (itemTooltip != null) PvKit.itemTooltip(context, itemTooltip, mouseX, mouseY);
        else if (tooltip != null) PvKit.tooltip(context, tooltip, mouseX, mouseY);
    }

    /**
     * Draws one reputation card; mage selects which data fields, colours and icons are used.
     */
    private void faction(GuiGraphicsExtractor context, boolean mage, int x, int y, int w, int mouseX, int mouseY) {
        Font font = PvKit.font();
        long rep = mage ? data.mageRep : data.barbarianRep;
        long peak = mage ? data.mageRepPeak : data.barbarianRepPeak;
        // Membership is a case-insensitive prefix test on the faction string, so an empty string
        // marks neither card as joined.
        boolean joined = data.faction.toLowerCase(Locale.ROOT).startsWith(mage ? "mage" : "barb");
        int accent = mage ? 0xFFC77DFF : 0xFFFF6B5B;
        boolean hovered = PvKit.hovered(mouseX, mouseY, x, y, w, FACTION_H);
        PvKit.card(context, x, y, w, FACTION_H, hovered || joined);
        // A 2-pixel accent strip on the left edge marks the joined faction.
        if (joined) context.fill(x + 1, y + 1, x + 3, y + FACTION_H - 1, accent);

        PvKit.iconWell(context, CrimsonUi.icon(mage ? "MAGE_EMISSARY_NPC" : "BARBARIAN_EMISSARY_NPC",
                mage ? Items.BLAZE_POWDER : Items.IRON_AXE), x + 5, y + 5, 16);
        String name = mage ? "Mages" : "Barbarians";
        int tx = x + 28, right = x + w - 5;
        String repText = PvKit.full(rep);
        PvKit.textRight(context, repText, right, y + 6, accent);
        // The name is shortened to fit between the text start and the right-aligned reputation,
        // with a 4-pixel margin.
        String fitted = PvKit.fit(name, right - tx - font.width(repText) - 4);
        PvKit.text(context, fitted, tx, y + 6, 0xFFE6EAF0);
        if (joined) {
            int badgeX = tx + font.width(fitted) + 3;
            // The Joined badge is drawn only if its 33-pixel pill plus a margin fits left of the
            // reputation text; otherwise it is dropped.
            if (badgeX + 34 < right - font.width(repText) - 2) {
                SkyMeUi.roundedFill(context, badgeX, y + 5, 33, 10, SkyMeUi.withAlpha(accent, 85));
                context.text(font, "Joined", badgeX + 3, y + 6, 0xFFE6EAF0, false);
            }
        }

        // index picks the current title from REP_TITLES and the band in REP_POINTS that the bar
        // below uses.
        int index = CrimsonData.repIndex(rep);
        String title = CrimsonData.REP_TITLES[index];
        context.text(font, PvKit.fit(title + " \u00b7 peak " + PvKit.compact(peak), right - tx),
                tx, y + 17, 0xFFA3ACB9, false);

        // At the last threshold there is no next band, so the bar is full and the index + 1
        // lookups below are skipped.
        boolean maxed = index >= CrimsonData.REP_POINTS.length - 1;
        // Progress is the share of the current band already covered: with thresholds 1000 and 3000
        // and rep 2000, the bar is 1000 / 2000 = 0.5 full.
        PvKit.bar(context, x + 5, y + 30, w - 10, 4,
                maxed ? 1.0 : (double) (rep - CrimsonData.REP_POINTS[index])
                        / (CrimsonData.REP_POINTS[index + 1] - CrimsonData.REP_POINTS[index]), maxed);
        context.text(font, PvKit.fit(maxed ? "Max title" :
                        PvKit.full(CrimsonData.REP_POINTS[index + 1] - rep) + " to " + CrimsonData.REP_TITLES[index + 1], w - 10),
                x + 5, y + 36, 0xFFA3ACB9, false);

        if (hovered) {
            List<Component> lines = new ArrayList<>();
            lines.add(CrimsonUi.title(name + (joined ? " (your faction)" : ""), mage ? ChatFormatting.DARK_PURPLE : ChatFormatting.RED));
            lines.add(CrimsonUi.pair("Reputation", PvKit.full(rep)));
            lines.add(CrimsonUi.pair("Peak reputation", PvKit.full(peak), ChatFormatting.GOLD));
            lines.add(CrimsonUi.pair("Title", title));
            if (!maxed) lines.add(CrimsonUi.pair("Next title",
                    CrimsonData.REP_TITLES[index + 1] + " at " + PvKit.full(CrimsonData.REP_POINTS[index + 1])));
            int unlocked = -1;
            // The loop does not stop early, so unlocked ends as the last tier whose threshold rep
            // reaches, or -1 when none does.
            for (int i = 0; i < CrimsonData.KUUDRA_REP.length; i++) if (rep >= CrimsonData.KUUDRA_REP[i]) unlocked = i;
            lines.add(CrimsonUi.pair("Kuudra tiers unlocked",
                    unlocked < 0 ? "None" : "up to " + CrimsonData.KUUDRA_NAMES[unlocked], ChatFormatting.RED));
            // The next-tier note appears only when some tier is unlocked and a higher one exists.
            if (unlocked >= 0 && unlocked < CrimsonData.KUUDRA_REP.length - 1)
                lines.add(CrimsonUi.note(CrimsonData.KUUDRA_NAMES[unlocked + 1] + " needs " +
                        PvKit.full(CrimsonData.KUUDRA_REP[unlocked + 1]) + " reputation"));
            tooltip = lines;
        }
    }

    /**
     * Draws the dojo card: a header with the belt and total points, then one cell per test in a
     * grid of cols columns, 26 pixels per row.
     */
    private void dojo(GuiGraphicsExtractor context, int x, int y, int w, int h, int cols, int mouseX, int mouseY) {
        Font font = PvKit.font();
        PvKit.card(context, x, y, w, h);
        int belt = data.belt();
        long total = data.dojoTotal();
        CrimsonUi.cardTitle(context, "Dojo", x + 5, y + 4, 0xFFFF7744);
        String rightText = (belt == 0 ? "No belt" : CrimsonData.BELTS[belt] + " Belt") + " \u00b7 " + PvKit.full(total) + " pts";
        // The belt icon sits 12 pixels left of the right-aligned summary text; the hover area
        // below spans from the icon to the card edge.
        int bx = x + w - 5 - font.width(rightText) - 12;
        // BELT_ITEMS is indexed by belt directly, including 0 for no belt, with white wool as the
        // fallback icon.
        PvKit.icon(context, CrimsonUi.icon(CrimsonData.BELT_ITEMS[belt], Items.WOOL.white().asItem()), bx, y + 2, 10);
        PvKit.text(context, rightText, bx + 12, y + 4, belt >= 5 ? 0xFFFFC857 : 0xFFE6EAF0);
        if (PvKit.hovered(mouseX, mouseY, bx, y + 2, x + w - bx, 11)) {
            List<Component> lines = new ArrayList<>();
            lines.add(CrimsonUi.title("Dojo belt", ChatFormatting.GOLD));
            lines.add(CrimsonUi.pair("Total points", PvKit.full(total)));
            lines.add(CrimsonUi.pair("Belt", belt == 0 ? "None" : CrimsonData.BELTS[belt]));
            // A next-belt line appears while belt + 1 is still within BELT_POINTS; at the top belt
            // the maxed line takes its place.
            lines.add(belt + 1 < CrimsonData.BELT_POINTS.length
                    ? CrimsonUi.pair("Next: " + CrimsonData.BELTS[belt + 1],
                    PvKit.full(CrimsonData.BELT_POINTS[belt + 1] - total) + " points to go")
                    : Component.literal("Black belt: maxed").withStyle(ChatFormatting.GOLD));
            tooltip = lines;
        }

        // Cells share the card width minus 4 pixels of padding on each side and 2-pixel gaps: w =
        // 200 with 3 columns gives (200 - 8 - 4) / 3 = 62.
        int cellW = (w - 8 - (cols - 1) * 2) / cols;
        for (int i = 0; i < CrimsonData.DOJO.length; i++) {
            int cx = x + 4 + (i % cols) * (cellW + 2);
            int cy = y + 15 + (i / cols) * 26;
            boolean cellHover = PvKit.hovered(mouseX, mouseY, cx, cy, cellW, 24);
            SkyMeUi.roundedFill(context, cx, cy, cellW, 24, cellHover ? 0xFF262C37 : 0xFF181C23);
            // test[1] is the display name and test[2] the icon id.
            String[] test = CrimsonData.DOJO[i];
            PvKit.icon(context, CrimsonUi.icon(test[2], Items.STICK), cx + 3, cy + 4, 16);
            long points = data.dojoPoints[i];
            String grade = CrimsonData.grade(points);
            int tx2 = cx + 22;
            context.text(font, PvKit.fit(test[1], cellW - 24), tx2, cy + 3, 0xFFA3ACB9, false);
            PvKit.textRight(context, grade, cx + cellW - 3, cy + 13, CrimsonData.gradeColor(grade));
            // The points text is shortened so it does not run into the right-aligned grade.
            PvKit.text(context, PvKit.fit(PvKit.full(points),
                            cellW - 30 - font.width(grade)), tx2, cy + 13,
                    points > 0 ? 0xFFE6EAF0 : 0xFFA3ACB9);
            if (cellHover) {
                List<Component> lines = new ArrayList<>();
                lines.add(CrimsonUi.title("Test of " + test[1], ChatFormatting.GOLD));
                lines.add(CrimsonUi.pair("Points", PvKit.full(points)));
                lines.add(Component.literal("Grade ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(grade).withColor(CrimsonData.gradeColor(grade) & 0xFFFFFF)));
                lines.add(CrimsonUi.pair("Best time", data.dojoTimes[i] > 0 ? CrimsonUi.seconds(data.dojoTimes[i]) : "\u2013"));
                // Below 1000 points the next grade is taken at the next multiple of 200: 450
                // points gives 150 points to the grade at 600, and exactly 400 gives 200 to the
                // grade at 600.
                if (points < 1000) lines.add(CrimsonUi.note((200 - points % 200) + " points to grade " +
                        CrimsonData.grade(points + (200 - points % 200))));
                tooltip = lines;
            }
        }
    }

    /**
     * Draws the miniboss card: a kill count header and a centred row of square cells.
     */
    private void minibosses(GuiGraphicsExtractor context, int x, int y, int w, int h, int mouseX, int mouseY) {
        PvKit.card(context, x, y, w, h);
        int killed = data.minibossesKilled();
        CrimsonUi.cardTitle(context, "Minibosses", x + 5, y + 4, 0xFFFF7744);
        PvKit.textRight(context, killed + " / " + CrimsonData.MINIBOSSES.length, x + w - 5, y + 4,
                killed == CrimsonData.MINIBOSSES.length ? 0xFF5BE38A : 0xFFE6EAF0);
        // Hovering the 14-pixel header shows the full kill list; the cells start at y + 16, below
        // the header, so they cannot replace it in the same pass.
        if (PvKit.hovered(mouseX, mouseY, x, y, w, 14)) tooltip = minibossLines();

        // Cell size fits five cells and four 2-pixel gaps into the card less 8 pixels of padding,
        // capped at 22. For example, w = 120 gives (120 - 16) / 5 = 20, a row 108 wide centred
        // with 6 pixels on each side.
        int size = Math.min(22, (w - 8 - 4 * 2) / 5);
        int sx = x + (w - (size * 5 + 8)) / 2;
        for (int i = 0; i < CrimsonData.MINIBOSSES.length; i++) {
            int cx = sx + i * (size + 2), cy = y + 16;
            boolean got = data.minibossKilled[i];
            boolean hovered = PvKit.hovered(mouseX, mouseY, cx, cy, size, size);
            SkyMeUi.roundedFill(context, cx, cy, size, size, hovered ? 0xFF262C37 : 0xFF181C23);
            int icon = Math.min(16, size - 4);
            PvKit.icon(context, CrimsonUi.icon(CrimsonData.MINIBOSSES[i][2], Items.SKELETON_SKULL),
                    cx + (size - icon) / 2, cy + (size - icon) / 2, icon);
            // Bosses not yet killed are dimmed with a translucent black overlay; killed ones get a
            // green strip along the bottom edge.
            if (!got) context.fill(cx, cy, cx + size, cy + size, 0x99000000);
            else context.fill(cx + 1, cy + size - 2, cx + size - 1, cy + size - 1, 0xFF5BE38A);
            if (hovered) {
                List<Component> lines = new ArrayList<>();
                lines.add(CrimsonUi.title(CrimsonData.MINIBOSSES[i][1], ChatFormatting.RED));
                lines.add(got ? Component.literal("Killed").withStyle(ChatFormatting.GREEN)
                        : Component.literal("Not killed yet").withStyle(ChatFormatting.GRAY));
                String internal = CrimsonData.MINIBOSSES[i][0];
                // Counts the entries of the recent list that match this boss's internal id,
                // ignoring case.
                int recent = (int) data.recentMinibosses.stream().filter(s -> s.equalsIgnoreCase(internal)).count();
                if (recent > 0) lines.add(CrimsonUi.note("In the recent kills " + recent + "\u00d7"));
                tooltip = lines;
            }
        }
    }

    /**
     * Builds the header tooltip: each boss with its kill state, then the recent kills, shown only
     * when that list is not empty and set off by a blank line.
     */
    private List<Component> minibossLines() {
        List<Component> lines = new ArrayList<>();
        lines.add(CrimsonUi.title("Crimson minibosses", ChatFormatting.RED));
        for (int i = 0; i < CrimsonData.MINIBOSSES.length; i++)
            lines.add(CrimsonUi.pair(CrimsonData.MINIBOSSES[i][1], data.minibossKilled[i] ? "Killed" : "Not killed",
                    data.minibossKilled[i] ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        if (!data.recentMinibosses.isEmpty()) {
            lines.add(Component.empty());
            lines.add(CrimsonUi.title("Recently killed", ChatFormatting.GRAY));
            for (String internal : data.recentMinibosses)
                lines.add(Component.literal("\u2022 " + CrimsonData.minibossName(internal)).withStyle(ChatFormatting.WHITE));
        }
        return lines;
    }

    /**
     * Draws the matriarch card with the pearl count and the time of the last attempt; the whole
     * card is the hover area.
     */
    private void matriarch(GuiGraphicsExtractor context, int x, int y, int w, int h, int mouseX, int mouseY) {
        Font font = PvKit.font();
        boolean hovered = PvKit.hovered(mouseX, mouseY, x, y, w, h);
        PvKit.card(context, x, y, w, h, hovered);
        CrimsonUi.cardTitle(context, "Matriarch", x + 5, y + 4, 0xFFFF7744);
        PvKit.iconWell(context, CrimsonUi.icon("HEAVY_PEARL", Items.ENDER_PEARL), x + 5, y + 17, 16);
        int tx = x + 28, right = x + w - 5;
        // Data counts as known only when the flag is set and the last-attempt time is positive;
        // otherwise the values show a dash and Never.
        boolean known = data.hasMatriarch && data.matriarchLastAttempt > 0;
        String value = known ? PvKit.full(data.matriarchPearls) : "\u2013";
        // Labels fall back to shorter words when the full label, the value and a 4-pixel gap
        // exceed the text width.
        String pearlsLabel = font.width("Heavy Pearls") + font.width(value) + 4 <= right - tx ? "Heavy Pearls" : "Pearls";
        context.text(font, PvKit.fit(pearlsLabel, right - tx - font.width(value) - 4),
                tx, y + 18, 0xFFA3ACB9, false);
        PvKit.textRight(context, value, right, y + 18, 0xFFE6EAF0);
        String ago = known ? CrimsonUi.ago(data.matriarchLastAttempt) : "Never";
        String agoLabel = font.width("Last attempt") + font.width(ago) + 4 <= right - tx ? "Last attempt" : "Last";
        String fittedAgo = PvKit.fit(ago, right - tx - font.width(agoLabel) - 4);
        context.text(font, agoLabel, tx, y + 29, 0xFFA3ACB9, false);
        PvKit.textRight(context, fittedAgo, right, y + 29, known ? 0xFFE6EAF0 : 0xFFA3ACB9);
        if (hovered) {
            List<Component> lines = new ArrayList<>();
            lines.add(CrimsonUi.title("Matriarch", ChatFormatting.LIGHT_PURPLE));
            if (known) {
                lines.add(CrimsonUi.pair("Heavy Pearls acquired", PvKit.full(data.matriarchPearls)));
                lines.add(CrimsonUi.pair("Last attempt",
                        new SimpleDateFormat("EEE d MMM yyyy, HH:mm", Locale.ENGLISH).format(new Date(data.matriarchLastAttempt))));
            } else lines.add(Component.literal("No attempts found").withStyle(ChatFormatting.RED));
            tooltip = lines;
        }
    }

    /**
     * Draws the daily quest list, one 11-pixel row per quest numbered from 1, or a placeholder
     * line when there are none.
     */
    private void dailies(GuiGraphicsExtractor context, int x, int y, int w, int h, int mouseX, int mouseY) {
        Font font = PvKit.font();
        PvKit.card(context, x, y, w, h);
        CrimsonUi.cardTitle(context, "Daily quests", x + 5, y + 4, 0xFFFF7744);
        PvKit.textRight(context, String.valueOf(data.dailyQuests.size()), x + w - 5, y + 4, 0xFFE6EAF0);
        if (data.dailyQuests.isEmpty()) {
            context.text(font, PvKit.fit("No quests (none taken today)", w - 10), x + 5, y + 18, 0xFFA3ACB9, false);
            return;
        }
        int row = y + 17;
        // The loop also stops once a row would pass the card's bottom edge; with the height
        // computed in render, every quest fits.
        for (int i = 0; i < data.dailyQuests.size() && row + 11 <= y + h; i++, row += 11) {
            String quest = data.dailyQuests.get(i);
            String name = CrimsonData.questName(quest);
            // statRow's result gates the tooltip, which shows the display name and the raw quest
            // id.
            if (PvKit.statRow(context, CrimsonUi.icon(CrimsonData.questIcon(quest), Items.BOOK), name, "#" + (i + 1),
                    0xFFA3ACB9, x + 5, row, w - 10, mouseX, mouseY))
                tooltip = List.of(CrimsonUi.title(name, ChatFormatting.GOLD), CrimsonUi.note(quest));
        }
    }

    /**
     * Draws the four follower steps as check rows, plus a cavity NPC row if room remains; the
     * header counts completed steps out of 4.
     */
    private void follower(GuiGraphicsExtractor context, int x, int y, int w, int h, int mouseX, int mouseY) {
        PvKit.card(context, x, y, w, h);
        CrimsonUi.cardTitle(context, "Kuudra Follower", x + 5, y + 4, 0xFFFF7744);
        // The relic counts as done when its claim time is positive.
        int total = (data.loremaster ? 1 : 0) + (data.cathedralBook ? 1 : 0)
                + (data.relicClaimed > 0 ? 1 : 0) + (data.followerLeggings ? 1 : 0);
        PvKit.textRight(context, total + " / 4", x + w - 5, y + 4, total == 4 ? 0xFF5BE38A : 0xFFE6EAF0);
        int row = y + 17;
        row = check(context, "KUUDRA_FOLLOWER_BOOTS", Items.LEATHER_BOOTS, "Loremaster (boots)",
                data.loremaster, "Completed", x, row, w, mouseX, mouseY, "Talk to the Kuudra Loremaster: the Kuudra Follower Boots");
        row = check(context, "KUUDRA_FOLLOWER_HELMET", Items.BOOK, "Cathedral book",
                data.cathedralBook, "Found", x, row, w, mouseX, mouseY, "The book in the Cathedral (Follower Helmet)");
        row = check(context, "KUUDRA_RELIC", Items.NETHER_STAR, "Kuudra Relic",
                data.relicClaimed > 0, data.relicClaimed > 0 ? CrimsonUi.ago(data.relicClaimed) : "Claimed", x, row, w, mouseX, mouseY,
                data.relicClaimed > 0 ? "Relic claimed " + CrimsonUi.ago(data.relicClaimed) : "The Kuudra Relic (Follower Chestplate)");
        row = check(context, "KUUDRA_FOLLOWER_LEGGINGS", Items.LEATHER_LEGGINGS, "Follower Leggings",
                data.followerLeggings, "Claimed", x, row, w, mouseX, mouseY, "The Kuudra Follower Leggings");
        // The cavity row is added only when it fits below the four checks: they end at y + 61, and
        // the minimum dailiesH leaves room for one more 11-pixel row.
        if (row + 11 <= y + h && PvKit.statRow(context, CrimsonUi.icon("KUUDRA_CAVITY", Items.NETHERRACK), "Cavity NPCs",
                String.valueOf(data.cavityNpcs), 0xFFE6EAF0, x + 5, row, w - 10, mouseX, mouseY))
            tooltip = List.of(CrimsonUi.title("Kuudra's Cavity", ChatFormatting.RED),
                    CrimsonUi.pair("NPCs unlocked", String.valueOf(data.cavityNpcs)));
    }

    /**
     * Draws one checklist row, green with doneLabel when done, and sets a three-line tooltip when
     * that row is hovered. It returns the y of the next row, 11 pixels lower, so calls can be
     * chained.
     */
    private int check(GuiGraphicsExtractor context, String icon, Item fallback, String label, boolean done, String doneLabel,
                      int x, int y, int w, int mouseX, int mouseY, String note) {
        String value = done ? doneLabel : "Not yet";
        if (PvKit.statRow(context, CrimsonUi.icon(icon, fallback), label, value,
                done ? 0xFF5BE38A : 0xFFA3ACB9, x + 5, y, w - 10, mouseX, mouseY))
            tooltip = List.of(CrimsonUi.title(label, ChatFormatting.RED),
                    done ? Component.literal("Done").withStyle(ChatFormatting.GREEN) : Component.literal("Not done").withStyle(ChatFormatting.GRAY),
                    CrimsonUi.note(note));
        return y + 11;
    }

    /**
     * Passes wheel input to the shared scroll and returns its result.
     */
    boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return scroll.wheel(mouseX, mouseY, amount);
    }

    boolean keyPressed(int key) {
        return scroll.key(key);
    }

    /**
     * Flattens the tab's key values into plain strings without drawing anything; each dojo test
     * gets a line with its name, points and grade.
     */
    List<String> textsForTesting() {
        List<String> out = new ArrayList<>();
        out.add("Mages " + PvKit.full(data.mageRep) + " (peak " + PvKit.full(data.mageRepPeak) + ")");
        out.add("Barbarians " + PvKit.full(data.barbarianRep) + " (peak " + PvKit.full(data.barbarianRepPeak) + ")");
        out.add("Dojo " + PvKit.full(data.dojoTotal()) + " " + CrimsonData.BELTS[data.belt()]);
        for (int i = 0; i < CrimsonData.DOJO.length; i++)
            out.add(CrimsonData.DOJO[i][1] + " " + data.dojoPoints[i] + " " + CrimsonData.grade(data.dojoPoints[i]));
        out.add("Minibosses " + data.minibossesKilled() + " / 5");
        out.add("Daily quests " + data.dailyQuests.size());
        for (String quest : data.dailyQuests) out.add(CrimsonData.questName(quest));
        out.add("Matriarch " + data.matriarchPearls);
        out.add("Cavity NPCs " + data.cavityNpcs);
        return out;
    }
}
