/*
 * Builds the Fishing page of the profile viewer from one FishingData snapshot and a FishingGear
 * read, then draws whichever of five sub-tabs the PvSubTabs strip has selected. Each pass, render
 * draws the strip and hands the remaining area to a sea creature, trophy fish, trophy frog or gear
 * view, or to the overview, which stacks its own cards inside a FishingScroll. Mouse and key input
 * follows the same selected index, so the entry order given to PvSubTabs in the constructor fixes
 * the indices 0–4 used by render, mouseClicked, mouseScrolled, keyPressed and missingData. Each
 * overview card draws itself and returns a tooltip only while hovered, and the overview shows the
 * first one it gets.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.fishing;

import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvHost;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvModernPage;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSubTabs;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The Fishing page: a sub-tab strip over the overview (skill, items fished, sea creatures, trophy fishing, Essence perks and
 * Fish Family) plus the sea creatures, trophy fish, trophy frogs and gear sub-tabs.
 */
public class FishingTab implements PvModernPage {
    /**
     * Fixed height of the skill card. The overview adds it in when it works out the total scroll
     * height.
     */
    private static final int SKILL_HEIGHT = 30;
    /**
     * Vertical gap between stacked cards, and horizontal gap between the two columns in the wide
     * layout.
     */
    private static final int GAP = 3;
    /**
     * Height reserved for a card's heading; the first stat row starts one pixel below it.
     */
    private static final int LABEL = 14;
    /** Side of a fish-family icon cell, in pixels. */
    private static final int FAMILY_ICON = 14;
    /**
     * Indexed by dolphin rarity, both for the owned-pet colour and for each step of the milestone
     * ladder, so it needs at least as many entries as FishingData.DOLPHIN_KILLS.
     */
    private static final ChatFormatting[] RARITY_FORMATS = {
            ChatFormatting.WHITE, ChatFormatting.GREEN, ChatFormatting.BLUE, ChatFormatting.DARK_PURPLE, ChatFormatting.GOLD};
    /**
     * Indexed directly by data.trophyRank, so the rank must lie between 0 and 4. Entries 1–4 pair
     * with tier index rank - 1.
     */
    private static final String[] RANKS = {"None", "Novice", "Adept", "Expert", "Master"};

    /**
     * The known Fish Family ids. The constructor adds any extra ids found on the profile to the
     * end of this list.
     */
    private static final List<String> FISH_FAMILY = List.of(
            "BAT_THE_FISH", "BERRY_THE_FISH", "CANDY_THE_FISH", "CENTURY_THE_FISH", "CLUCK_THE_FISH",
            "DIAMOND_THE_FISH", "DUST_THE_FISH", "EON_THE_FISH", "EXPERIMENT_THE_FISH", "FISH_THE_FISH",
            "FOSSIL_THE_FISH", "GABAGOOL_THE_FISH", "GIFT_THE_FISH", "GOLDOR_THE_FISH", "GORF_THE_FISH",
            "MAXOR_THE_FISH", "MOB_THE_FISH", "MYTH_THE_FISH", "NOPE_THE_FISH", "PARTY_THE_FISH",
            "PRICELESS_THE_FISH", "RABBIT_THE_FISH", "RIBBIT_THE_FISH", "ROCK_THE_FISH", "SHRIMP_THE_FISH",
            "SKELETON_THE_FISH", "SNOWFLAKE_THE_FISH", "STEW_THE_FISH", "STORM_THE_FISH", "SWAMP_THE_FISH",
            "TREE_THE_FISH", "WORM_THE_FISH", "ZOOP_THE_FISH");

    private final FishingData data;
    /**
     * The ids shown in the Fish Family grid: the fixed list first, then the profile's unknown ids
     * in the order the profile gives them. Nothing changes it after the constructor.
     */
    private final List<String> family;
    /**
     * The sub-tab strip. Its selected() index chooses the view for drawing, clicks, scrolling,
     * keys and the missing-data message.
     */
    private final PvSubTabs subTabs;
    private final SeaCreatureView seaCreatures;
    private final TrophyView trophyFish;
    private final TrophyView trophyFrogs;
    private final GearView gear;

    /**
     * Scroll state for the overview only. The other sub-tab views scroll themselves.
     */
    private final FishingScroll scroll = new FishingScroll(16);

