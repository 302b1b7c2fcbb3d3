/*
 * Draws the Farming Fortune tab and maps clicks on its crop picker back to a crop. A grid of crop
 * icons picks a crop, and then the view shows that crop's total and its split, the farming gear
 * found, four source sections and a list of temporary buffs. The draw method lays all of this out
 * from top to bottom and returns the height it used. It also stores the picker's position and
 * column count, which click reads, so nothing can be selected until draw has run. Per-crop
 * breakdowns come from the shared state's fortune object and are cached until state.version
 * changes, while texts builds a plain summary of every crop without using the cache.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import static dev.altevo.skyme.features.misc.profileviewer.modern.garden.GardenStatic.CROPS;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The Farming Fortune calculator tab. */
final class FortuneView extends GardenTab.View {
    /**
     * Size of one picker cell in pixels; each cell is drawn at CELL - 1 so that neighbouring cells
     * keep a 1-pixel gap.
     */
    private static final int CELL = 20;
    /**
     * Index into CROPS of the selected crop; it starts at 0, the first crop, and only click
     * changes it.
     */
    private int crop;
    /**
     * One cached breakdown per crop, sized once from CROPS.size() when the view is built.
     */
    private final FarmingFortune.Breakdown[] cache = new FarmingFortune.Breakdown[CROPS.size()];
    /**
     * Starts at -1, so the first lookup clears and adopts the current state.version unless that
     * version is itself -1.
     */
    private int cacheVersion = -1;
    /**
     * Picker geometry written by draw on each frame and read back by click to turn a mouse
     * position into a crop index.
     */
    private int pickerX, pickerY, pickerColumns;

    FortuneView(GardenTab.State state) {
        super(state);
    }

    /**
     * Returns null when the profile has no fortune; otherwise it computes a crop's breakdown on
     * first request and reuses it until state.version changes.
     */
    private FarmingFortune.@Nullable Breakdown breakdown(int index) {
        FarmingFortune fortune = state.fortune;
        if (fortune == null) {
            return null;
        }
        // A version change empties every slot at once, so crops that were computed earlier cannot
        // survive into a new state.
        if (cacheVersion != state.version) {
            Arrays.fill(cache, null);
            cacheVersion = state.version;
        }
        if (cache[index] == null) {
            cache[index] = fortune.breakdown(index, state.island);
        }
        return cache[index];
    }

