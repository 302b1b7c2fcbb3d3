/*
 * Renders the garden plots tab of the profile viewer and reports how tall it drew. draw lays out,
 * top to bottom, the plot map beside or above the composter status card, then the composter
 * upgrade rows, the greenhouse card and the mutation grid. Each drawing helper returns or advances
 * the y where the next one starts; with no island, only a notice and the mutations are drawn.
 * Composter maxing costs go through coins and remainingTip, which price item counts against the
 * bazaar. The mutation filter chosen by click persists across frames, and click hit-tests the
 * button box that the latest draw recorded.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** Plots with their locked state, the composter as a status card with its five upgrades, the greenhouse,
 *  and mutation discovery, which is read from the member. */
final class PlotsView extends GardenTab.View {
    /**
     * Labels for the mutation filter, indexed by filter; index 1 to 3 match the cases of the
     * switch in drawMutations and 0 shows everything, and click cycles through them in this order.
     */
    private static final String[] FILTERS = {"All", "Analyzed", "Discovered, not analyzed", "Undiscovered"};
    /**
     * Side of one plot square in pixels; squares are placed 19 apart, so a one-pixel gap separates
     * neighbours.
     */
    private static final int PLOT = 18;
    /**
     * Icons for the composter upgrade rows, indexed by the same row index as
     * GardenIsland.COMPOSTER_NAMES and composterUpgrades.
     */
    private static final ItemStack[] COMPOSTER_ICONS = {
            new ItemStack(Items.CLOCK), new ItemStack(Items.GOLDEN_HOE), new ItemStack(Items.COAL_BLOCK),
            new ItemStack(Items.COMPOSTER), new ItemStack(Items.GOLD_INGOT)
    };

    /**
     * Index into FILTERS, kept between frames and changed only by click.
     */
    private int filter;
    /**
     * filterX, filterY and filterW hold the filter button box from the latest drawMutations so
     * that click can test against it; filterW stays 0 until one has run, so click before the first
     * draw does nothing.
     */
    private int filterX;
    private int filterY;
    private int filterW;
    /**
     * Cached barn skin stack and the island it was built for, compared by reference, so the
     * repository lookup in barnSkin runs once per island rather than every frame.
     */
    private @Nullable ItemStack barn;
    private @Nullable GardenIsland barnFor;

    PlotsView(GardenTab.State state) {
        super(state);
    }

    /**
     * Returns the total height used, y - top, so the caller can size scrolling. The composter card
     * goes to the right of the plots only when at least 150 pixels remain after the 104-pixel plot
     * card and a 3-pixel gap, that is when w is 257 or more: at w = 300 it sits at x + 107 with
     * width 193, while at w = 200 it goes below the plots at y + 127 with the full width.
     */
    @Override
    int draw(GuiGraphicsExtractor g, int x, int top, int w, int clipTop, int clipBottom, int mx, int my, GardenUi.Tip tip) {
        GardenIsland island = state.island;
        // Cleared before drawing; drawMutations always runs below and sets it again.
        filterW = 0;
        int y = top;
        if (island == null) {
            GardenUi.notice(g, String.valueOf(state.islandStatus()), x, y, w, 40);
            y += 46;
        } else {
            int plotsW = 104;
            boolean columns = w - plotsW - 3 >= 150;
            int moduleH = 124;
            drawPlots(g, island, x, y, plotsW, moduleH, mx, my, tip);
            int ux = columns ? x + plotsW + 3 : x;
            int uy = columns ? y : y + moduleH + 3;
            drawComposter(g, island, ux, uy, columns ? w - plotsW - 3 : w, moduleH, mx, my, tip);
            // Both layouts place the upgrades 6 pixels under the composter card, so in the stacked
            // layout they follow the composter rather than the plots.
            y = drawUpgrades(g, island, x, uy + moduleH + 6, w, mx, my, tip) + 6;
            y = drawGreenhouse(g, island, x, y, w, mx, my, tip) + 6;
        }
        y = drawMutations(g, x, y, w, clipTop, clipBottom, mx, my, tip);
        return y - top;
    }