    /**
     * Reads every fishing stat once here. Each render and tooltip after that uses the same
     * FishingData, so the page does not change while it is open.
     */
    public FishingTab(PvContext p) {
        data = new FishingData(p.hypixelProfile(), p.playerProfile());
        // Starts from the fixed family list and adds each profile id only if it is not already
        // there. If a profile lists one id the fixed list lacks, the grid grows from 33 to 34
        // icons and that icon counts as found.
        List<String> fam = new ArrayList<>(FISH_FAMILY);
        for (String id : data.fishFamily) {
            if (!fam.contains(id)) fam.add(id);
        }
        family = List.copyOf(fam);
        seaCreatures = new SeaCreatureView(data);
        trophyFish = new TrophyView(data, false);
        trophyFrogs = new TrophyView(data, true);
        FishingGear g;
        // A failed gear read is logged and replaced with an empty FishingGear, so the other
        // sub-tabs still build and the Gear tab shows its empty-inventory hint.
        try {
            g = new FishingGear(p.playerProfile());
        } catch (Exception e) {
            ProfileViewerScreen.LOGGER.warn("[SkyMe Profile Viewer] Couldn't read the fishing gear", e);
            g = new FishingGear(null);
        }
        gear = new GearView(g);
        // The third argument of each entry is empty when the view has data, and otherwise holds
        // the reason the tab is empty. Entry order defines indices 0–4 used by every switch below.
        subTabs = new PvSubTabs("fishing", List.of(
                new PvSubTabs.Entry("Overview", ROD, data.hasAnything() ? "" : "No fishing data on this profile"),
                new PvSubTabs.Entry("Sea Creatures", new ItemStack(Items.PRISMARINE_SHARD),
                        seaCreatures.hasData() ? "" : "No sea creature data on this profile"),
                new PvSubTabs.Entry("Trophy Fish", new ItemStack(Items.TROPICAL_FISH),
                        trophyFish.hasData() ? "" : trophyFish.missing()),
                new PvSubTabs.Entry("Trophy Frogs", new ItemStack(Items.LILY_PAD),
                        trophyFrogs.hasData() ? "" : trophyFrogs.missing()),
                new PvSubTabs.Entry("Gear", new ItemStack(Items.CHAINMAIL_HELMET),
                        g.hasInventory ? "" : "Inventory API off")));
    }

    @Override
    public void attach(PvHost host) {
        // Only the gear view needs the host, so it is the only one attached.
        gear.attach(host);
    }

