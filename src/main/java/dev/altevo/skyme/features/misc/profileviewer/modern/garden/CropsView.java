/*
 * Draws the garden's crops tab and reports how tall it ended up. A header line carries milestone
 * totals, then a grid of per-crop milestone cards, then the farming toolkit section. draw stacks
 * these top to bottom, calling drawCrop for each card inside the clip window and finishing with
 * drawToolkit, which returns the new bottom y. All parts read the shared GardenTab.State (island,
 * member, weight) and hand hover tooltips to the shared Tip. texts() flattens the same data into
 * plain strings.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/// The crops tab: 13 milestone cards and the farming toolkit.
final class CropsView extends GardenTab.View {

    /**
     * Fixed height of one milestone card in pixels; rows are spaced CARD + 3 apart.
     */
    private static final int CARD = 32;

    CropsView(GardenTab.State state) {
        super(state);
    }

    @Override
    int draw(GuiGraphicsExtractor gfx, int left, int top, int width, int clipTop, int clipBottom,
            int mouseX, int mouseY, GardenUi.Tip hovered) {
        GardenIsland island = this.state.island;
        int y = top;

        // The trail stays null until milestones are known, so the header then shows only its
        // title.
        String trail = null;
        if (island != null && island.milestonesKnown) {
            int levels = island.milestoneSum();
            // The average divides by 13.0 in double arithmetic, so 390 levels prints "avg 30.0".
            trail = island.maxedCrops() + "/13 maxed \u00b7 " + levels + " levels \u00b7 avg "
                    + String.format(Locale.US, "%.1f", levels / 13.0);
        }
        GardenUi.section(gfx, "Crop milestones", trail, left, y + 2, width);
        // Moves below the 13-pixel section header drawn just above.
        y += 13;

        if (island == null) {
            GardenUi.notice(gfx, String.valueOf(this.state.islandStatus()), left, y, width, 40);
            // Skips the 40-pixel notice plus a 3-pixel gap.
            y += 43;
        } else {
            int cols = width >= 250 ? 2 : 1;
            // Two columns from 250 pixels up, with a 3-pixel gutter: width 300 gives (300 - 3) / 2
            // = 148 per card, and width 200 gives a single 200-pixel column.
            int cardWidth = (width - (cols - 1) * 3) / cols;

            for (int i = 0; i < island.crops.size(); i++) {
                int cardLeft = left + (i % cols) * (cardWidth + 3);
                // Cards fill row by row; with two columns, i = 3 lands in column 1 of row 1, at
                // left + 151 and y + 35.
                int cardTop = y + (i / cols) * (CARD + 3);
                // Only cards overlapping the clip window are drawn; a card cut by either edge is
                // still drawn whole.
                if (cardTop <= clipBottom && cardTop + CARD >= clipTop) {
                    drawCrop(gfx, island.crops.get(i), cardLeft, cardTop, cardWidth, mouseX, mouseY, hovered);
                }
            }
            // Rounds the row count up, so 13 crops in two columns take 7 rows, or 245 pixels.
            y += ((island.crops.size() + cols - 1) / cols) * (CARD + 3);
        }

        y += 4;
        y = drawToolkit(gfx, left, y, width, mouseX, mouseY, hovered);
        // Returns the height used, not the bottom coordinate.
        return y - top;
    }

    private void drawCrop(GuiGraphicsExtractor gfx, GardenIsland.CropRow row, int left, int top, int width,
            int mouseX, int mouseY, GardenUi.Tip tip) {
        Font font = PvKit.font();
        boolean hover = PvKit.hovered(mouseX, mouseY, left, top, width, CARD);
        PvKit.card(gfx, left, top, width, CARD, hover);

        // The index addresses member.crops and weight's arrays, so it relies on those being laid
        // out in GardenStatic.CROPS order.
        int crop = GardenStatic.CROPS.indexOf(row.crop());
        // A bracket of 3 or higher counts as the unique gold medal; it adds the star to the name
        // and sets the tooltip's medal line.
        boolean unique = this.state.member.crops[crop].bracket >= 3;
        PvKit.iconWell(gfx, row.crop().icon(), left + 4, top + 6, 16);

        int textLeft = left + 27;
        int textRight = left + width - 5;
        // A negative tier means the milestone data is not yet available, so an en dash is shown
        // instead.
        String level = row.tier() < 0 ? "\u2013" : String.valueOf(row.tier());
        PvKit.textRight(gfx, level, textRight, top + 4, row.maxed() ? 0xFFFFC857 : 0xFFE6EAF0);

        // The name gets whatever width is left after the right-aligned level plus a 4-pixel gap.
        String name = PvKit.fit(row.crop().name() + (unique ? " \u2605" : ""),
                textRight - textLeft - font.width(level) - 4);
        PvKit.text(gfx, name, textLeft, top + 4, 0xFFE6EAF0);

        // Short "Upg" label when the full line would not fit.
        boolean narrow = font.width("888.8M \u00b7 Upgrade 9/9") > textRight - textLeft;
        // The narrow test measures a wide sample line, so every card with the same width makes the
        // same choice.
        String sub = GardenUi.compact(row.collected())
                + (narrow ? " \u00b7 Upg " : " \u00b7 Upgrade ") + row.upgrade() + "/9";
        gfx.text(font, PvKit.fit(sub, textRight - textLeft), textLeft, top + 14, 0xFFA3ACB9, false);

        PvKit.bar(gfx, textLeft, top + 25, textRight - textLeft, 3, row.fill(), row.maxed());

        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(row.crop().name()).withStyle(ChatFormatting.GREEN));
        lines.add(GardenUi.pair("Collected ", GardenUi.full(row.collected())));
        // Shares the negative-tier case with the level text above.
        if (row.tier() < 0) {
            lines.add(Component.literal("\u00a78Milestones come with the NEU item repository, which is still loading"));
        } else {
            lines.add(GardenUi.pair("Milestone ", row.tier() + "/" + row.maxTier()));
            // Once a crop is maxed, into() is shown as overflow rather than as progress toward a
            // next tier.
            if (row.maxed()) {
                lines.add(GardenUi.pair("Overflow ", GardenUi.full(row.into()) + " past the last tier"));
            } else {
                lines.add(GardenUi.pair("To tier " + (row.tier() + 1) + " ",
                        GardenUi.full(row.into()) + " / " + GardenUi.full(row.need())
                                + " (" + GardenUi.percent(row.fill()) + ")"));
            }
        }
        // Copper spent so far against the cost of all nine crop upgrades.
        long spent = row.upgradeCopperSpent();
        // Adds up every upgrade cost, so the full copper total is rebuilt for each card.
        long maxed = 0;
        for (long cost : GardenStatic.CROP_UPGRADE_COPPER) {
            maxed += cost;
        }
        // Each upgrade level adds 5 fortune, so upgrade 4 shows +20.
        lines.add(GardenUi.pair("Crop upgrade ",
                row.upgrade() + "/9 \u00b7 +" + (row.upgrade() * 5) + "\u2618 " + row.crop().name() + " Fortune"));
        lines.add(Component.literal("\u00a77Copper: \u00a7c" + GardenUi.full(spent) + "\u00a77/"
                + GardenUi.full(maxed) + " \u00a78(" + GardenUi.percent((double) spent / maxed) + ")"));
        // The guard keeps the next-cost lookup at upgrade() below 9.
        if (row.upgrade() < 9) {
            long toMax = maxed - spent;
            lines.add(Component.literal("\u00a77To max: \u00a7c" + GardenUi.full(toMax)
                    + " copper \u00a78(next " + GardenStatic.CROP_UPGRADE_COPPER[row.upgrade()] + ")"));
        }
        lines.add(Component.literal(unique ? "\u00a76\u2605 Unique gold medal earned" : "\u00a78No unique gold medal yet"));
        // The per-crop Farming weight contribution and the pest drops left out of it.
        FarmingWeight weight = this.state.weight;
        // Weight lines appear only when the profile had collection data.
        if (weight != null && weight.known) {
            lines.add(GardenUi.pair("Farming weight ", GardenUi.number(weight.crops[crop])));
            if (weight.uncounted[crop] > 0) {
                lines.add(Component.literal("\u00a78" + GardenUi.full(weight.uncounted[crop])
                        + " pest drops left out of the weight"));
            }
        }
        // The tooltip lines are built every frame; tip.set receives this card's hover flag with
        // them.
        tip.set(hover, lines);
    }

    private int drawToolkit(GuiGraphicsExtractor gfx, int left, int top, int width,
            int mouseX, int mouseY, GardenUi.Tip tip) {
        GardenMember member = this.state.member;
        // A crop counts toward unlocked when it holds at least one non-empty stack, and items
        // counts every non-empty stack, so [tool, empty, tool] adds 2 items and 1 crop.
        int unlocked = 0;
        int items = 0;
        for (List<ItemStack> kit : member.toolkit.values()) {
            boolean any = false;
            for (ItemStack tool : kit) {
                if (!tool.isEmpty()) {
                    items++;
                    any = true;
                }
            }
            if (any) {
                unlocked++;
            }
        }
        // An unknown toolkit takes priority over a locked one in the header text.
        String trailing = !member.toolkitKnown ? "not on this profile"
                : !member.toolkitUnlocked ? "locked"
                : "unlocked \u00b7 " + unlocked + "/" + member.toolkit.size() + " crops with tools \u00b7 "
                        + items + (items == 1 ? " tool" : " tools");
        GardenUi.section(gfx, "Farming toolkit", trailing, left, top + 2, width);
        // The header tooltip covers the 12-pixel strip of the section title.
        boolean hover = PvKit.hovered(mouseX, mouseY, left, top, width, 12);
        tip.set(hover, GardenUi.lines("\u00a7aFarming Toolkit",
                member.toolkitUnlocked ? "\u00a77Unlocked" : "\u00a77Not unlocked",
                "\u00a77Crops holding at least one tool: \u00a7f" + unlocked + "\u00a77/" + member.toolkit.size(),
                "\u00a77Tools stored: \u00a7f" + items,
                "\u00a78Tools taken out show in the inventory instead"));
        top += 13;

        // With no toolkit entries, a notice replaces the card, worded by whether the data was
        // present at all.
        if (member.toolkit.isEmpty()) {
            GardenUi.notice(gfx,
                    member.toolkitKnown ? "No tools in the Farming Toolkit"
                            : "The Farming Toolkit isn't in this profile's API data",
                    left, top, width, 26);
            return top + 26;
        }

        int rowHeight = 21;
        // Each crop gets a 21-pixel row plus 4 pixels of padding, so 5 crops make a 109-pixel
        // card.
        int height = member.toolkit.size() * rowHeight + 4;
        PvKit.card(gfx, left, top, width, height);
        Font font = PvKit.font();

        int y = top + 3;
        for (Map.Entry<Integer, List<ItemStack>> kit : member.toolkit.entrySet()) {
            // Toolkit keys are indices into GardenStatic.CROPS.
            GardenStatic.Crop crop = GardenStatic.CROPS.get(kit.getKey());
            PvKit.icon(gfx, crop.icon(), left + 5, y + 5, 10);
            gfx.text(font, PvKit.fit(crop.name(), 64), left + 18, y + 6, 0xFFE6EAF0, true);

            int slotLeft = left + 86;
            for (ItemStack tool : kit.getValue()) {
                // Slots stop once the next 20-pixel slot would cross 3 pixels inside the right
                // edge. At width 200 that allows offsets 86, 108, 130, 152 and 174, so five slots;
                // later tools are not drawn.
                if (slotLeft + 20 > left + width - 3) {
                    break;
                }
                boolean slotHover = PvKit.hovered(mouseX, mouseY, slotLeft, y, 20, 20);
                // An empty slot shows the crop, dimmed.
                PvKit.iconWell(gfx, tool.isEmpty() ? crop.icon() : tool, slotLeft, y, 16);
                if (tool.isEmpty()) {
                    GardenUi.dim(gfx, slotLeft + 2, y + 2, 16);
                } else if (member.toolkitInUse.contains(tool)) {
                    // A small gold square in the corner marks stacks listed in toolkitInUse.
                    gfx.fill(slotLeft + 14, y + 2, slotLeft + 18, y + 6, 0xFFFFC857);
                }
                if (slotHover) {
                    gfx.outline(slotLeft, y, 20, 20, 0xFFFFFFFF);
                }
                // Empty slots get a plain text tooltip, and filled slots get the item's own
                // tooltip.
                if (tool.isEmpty()) {
                    tip.set(slotHover, GardenUi.lines("\u00a77" + crop.name() + " slot", "\u00a78Empty"));
                } else {
                    tip.item(slotHover, tool);
                }
                // A 22-pixel step leaves a 2-pixel gap between 20-pixel slots.
                slotLeft += 22;
            }
            y += rowHeight;
        }
        // Unlike draw, this returns the bottom y, which draw stores back into y.
        return top + height;
    }

    @Override
    List<String> texts() {
        List<String> out = new ArrayList<>();
        GardenIsland island = this.state.island;
        // Without island data only the toolkit line is produced.
        if (island != null) {
            out.add("Crops " + island.maxedCrops() + "/13 maxed, " + island.milestoneSum() + " milestone levels");
            for (GardenIsland.CropRow row : island.crops) {
                out.add(row.crop().name() + " " + row.tier() + " (" + GardenUi.full(row.collected())
                        + ", upgrade " + row.upgrade() + ")");
            }
        }
        out.add("Farming toolkit " + (this.state.member.toolkitUnlocked ? "unlocked" : "locked")
                + ", " + this.state.member.toolkit.size() + " crops");
        return out;
    }
}