    @Override
    int draw(GuiGraphicsExtractor g, int x, int y, int width, int viewTop, int viewBottom,
             int mouseX, int mouseY, GardenUi.Tip tip) {
        var font = PvKit.font();
        // With no fortune, only a 40-pixel notice is drawn and its height is returned, which
        // leaves the picker fields as they were.
        if (state.fortune == null) {
            GardenUi.notice(g, "Couldn't work out the Farming Fortune for this profile", x, y, width, 40);
            return 40;
        }
        int top = y;
        // Column count is width / CELL, kept between 1 and the number of crops; for example, a
        // width of 150 gives 7 columns.
        pickerColumns = Math.max(1, Math.min(CROPS.size(), width / CELL));
        pickerX = x;
        pickerY = y;
        for (int i = 0; i < CROPS.size(); i++) {
            int cellX = x + i % pickerColumns * CELL;
            int cellY = y + i / pickerColumns * CELL;
            boolean hover = PvKit.hovered(mouseX, mouseY, cellX, cellY, CELL - 1, CELL - 1);
            SkyMeUi.control(g, cellX, cellY, CELL - 1, CELL - 1, hover || i == crop, true);
            if (i == crop) {
                g.outline(cellX, cellY, CELL - 1, CELL - 1, SkyMeUi.ACCENT);
            }
            PvKit.icon(g, CROPS.get(i).icon(), cellX + 1, cellY + 1, 16);
            if (hover) {
                // Hovering a cell computes or reuses that crop's breakdown, so the tooltip total
                // can fill cache slots for crops that are not selected.
                var mini = breakdown(i);
                tip.set(
                        true,
                        GardenUi.lines(
                                "§a" + CROPS.get(i).name(),
                                "§6≈ ☘" + (mini == null ? "–" : GardenUi.number(mini.total())) + " Farming Fortune",
                                "§eClick to show"
                        )
                );
            }
        }
        // Rounds the row count up: 10 crops in 7 columns gives (10 + 6) / 7 = 2 rows, so y moves
        // down 40 + 3 pixels.
        y += (CROPS.size() + pickerColumns - 1) / pickerColumns * CELL + 3;

        var breakdown = breakdown(crop);
        if (breakdown == null) {
            // If no breakdown is available, only the picker's height is reported.
            return y - top;
        }
        var block = CROPS.get(crop);
        int height = 30;
        PvKit.card(g, x, y, width, height);
        PvKit.iconWell(g, block.icon(), x + 4, y + 4, 16);
        PvKit.text(g, "≈ ☘" + GardenUi.number(breakdown.total()) + " " + block.name() + " Fortune", x + 27, y + 5, 0xFFFFC857);
        g.text(
                font,
                PvKit.fit(
                        "Every crop " + GardenUi.number(breakdown.generalTotal()) + " · Gear " + GardenUi.number(breakdown.gearTotal())
                                + " · Pet " + GardenUi.number(breakdown.petTotal()) + " · Crop " + GardenUi.number(breakdown.cropTotal()),
                        width - 32
                ),
                x + 27,
                y + 16,
                0xFFA3ACB9,
                false
        );
        // The estimate tooltip is offered only while the mouse is over the summary card.
        tip.set(
                PvKit.hovered(mouseX, mouseY, x, y, width, height),
                GardenUi.lines(
                        "§6Farming Fortune estimate",
                        "§7Worked out from what the profile API saved:",
                        "§7the best gear, tool and pet found in the inventories,",
                        "§7storage and Farming Toolkit, plus permanent bonuses.",
                        "§8The in-game value can differ (held item, live buffs,",
                        "§8things the API doesn't save). Temporary buffs below",
                        "§8are not part of the total."
                )
        );
        y += height + 6;

        // drawGear returns the bottom edge of its card, and 6 pixels of spacing are added below
        // it.
        y = drawGear(g, x, y, width, mouseX, mouseY, tip) + 6;

        // The source sections split into two columns on wide screens and stack on narrow ones.
        int wide = width >= 250 ? 1 : 0;
        // A 3-pixel gutter separates the two columns; a width of 300 gives a left column of 148
        // and a right column of 300 - 148 - 3 = 149 starting at x + 151.
        int columnW = wide != 0 ? (width - 3) / 2 : width;
        int leftY = y, rightY = y;
        var rightX = x;
        leftY = block(g, "Every crop", breakdown.general(), breakdown.generalTotal(), x, leftY, columnW, viewTop,
                viewBottom, mouseX, mouseY, tip);
        leftY = block(g, "Gear", breakdown.gear(), breakdown.gearTotal(), x, leftY + 4, columnW, viewTop, viewBottom,
                mouseX, mouseY, tip);
        rightX = wide != 0 ? x + columnW + 3 : x;
        // In the stacked layout the crop and pet sections start 4 pixels below the end of the gear
        // section, instead of level with the first section.
        rightY = wide != 0 ? rightY : leftY + 4;
        rightY = block(g, block.name() + " only", breakdown.crop(), breakdown.cropTotal(), rightX, rightY,
                wide != 0 ? width - columnW - 3 : width, viewTop, viewBottom, mouseX, mouseY, tip);
        rightY = block(g, "Pet", breakdown.pet(), breakdown.petTotal(), rightX, rightY + 4,
                wide != 0 ? width - columnW - 3 : width, viewTop, viewBottom, mouseX, mouseY, tip);
        // Content continues below whichever column ended lower.
        y = Math.max(leftY, rightY) + 6;

        // Situational / unknown-state buffs, each labelled active / inactive / unknown with the condition
        // (they are excluded from the total above).
        double active = 0, unknown = 0;
        // Only ACTIVE and UNKNOWN buffs are summed for the header, and INACTIVE buffs add to
        // neither; none of them enter the breakdown total.
        for (var temp : breakdown.temporary()) {
            if (temp.status() == FarmingFortune.Status.ACTIVE) {
                active += temp.value();
            } else if (temp.status() == FarmingFortune.Status.UNKNOWN) {
                unknown += temp.value();
            }
        }
        GardenUi.section(
                g,
                "Temporary & situational",
                "active ☘" + GardenUi.number(active) + " · up to ☘" + GardenUi.number(unknown) + " more",
                x,
                y + 2,
                width
        );
        y += 13;
        int rowH = 12;
        // The card is always at least one row tall, so an empty list still has room for "None".
        int cardH = Math.max(1, breakdown.temporary().size()) * rowH + 5;
        PvKit.card(g, x, y, width, cardH);
        int rowY = y + 3;
        int valueRight = x + width - 5;
        if (breakdown.temporary().isEmpty()) {
            g.text(font, "None", x + 5, rowY + 1, 0xFFA3ACB9, false);
        }
        for (var temp : breakdown.temporary()) {
            boolean hover = PvKit.hovered(mouseX, mouseY, x + 2, rowY - 1, width - 4, rowH);
            int dot = switch (temp.status()) {
                case ACTIVE -> 0xFF5BE38A;
                case UNKNOWN -> 0xFFFFC857;
                case INACTIVE -> 0xFFA3ACB9;
            };
            g.fill(x + 5, rowY + 2, x + 8, rowY + 7, dot);
            if (temp.icon() != null) {
                PvKit.icon(g, temp.icon(), x + 11, rowY, 10);
            }
            String value = "+" + GardenUi.number(temp.value());
            int valueLeft = valueRight - font.width(value);
            String state = temp.state();
            // The state badge takes the width of its text, capped at the larger of 40 and a third
            // of the width; a width of 300 allows up to 100 pixels.
            int badge = Math.min(font.width(state), Math.max(40, width / 3));
            // The label is fitted into the space from x + 24 up to 8 pixels before the badge, so
            // long labels are cut before they can overlap it.
            g.text(
                    font,
                    PvKit.fit(temp.label(), valueLeft - badge - 8 - (x + 24)),
                    x + 24,
                    rowY + 1,
                    temp.status() == FarmingFortune.Status.INACTIVE ? 0xFFA3ACB9 : 0xFFE6EAF0,
                    true
            );
            // The state text ends 6 pixels left of the right-aligned value.
            g.text(font, PvKit.fit(state, badge), valueLeft - 6 - Math.min(font.width(state), badge), rowY + 1, 0xFFA3ACB9, false);
            PvKit.text(g, value, valueLeft, rowY + 1, dot);
            tip.set(
                    hover,
                    GardenUi.lines(
                            (temp.status() == FarmingFortune.Status.ACTIVE ? "§a"
                                    : temp.status() == FarmingFortune.Status.UNKNOWN ? "§e" : "§7") + temp.label(),
                            "§6+" + GardenUi.number(temp.value()) + "☘ Farming Fortune",
                            "§7" + temp.state(),
                            "§8" + temp.condition(),
                            temp.status() == FarmingFortune.Status.ACTIVE
                                    ? "§aActive when the profile was saved"
                                    : temp.status() == FarmingFortune.Status.UNKNOWN
                                    ? "§eThe API can't show if it's active"
                                    : "§8Not active"
                    )
            );
            rowY += rowH;
        }
        // Returns the total height from the top of the picker to the bottom of the temporary-buff
        // card.
        return y + cardH - top;
    }

