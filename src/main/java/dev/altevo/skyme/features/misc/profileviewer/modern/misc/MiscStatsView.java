/*
 * Draws the Misc tab from a MiscStatsData snapshot as six cards: profile, progress, fishing and
 * mining, essences, kills and deaths. Each frame render measures the card heights, picks a
 * two-column or one-column layout, feeds the total height to a MiscScroll and draws the cards
 * inside a scissor offset by the scroll position. Each card method draws itself and returns the
 * tooltip lines for whatever row the mouse is over, or null. After the scissor is closed and the
 * scroll bar drawn, the first non-null tooltip is drawn on top. Wheel and key input go to the same
 * MiscScroll; summary and textsForTesting build plain strings from the same data without drawing.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.misc;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.features.misc.profileviewer.utils.PvIcons;
import dev.altevo.skyme.ui.SkyMeUi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The Misc tab: six {@link PvKit#card cards} in the same grey rounded blocks as the rest of the
 * viewer.
 *
 * <p>From 250 px wide the cards sit in two columns, below that they stack into one, and the tab
 * scrolls when they do not fit.
 */
final class MiscStatsView {
    /** A card's title band. */
    private static final int LABEL = 14;

    /** Gap between the cards. */
    private static final int GAP = 3;

    /** The most rows a mob card ever draws. */
    private static final int MOB_ROWS = 6;

    /** Shared row icons. */
    private static final ItemStack CLOCK = new ItemStack(Items.CLOCK);

    /**
     * Built once and reused every frame; rows with a one-off icon create their ItemStack inline on
     * each draw instead.
     */
    private static final ItemStack COOKIE = new ItemStack(Items.COOKIE);

    private static final ItemStack ROD = new ItemStack(Items.FISHING_ROD);

    private static final ItemStack GOLD = new ItemStack(Items.GOLD_NUGGET);

    /**
     * Read-only for this view: no method here writes to it, so every card reflects the snapshot
     * given at construction.
     */
    private final MiscStatsData data;

    /**
     * Keeps the scroll offset between frames; render must call update on it before inView,
     * scrollable or drawBar are used that frame.
     */
    private final MiscScroll scroll = new MiscScroll(16);

    /**
     * The view holds no per-frame state besides the scroll, so one instance can be rendered
     * repeatedly as the window resizes.
     */
    MiscStatsView(MiscStatsData data) {
        this.data = data;
    }

    // ---------------------------------------------------------------------------------------------
    // Layout: two columns when the window has the room, one stacked column when it does not.
    // ---------------------------------------------------------------------------------------------