    // The plot map of the island: which of the 24 plots are unlocked, with the barn in the middle.
    private void drawPlots(GuiGraphicsExtractor g, GardenIsland island, int x, int y, int w, int h, int mx, int my, GardenUi.Tip tip) {
        Font font = PvKit.font();
        PvKit.card(g, x, y, w, h);
        PvKit.label(g, "Plots", x + 5, y + 4, true);
        // The count turns gold once all 24 plots are unlocked, otherwise grey.
        String count = island.unlockedPlots.size() + "/24";
        g.text(font, count, x + w - 5 - font.width(count), y + 4,
                island.unlockedPlots.size() >= 24 ? 0xFFFFC857 : 0xFFA3ACB9, false);

        int gx = x + 5;
        int gy = y + 15;
        // The barn sits in the centre of the grid.
        int barnX = gx + 38;
        int barnY = gy + 38;
        SkyMeUi.roundedFill(g, barnX, barnY, PLOT, PLOT, 0xFF3A2E22);
        // Rebuild only when the island object changed or nothing is cached yet.
        if (barnFor != island || barn == null) {
            barn = barnSkin(island.barnSkin);
            barnFor = island;
        }
        PvKit.icon(g, barn, barnX + 1, barnY + 1, 16);
        tip.set(PvKit.hovered(mx, my, barnX, barnY, PLOT, PLOT),
                GardenUi.lines("§6Barn", "§7Skin: §f" + barn.getHoverName().getString()));

        // Each plot gets its own tooltip; tip.set receives the hovered flag, so only the square
        // under the mouse contributes its lines.
        for (GardenIsland.Plot plot : GardenIsland.PLOTS) {
            int px = gx + plot.x() * 19;
            int py = gy + plot.y() * 19;
            boolean open = island.unlockedPlots.contains(plot.id());
            boolean hovered = PvKit.hovered(mx, my, px, py, PLOT, PLOT);
            SkyMeUi.roundedFill(g, px, py, PLOT, PLOT, open ? 0xFF2F6B3C : 0xFF20252D);
            if (hovered) {
                g.outline(px, py, PLOT, PLOT, -1);
            }
            String number = String.valueOf(plot.number());
            g.text(font, number, px + (PLOT - font.width(number)) / 2 + 1, py + 5,
                    open ? 0xFFE6FFE9 : 0xFF6B7380, open);
            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal("Plot " + plot.number()).withStyle(ChatFormatting.YELLOW));
            lines.add(Component.literal("§8" + GardenStatic.title(plot.tier()) + " plot"));
            if (open) {
                lines.add(Component.literal("§aUnlocked §8(+3☘ Farming Fortune)"));
            } else {
                // nextPlotCost returns 0 when no cost applies, a negative number for an Enchanted
                // Compost price and a positive one for plain Compost; the sign chooses the wording
                // and Math.abs gives the amount, so -4 reads as 4 Enchanted Compost.
                int cost = island.nextPlotCost(plot.tier());
                lines.add(Component.literal("§cLocked"));
                if (cost != 0) {
                    lines.add(Component.literal("§7Next " + plot.tier() + " plot costs §a"
                            + Math.abs(cost) + (cost < 0 ? " Enchanted Compost" : " Compost")));
                }
                lines.add(Component.literal("§8The price goes by how many plots of the tier you own"));
            }
            tip.set(hovered, lines);
        }