    /**
     * Draws the gear card and returns its bottom y; it reads state.fortune without a null check,
     * relying on draw having checked it. Labels are matched to cells by index, so the first eight
     * labels line up with the leading fortune.gear() entries.
     */
    private int drawGear(GuiGraphicsExtractor g, int x, int y, int width, int mouseX, int mouseY, GardenUi.Tip tip) {
        int slot = 20;
        int gap = 1;
        int step = slot + gap;
        var fortune = state.fortune;
        GardenUi.section(g, "Farming gear", "best found in the profile", x, y + 2, width);
        y += 13;
        var cells = new ArrayList<>(fortune.gear());
        var labels = new ArrayList<>(List.of("Helmet", "Chestplate", "Leggings", "Boots", "Necklace", "Cloak", "Belt", "Gloves"));
        cells.add(fortune.vacuum() == null ? ItemStack.EMPTY : fortune.vacuum());
        labels.add("Vacuum");
        cells.add(fortune.wateringCan() == null ? ItemStack.EMPTY : fortune.wateringCan());
        labels.add("Watering can");
        var pets = fortune.farmingPets();
        // Exactly four pet slots are always shown, padded with empty stacks when fewer farming
        // pets were found.
        for (int i = 0; i < 4; i++) {
            cells.add(i < pets.size() ? pets.get(i) : ItemStack.EMPTY);
            labels.add("Farming pet");
        }
        // Slots per row are kept at least 1; the row count is rounded up from the number of cells.
        int per = Math.max(1, (width - 6) / step);
        int rows = (cells.size() + per - 1) / per;
        int height = rows * step + 5;
        PvKit.card(g, x, y, width, height);
        for (int i = 0; i < cells.size(); i++) {
            // When everything fits on one row, leave small gaps between the armour, equipment, tool and pet groups.
            int extra = cells.size() * step + 15 <= width - 6 ? (i >= 4 ? 1 : 0) + (i >= 8 ? 1 : 0) + (i >= 10 ? 1 : 0) : 0;
            int cellX = x + 3 + i % per * step + extra * 5;
            int cellY = y + 3 + i / per * step;
            var stack = cells.get(i);
            boolean hover = PvKit.hovered(mouseX, mouseY, cellX, cellY, slot, slot);
            SkyMeUi.roundedFill(g, cellX, cellY, slot, slot, 0xFF181C23);
            if (!stack.isEmpty()) {
                PvKit.icon(g, stack, cellX + 2, cellY + 2, 16);
            }
            if (hover) {
                g.outline(cellX, cellY, slot, slot, 0xFFFFFFFF);
            }
            // Empty slots show their label and "None found", while filled slots use the item's own
            // tooltip.
            if (stack.isEmpty()) {
                tip.set(hover, GardenUi.lines("§7" + labels.get(i), "§8None found"));
            } else {
                tip.item(hover, stack);
            }
        }
        return y + height;
    }