    void render(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                int x, int y, int width, int height) {
        // Below this width two columns would be too narrow for a label and its value side by side,
        // so every card takes the full width instead.
        boolean columns = width >= 250;

        // Essences go two to a row.
        int essenceRows = (data.essences == null ? 1 : (data.essences.size() + 1) / 2);
        // Each card reserves a fixed number of rows rather than counting the rows it fills, so
        // heights stay the same across profiles; card(5) is 14 + 5 * 11 + 3 = 72 px.
        int profileHeight = card(5);
        int progressHeight = card(5);
        int miningHeight = card(5);
        // An empty essence map gives zero rows, which Math.max lifts to one so the card still has
        // a body; a null map already gives one row above.
        int essenceHeight = card(Math.max(1, essenceRows));
        int mobHeight = card(MOB_ROWS);
        // Two columns stack three row pairs, each as tall as its taller card; one column sums all
        // six cards plus five gaps. With five essences (three rows, a 50 px card): columns give 72
        // + 3 + 72 + 3 + 83 = 233, one column gives 72 * 3 + 50 + 83 * 2 + 15 = 447.
        int contentHeight = columns
                ? Math.max(profileHeight, progressHeight) + GAP + Math.max(miningHeight, essenceHeight) + GAP + mobHeight
                : profileHeight + progressHeight + miningHeight + essenceHeight + mobHeight * 2 + GAP * 5;

        // update returns how far the content is scrolled, so subtracting it moves every card up by
        // that amount.
        int scrollTop = y - scroll.update(x, y, width, height, contentHeight);
        // When the content overflows, 5 px on the right are left free so the scroll bar does not
        // sit over the cards.
        int cardWidth = width - (scroll.scrollable() ? 5 : 0);
        // A tooltip is drawn last, on top, so it cannot be painted inside a card or a later card's
        // fill would paint across it. The hovered row's tooltip is collected and drawn once.
        boolean over = scroll.inView(mouseX, mouseY);
        // When the pointer is outside the scroll view, the cards get coordinates no row or card
        // can contain, so a card scrolled under the edge cannot report a hover.
        int hoverX = over ? mouseX : Integer.MIN_VALUE;
        int hoverY = over ? mouseY : Integer.MIN_VALUE;
        // Filled in card order; entries stay null for cards with nothing hovered.
        List<List<Component>> tips = new ArrayList<>();

        // The scissor ends before the bar is drawn.
        graphics.enableScissor(x, y, x + width, y + height);
        int top = scrollTop;
        if (columns) {
            // The left column gets the rounded-down half and the right column takes the rest: a
            // cardWidth of 300 gives 148 on the left, the right starting 151 px in and 149 wide.
            int colWidth = (cardWidth - GAP) / 2;
            int right = x + colWidth + GAP;
            int rightWidth = cardWidth - colWidth - GAP;
            int topRow = Math.max(profileHeight, progressHeight);
            // Both cards in a row are given the row's height, so the shorter one is stretched to
            // line up with its neighbour.
            tips.add(profile(graphics, hoverX, hoverY, x, top, colWidth, topRow));
            tips.add(progress(graphics, hoverX, hoverY, right, top, rightWidth, topRow));
            top += topRow + GAP;
            int miniRow = Math.max(miningHeight, essenceHeight);
            tips.add(mining(graphics, hoverX, hoverY, x, top, colWidth, miniRow));
            tips.add(essences(graphics, hoverX, hoverY, right, top, rightWidth, miniRow));
            top += miniRow + GAP;
            // The same method draws kills and deaths; the flag chooses which list, total, title
            // and fallback icon it uses.
            tips.add(mobs(graphics, hoverX, hoverY, x, top, colWidth, mobHeight, true));
            tips.add(mobs(graphics, hoverX, hoverY, right, top, rightWidth, mobHeight, false));
        } else {
            // In the single column each card is placed by adding its own height and one gap to the
            // running top.
            tips.add(profile(graphics, hoverX, hoverY, x, top, cardWidth, profileHeight));
            top += profileHeight + GAP;
            tips.add(progress(graphics, hoverX, hoverY, x, top, cardWidth, progressHeight));
            top += progressHeight + GAP;
            tips.add(mining(graphics, hoverX, hoverY, x, top, cardWidth, miningHeight));
            top += miningHeight + GAP;
            tips.add(essences(graphics, hoverX, hoverY, x, top, cardWidth, essenceHeight));
            top += essenceHeight + GAP;
            tips.add(mobs(graphics, hoverX, hoverY, x, top, cardWidth, mobHeight, true));
            top += mobHeight + GAP;
            tips.add(mobs(graphics, hoverX, hoverY, x, top, cardWidth, mobHeight, false));
        }
        graphics.disableScissor();
        scroll.drawBar(graphics);

        // Only the first non-null tooltip in card order is drawn, so if two cards report a hover
        // at once, the earlier card wins.
        for (List<Component> tip : tips) {
            if (tip != null) {
                PvKit.tooltip(graphics, tip, mouseX, mouseY);
                break;
            }
        }
    }

    /**
     * Title band, 11 px per row and one gap of padding at the bottom; card(6) is 14 + 66 + 3 = 83.
     */
    private static int card(int rows) {
        return LABEL + rows * 11 + GAP;
    }

    // ---------------------------------------------------------------------------------------------
    // The cards. Each one draws its own fill and title.
    // ---------------------------------------------------------------------------------------------