    /**
     * Static, so it is set before any constructor runs even though it is declared after one. The
     * sub-tab strip, the skill card and the Total row all share this single stack.
     */
    private static final ItemStack ROD = new ItemStack(Items.FISHING_ROD);

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float a, int x, int y, int w, int h) {
        // The strip is drawn along the left edge. Content starts 26 pixels to the right (22 for
        // the strip plus 4 of spacing), and its width shrinks by the same amount.
        subTabs.render(g, x, y, h, mx, my);
        int cx = x + 22 + 4;
        int cw = w - 22 - 4;
        switch (subTabs.selected()) {
            case 1 -> seaCreatures.render(g, mx, my, cx, y, cw, h);
            case 2 -> {
                if (trophyFish.hasData()) trophyFish.render(g, mx, my, cx, y, cw, h);
                else notice(g, trophyFish.missing(), cx, y, cw, h);
            }
            case 3 -> {
                if (trophyFrogs.hasData()) trophyFrogs.render(g, mx, my, cx, y, cw, h);
                else notice(g, trophyFrogs.missing(), cx, y, cw, h);
            }
            case 4 -> gear.render(g, mx, my, cx, y, cw, h);
            // Index 0 and any unexpected index fall back to the overview, or to a notice card when
            // the profile has no fishing data at all.
            default -> {
                if (data.hasAnything()) overview(g, mx, my, cx, y, cw, h);
                else notice(g, "No fishing data – the player's API settings may be off", cx, y, cw, h);
            }
        }
    }

    /** A wrapped message card, centred. */
    static void notice(GuiGraphicsExtractor g, String message, int x, int y, int w, int h) {
        PvKit.card(g, x, y, w, h);
        Font font = PvKit.font();
        List<FormattedCharSequence> lines = font.split(Component.literal(message), Math.max(40, w - 16));
        int ly = y + (h - lines.size() * 10) / 2;
        for (FormattedCharSequence line : lines) {
            g.text(font, line, x + (w - font.width(line)) / 2, ly, -6050631, false);
            ly += 10;
        }
    }

    /**
     * Card heights are fixed, so the total height is known before drawing. Wide layouts put two
     * cards per row, and each row takes the taller card's height. At w = 300 the family card is 46
     * tall, giving 30+3+94+3+50+3+46 = 229.
     */
    private void overview(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        boolean wide = w >= 250;
        int itemsHeight = 94; // label + seven stat rows
        int seaHeight = 67;   // kills, dolphin milestone, dolphin rarity + the festival row with its bar
        int trophyHeight = 50; // last catch + trophy rank + caught
        int perkHeight = 50; // one row per perk
        // Measured 5 pixels narrower than the card, the width left when the scrollbar takes its
        // strip.
        int byFishHeight = fishFamilyHeight(w - 5);
        int content = wide
                ? SKILL_HEIGHT + GAP
                + Math.max(itemsHeight, seaHeight) + GAP
                + Math.max(trophyHeight, perkHeight) + GAP
                + byFishHeight
                : SKILL_HEIGHT + GAP
                + itemsHeight + GAP + seaHeight + GAP
                + trophyHeight + GAP + perkHeight + GAP
                + byFishHeight;
        // update returns the current scroll offset for this content height. Every card is then
        // laid out from the shifted top.
        int scrolledY = y - scroll.update(x, y, w, h, content);
        int areaW = w - (scroll.scrollable() ? 5 : 0);
        boolean inside = scroll.inView(mx, my);
        // Outside the scroll view, the pointer is replaced by a far-off point. Hover tests in the
        // cards then miss, and parts scrolled out of sight cannot raise tooltips.
        int tx = inside ? mx : Integer.MIN_VALUE;
        int ty = inside ? my : Integer.MIN_VALUE;

        List<Component> tip;
        // Keeps the first tooltip any card returns. Later cards are still drawn, but their
        // tooltips are ignored.
        List<Component> held = null;

        // Clips every card to the visible area, so cards scrolled partly out of view are cut off
        // at its edges.
        g.enableScissor(x, y, x + w, y + h);
        int top = scrolledY;
        tip = skill(g, tx, ty, x, top, areaW);
        if (held == null) held = tip;
        top += SKILL_HEIGHT + GAP;
        if (wide) {
            // Integer halving. The right column gets areaW - col - GAP, so an odd pixel goes to
            // the right: areaW 296 gives 146 on the left and 147 on the right.
            int col = (areaW - GAP) / 2;
            // Both cards in a row share the row height, so their bottoms line up.
            int leftHeight = Math.max(itemsHeight, seaHeight);
            int rightHeight = Math.max(trophyHeight, perkHeight);

            tip = itemsFished(g, tx, ty, x, top, col, leftHeight);
            if (held == null) held = tip;
            tip = seaCreatures(g, tx, ty, x + col + GAP, top, areaW - col - GAP, leftHeight);
            if (held == null) held = tip;
            top += leftHeight + GAP;

            tip = trophy(g, tx, ty, x, top, col, rightHeight);
            if (held == null) held = tip;
            tip = perks(g, tx, ty, x + col + GAP, top, areaW - col - GAP, rightHeight);
            if (held == null) held = tip;
            top += rightHeight + GAP;
        } else {
            tip = itemsFished(g, tx, ty, x, top, areaW, itemsHeight);
            if (held == null) held = tip;
            top += itemsHeight + GAP;

            tip = seaCreatures(g, tx, ty, x, top, areaW, seaHeight);
            if (held == null) held = tip;
            top += seaHeight + GAP;

            tip = trophy(g, tx, ty, x, top, areaW, trophyHeight);
            if (held == null) held = tip;
            top += trophyHeight + GAP;

            tip = perks(g, tx, ty, x, top, areaW, perkHeight);
            if (held == null) held = tip;
            top += perkHeight + GAP;
        }
        tip = fishFamily(g, tx, ty, x, top, areaW);
        if (held == null) held = tip;
        // Clipping ends before the scrollbar and tooltip are drawn, so neither is cut to the card
        // area. The tooltip uses the real pointer position, not the masked one.
        g.disableScissor();

        scroll.drawBar(g);
        if (held != null) {
            PvKit.tooltip(g, held, mx, my);
        }
    }

    /**
     * Returns null unless the pointer is over the card. Otherwise it returns the tooltip lines,
     * which differ for missing skill data, an unmaxed level and a maxed level.
     */
    private @Nullable List<Component> skill(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w) {
        Font font = PvKit.font();
        PvKit.card(g, x, y, w, SKILL_HEIGHT);
        PvKit.iconWell(g, ROD, x + 4, y + 5, 16);

        int tx = x + 28;
        int right = x + w - 5;
        String level = data.hasSkill ? "Fishing " + data.level : "Fishing –";
        PvKit.text(g, level, tx, y + 5, data.maxed ? -14249 : -1643792);
        String xp = data.hasSkill ? PvKit.compact(data.fishingXp) + " XP" : "Skills API off";
        PvKit.textRight(g, xp, right, y + 5, -6050631);

        String sub = !data.hasSkill ? ""
                : data.maxed ? "Maxed"
                : PvKit.compact(data.xpInLevel) + " / " + PvKit.compact(data.xpForNext)
                + " to " + (data.level + 1);
        // The progress text sits 6 pixels after the level text. Its room ends 6 pixels before the
        // right-aligned XP text, and fit trims it to that space so the two never overlap.
        int subX = tx + font.width(level) + 6;
        int space = right - font.width(xp) - 6 - subX;
        g.text(font, PvKit.fit(sub, space), subX, y + 5, -6050631, false);

        // The bar's fill is 0 when there is no skill data, so an empty profile shows an empty bar.
        PvKit.bar(g, tx, y + 19, right - tx, 5, data.hasSkill ? data.fill : 0.0, data.maxed);

        if (!PvKit.hovered(mx, my, x, y, w, SKILL_HEIGHT)) return null;
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(level).withStyle(data.maxed ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        if (!data.hasSkill) {
            tip.add(Component.literal("No skill data – the player's Skills API is probably off").withStyle(ChatFormatting.GRAY));
            return tip;
        }
        tip.add(TrophyView.pair("Total XP ", PvKit.full(data.fishingXp)));
        if (!data.maxed) {
            tip.add(TrophyView.pair("To level " + (data.level + 1) + " ",
                    PvKit.compact(data.xpInLevel) + " / " + PvKit.compact(data.xpForNext)
                    + " (" + PvKit.percent(data.fill) + ")"));
            // Clamped at 0, so the remaining XP never shows a negative figure.
            tip.add(TrophyView.pair("To max (50) ", PvKit.compact(Math.max(0L, data.xpForMax - data.fishingXp)) + " left"));
        } else {
            tip.add(Component.literal("Max level (50)").withStyle(ChatFormatting.LIGHT_PURPLE));
            // Shown only when total XP is above the XP needed for level 50. The extra amount is
            // shown in full.
            if (data.fishingXp > data.xpForMax) {
                tip.add(TrophyView.pair("Past max ", PvKit.full(data.fishingXp - data.xpForMax) + " XP"));
            }
        }
        return tip;
    }

    /** The catch counters, one stat row each. */
    private @Nullable List<Component> itemsFished(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        PvKit.card(g, x, y, w, h);
        PvKit.label(g, "Items fished", x + 5, y + 4, true);

        int sx = x + 5;
        int sw = w - 10;
        int row = y + LABEL + 1;

        // Each row is label, count, icon, hint. The count is cast back with (Long), so every count
        // put here must be a long; an int field would box to Integer and the cast would throw.
        Object[][] rows = {
                {"Total", data.total, ROD, "Every catch, sea creatures included"},
                {"Normal", data.normal, new ItemStack(Items.COD), "Plain catches (fish, junk)"},
                {"Treasure", data.treasure, new ItemStack(Items.CHEST), "Treasure catches"},
                {"Large treasure", data.largeTreasure, new ItemStack(Items.ENDER_CHEST), "Good / great treasure catches"},
                {"Outstanding", data.outstanding, new ItemStack(Items.NETHER_STAR), "Outstanding catches"},
                {"Trophy fish", data.trophyFishFished, TrophyCatalog.icon("GOLDEN_FISH", 0, false), "Trophy fish fished (Crimson Isle)"},
                {"Trophy frogs", data.trophyFrogFished, TrophyCatalog.icon("COMMON_FROG", 0, true), "Trophy frogs fished (Lotus Atoll)"},
        };

        List<Component> tip = null;
        for (Object[] r : rows) {
            // A negative count means Hypixel did not send the stat, and is shown as a dash. Zero
            // shows as 0, in the same muted colour as a missing count.
            long count = (Long) r[1];
            String value = count >= 0 ? PvKit.full(count) : "–";
            int valueColor = count > 0 ? -1643792 : -6050631;
            // statRow draws the row and reports whether it is hovered. The hovered row's tooltip
            // replaces the one before it.
            if (PvKit.statRow(g, (ItemStack) r[2], (String) r[0], value, valueColor, sx, row, sw, mx, my)) {
                tip = List.of(
                        Component.literal((String) r[0]).withStyle(ChatFormatting.WHITE),
                        TrophyView.pair("Caught ", count >= 0 ? PvKit.full(count) : "– (Hypixel didn't send it)"),
                        Component.literal((String) r[3]).withStyle(ChatFormatting.DARK_GRAY));
            }
            row += 11;
        }
        // When the stats are missing and the pointer is on the card but not on a row, the card
        // still explains why it is blank.
        if (!data.hasItemsFished && PvKit.hovered(mx, my, x, y, w, h) && tip == null) {
            tip = List.of(Component.literal("No items fished stats on this profile")
                    .withStyle(ChatFormatting.GRAY));
        }
        return tip;
    }

    /**
     * Three stat rows and a shark row with a thin bar under it. Any hovered row replaces the
     * tooltip built so far.
     */
    private @Nullable List<Component> seaCreatures(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        PvKit.card(g, x, y, w, h);
        PvKit.label(g, "Sea creatures", x + 5, y + 4, true);

        int sx = x + 5;
        int sw = w - 10;
        int row = y + LABEL + 1;
        List<Component> tip = null;

        if (PvKit.statRow(g, new ItemStack(Items.IRON_SWORD), "Kills",
                value(data.seaCreatureKills), -1643792, sx, row, sw, mx, my)) {
            tip = List.of(Component.literal("Sea creature kills").withStyle(ChatFormatting.WHITE),
                    TrophyView.pair("Kills ", value(data.seaCreatureKills)),
                    Component.literal("Hypixel's sea creature kills stat").withStyle(ChatFormatting.DARK_GRAY));
        }
        row += 11;

        // The dolphin pet's own milestone - counted separately from the kills stat above, so the two
        // can disagree.
        ItemStack dolphin = TrophyCatalog.repoItem("DOLPHIN;4", new ItemStack(Items.DOLPHIN_SPAWN_EGG));
        if (PvKit.statRow(g, dolphin, "Milestone", value(data.dolphinMilestone), -1643792, sx, row, sw, mx, my)) {
            tip = dolphinTooltip();
        }
        row += 11;

        // A negative rarity means no dolphin tier is reached. The row then says None if the
        // milestone is known and a dash if it is missing.
        int rarity = data.dolphinRarity();
        String owned = rarity >= 0 ? FishingData.DOLPHIN_RARITIES[rarity]
                : data.dolphinMilestone >= 0 ? "None" : "–";
        int ownedColor = rarity >= 0 ? TrophyView.textColor(RARITY_FORMATS[rarity]) : -6050631;
        if (PvKit.statRow(g, dolphin, "Dolphin pet", owned, ownedColor, sx, row, sw, mx, my)) {
            tip = dolphinTooltip();
        }
        row += 11;

        // Fishing Festival sharks, shown against the 5,000 cap with a progress bar under the row.
        long shark = data.festivalSharks;
        // The figure shown is capped at 5000, so 6200 sharks reads as 5000 over 5000. The tooltip
        // still shows the full count.
        String sharkValue = shark >= 0 ? PvKit.full(Math.min(shark, 5000L)) + "/" + PvKit.full(5000.0) : "–";
        // Colour steps: 5000 or more, 2500 or more, any above 0, and none or missing.
        int sharkColor = shark >= 5000L ? SkyMeUi.GOOD
                : shark >= 2500L ? -14249
                : shark > 0 ? SkyMeUi.BAD : -6050631;
        boolean sharkHover = PvKit.statRow(g, TrophyCatalog.repoItem("GREAT_WHITE_SHARK_TOOTH", new ItemStack(Items.PRISMARINE_SHARD)),
                "Sharks", sharkValue, sharkColor, sx, row, sw, mx, my);
        // A 3-pixel bar just below the row, indented 13 pixels past the icon. For example, 1250
        // sharks gives a fill of 0.25. Zero or a missing count gives an empty bar.
        PvKit.bar(g, sx + 13, row + 11, sw - 13, 3,
                shark <= 0 ? 0.0 : shark / 5000.0, shark >= 5000L);
        // The bar strip counts as part of the row for hovering, so the tooltip also shows while
        // the pointer is on the bar.
        if (sharkHover || PvKit.hovered(mx, my, sx, row + 11, sw, 4)) {
            tip = new ArrayList<>();
            tip.add(Component.literal("Fishing Festival sharks").withStyle(ChatFormatting.AQUA));
            tip.add(TrophyView.pair("Sharks killed ", shark >= 0 ? PvKit.full(shark) : "–"));
            // Progress is listed only while the count is known and under the cap.
            if (shark >= 0 && shark < 5000L) {
                tip.add(TrophyView.pair("Progress ", PvKit.percent(shark / 5000.0)));
            }
            tip.add(Component.literal("+1 SkyBlock XP per 50 sharks (up to 5,000)").withStyle(ChatFormatting.DARK_GRAY));
        }
        return tip;
    }

    /** The dolphin milestone ladder. */
    private List<Component> dolphinTooltip() {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal("Dolphin pet milestone").withStyle(ChatFormatting.AQUA));
        tip.add(TrophyView.pair("Sea creatures killed ", value(data.dolphinMilestone)));
        tip.add(Component.empty());
        for (int i = 0; i < FishingData.DOLPHIN_KILLS.length; i++) {
            // A negative (missing) milestone reaches only thresholds at or below that negative
            // value.
            boolean reached = data.dolphinMilestone >= FishingData.DOLPHIN_KILLS[i];
            tip.add(Component.literal(FishingData.DOLPHIN_RARITIES[i] + " Dolphin")
                    .withStyle(reached ? RARITY_FORMATS[i] : ChatFormatting.DARK_GRAY)
                    .append(Component.literal(" · " + PvKit.full(FishingData.DOLPHIN_KILLS[i]) + (reached ? " ✔" : ""))
                            .withStyle(reached ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY)));
        }
        tip.add(Component.empty());
        tip.add(Component.literal("Hypixel counts this apart from the").withStyle(ChatFormatting.DARK_GRAY));
        tip.add(Component.literal("kills stat, so the two differ").withStyle(ChatFormatting.DARK_GRAY));
        return tip;
    }

    /**
     * The last caught trophy fish, the Trophy Hunter rank and the catch total. Each is a stat row
     * whose tooltip replaces any earlier one when hovered.
     */
    private @Nullable List<Component> trophy(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        PvKit.card(g, x, y, w, h);
        PvKit.label(g, "Trophy fishing", x + 5, y + 4, true);

        int sx = x + 5;
        int sw = w - 10;
        int row = y + LABEL + 1;
        List<Component> tip = null;

        // Last catch: the fish id and tier parsed from the last caught trophy fish.
        Map.Entry<String, Integer> last = TrophyCatalog.parseLastCaught(data.lastCaught);
        // parseLastCaught can return null, and def can return null for an id it does not know. In
        // both cases the row shows Never or a dash, depending on whether the profile has trophy
        // data.
        TrophyCatalog.Def lastDef = last == null ? null : TrophyCatalog.def(last.getKey(), false);
        ItemStack lastIcon = last == null ? new ItemStack(Items.DYE.gray())
                : TrophyCatalog.icon(last.getKey(), Math.max(0, last.getValue()), false);
        String lastValue = lastDef == null ? (data.hasTrophy ? "Never" : "–") : lastDef.name();
        int lastColor = lastDef == null ? -6050631 : TrophyView.textColor(lastDef.color());
        if (PvKit.statRow(g, lastIcon, "Last catch", lastValue, lastColor, sx, row, sw, mx, my)) {
            tip = new ArrayList<>();
            tip.add(Component.literal("Last trophy catch").withStyle(ChatFormatting.WHITE));
            if (lastDef == null) {
                tip.add(Component.literal(data.hasTrophy ? "Never caught a trophy fish" : "No trophy fish data")
                        .withStyle(ChatFormatting.RED));
            } else {
                tip.add(Component.literal(lastDef.name()).withStyle(lastDef.color())
                        .append(last.getValue() >= 0
                                ? Component.literal(" " + TrophyCatalog.TIER_NAMES[last.getValue()]).withStyle(TrophyCatalog.TIER_FORMATS[last.getValue()])
                                : Component.empty()));
                tip.addAll(lastDef.hint());
            }
        }
        row += 11;

        // Trophy Hunter rank, shown with the matching tier's hunter helmet.
        int rank = data.trophyRank;
        // Rank n uses the hunter helmet of tier n - 1, so rank 2 uses TROPHY_TIERS[1]. Rank 0
        // falls back to a plain leather helmet.
        ItemStack rankIcon = rank > 0 ? TrophyCatalog.repoItem(FishingGear.TROPHY_TIERS[rank - 1] + "_HUNTER_HELMET",
                new ItemStack(Items.LEATHER_HELMET)) : new ItemStack(Items.LEATHER_HELMET);
        int rankColor = rank > 0 ? TrophyView.textColor(TrophyCatalog.TIER_FORMATS[rank - 1]) : -6050631;
        // A dark well behind the rank icon.
        SkyMeUi.roundedFill(g, sx - 1, row - 2, 12, 12, -11905946);
        if (PvKit.statRow(g, rankIcon, "Trophy rank", data.hasTrophy ? RANKS[rank] : "–", rankColor, sx, row, sw, mx, my)) {
            tip = new ArrayList<>();
            tip.add(Component.literal("Trophy Hunter rank").withStyle(ChatFormatting.WHITE));
            // Ticks each rank below the player's rank. A rank of 2 ticks Novice and Adept and
            // crosses out Expert and Master.
            for (int t = 0; t < 4; t++) {
                boolean got = rank > t;
                tip.add(Component.literal(RANKS[t + 1] + " (" + TrophyCatalog.TIER_NAMES[t] + ")")
                        .withStyle(got ? TrophyCatalog.TIER_FORMATS[t] : ChatFormatting.DARK_GRAY)
                        .append(Component.literal(got ? " ✔" : " ✖").withStyle(got ? ChatFormatting.GREEN : ChatFormatting.RED)));
            }
            tip.add(Component.literal("Odger's rewards claimed").withStyle(ChatFormatting.DARK_GRAY));
        }
        row += 11;

        if (PvKit.statRow(g, new ItemStack(Items.TROPICAL_FISH), "Caught",
                value(data.trophyTotal), -1643792, sx, row, sw, mx, my)) {
            tip = new ArrayList<>();
            tip.add(Component.literal("Trophy fish caught").withStyle(ChatFormatting.WHITE));
            tip.add(TrophyView.pair("Total ", value(data.trophyTotal)));
            // The catch total of each tier, summed over every fish.
            for (int t = 3; t >= 0; t--) {
                String tier = TrophyCatalog.TIERS[t].toLowerCase(Locale.ROOT);
                long sum = data.trophyCounts.entrySet().stream().filter(e -> e.getKey().endsWith("_" + tier))
                        .mapToLong(Map.Entry::getValue).sum();
                tip.add(Component.literal(TrophyCatalog.TIER_NAMES[t] + ": ").withStyle(TrophyCatalog.TIER_FORMATS[t])
                        .append(Component.literal(PvKit.full(sum)).withStyle(ChatFormatting.WHITE)));
            }
            tip.add(Component.literal("Every fish and tier: the Trophy Fish sub-tab").withStyle(ChatFormatting.DARK_GRAY));
        }
        return tip;
    }

    /**
     * Stranded profiles get a one-line note and no tooltip. Other profiles get one row per perk,
     * coloured maxed, started or zero.
     */
    private @Nullable List<Component> perks(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w, int h) {
        PvKit.card(g, x, y, w, h);
        PvKit.label(g, "Essence perks", x + 5, y + 4, true);

        int sx = x + 5;
        int sw = w - 10;
        int row = y + LABEL + 1;

        // Stranded profiles have no essence shops.
        if (data.stranded) {
            g.text(PvKit.font(),
                    PvKit.fit("No essence shops on Stranded", sw), sx, row, -6050631, false);
            return null;
        }

        // Indexed by perk position, so FishingData.PERKS may not have more than these three
        // entries. PERKS, perkLevels and PERK_MAX are read as parallel arrays over the same index.
        ItemStack[] icons = {
                TrophyCatalog.repoItem("ESSENCE_ICE", new ItemStack(Items.PACKED_ICE)),
                TrophyCatalog.repoItem("ESSENCE_GOLD", new ItemStack(Items.GOLD_NUGGET)),
                TrophyCatalog.repoItem("ESSENCE_DIAMOND", new ItemStack(Items.DIAMOND)),
        };

        List<Component> tip = null;
        for (int i = 0; i < FishingData.PERKS.length; i++) {
            int level = data.perkLevels[i];
            int cap = FishingData.PERK_MAX[i];
            // Level over cap, such as 3/5. Without perk data the row shows a dash in the muted
            // colour, not a 0/cap that would look like real data.
            String value = data.hasPerks ? level + "/" + cap : "–";
            int levelColor = level >= cap ? SkyMeUi.GOOD : level > 0 ? -1643792 : SkyMeUi.BAD;
            int valueColor = data.hasPerks ? levelColor : -6050631;
            if (PvKit.statRow(g, icons[i], FishingData.PERKS[i][1], value, valueColor, sx, row, sw, mx, my)) {
                tip = List.of(
                        Component.literal(FishingData.PERKS[i][1]).withStyle(ChatFormatting.GREEN),
                        TrophyView.pair("Level ", value),
                        Component.literal(FishingData.PERKS[i][2] + " Essence shop perk").withStyle(ChatFormatting.DARK_GRAY));
            }
            row += 11;
        }
        return tip;
    }

    /** The card's height once its icons have wrapped inside {@code width}. */
    private int fishFamilyHeight(int width) {
        int perRow = Math.max(1, (width - 10) / FAMILY_ICON);
        return LABEL + ((family.size() + perRow - 1) / perRow) * FAMILY_ICON + 4;
    }

    /** Coral's Fish Family: one icon per fish, dimmed until found. */
    private @Nullable List<Component> fishFamily(GuiGraphicsExtractor g, int mx, int my, int x, int y, int w) {
        int perRow = Math.max(1, (w - 10) / FAMILY_ICON);
        PvKit.card(g, x, y, w, fishFamilyHeight(w));
        PvKit.label(g, "Fish Family (Coral)", x + 5, y + 4, true);
        // Every id the profile lists is already in family, so this counts each distinct id the
        // player has found.
        long found = family.stream().filter(data.fishFamily::contains).count();
        PvKit.textRight(g, data.hasForaging ? found + " / " + family.size() : "–",
                x + w - 5, y + 4, found >= family.size() ? SkyMeUi.GOOD : -14249);

        List<Component> tip = null;
        for (int i = 0; i < family.size(); i++) {
            String id = family.get(i);
            // Icon i goes in column i % perRow and row i / perRow. With 20 per row, icon 25 sits
            // in column 5 of row 1, 70 pixels across and 14 down.
            int cx = x + 5 + i % perRow * FAMILY_ICON;
            int cy = y + LABEL + i / perRow * FAMILY_ICON;
            boolean got = data.fishFamily.contains(id);

            PvKit.icon(g, TrophyCatalog.repoItem(id, new ItemStack(Items.COOKED_COD)), cx + 1, cy + 1, 12);
            if (!got) {
                // Dim the ones not found yet.
                g.fill(cx + 1, cy + 1, cx + 13, cy + 13, 0x99181C23);
            }
            // Only the icon under the pointer builds a tooltip. All icons are still drawn first.
            if (!PvKit.hovered(mx, my, cx, cy, FAMILY_ICON, FAMILY_ICON)) continue;
            tip = List.of(
                    Component.literal(familyName(id)).withStyle(got ? ChatFormatting.RED : ChatFormatting.GRAY),
                    Component.literal(got ? "Found ✔" : "Not found yet").withStyle(got ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY),
                    Component.literal("Given to the Coral on Galatea").withStyle(ChatFormatting.DARK_GRAY));
        }

        // The heading's own tooltip when no icon is hovered.
        if (tip == null && PvKit.hovered(mx, my, x, y, w, LABEL)) {
            tip = List.of(
                    Component.literal("Fish Family").withStyle(ChatFormatting.RED),
                    TrophyView.pair("Found ", found + " / " + family.size()),
                    Component.literal(data.hasForaging ? "From the player's Galatea data"
                            : "No Galatea data on this profile").withStyle(ChatFormatting.DARK_GRAY));
        }
        return tip;
    }

    /**
     * Two ids get fixed names. Every other id goes through titleCase with " The " lowercased, so a
     * title such as "Bat The Fish" becomes "Bat the Fish".
     */
    static String familyName(String id) {
        return switch (id) {
            case "GORF_THE_FISH" -> "Frog the Fish";
            case "SNOWFLAKE_THE_FISH" -> "Flake the Fish";
            default -> TrophyCatalog.titleCase(id).replace(" The ", " the ");
        };
    }

    /**
     * Negative values mean the stat was missing and show as a dash. Zero and above are shown in
     * full.
     */
    private static String value(long v) {
        return v >= 0 ? PvKit.full(v) : "–";
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        // The sub-tab strip takes clicks first. Only the Gear view, and only while it is selected,
        // takes clicks after that.
        if (subTabs.mouseClicked(x, y)) return true;
        return subTabs.selected() == 4 && gear.mouseClicked(x, y);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double delta) {
        // Scrolling goes to the selected view. The overview uses this page's own scroll state.
        return switch (subTabs.selected()) {
            case 1 -> seaCreatures.mouseScrolled(x, y, delta);
            case 2 -> trophyFish.mouseScrolled(x, y, delta);
            case 3 -> trophyFrogs.mouseScrolled(x, y, delta);
            case 4 -> gear.mouseScrolled(x, y, delta);
            default -> scroll.wheel(x, y, delta);
        };
    }

    @Override
    public boolean keyPressed(int key, boolean repeat, boolean modifiers) {
        // The sub-tab strip takes keys first, including repeats. With modifiers held, nothing is
        // passed on to the views.
        if (subTabs.keyPressed(key, repeat)) return true;
        if (modifiers) return false;
        return switch (subTabs.selected()) {
            case 1 -> seaCreatures.keyPressed(key);
            case 2 -> trophyFish.keyPressed(key);
            case 3 -> trophyFrogs.keyPressed(key);
            case 4 -> gear.keyPressed(key);
            default -> scroll.key(key);
        };
    }

    @Override
    public @Nullable String summary() {
        // Null when the profile has no fishing data at all. Otherwise it adds the trophy and kill
        // counts only when known: level 32 with 0 trophy fish and missing kills gives "Fishing 32
        // · 0 trophy fish".
        if (!data.hasAnything()) return null;
        StringBuilder s = new StringBuilder("Fishing ").append(data.hasSkill ? String.valueOf(data.level) : "–");
        if (data.trophyTotal >= 0) s.append(" · ").append(PvKit.full(data.trophyTotal)).append(" trophy fish");
        if (data.seaCreatureKills >= 0) s.append(" · ").append(PvKit.full(data.seaCreatureKills)).append(" sea creature kills");
        return s.toString();
    }

    @Override
    public @Nullable String missingData() {
        // Uses the same index mapping as render, so each tab's message matches the empty state it
        // shows.
        return switch (subTabs.selected()) {
            case 1 -> seaCreatures.hasData() ? null : "No sea creature data on this profile";
            case 2 -> trophyFish.hasData() ? null : trophyFish.missing();
            case 3 -> trophyFrogs.hasData() ? null : trophyFrogs.missing();
            case 4 -> gear.hasInventory() ? null : "No inventory data – the player's Inventory API is off";
            default -> data.hasAnything() ? null : "No fishing data – the player's API settings may be off";
        };
    }

    /** The page's texts, for tests. */
    public List<String> textsForTesting() {
        List<String> texts = new ArrayList<>();
        texts.add("Fishing " + (data.hasSkill ? data.level : "–"));
        texts.add("Items fished " + value(data.total) + " · treasure " + value(data.treasure)
                + " · large treasure " + value(data.largeTreasure));
        texts.add("Sea creature kills " + value(data.seaCreatureKills)
                + " · Dolphin milestone " + value(data.dolphinMilestone)
                + " · Dolphin " + (data.dolphinRarity() >= 0 ? FishingData.DOLPHIN_RARITIES[data.dolphinRarity()] : "None"));
        texts.add("Festival sharks " + (data.festivalSharks >= 0 ? PvKit.full(Math.min(data.festivalSharks, 5000L)) : "–")
                + "/" + PvKit.full(5000.0));
        // Indexes RANKS directly by trophyRank, under the same 0–4 rule the drawn card relies on.
        texts.add("Trophy rank " + RANKS[data.trophyRank] + " · last "
                + (data.lastCaught == null ? "none" : data.lastCaught));
        texts.add("Fish Family " + family.stream().filter(data.fishFamily::contains).count() + " / " + family.size());
        texts.addAll(seaCreatures.textsForTesting());
        texts.addAll(trophyFish.textsForTesting());
        texts.addAll(trophyFrogs.textsForTesting());
        texts.addAll(gear.textsForTesting());
        return texts;
    }
}