    /**
     * Draws one titled source section, with one row per line and the total in the heading, and
     * returns the bottom y of its card.
     */
    private static int block(GuiGraphicsExtractor g, String title, List<FarmingFortune.Line> lines, double total, int x, int y, int width, int viewTop, int viewBottom, int mouseX, int mouseY, GardenUi.Tip tip) {
        final var font = PvKit.font();
        GardenUi.section(g, title, "☘" + GardenUi.number(total), x, y + 2, width);
        y += 13;
        int rowH = 11;
        int cardH = Math.max(1, lines.size()) * rowH + 5;
        PvKit.card(g, x, y, width, cardH);
        int rowY = y + 3;
        int right = x + width - 5;
        if (lines.isEmpty()) {
            g.text(font, "None found", x + 5, rowY + 1, 0xFFA3ACB9, false);
        }
        for (var line : lines) {
            // Rows outside the visible range are skipped but still advance rowY, so the card keeps
            // its full height and the rows that follow stay in place.
            if (rowY + rowH < viewTop || rowY > viewBottom) {
                rowY += rowH;
                continue;
            }
            boolean hover = PvKit.hovered(mouseX, mouseY, x + 2, rowY - 1, width - 4, rowH);
            boolean header = line.kind() == FarmingFortune.Kind.HEADER;
            int labelX = x + 5;
            // A label starting with two spaces marks an indented sub-row; it gets no icon, loses
            // the prefix and is drawn at x + 12.
            if (line.icon() != null && !line.label().startsWith("  ")) {
                PvKit.icon(g, line.icon(), x + 5, rowY, 10);
                labelX = x + 18;
            }
            // COUNTED values show as "+n", CONDITIONAL values in brackets because they are not
            // counted, UNAVAILABLE as a dash, and HEADER as "=n".
            String value =
                    switch (line.kind()) {
                        case COUNTED -> "+" + GardenUi.number(line.value());
                        case CONDITIONAL -> "(+" + GardenUi.number(line.value()) + ")";
                        case UNAVAILABLE -> "–";
                        case HEADER -> "=" + GardenUi.number(line.value());
                    };
            int color =
                    switch (line.kind()) {
                        // A counted value of zero or less is greyed like the unavailable rows.
                        case COUNTED -> line.value() > 0 ? 0xFFE6EAF0 : 0xFFA3ACB9;
                        case CONDITIONAL -> 0xFFFFC857;
                        case UNAVAILABLE -> 0xFFA3ACB9;
                        case HEADER -> 0xFFFFC857;
                    };
            var label = line.label().startsWith("  ") ? line.label().substring(2) : line.label();
            if (line.label().startsWith("  ")) {
                labelX = x + 12;
            }
            g.text(
                    font,
                    PvKit.fit(label, right - font.width(value) - 6 - labelX),
                    labelX,
                    rowY + 1,
                    header ? 0xFFE6EAF0 : 0xFFA3ACB9,
                    header
            );
            g.text(font, value, right - font.width(value), rowY + 1, color, true);
            // A header row that has an icon shows the item's tooltip; every other row builds a
            // text tooltip instead.
            if (header && line.icon() != null) {
                tip.item(hover, line.icon());
            } else {
                var tooltip = new ArrayList<Component>();
                tooltip.add(Component.literal(label).withStyle(ChatFormatting.WHITE));
                tooltip.add(
                        Component.literal(
                                switch (line.kind()) {
                                    case COUNTED -> "§6+" + GardenUi.number(line.value()) + "☘";
                                    case CONDITIONAL ->
                                            "§e+" + GardenUi.number(line.value()) + "☘ §8(only some of the time, not counted)";
                                    case UNAVAILABLE -> "§8Not counted";
                                    case HEADER -> "§6" + GardenUi.number(line.value()) + "☘ in total";
                                }
                        )
                );
                // The note line is added only when the note is not empty.
                if (!line.note().isEmpty()) {
                    tooltip.add(Component.literal("§7" + line.note()));
                }
                tip.set(hover, tooltip);
            }
            rowY += rowH;
        }
        return y + cardH;
    }