        // the next plot cost of the first tier that has one
        String next = "All plots";
        // Tiers are checked in this fixed order and the loop stops at the first nonzero cost; if
        // every tier returns 0 the line keeps saying All plots.
        for (String tier : List.of("beginner", "intermediate", "advanced", "expert")) {
            int cost = island.nextPlotCost(tier);
            if (cost != 0) {
                next = "Next: " + Math.abs(cost) + (cost < 0 ? " Ench. Compost" : " Compost");
                break;
            }
        }
        // gy + 95 is five 19-pixel cells below the grid top, just under the last row; the text is
        // clipped to the card's inner width.
        g.text(font, PvKit.fit(next, w - 10), x + 5, gy + 95 + 2, 0xFFA3ACB9, false);
    }

    // the repository's item id and name for the skin, else a <SKIN>_BARN_SKIN id and a title-cased name
    private static ItemStack barnSkin(@Nullable String skin) {
        // With no skin recorded the barn falls back to oak planks and keeps that item's own name.
        if (skin == null) {
            return new ItemStack(Items.OAK_PLANKS);
        }
        JsonObject repo = GardenStatic.repoGarden();
        String id = PvJson.getString(repo, "barn." + skin + ".item");
        // The fallback id is the skin upper-cased with _BARN_SKIN appended, so a skin key "x" asks
        // for X_BARN_SKIN; the copy lets the custom name be set without touching the stack
        // GardenStatic.item handed back.
        ItemStack stack = GardenStatic.item(id != null ? id : skin.toUpperCase(Locale.ROOT) + "_BARN_SKIN", Items.OAK_PLANKS).copy();
        String name = PvJson.getString(repo, "barn." + skin + ".name");
        // The repository name has each § plus the following character removed, so colour codes do
        // not reach the tooltip; without a name the skin key is title-cased.
        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(name != null ? name.replaceAll("§.", "") : GardenStatic.title(skin)));
        return stack;
    }

    private void drawComposter(GuiGraphicsExtractor g, GardenIsland island, int x, int y, int w, int h, int mx, int my, GardenUi.Tip tip) {
        Font font = PvKit.font();
        PvKit.card(g, x, y, w, h);
        PvKit.label(g, "Composter", x + 5, y + 4, true);
        // Without a composter the card shows only a note and none of the stat rows.
        if (!island.hasComposter) {
            g.text(font, "Not unlocked", x + 5, y + 18, 0xFFA3ACB9, false);
            return;
        }
        int rowX = x + 5;
        int rowY = y + 16;
        int rowW = w - 10;
        // Each statRow draws its row and returns whether the mouse is over it, which tip.set uses
        // to pick that row's tooltip; rows are 11 pixels apart.
        tip.set(PvKit.statRow(g, new ItemStack(Items.MOSS_BLOCK), "Organic matter", GardenUi.full(island.organicMatter),
                        0xFFE6EAF0, rowX, rowY, rowW, mx, my),
                GardenUi.lines("§aOrganic Matter", "§7Stored: §f" + GardenUi.full(island.organicMatter), "§8Crops put into the composter"));
        rowY += 11;
        tip.set(PvKit.statRow(g, GardenStatic.item("BIOFUEL", Items.COAL), "Fuel", GardenUi.full(island.fuel),
                        0xFFE6EAF0, rowX, rowY, rowW, mx, my),
                GardenUi.lines("§2Fuel", "§7Stored: §f" + GardenUi.full(island.fuel)));
        rowY += 11;
        tip.set(PvKit.statRow(g, GardenStatic.item("COMPOST", Items.BONE_MEAL), "Compost ready", GardenUi.full(island.compostItems),
                        0xFFE6EAF0, rowX, rowY, rowW, mx, my),
                GardenUi.lines("§aCompost", "§7Waiting to be collected: §f" + GardenUi.full(island.compostItems),
                        "§7Compost units in progress: §f" + GardenUi.number(island.compostUnits)));
        rowY += 11;
        tip.set(PvKit.statRow(g, new ItemStack(Items.CLOCK), "Last saved", GardenUi.ago(island.lastSave),
                        0xFFA3ACB9, rowX, rowY, rowW, mx, my),
                GardenUi.lines("§7When Hypixel last saved the composter", "§8The amounts are from that moment"));
        rowY += 11;
        // Levels of all upgrades are summed; with five upgrades capped at 25 the maximum is 125,
        // which turns the value gold.
        int[] upgrades = island.composterUpgrades;
        int total = 0;
        for (int upgrade : upgrades) {
            total += upgrade;
        }
        tip.set(PvKit.statRow(g, new ItemStack(Items.ANVIL), "Upgrades", total + "/125",
                        total >= 125 ? 0xFFFFC857 : 0xFFE6EAF0, rowX, rowY, rowW, mx, my),
                GardenUi.lines("§aComposter upgrades", "§7Levels bought: §f" + total + "§7/" + 25 * 5,
                        "§8Each of the 5 upgrades goes to 25"));
        rowY += 11;
        // the coin cost of maxing every composter upgrade
        String max = coins(island.composterTotal);
        // Once every level is bought the row reads Maxed instead of the coin estimate.
        tip.set(PvKit.statRow(g, new ItemStack(Items.GOLD_NUGGET), "To max", total >= 125 ? "Maxed" : max,
                        0xFFFFC857, rowX, rowY, rowW, mx, my),
                remainingTip("All composter upgrades", island.composterTotal));
    }

    private int drawUpgrades(GuiGraphicsExtractor g, GardenIsland island, int x, int y, int w, int mx, int my, GardenUi.Tip tip) {
        Font font = PvKit.font();
        // The room given to the header note is the width minus the upper-case section title and 8
        // pixels of spacing.
        GardenUi.section(g, "Composter upgrades", upgradesNote(island, w - font.width("COMPOSTER UPGRADES") - 8), x, y + 2, w);
        y += 13;
        int rowH = 16;
        // One 16-pixel row per composter key plus 4 pixels of padding; five keys make an 84-pixel
        // card.
        int moduleH = GardenIsland.COMPOSTER_KEYS.length * rowH + 4;
        PvKit.card(g, x, y, w, moduleH);
        int innerY = y + 3;
        int rightEdge = x + w - 5;
        for (int i = 0; i < GardenIsland.COMPOSTER_KEYS.length; i++) {
            int level = island.composterUpgrades[i];
            boolean maxed = level >= 25;
            boolean hovered = PvKit.hovered(mx, my, x + 2, innerY - 1, w - 4, rowH);
            PvKit.icon(g, COMPOSTER_ICONS[i], x + 5, innerY, 10);
            PvKit.text(g, GardenIsland.COMPOSTER_NAMES[i], x + 18, innerY + 1, 0xFFE6EAF0);
            String lvl = level + "/25";
            PvKit.textRight(g, lvl, rightEdge, innerY + 1, maxed ? 0xFFFFC857 : 0xFFE6EAF0);
            // the current effect in short form, between the name and the level
            String effect = island.composterValue[i] == null ? "" : shortEffect(i, island.composterAmount[i]);
            // The effect text gets the space between the name and the level label, with 6 pixels
            // on each side, and is cut to fit it.
            int effectRight = rightEdge - font.width(lvl) - 6;
            int effectLeft = x + 18 + font.width(GardenIsland.COMPOSTER_NAMES[i]) + 6;
            g.text(font, PvKit.fit(effect, effectRight - effectLeft), effectLeft, innerY + 1, 0xFFA3ACB9, false);
            // The progress bar fills level / 25, so level 10 fills 40 percent, and is drawn as
            // maxed at 25.
            PvKit.bar(g, x + 18, innerY + 11, w - 23, 2, level / 25.0, maxed);

            List<Component> lines = new ArrayList<>();
            lines.add(Component.literal(GardenIsland.COMPOSTER_NAMES[i]).withStyle(ChatFormatting.GREEN));
            lines.add(Component.literal("§7Level §f" + level + "§7/25 · " + PvKit.percent(level / 25.0)));
            if (island.composterValue[i] != null) {
                lines.add(Component.literal(island.composterValue[i]));
            }
            // the next level's costs, then what is left to max
            if (!maxed && !island.composterNext.get(i).isEmpty()) {
                lines.add(Component.literal("§7Next level:"));
                for (String cost : island.composterNext.get(i)) {
                    lines.add(Component.literal("  " + cost));
                }
            }
            lines.addAll(remainingTip("To max", island.composterRemaining[i]));
            tip.set(hovered, lines);
            innerY += rowH;
        }
        return y + moduleH;
    }

    private int drawGreenhouse(GuiGraphicsExtractor g, GardenIsland island, int x, int y, int w, int mx, int my, GardenUi.Tip tip) {
        // a wide card splits the rows into two columns
        GardenUi.section(g, "Greenhouse", island.hasGreenhouse
                ? island.greenhouseSlots + 12 + "/100 spaces" : "not unlocked", x, y + 2, w);
        y += 13;
        // At a width of 250 or more the five rows fill three rows over two columns, giving a card
        // of 3 * 11 + 6 = 39 pixels instead of 61.
        boolean columns = w >= 250;
        int rows = columns ? 3 : 5;
        int moduleH = rows * 11 + 6;
        PvKit.card(g, x, y, w, moduleH);
        // Two columns share the inner width minus an 8-pixel gap; at w = 300 each is (300 - 18) /
        // 2 = 141 pixels.
        int columnW = columns ? (w - 10 - 8) / 2 : w - 10;
        // rows1, stack and help are parallel arrays indexed by the same row number.
        String[][] rows1 = {
                {"Spaces", island.hasGreenhouse ? island.greenhouseSlots + 12 + "/100" : "–"},
                {"Yield upgrade", String.valueOf(island.greenhouseYield)},
                {"Plot limit upgrade", String.valueOf(island.greenhousePlotLimit)},
                {"Growth speed upgrade", String.valueOf(island.greenhouseGrowth)},
                {"Last growth stage", GardenUi.ago(island.lastGrowthStage)}
        };
        ItemStack[] stack = {
                GardenStatic.item("GREENHOUSE_BLUEPRINT", Items.GLASS), new ItemStack(Items.WHEAT),
                new ItemStack(Items.OAK_FENCE), new ItemStack(Items.SUGAR), new ItemStack(Items.CLOCK)
        };
        // tooltip lines for each row
        String[][] help = {
                {"§aGreenhouse spaces", "§7Unlocked: §f" + (island.greenhouseSlots + 12) + "§7/100",
                        "§812 free + " + island.greenhouseSlots + " bought"},
                {"§aGreenhouse Yield", "§7Upgrade level: §f" + island.greenhouseYield},
                {"§aGreenhouse Plot Limit", "§7Upgrade level: §f" + island.greenhousePlotLimit},
                {"§aGreenhouse Growth Speed", "§7Upgrade level: §f" + island.greenhouseGrowth},
                {"§aLast growth stage", "§7When the greenhouse crops last grew a stage", "§8" + GardenUi.ago(island.lastGrowthStage)}
        };
        for (int i = 0; i < rows1.length; i++) {
            // In two columns, items 0 to 2 fill the left column and items 3 and 4 the right, since
            // i / 3 picks the column and i % 3 the row.
            int col = columns ? i / rows : 0;
            int row = columns ? i % rows : i;
            tip.set(PvKit.statRow(g, stack[i], rows1[i][0], rows1[i][1], 0xFFE6EAF0,
                    x + 5 + col * (columnW + 8), y + 4 + row * 11, columnW, mx, my), GardenUi.lines(help[i]));
        }
        return y + moduleH;
    }

    // short text for the current effect of one composter upgrade
    private static String shortEffect(int column, long value) {
        // column indexes GardenIsland.COMPOSTER_KEYS; for example a speed value of 20 gives "+20%
        // speed" and a cost_reduction value of 5 gives "-5% cost", while an unlisted key shows the
        // bare number.
        return switch (GardenIsland.COMPOSTER_KEYS[column]) {
            case "speed" -> "+" + value + "% speed";
            case "multi_drop" -> value + "% extra";
            case "fuel_cap", "organic_matter_cap" -> "cap " + GardenUi.compact(value);
            case "cost_reduction" -> "-" + value + "% cost";
            default -> String.valueOf(value);
        };
    }

    // the header note fits whatever width it has: the full maxing cost, then the cost without the
    // "Max:" prefix, then the copper cost alone
    private static String upgradesNote(GardenIsland island, int room) {
        GardenIsland.Remaining total = island.composterTotal;
        // Until the repository-derived costs are known, no candidate can be built.
        if (!total.known()) {
            return "costs loading";
        }
        Font font = PvKit.font();
        String copper = GardenUi.compact(total.copper()) + " copper";
        String coins = coins(total);
        // When no item could be priced, the coin part is replaced by the word items.
        String money = coins.equals("prices loading") ? "items" : coins;
        // Candidates run from longest to shortest and the first that fits the room wins; if none
        // fits, the copper cost alone is returned even if it overflows.
        for (String candidate : List.of("Max: " + copper + " + " + money, copper + " + " + money, "Max: " + copper, copper)) {
            if (font.width(candidate) <= room) {
                return candidate;
            }
        }
        return copper;
    }

    // the item cost priced against the bazaar, in coins, for the row and the tooltip
    private static String coins(GardenIsland.Remaining remaining) {
        // The cost lists come with the repository, so nothing can be priced before they are known.
        if (!remaining.known()) {
            return "loading";
        }
        double total = 0;
        int unpriced = 0;
        // Crops and rare items are priced alike: each count is multiplied by its bazaar price, so
        // 1000 of an item at 2.5 coins adds 2500; items with no price are only counted.
        for (Map<String, Long> bucket : List.of(remaining.crops(), remaining.rare())) {
            for (Map.Entry<String, Long> entry : bucket.entrySet()) {
                OptionalDouble price = PriceService.getItemPrice(entry.getKey(), true, false);
                if (price.isPresent()) {
                    total += price.getAsDouble() * entry.getValue();
                } else {
                    unpriced++;
                }
            }
        }
        // A zero total with unpriced items means the prices have not arrived, so no number is
        // shown; any unpriced item adds an asterisk to a shown total, which remainingTip explains.
        if (total <= 0 && unpriced > 0) {
            return "prices loading";
        }
        return "≈" + GardenUi.compact(total) + " coins" + (unpriced > 0 ? "*" : "");
    }

    // tooltip lines for what is still needed: copper, crops, rare items and their coin value
    private static List<Component> remainingTip(String title, GardenIsland.Remaining remaining) {
        List<Component> lines = new ArrayList<>();
        if (!remaining.known()) {
            lines.add(Component.literal("§8Costs come with the NEU item repository,"));
            lines.add(Component.literal("§8which is still loading"));
            return lines;
        }
        // Nothing is left when copper is at most zero and both item maps are empty; the title is
        // then shown as maxed and no coin line follows.
        if (remaining.copper() <= 0 && remaining.crops().isEmpty() && remaining.rare().isEmpty()) {
            lines.add(Component.literal("§d" + title + ": maxed"));
            return lines;
        }
        lines.add(Component.literal("§7" + title + ":"));
        lines.add(Component.literal("  §c" + GardenUi.full(remaining.copper()) + " Copper"));
        for (Map.Entry<String, Long> entry : remaining.crops().entrySet()) {
            lines.add(Component.literal("  §f" + GardenUi.full(entry.getValue()) + "x " + GardenStatic.title(entry.getKey())));
        }
        for (Map.Entry<String, Long> entry : remaining.rare().entrySet()) {
            lines.add(Component.literal("  §9" + GardenUi.full(entry.getValue()) + "x " + GardenStatic.title(entry.getKey())));
        }
        // The asterisk from coins is how this tooltip knows to add its note about unpriced items.
        String coins = coins(remaining);
        lines.add(Component.literal("§6" + coins + " §8(bazaar buy prices)"));
        if (coins.endsWith("*")) {
            lines.add(Component.literal("§8* some items have no price yet"));
        }
        return lines;
    }

    private int drawMutations(GuiGraphicsExtractor g, int x, int y, int w,
                              int clipTop, int clipBottom, int mx, int my, GardenUi.Tip tip) {
        Font font = PvKit.font();
        GardenMember member = state.member;
        int analyzed = 0;
        int discovered = 0;
        // Each mutation row carries the id at index 0, the display name at index 1 and the rarity
        // at index 2; counts only include ids present in GardenStatic.MUTATIONS.
        for (String[] mutation : GardenStatic.MUTATIONS) {
            if (member.analyzed.contains(mutation[0])) {
                analyzed++;
            }
            if (member.discovered.contains(mutation[0])) {
                discovered++;
            }
        }
        GardenUi.section(g, "Mutations", member.mutationsKnown
                ? analyzed + " analyzed · " + discovered + " discovered / " + GardenStatic.MUTATIONS.length
                : "none found yet", x, y + 2, w);
        y += 13;
        // The button box is recorded here on every draw so that click tests the position it was
        // last drawn at.
        String button = "Filter: " + FILTERS[filter];
        filterX = x;
        filterY = y;
        filterW = GardenUi.pillWidth(button);
        boolean buttonHovered = PvKit.hovered(mx, my, x, y, filterW, 12);
        GardenUi.pill(g, button, x, y, buttonHovered);
        tip.set(buttonHovered, GardenUi.lines("§eClick to change the filter", "§aGreen: analyzed", "§eYellow: discovered, not analyzed",
                "§8Dark: undiscovered"));
        y += 16;

        // Visible mutations are grouped by rarity; the linked map keeps each group in the order
        // its first mutation appears in GardenStatic.MUTATIONS.
        Map<String, List<String[]>> shown = new LinkedHashMap<>();
        for (String[] mutation : GardenStatic.MUTATIONS) {
            boolean isAnalyzed = member.analyzed.contains(mutation[0]);
            boolean isDiscovered = member.discovered.contains(mutation[0]);
            boolean visible = switch (filter) {
                case 1 -> isAnalyzed;
                case 2 -> isDiscovered && !isAnalyzed;
                case 3 -> !isDiscovered;
                default -> true;
            };
            if (visible) {
                shown.computeIfAbsent(mutation[2], key -> new ArrayList<>()).add(mutation);
            }
        }
        // With no match the section ends after a 26-pixel notice, and the returned y still covers
        // it.
        if (shown.isEmpty()) {
            GardenUi.notice(g, "No mutation matches this filter", x, y, w, 26);
            return y + 26;
        }
        final int pitch = 21;
        // Icons sit 21 pixels apart and at least one fits per row; at w = 300 that is (300 - 6) /
        // 21 = 14 per row, so 30 mutations need 3 rows.
        int perRow = Math.max(1, (w - 6) / pitch);
        for (Map.Entry<String, List<String[]>> group : shown.entrySet()) {
            g.text(font, GardenStatic.title(group.getKey()), x, y + 2, GardenStatic.rarityColor(group.getKey()), true);
            y += 12;
            // Rounds up, so a partial last row still gets its own 21 pixels of card height.
            int rows = (group.getValue().size() + perRow - 1) / perRow;
            int cardH = rows * pitch + 5;
            PvKit.card(g, x, y, w, cardH);
            for (int i = 0; i < group.getValue().size(); i++) {
                String[] mutation = group.getValue().get(i);
                int cx = x + 3 + i % perRow * pitch;
                int cy = y + 3 + i / perRow * pitch;
                // Icons fully outside the visible clip band are skipped, but y still grows by the
                // whole card height, so the total height does not depend on scrolling.
                if (cy > clipBottom || cy + pitch < clipTop) {
                    continue;
                }
                boolean isAnalyzed = member.analyzed.contains(mutation[0]);
                boolean isDiscovered = member.discovered.contains(mutation[0]);
                boolean hovered = PvKit.hovered(mx, my, cx, cy, 20, 20);
                // Undiscovered mutations show a grey dye and are dimmed, so their real item is not
                // shown.
                ItemStack icon = isDiscovered ? GardenStatic.item(mutation[0], Items.SHORT_GRASS)
                        : new ItemStack(Items.DYE.gray());
                PvKit.iconWell(g, icon, cx, cy, 16);
                // green: analyzed, yellow: only discovered, dark: undiscovered
                int ring = hovered ? -1 : isAnalyzed ? 0xFF5BE38A : isDiscovered ? 0xFFFFC857 : 0xFF3A414D;
                g.outline(cx, cy, 20, 20, ring);
                if (!isDiscovered) {
                    GardenUi.dim(g, cx + 2, cy + 2, 16);
                }
                List<Component> lines = new ArrayList<>();
                // The rarity colour has its alpha byte masked off before it is given to the text
                // component.
                lines.add(Component.literal(mutation[1]).withColor(GardenStatic.rarityColor(mutation[2]) & 0xFFFFFF));
                lines.add(Component.literal(GardenStatic.title(mutation[2]) + " mutation").withStyle(ChatFormatting.DARK_GRAY));
                lines.add(Component.literal("§7Discovered: " + (isDiscovered ? "§aYes" : "§cNo")));
                lines.add(Component.literal("§7Analyzed: " + (isAnalyzed ? "§aYes" : "§cNo")));
                tip.set(hovered, lines);
            }
            y += cardH + 5;
        }
        return y;
    }

    @Override
    boolean click(double mx, double my) {
        // filterW is zero until a draw has placed the button, so clicks before that fall through;
        // each hit moves the filter on by one and wraps from the last label back to All.
        if (filterW > 0 && mx >= filterX && mx < filterX + filterW && my >= filterY && my < filterY + 12) {
            filter = (filter + 1) % FILTERS.length;
            return true;
        }
        return false;
    }

    @Override
    List<String> texts() {
        // Plain-text summary of the tab, using the same counts as the drawing code; the island
        // lines are left out when no island is loaded, and the mutation line counts every analyzed
        // and discovered entry of the member.
        List<String> out = new ArrayList<>();
        GardenIsland island = state.island;
        if (island != null) {
            out.add("Plots " + island.unlockedPlots.size() + "/24");
            int total = 0;
            for (int upgrade : island.composterUpgrades) {
                total += upgrade;
            }
            out.add("Composter upgrades " + total + "/125");
            out.add("Greenhouse " + (island.greenhouseSlots + 12) + "/100");
        }
        out.add("Mutations " + state.member.analyzed.size() + " analyzed, " + state.member.discovered.size() + " discovered");
        return out;
    }
}