    private @Nullable List<Component> profile(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                              int x, int y, int width, int height) {
        // Each card paints its own fill before its rows, which is why tooltips are collected and
        // drawn after all cards.
        PvKit.card(graphics, x, y, width, height);
        PvKit.label(graphics, "Profile", x + 5, y + 4, true);

        // Rows start one pixel below the title band and are inset 5 px on each side, hence the
        // width less 10.
        int textX = x + 5;
        int width2 = width - 10;
        int rowY = y + LABEL + 1;
        List<Component> tip = null;

        // A negative amount shows the fallback text instead.
        if (PvKit.statRow(graphics, GOLD, "Purse", coins(data.purse, "–"), 0xFFFFC857, textX, rowY, width2,
                mouseX, mouseY)) {
            // Later rows reassign tip, so the card returns the lines of the last hovered row it
            // checked.
            tip = List.of(title("Purse"),
                    pair("Coins ", data.purse >= 0 ? PvKit.full(data.purse) : "–", ChatFormatting.GOLD));
        }
        rowY += 11;

        // A negative coopBank means the amount is unknown: the row shows "API off" in the muted
        // grey instead of gold.
        if (PvKit.statRow(graphics, PvSkulls.PIGGY_BANK, "Co-op bank", coins(data.coopBank, "API off"),
                data.coopBank >= 0 ? 0xFFFFC857 : 0xFFA3ACB9, textX, rowY, width2, mouseX, mouseY)) {
            // Both bank rows share one tooltip that lists co-op and personal amounts together.
            tip = bankTooltip();
        }
        rowY += 11;

        if (PvKit.statRow(graphics, new ItemStack(Items.GOLD_INGOT), "Personal bank", coins(data.personalBank, "None"),
                data.personalBank >= 0 ? 0xFFFFC857 : 0xFFA3ACB9, textX, rowY, width2, mouseX, mouseY)) {
            tip = bankTooltip();
        }
        rowY += 11;

        // firstJoin is a millisecond timestamp; integer division by one day's milliseconds
        // truncates, so 10.9 days shows as 10. A zero or negative timestamp gives -1, which the
        // Joined row and its tooltip treat as unknown.
        long daysAgo = data.firstJoin > 0 ? (System.currentTimeMillis() - data.firstJoin) / 86_400_000 : -1;
        // Falls back to the short form when "days ago" does not fit beside the icon and the label.
        String agoText = daysAgo < 0 ? "–" : PvKit.full(daysAgo) + " days ago";
        // The width test leaves 14 + 4 px plus the width of "Joined" out of the row, the same
        // allowance the essence tiles use; when the long text overflows that, "d ago" replaces "
        // days ago".
        if (daysAgo >= 0 && PvKit.font().width(agoText) > width2 - 14 - 4 - PvKit.font().width("Joined")) {
            agoText = PvKit.full(daysAgo) + "d ago";
        }

        if (PvKit.statRow(graphics, CLOCK, "Joined", agoText, daysAgo >= 0 ? 0xFFE6EAF0 : 0xFFA3ACB9, textX,
                rowY, width2, mouseX, mouseY)) {
            // The date is formatted with English month names whatever the game's locale, as day,
            // short month and four-digit year.
            tip = data.firstJoin > 0
                    ? List.of(title("Joined"), Component.literal(new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH)
                            .format(new Date(data.firstJoin))).withStyle(ChatFormatting.GRAY),
                    pair("", PvKit.full(daysAgo) + " days ago", ChatFormatting.YELLOW))
                    : List.of(title("Joined"), Component.literal("Hypixel didn't send the first join date")
                    .withStyle(ChatFormatting.GRAY));
        }
        rowY += 11;