    @Override
    boolean click(double mouseX, double mouseY) {
        // Stays 0 until draw has laid out the picker, so clicks before then select nothing.
        if (pickerColumns <= 0) {
            return false;
        }
        // Flooring keeps positions left of or above the picker negative; the bounds check below
        // then rejects them.
        int column = (int) Math.floor((mouseX - pickerX) / CELL);
        int row = (int) Math.floor((mouseY - pickerY) / CELL);
        if (mouseX < pickerX || mouseY < pickerY || column >= pickerColumns) {
            return false;
        }
        // With 7 columns, row 1 and column 2 give index 9; cells in a partly filled last row that
        // have no crop fail the next check.
        int index = row * pickerColumns + column;
        if (index < 0 || index >= CROPS.size()) {
            return false;
        }
        crop = index;
        return true;
    }

    @Override
    List<String> texts() {
        var out = new ArrayList<String>();
        if (state.fortune == null) {
            return out;
        }
        for (int i = 0; i < CROPS.size(); i++) {
            // Calls breakdown directly for every crop, bypassing the view's cache and its version
            // check.
            var breakdown = state.fortune.breakdown(i, state.island);
            out.add(CROPS.get(i).name() + " Fortune ≈ " + GardenUi.number(breakdown.total()));
        }
        out.add("Fortune inputs: " + state.fortune.textForTesting());
        return out;
    }
}