        // Cookie state is a plain boolean, so the row is always green or red; there is no unknown
        // state here.
        if (PvKit.statRow(graphics, COOKIE, "Cookie Buff", data.cookie ? "Active" : "Inactive",
                data.cookie ? SkyMeUi.GOOD : SkyMeUi.BAD, textX, rowY, width2, mouseX, mouseY)) {
            // The grey third line tells whether the profile sent the cookie field at all or the
            // inactive state was inferred from its absence.
            tip = List.of(title("Cookie Buff"), Component.literal(data.cookie ? "Active" : "Inactive")
                            .withStyle(data.cookie ? ChatFormatting.GREEN : ChatFormatting.RED),
                    Component.literal(data.hasCookieField ? "profile.cookie_buff_active" : "Not in the API (no buff)")
                            .withStyle(ChatFormatting.DARK_GRAY));
        }
        return tip;
    }

    /**
     * The footer line is shown even when both amounts are known.
     */
    private List<Component> bankTooltip() {
        return List.of(title("Bank"),
                pair("Co-op: ", data.coopBank >= 0 ? PvKit.full(data.coopBank) : "API off", ChatFormatting.GOLD),
                pair("Personal: ", data.personalBank >= 0 ? PvKit.full(data.personalBank) : "none", ChatFormatting.GOLD),
                Component.literal("The co-op bank needs the Banking API").withStyle(ChatFormatting.DARK_GRAY));
    }

    private @Nullable List<Component> progress(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                               int x, int y, int width, int height) {
        PvKit.card(graphics, x, y, width, height);
        PvKit.label(graphics, "Progress", x + 5, y + 4, true);

        int textX = x + 5;
        int width2 = width - 10;
        int rowY = y + LABEL + 1;
        List<Component> tip = null;

        // Without a known maximum only the collected count is shown, with no slash.
        String soulValue = PvKit.full(data.fairySouls) + (data.maxFairySouls() > 0 ? "/" + data.maxFairySouls() : "");
        // A complete set turns the row green.
        boolean complete = data.maxFairySouls() > 0 && data.fairySouls >= data.maxFairySouls();
        // The hover result is kept rather than acted on at once, because the Fairy souls and
        // Exchanges rows share one tooltip.
        boolean soulsHovered = PvKit.statRow(graphics, PvSkulls.FAIRY_SOUL, "Fairy souls", soulValue,
                complete ? SkyMeUi.GOOD : 0xFFE6EAF0, textX, rowY, width2, mouseX, mouseY);
        rowY += 11;

        String exchangeValue = data.fairyExchanges >= 0 ? PvKit.full(data.fairyExchanges) : "–";
        // A negative unspent count is clamped to zero for the badge; the cast to int drops any
        // fraction.
        int claimable = (int) Math.max(0, data.fairyUnspent);
        // Every five unspent souls make one claimable exchange: 12 unspent shows " (+2)" after the
        // count and turns the row gold, while 4 shows nothing extra.
        String exchangeRow = exchangeValue + (claimable >= 5 ? " (+" + claimable / 5 + ")" : "");

        boolean exchangesHovered = PvKit.statRow(graphics, new ItemStack(Items.DYE.pink()), "Exchanges", exchangeRow,
                claimable >= 5 ? 0xFFFFC857 : 0xFFE6EAF0, textX, rowY, width2, mouseX, mouseY);
        // Both rows are already drawn, so the non-short-circuit or only merges their hover
        // results.
        if (soulsHovered | exchangesHovered) {
            List<Component> lines = new ArrayList<>();
            lines.add(title("Fairy Souls"));
            lines.add(pair("Collected: ",
                    PvKit.full(data.fairySouls) + (data.maxFairySouls() > 0 ? " / " + data.maxFairySouls() : ""),
                    ChatFormatting.LIGHT_PURPLE));
            // The missing line is left out when the maximum is unknown or every soul is collected,
            // so it never shows zero or a negative count.
            if (data.maxFairySouls() > 0 && !complete) {
                lines.add(pair("Missing: ", PvKit.full(data.maxFairySouls() - data.fairySouls), ChatFormatting.WHITE));
            }
            lines.add(pair("Exchanges: ", exchangeValue, ChatFormatting.WHITE));
            lines.add(pair("Unspent souls: ", data.fairyUnspent >= 0 ? PvKit.full(data.fairyUnspent) : "–", ChatFormatting.WHITE));
            // With 12 unspent this adds "2 exchanges left to claim"; with exactly 5 or 6 the word
            // stays singular.
            if (claimable >= 5) {
                lines.add(Component.literal(claimable / 5 + " exchange" + (claimable / 5 == 1 ? "" : "s") + " left to claim (5 souls each)")
                        .withStyle(ChatFormatting.GOLD));
            }
            lines.add(Component.literal("Tia the Fairy trades 5 souls per exchange").withStyle(ChatFormatting.DARK_GRAY));
            tip = lines;
        }
        rowY += 11;

        // Rounded to one decimal for the row; the tooltip shows two.
        boolean skillHovered = PvKit.statRow(graphics, new ItemStack(Items.DIAMOND_SWORD), "Skill average",
                data.skillsOff ? "API off" : String.format(Locale.US, "%.1f", data.skillAverage),
                data.skillsOff ? 0xFFA3ACB9 : 0xFFE6EAF0, textX, rowY, width2, mouseX, mouseY);
        rowY += 11;

        // The non-short-circuit or makes sure the True average row is still drawn when the Skill
        // average row is hovered; with || it would vanish whenever the row above was hovered.
        if (skillHovered | PvKit.statRow(graphics, new ItemStack(Items.IRON_SWORD), "True average",
                data.skillsOff ? "API off" : String.format(Locale.US, "%.2f", data.trueSkillAverage)
                        .replaceAll("\\.?0+$", ""),
                data.skillsOff ? 0xFFA3ACB9 : 0xFFE6EAF0, textX, rowY, width2, mouseX, mouseY)) {
            // Both skill rows share this tooltip, which gives both averages at two decimals.
            tip = data.skillsOff
                    ? List.of(title("Skill Average"), Component.literal("The player's Skills API is off")
                    .withStyle(ChatFormatting.RED))
                    : List.of(title("Skill Average"),
                    pair("Skill average: ", String.format(Locale.US, "%.2f", data.skillAverage), ChatFormatting.YELLOW),
                    Component.literal("Levels with progress, like the Skills tab").withStyle(ChatFormatting.GRAY),
                    pair("True average: ", String.format(Locale.US, "%.2f", data.trueSkillAverage), ChatFormatting.YELLOW),
                    Component.literal("Whole levels only").withStyle(ChatFormatting.GRAY),
                    Component.literal("Taming, Mining, Foraging, Enchanting, Farming,")
                            .withStyle(ChatFormatting.DARK_GRAY),
                    Component.literal("Combat, Fishing, Alchemy and Carpentry").withStyle(ChatFormatting.DARK_GRAY));
        }
        rowY += 11;

        // The slayer row has no unknown state; it always shows the average at two decimals in the
        // normal text colour.
        if (PvKit.statRow(graphics, new ItemStack(Items.ROTTEN_FLESH), "Slayer average",
                String.format(Locale.US, "%.2f", data.slayerAverage), 0xFFE6EAF0, textX, rowY, width2, mouseX, mouseY)) {
            List<Component> tooltip = new ArrayList<>();
            tooltip.add(title("Slayers"));
            tooltip.add(pair("AVG Slayer LVL: ", String.format(Locale.US, "%.2f", data.slayerAverage), ChatFormatting.YELLOW));
            tooltip.add(pair("Total Slayer XP: ", PvKit.full(data.slayerXp), ChatFormatting.GOLD));
            // SLAYERS and slayerLevels are read as parallel arrays, so slayerLevels must hold at
            // least as many entries as SLAYERS has names.
            for (int i = 0; i < MiscStatsData.SLAYERS.length; i++) {
                tooltip.add(pair(MiscStatsData.capitalize(MiscStatsData.SLAYERS[i]) + ": ", "LVL " + data.slayerLevels[i], ChatFormatting.WHITE));
            }
            tip = tooltip;
        }
        return tip;
    }

    private @Nullable List<Component> mining(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                             int x, int y, int width, int height) {
        PvKit.card(graphics, x, y, width, height);
        PvKit.label(graphics, "Fishing & mining", x + 5, y + 4, true);

        int textX = x + 5;
        int width2 = width - 10;
        int rowY = y + LABEL + 1;
        List<Component> tip = null;

        // Rows show compact numbers and the shared Fishing tooltip shows them in full.
        boolean fishedHovered = PvKit.statRow(graphics, ROD, "Items fished", PvKit.compact(data.itemsFished), 0xFFE6EAF0,
                textX, rowY, width2, mouseX, mouseY);
        rowY += 11;

        boolean treasuresHovered = PvKit.statRow(graphics, new ItemStack(Items.CHEST), "Treasures", PvKit.compact(data.treasures),
                0xFFE6EAF0, textX, rowY, width2, mouseX, mouseY);
        rowY += 11;

        boolean largeHovered = PvKit.statRow(graphics, new ItemStack(Items.ENDER_CHEST), "Large treasures", PvKit.compact(data.largeTreasures),
                0xFFE6EAF0, textX, rowY, width2, mouseX, mouseY);
        rowY += 11;

        // The sea creature kill count when the API sends one, the dolphin milestone otherwise.
        boolean counted = data.seaCreatureKills >= 0;
        // A negative seaCreatureKills means no kill count was sent, so the row swaps both its
        // label and its value to the dolphin milestone.
        boolean seaHovered = PvKit.statRow(graphics, new ItemStack(Items.PRISMARINE_SHARD),
                counted ? "Sea creatures" : "Dolphin milestone",
                PvKit.compact(counted ? data.seaCreatureKills : data.seaCreatures), 0xFFE6EAF0, textX, rowY, width2, mouseX, mouseY);
        rowY += 11;

        // Any of the four fishing rows opens the same tooltip, which always lists both the kill
        // count and the milestone.
        if (fishedHovered | treasuresHovered | largeHovered | seaHovered) {
            tip = List.of(title("Fishing"), pair("Items Fished: ", PvKit.full(data.itemsFished), ChatFormatting.YELLOW),
                    pair("Treasures Fished: ", PvKit.full(data.treasures), ChatFormatting.YELLOW),
                    pair("Large Treasures: ", PvKit.full(data.largeTreasures), ChatFormatting.YELLOW),
                    pair("Sea Creatures Killed: ", counted ? PvKit.full(data.seaCreatureKills) : "not sent", ChatFormatting.YELLOW),
                    pair("Dolphin milestone: ", PvKit.full(data.seaCreatures), ChatFormatting.YELLOW),
                    Component.literal("More on the Fishing tab").withStyle(ChatFormatting.DARK_GRAY));
        }

        // The ores row sits in the fifth slot of this card and has its own tooltip.
        if (PvKit.statRow(graphics, new ItemStack(Items.IRON_ORE), "Ores mined", PvKit.compact(data.oresMined),
                0xFFE6EAF0, textX, rowY, width2, mouseX, mouseY)) {
            tip = List.of(title("Ores Mined"), pair("", PvKit.full(data.oresMined),
                    ChatFormatting.YELLOW), Component.literal("The pets' ores mined milestone").withStyle(ChatFormatting.DARK_GRAY));
        }
        return tip;
    }

    /**
     * Each essence is an icon on a tile with its amount, two to a row. The names are left out when
     * any of them would not fit beside its amount.
     */
    private @Nullable List<Component> essences(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                               int x, int y, int width, int height) {
        PvKit.card(graphics, x, y, width, height);
        PvKit.label(graphics, "Essences", x + 5, y + 4, true);
        // The header shows the total to the right of the title, or a dash when there is no essence
        // map at all.
        PvKit.textRight(graphics, data.essences == null ? "–" : PvKit.compact(data.totalEssence),
                x + width - 5, y + 4, 0xFFFFC857);

        int textX = x + 5;
        int width2 = width - 10;
        int rowY = y + LABEL + 1;

        // The placeholder row is passed off-screen mouse coordinates, so it never reports a hover
        // and the card returns no tooltip.
        if (data.essences == null) {
            PvKit.statRow(graphics, new ItemStack(Items.NETHER_STAR), "No essence on this profile", "", 0xFFA3ACB9,
                    textX, rowY, width2, Integer.MIN_VALUE, Integer.MIN_VALUE);
            return null;
        }

        // Two to a row, so the card stays short.
        List<Component> tip = null;
        // Each tile gets half of the inner width less an 8 px gutter: 139 px inside gives 65 px
        // tiles, the second one starting 73 px in.
        int half = (width2 - 8) / 2;
        boolean fits = true;
        // A first pass checks every essence before drawing, so names are either shown on all tiles
        // or on none and the grid stays even.
        for (var essence : data.essences.entrySet()) {
            // A tile needs 14 px, the name, 4 px and the amount; if any essence needs more than
            // half, every name is hidden.
            int full = 14 + PvKit.font().width(MiscText.titleCase(essence.getKey())) + 4
                    + PvKit.font().width(PvKit.compact(essence.getValue()));
            if (full > half) {
                fits = false;
            }
        }
        // Entries are laid out left to right, then down: index 3 lands in row 1, right column.
        int index = 0;
        for (var essence : data.essences.entrySet()) {
            int row = index / 2;
            int ex = textX + (index % 2) * (half + 8);
            int ey = rowY + row * 11;
            String name = MiscText.titleCase(essence.getKey());

            // A darker rounded square goes under each icon, starting one pixel left of and two
            // above the row position.
            SkyMeUi.roundedFill(graphics, ex - 1, ey - 2, 12, 12, 0xFF4A5466);

            // An amount of zero is drawn in the muted grey so empty essences recede.
            if (PvKit.statRow(graphics, MiscIcons.essence(essence.getKey()), fits ? name : "",
                    PvKit.compact(essence.getValue()), essence.getValue() > 0 ? 0xFFE6EAF0 : 0xFFA3ACB9, ex, ey,
                    half, mouseX, mouseY)) {
                tip = List.of(Component.literal(name + " Essence").withStyle(ChatFormatting.LIGHT_PURPLE),
                        pair("Amount: ", PvKit.full(essence.getValue()), ChatFormatting.WHITE),
                        Component.literal("Perks: the Essence Shops sub-tab").withStyle(ChatFormatting.DARK_GRAY));
            }
            index++;
        }

        // The summary of all essences appears only when no tile is hovered and the pointer is over
        // the title band.
        if (tip == null && PvKit.hovered(mouseX, mouseY, x, y, width, LABEL)) {
            List<Component> lines = new ArrayList<>();
            lines.add(title("Essences"));
            for (var essence : data.essences.entrySet()) {
                lines.add(pair(MiscText.titleCase(essence.getKey()) + ": ", PvKit.full(essence.getValue()), ChatFormatting.LIGHT_PURPLE));
            }
            lines.add(pair("Total: ", PvKit.full(data.totalEssence), ChatFormatting.GOLD));
            tip = lines;
        }
        return tip;
    }

    private @Nullable List<Component> mobs(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                           int x, int y, int width, int height, boolean kills) {
        // The kills and deaths lists are read as given; both the card and the tooltip take entries
        // from the front in the lists' own order.
        List<MiscStatsData.Mob> entries = kills ? data.kills : data.deaths;
        long total = kills ? data.totalKills : data.totalDeaths;

        PvKit.card(graphics, x, y, width, height);
        PvKit.label(graphics, kills ? "Kills" : "Deaths", x + 5, y + 4, true);
        // The total sits right-aligned in the title band, in red for deaths.
        PvKit.textRight(graphics, PvKit.compact(total) + " total", x + width - 5, y + 4, kills ? 0xFFE6EAF0 : 0xFFFF7A7A);

        int textX = x + 5;
        int width2 = width - 10;
        int rowY = y + LABEL + 1;

        // The icon for mobs that have none of their own.
        ItemStack fallback = kills ? PvIcons.STONE_SWORD : new ItemStack(Items.SKELETON_SKULL);
        // Unlike the other cards, this tooltip opens for the whole card, not only for a row, so it
        // also appears over an empty list.
        boolean over = PvKit.hovered(mouseX, mouseY, x, y, width, height);

        // The message takes the first row's place; nothing else is drawn for an empty list.
        if (entries.isEmpty()) {
            graphics.text(PvKit.font(), PvKit.fit(kills ? "No kills in the API" : "No deaths in the API", width2), textX, rowY, 0xFFA3ACB9, false);
        }

        // At most MOB_ROWS entries are drawn, matching the height card(MOB_ROWS) reserved for this
        // card.
        for (int i = 0; i < Math.min(MOB_ROWS, entries.size()); i++) {
            MiscStatsData.Mob mob = entries.get(i);
            PvKit.statRow(graphics, mob.icon().isEmpty() ? fallback : mob.icon(), mob.name(),
                    PvKit.full(mob.count()), 0xFFE6EAF0, textX, rowY, width2, mouseX, mouseY);
            rowY += 11;
        }

        if (!over) {
            return null;
        }
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(Component.literal(kills ? "Kills" : "Deaths")
                .withStyle(kills ? ChatFormatting.RED : ChatFormatting.DARK_RED));
        tooltip.add(pair("Total: ", PvKit.full(total), ChatFormatting.WHITE));
        // The tooltip goes further than the card, up to 15 entries; with 20 entries it lists 15
        // and then "... and 5 more".
        for (int i = 0; i < Math.min(15, entries.size()); i++) {
            tooltip.add(pair(entries.get(i).name() + ": ", PvKit.full(entries.get(i).count()), ChatFormatting.YELLOW));
        }
        if (entries.size() > 15) {
            tooltip.add(Component.literal("... and " + (entries.size() - 15) + " more (all of them: the Bestiary tab)")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return tooltip;
    }

    /**
     * Negative amounts mean unknown and show the caller's fallback text; zero is a real amount and
     * is formatted like any other.
     */
    private static String coins(double value, String missing) {
        return value >= 0 ? PvKit.compact(value) : missing;
    }

    /**
     * Tooltip headings are plain white text.
     */
    private static Component title(String text) {
        return Component.literal(text).withStyle(ChatFormatting.WHITE);
    }

    /**
     * Delegates to MiscText.pair, so all cards use the same label and value styling.
     */
    private static Component pair(String label, String value, ChatFormatting color) {
        return MiscText.pair(label, value, color);
    }

    /**
     * Returns whatever the scroll reports for the wheel event.
     */
    boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return scroll.wheel(mouseX, mouseY, amount);
    }

    /**
     * Key handling is left to the scroll as well and returns its answer.
     */
    boolean keyPressed(int key) {
        return scroll.key(key);
    }

    /** A one-line summary of the tab, or null when the profile has nothing to show. */
    @Nullable String summary() {
        // hasAnything gates the whole summary, whatever the individual fields hold.
        if (!data.hasAnything) {
            return null;
        }
        // The skill part becomes "Skills API off" when skills are hidden; the slayer and fairy
        // soul parts are always present, and the soul maximum is added only when known.
        return (data.skillsOff ? "Skills API off"
                : "Skill avg " + String.format(Locale.US, "%.1f", data.skillAverage))
                + " · Slayer avg " + String.format(Locale.US, "%.2f", data.slayerAverage)
                + " · " + data.fairySouls + (data.maxFairySouls() > 0 ? "/" + data.maxFairySouls() : "") + " fairy souls";
    }

    /** The texts the cards show, one line per group, for tests. */
    List<String> textsForTesting() {
        // The lines mirror what the cards draw, so tests can check values without rendering.
        List<String> texts = new ArrayList<>();
        texts.add("Purse " + coins(data.purse, "–") + " · Co-op bank " + coins(data.coopBank, "API off")
                + " · Personal bank " + coins(data.personalBank, "None"));
        texts.add("Cookie Buff " + (data.cookie ? "Active" : "Inactive"));
        // Unlike the card, exchanges and unspent souls are written as raw numbers, so negatives
        // appear as they are instead of a dash.
        texts.add("Fairy souls " + data.fairySouls + (data.maxFairySouls() > 0 ? "/" + data.maxFairySouls() : "")
                + " · exchanges " + data.fairyExchanges + " · unspent " + data.fairyUnspent);
        texts.add(data.skillsOff ? "Skill average API off"
                : "Skill average " + String.format(Locale.US, "%.1f", data.skillAverage)
                + " · true " + String.format(Locale.US, "%.2f", data.trueSkillAverage));
        texts.add("Slayer average " + String.format(Locale.US, "%.2f", data.slayerAverage)
                + " · " + PvKit.full(data.slayerXp) + " XP");
        texts.add("Items fished " + PvKit.full(data.itemsFished) + " · ores mined " + PvKit.full(data.oresMined));
        texts.add("Essences " + (data.essences == null ? "–" : PvKit.full(data.totalEssence)));
        // "top" names the first entry of each list and is left out when the list is empty.
        texts.add("Kills " + PvKit.full(data.totalKills)
                + (data.kills.isEmpty() ? "" : " · top " + data.kills.getFirst().name()));
        texts.add("Deaths " + PvKit.full(data.totalDeaths)
                + (data.deaths.isEmpty() ? "" : " · top " + data.deaths.getFirst().name()));
        return texts;
    }
}
