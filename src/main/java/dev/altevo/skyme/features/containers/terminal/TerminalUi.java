package dev.altevo.skyme.features.containers.terminal;

import dev.altevo.skyme.config.ContainersConfig;
import dev.altevo.skyme.features.dungeons.f7.TerminalType;
import dev.altevo.skyme.features.dungeons.termsim.TermSimScreen;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.ContainerSolver;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.container.SlotText;
import dev.altevo.skyme.util.container.SlotTextAdder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;
import org.jspecify.annotations.Nullable;

/**
 * The Simple UI for terminals: the chest's terminal slots drawn as a scaled board inside a SkyMe panel, with the
 * solver's highlights as per-cell markers, and presses on the board mapped back onto the real slots.
 */
public final class TerminalUi {
    private TerminalUi() {}

    private static ContainersConfig.Terminals config() {
        return TerminalSolver.config();
    }

    /**
     * The terminal type the Simple UI draws for this screen, or null when it is off, the title is no terminal, or
     * the screen is out of scope (the simulator needs {@code simpleUiInSimulator}, anything else active skyblock
     * features).
     */
    public static @Nullable TerminalType shownType(@Nullable Screen screen) {
        if (!(screen instanceof ContainerScreen cs) || !config().simpleUi) {
            return null;
        }
        TerminalType type = TerminalType.fromTitle(cs.getTitle().getString());
        if (type == null) {
            return null;
        }
        // Simulator screens follow their own switch. Every other terminal screen needs skyblock
        // features to be active.
        return (screen instanceof TermSimScreen ? config().simpleUiInSimulator : SkyblockState.skyblockFeaturesActive())
                ? type : null;
    }

    public static boolean shows(@Nullable Screen screen) {
        return shownType(screen) != null;
    }

    /**
     * A press on a board cell moved onto the centre of the real slot, or null when it lands on no cell.
     */
    public static @Nullable MouseButtonEvent remapPress(ContainerScreen cs, int leftPos, int topPos, MouseButtonEvent event) {
        Slot slot = slotAt(cs, event.x(), event.y());
        if (slot == null) {
            return null;
        }
        // Slots are 16 pixels square, so +8 lands on the slot centre, inside the real slot's hit
        // area.
        return new MouseButtonEvent(leftPos + slot.x + 8, topPos + slot.y + 8, event.buttonInfo());
    }

    /**
     * Like {@link #remapPress}, but a press off the board goes to a point just inside the container's top-left
     * corner, where no slot is.
     */
    public static MouseButtonEvent remap(ContainerScreen cs, int leftPos, int topPos, MouseButtonEvent event) {
        @Nullable MouseButtonEvent remapped = remapPress(cs, leftPos, topPos, event);
        // A press off the board is still forwarded, so the caller always has an event to pass on.
        return remapped != null ? remapped : new MouseButtonEvent(leftPos + 3, topPos + 3, event.buttonInfo());
    }

    /**
     * The non-filler slot under a point on the board, using the same {@link #layout layout} the board is drawn with.
     */
    public static @Nullable Slot slotAt(ContainerScreen cs, double x, double y) {
        @Nullable TerminalType type = shownType(cs);
        if (type == null) {
            return null;
        }
        Layout layout = layout(cs, type, Minecraft.getInstance().font);
        // Negative offsets are refused before the casts, because an int cast truncates toward zero
        // and would put a point just left of or above the board into column or row 0.
        if (x < layout.x0 || y < layout.y0) {
            return null;
        }
        int stride = layout.s + layout.gap;
        // The stride counts the gap after each cell. With s 28 and gap 3 the stride is 31, so an
        // offset of 30 gives column 0 but falls in the gap and is rejected below.
        int col = (int) ((x - layout.x0) / stride);
        int row = (int) ((y - layout.y0) / stride);
        if (col >= layout.cols || row >= layout.rows
                || x - layout.x0 - col * stride >= layout.s || y - layout.y0 - row * stride >= layout.s) {
            return null;
        }
        // Board cells map back to 9-wide chest indices. With minRow 1 and minCol 1, board row 0
        // column 2 is slot 1*9+1+2 = 12.
        int index = (layout.minRow + row) * 9 + layout.minCol + col;
        // Indices past the chest part belong to the player inventory
        if (index >= chestSize(cs)) {
            return null;
        }
        Slot slot = ((ChestMenu) cs.getMenu()).slots.get(index);
        // A filler cell yields no slot, so a press there goes to the corner point in remap.
        return isFiller(slot.getItem()) ? null : slot;
    }

    /**
     * Draws the panel, the progress row, the board and its markers, the hint line, and then the carried item.
     */
    public static void extract(ContainerScreen cs, GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        @Nullable TerminalType type = shownType(cs);
        if (type == null) {
            return;
        }
        Font font = Minecraft.getInstance().font;
        Layout layout = layout(cs, type, font);
        Content content = content(cs, type);
        // Counts only frames in which the Simple UI was actually drawn.
        framesForTesting++;
        SkyMeUi.panel(graphics, layout.x, layout.y, layout.width, layout.height);
        int tx = layout.x + PAD;
        int tw = layout.width - 2 * PAD;
        int ty = layout.y + PAD;
        for (FormattedCharSequence line : layout.title) {
            graphics.text(font, line, tx, ty, SkyMeUi.TEXT, false);
            ty += LINE;
        }
        // Progress row: a pill with the text on the right, a bar filling the rest
        int ry = layout.y + PAD + layout.title.size() * LINE + 2;
        int barWidth = tw;
        if (content.progressText != null) {
            int pillWidth = font.width(content.progressText) + 6;
            SkyMeUi.pill(graphics, font, Component.literal(content.progressText),
                    tx + tw - pillWidth, ry, SkyMeUi.PANEL_RAISED, SkyMeUi.TEXT);
            // The bar gives up the pill's width plus a 6-pixel gap.
            barWidth -= pillWidth + 6;
        }
        // A fraction below zero means no bar. A bar narrower than 11 pixels after the pill is
        // skipped.
        if (content.fraction >= 0 && barWidth > 10) {
            // The bar is centred vertically in the LINE-high row: with LINE 11 and BAR 4 it starts
            // 3 pixels down.
            int by = ry + (LINE - BAR) / 2;
            graphics.fill(tx, by, tx + barWidth, by + BAR, SkyMeUi.SLOT);
            // The fraction is clamped, so a stray value can never overdraw the bar.
            int fill = Math.round(barWidth * Math.clamp(content.fraction, 0f, 1f));
            if (fill > 0) {
                graphics.fill(tx, by, tx + fill, by + BAR, SkyMeUi.GOOD);
            }
        }
        // The board: a sunken well around the whole grid, then the cells
        int gridWidth = layout.cols * layout.s + (layout.cols - 1) * layout.gap;
        int gridHeight = layout.rows * layout.s + (layout.rows - 1) * layout.gap;
        SkyMeUi.inset(graphics, layout.x0 - GRID_PAD, layout.y0 - GRID_PAD,
                gridWidth + 2 * GRID_PAD, gridHeight + 2 * GRID_PAD, SkyMeUi.INSET);
        if (type == TerminalType.MELODY) {
            melodyColumns(graphics, cs, layout, gridHeight);
        }
        // The hover cell uses slotAt, so it matches exactly the cells a press would hit.
        Slot hovered = slotAt(cs, mouseX, mouseY);
        List<Integer> filledCells = new ArrayList<>();
        List<Slot> slots = ((ChestMenu) cs.getMenu()).slots;
        // Cells first; the markers go into a stratum above them
        for (int index : layout.indices()) {
            Slot slot = slots.get(index);
            if (isFiller(slot.getItem())) {
                continue; // filler cells are left empty
            }
            cell(graphics, font, cs, type, content, layout, slot);
        }
        // The frames reach up to 2 pixels outside their cell. Drawing them above every cell keeps
        // a neighbour's tile from covering them.
        graphics.nextStratum();
        // Markers, then the hover highlight
        for (int index : layout.indices()) {
            Slot slot = slots.get(index);
            if (isFiller(slot.getItem())) {
                continue;
            }
            if (overlay(graphics, font, cs, type, content, layout, slot)) {
                filledCells.add(index);
            }
            if (slot == hovered) {
                int cellX = layout.cellX(index);
                int cellY = layout.cellY(index);
                graphics.fill(cellX, cellY, cellX + layout.s, cellY + layout.s, 0x30FFFFFF);
                frame(graphics, cellX - 1, cellY - 1, layout.s + 2, layout.s + 2, 1, 0xC0FFFFFF);
            }
        }
        // This is replaced every frame, so it always holds the markers of the frame just drawn.
        answersForTesting = filledCells;
        // The hint line under the board
        int helpY = layout.y0 + gridHeight + GRID_PAD + 6;
        switch (type) {
            case SELECT:
            case STARTS_WITH:
                Component hint = hovered != null && !hovered.getItem().isEmpty()
                        ? Component.literal(hovered.getItem().getHoverName().getString())
                        : Component.translatable("skyme.containers.terminalUi.hoverHint");
                int hintColor = hovered != null ? SkyMeUi.TEXT : SkyMeUi.TEXT_MUTED;
                List<FormattedCharSequence> helpLines = font.split(hint, tw);
                // Only the first wrapped line is drawn, so a long item name is cut to one line
                // inside the content width.
                if (!helpLines.isEmpty()) {
                    FormattedCharSequence first = helpLines.getFirst();
                    graphics.text(font, first, layout.x + (layout.width - font.width(first)) / 2, helpY, hintColor, false);
                }
                break;
            case RUBIX:
                rubixLegend(graphics, font, layout, helpY);
                break;
            default:
                break;
        }
        // The carried item is drawn last so it stays above the panel and markers.
        cs.extractCarriedItem(graphics, mouseX, mouseY);
    }

    // The Rubix colour cycle, in the order the legend shows it
    private static final DyeColor[] RUBIX_ORDER =
            {DyeColor.RED, DyeColor.ORANGE, DyeColor.YELLOW, DyeColor.GREEN, DyeColor.BLUE};

    private static final int PAD = 8;
    private static final int LINE = 11;
    private static final int BAR = 4;
    private static final int PROGRESS_ROW = LINE; // the progress row under the title
    private static final int HEADER_EXTRA = BAR + 15; // the progress row and spacing under the title
    private static final int GRID_PAD = 5;
    private static final int BASE_CELL = 28;
    private static final int MIN_CONTENT = 220;
    private static final int MIN_CELL = 12;
    private static final int CELL_BG = 0xFF555D6A; // behind a cell that shows the item itself
    private static final int DIM = 0xC00F1217; // darkens cells the solver hides
    private static final int INK = 0xFF0B1220; // dark text on light fills
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GOOD = 0xFF5BE38A;
    private static final int LEFT_CLICK = 0xFF55CDFC;
    private static final int RIGHT_CLICK = 0xFFF7A8B8;

    /** Stained glass pane items to their dye, built on first use. */
    private static @Nullable Map<Item, DyeColor> paneColors;

    /** Dyed terracotta items to their dye, built on first use. */
    private static @Nullable Map<Item, DyeColor> terracottaColors;

    // The region seen so far for each type only grows, so the board keeps its shape as cells turn to filler
    private static final Map<TerminalType, int[]> REGIONS = new EnumMap<>(TerminalType.class);
    private static final Map<TerminalType, int[]> SIMULATOR_REGIONS = new EnumMap<>(TerminalType.class);

    private static Map<Item, DyeColor> paneColors() {
        if (paneColors == null) {
            Map<Item, DyeColor> map = new IdentityHashMap<>();
            for (DyeColor color : DyeColor.values()) {
                map.put(Items.STAINED_GLASS_PANE.pick(color), color);
            }
            paneColors = map;
        }
        return paneColors;
    }

    private static Map<Item, DyeColor> terracottaColors() {
        if (terracottaColors == null) {
            Map<Item, DyeColor> map = new IdentityHashMap<>();
            for (DyeColor color : DyeColor.values()) {
                map.put(Items.DYED_TERRACOTTA.pick(color), color);
            }
            terracottaColors = map;
        }
        return terracottaColors;
    }

    /**
     * The current terminal solver (if any), its highlights by slot, and the progress text and fraction (-1 for no
     * bar).
     */
    private record Content(@Nullable ContainerSolver solver, Map<Integer, ColorHighlight> marks,
                           @Nullable String progressText, float fraction) {
    }

    private static Content content(ContainerScreen cs, TerminalType type) {
        @Nullable ContainerSolver active = ContainerSolverManager.getCurrentSolver();
        // Marks come only from a TerminalSolver. Any other active solver leaves the board
        // unmarked.
        @Nullable ContainerSolver solver = active instanceof TerminalSolver ? active : null;
        Map<Integer, ColorHighlight> marks = new HashMap<>();
        if (solver != null) {
            for (ColorHighlight highlight
                    : ContainerSolverManager.currentHighlights((AbstractContainerScreen<?>) cs)) {
                marks.put(highlight.slot(), highlight);
            }
        }
        List<Slot> slots = ((ChestMenu) cs.getMenu()).slots;
        int size = chestSize(cs);
        @Nullable String progressText = null;
        float fraction = -1f;
        switch (type) {
            case PANES -> {
                int lime = 0, red = 0;
                for (int i = 0; i < size; i++) {
                    ItemStack stack = slots.get(i).getItem();
                    if (stack.is(Items.STAINED_GLASS_PANE.lime())) {
                        lime++;
                    } else if (stack.is(Items.STAINED_GLASS_PANE.red())) {
                        red++;
                    }
                }
                if (lime + red > 0) {
                    progressText = Component.translatable("skyme.containers.terminalUi.progress", lime, lime + red).getString();
                    fraction = (float) lime / (lime + red);
                }
            }
            case MELODY -> {
                // One entry per terracotta cell; the lime one marks the current row
                List<Integer> rows = new ArrayList<>();
                int limePosition = -1;
                for (int i = 0; i < size; i++) {
                    DyeColor color = terracottaColors().get(slots.get(i).getItem().getItem());
                    if (color == null) {
                        continue;
                    }
                    rows.add(i / 9);
                    if (color == DyeColor.LIME) {
                        // This is the 1-based position of the lime cell among terracotta cells in
                        // slot order. If several are lime, the last one wins.
                        limePosition = rows.size();
                    }
                }
                // A limePosition of 0 or less means no lime cell was found, so no progress is shown.
                if (!rows.isEmpty() && limePosition > 0) {
                    progressText = Component.translatable("skyme.containers.terminalUi.row", limePosition, rows.size()).getString();
                    // With 4 terracotta cells and the third one lime, the text reads row 3 of 4
                    // and the bar is (3-1)/4 = 0.5 full.
                    fraction = (float) (limePosition - 1) / rows.size();
                }
            }
            case NUMBERS -> {
                int lime = 0, red = 0;
                for (int i = 0; i < size; i++) {
                    ItemStack stack = slots.get(i).getItem();
                    if (stack.is(Items.STAINED_GLASS_PANE.lime())) {
                        lime++;
                    } else if (stack.is(Items.STAINED_GLASS_PANE.red())) {
                        red++;
                    }
                }
                int goal = lime + red;
                if (goal > 0) {
                    progressText = Component.translatable("skyme.containers.terminalUi.progress", lime, goal).getString();
                    fraction = (float) lime / goal;
                }
            }
            case SELECT, STARTS_WITH -> {
                int picked = 0, held = 0;
                for (int i = 0; i < size; i++) {
                    ItemStack stack = slots.get(i).getItem();
                    if (isFiller(stack)) {
                        continue;
                    }
                    // Foil marks an already picked item. Unpicked cells count only when the solver
                    // marked them, so picked/(picked+held) measures done against wanted.
                    if (stack.hasFoil()) {
                        picked++;
                    } else if (marks.containsKey(i)) {
                        held++;
                    }
                }
                // Without a terminal solver there are no marks, so only the picked count is shown
                // and the bar stays off.
                if (solver != null) {
                    progressText = Component.translatable("skyme.containers.terminalUi.progress", picked, picked + held).getString();
                    fraction = picked + held == 0 ? 0f : (float) picked / (picked + held);
                } else {
                    progressText = Component.translatable("skyme.containers.terminalUi.picked", picked).getString();
                }
            }
            case RUBIX -> {
                if (solver instanceof SlotTextAdder texts) {
                    int clicks = 0;
                    for (int i = 0; i < size; i++) {
                        for (SlotText text : texts.getText(slots.get(i), slots.get(i).getItem(), i)) {
                            try {
                                // Right-click counts come as negative numbers, so magnitudes are
                                // summed: "2" and "-1" make 3 clicks left. Text that is not a
                                // number adds nothing.
                                clicks += Math.abs(Integer.parseInt(text.text().getString()));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                    progressText = Component.translatable("skyme.containers.terminalUi.clicksLeft", clicks).getString();
                }
            }
            default -> { // no progress for the other types
            }
        }
        return new Content(solver, marks, progressText, fraction);
    }

    private static Component title(ContainerScreen cs, TerminalType type) {
        String key = "skyme.containers.terminalUi.title." + type.name();
        Matcher matcher = type.regex.matcher(cs.getTitle().getString());
        // The subject is capture group 1 of a full title match, and empty when the title does not
        // match.
        String subject = matcher.matches() && matcher.groupCount() >= 1 ? matcher.group(1) : "";
        return switch (type) {
            case SELECT -> {
                @Nullable DyeColor wanted = dyeByName(subject);
                MutableComponent name = Component.literal(words(subject)).withStyle(ChatFormatting.BOLD);
                if (wanted != null) {
                    // The wanted colour, darkened in the light theme
                    name = name.withColor((SkyMeUi.dark() ? tileColor(wanted) : darker(tileColor(wanted))) & 0xFFFFFF);
                }
                yield Component.translatable(key, name);
            }
            case STARTS_WITH -> Component.translatable(key,
                    Component.literal("'" + subject + "'").withStyle(ChatFormatting.BOLD)
                            .withColor(SkyMeUi.ACCENT & 0xFFFFFF));
            default -> Component.translatable(key);
        };
    }

    private record Layout(int x, int y, int width, int height, int x0, int y0, int s, int gap,
                          int minRow, int minCol, int rows, int cols, List<FormattedCharSequence> title) {
        int cellX(int slotIndex) {
            // slotIndex % 9 is the chest column. The region's first column sits at x0.
            return x0 + (slotIndex % 9 - minCol) * (s + gap);
        }

        int cellY(int slotIndex) {
            return y0 + (slotIndex / 9 - minRow) * (s + gap);
        }

        List<Integer> indices() {
            // Indices run row by row, left to right, so cells are drawn in reading order.
            List<Integer> list = new ArrayList<>(rows * cols);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    list.add((minRow + row) * 9 + minCol + col);
                }
            }
            return list;
        }
    }

    /**
     * Panel and board geometry: the cell size starts from {@link #BASE_CELL} times the configured scale and shrinks
     * (down to {@link #MIN_CELL}) until the panel fits the screen; the title wraps to the content width.
     */
    private static Layout layout(ContainerScreen cs, TerminalType type, Font font) {
        int[] region = region(cs, type);
        int minCol = region[1];
        int rows = region[2] - region[0] + 1;
        int cols = region[3] - region[1] + 1;
        Component header = title(cs, type);
        int extraHeight = switch (type) {
            // 17 covers one hint line; 28 covers the legend lines at y and y+11 plus spacing.
            case SELECT, STARTS_WITH -> 17; // the hint line
            case RUBIX -> 28;               // the two legend lines
            default -> 0;
        };

        // Up to two passes: the title wraps to the content width, which depends on the cell size
        float extent = Math.clamp(config().simpleUiScale, .6f, 1.6f);
        int s = Math.round(BASE_CELL * extent);
        List<FormattedCharSequence> title = List.of();
        int gridWidth = 0;
        int height = HEADER_EXTRA;
        for (int pass = 0; pass < 2; pass++) {
            int gap = gap(s);
            gridWidth = Math.max(cols * s + (cols - 1) * gap + 2 * GRID_PAD, MIN_CONTENT);
            title = font.split(header, gridWidth);
            // The content height without the board: paddings, wrapped title lines, the progress
            // row, and the well padding.
            height = 2 * PAD + title.size() * LINE + HEADER_EXTRA + 2 * GRID_PAD + extraHeight;
            // The largest cell that fits the screen width after a 12-pixel margin, the paddings
            // and the gaps. A 480-wide screen with 7 columns and gap 3 gives (480-12-16-10-18)/7 =
            // 60.
            int byWidth = (cs.width - 12 - 2 * PAD - 2 * GRID_PAD - (cols - 1) * gap) / cols;
            int byHeight = (cs.height - 12 - height - (rows - 1) * gap) / rows;
            // The cell never grows past the scaled base size and never shrinks below MIN_CELL,
            // even if the panel then runs off the screen.
            int fitted = Math.max(MIN_CELL, Math.min(Math.round(BASE_CELL * extent), Math.min(byWidth, byHeight)));
            // The board's height is added with the fitted cell and its own gap.
            height += rows * fitted + (rows - 1) * gap(fitted);
            // The loop stops once the size is stable. Otherwise the second pass re-wraps the title
            // at the width of the shrunken cell.
            if (fitted == s) {
                break;
            }
            s = fitted;
        }
        int gap = gap(s);
        int boardWidth = cols * s + (cols - 1) * gap;
        int x = (cs.width - (gridWidth + 2 * PAD)) / 2;
        // The top stays at least 4 pixels down even when the panel is taller than the screen.
        int y = Math.max(4, (cs.height - height) / 2);
        // The grid is centred in the panel
        int x0 = x + (gridWidth + 2 * PAD - boardWidth) / 2;
        int y0 = y + PAD + title.size() * LINE + HEADER_EXTRA + GRID_PAD;
        return new Layout(x, y, gridWidth + 2 * PAD, height, x0, y0, s, gap, region[0], minCol, rows, cols, title);
    }

    private static int gap(int cell) {
        // The gap grows with the cell but is never under 2: a 28-pixel cell gets 3, a 45-pixel
        // cell gets 5.
        return Math.max(2, cell / 9);
    }

    /**
     * {minRow, minCol, maxRow, maxCol} of the board: every non-filler slot seen so far for this type, or a default
     * frame when that does not fit the chest.
     */
    private static int[] region(ContainerScreen cs, TerminalType type) {
        int size = chestSize(cs);
        List<Slot> slots = ((ChestMenu) cs.getMenu()).slots;
        int[] region = null;
        for (int i = 0; i < size; i++) {
            if (isFiller(slots.get(i).getItem())) {
                continue;
            }
            int row = i / 9;
            int col = i % 9;
            if (region == null) {
                region = new int[]{row, col, row, col};
            } else {
                region[0] = Math.min(region[0], row);
                region[1] = Math.min(region[1], col);
                region[2] = Math.max(region[2], row);
                region[3] = Math.max(region[3], col);
            }
        }
        // The simulator keeps its own regions, so practice boards never widen the shape remembered
        // for real terminals.
        Map<TerminalType, int[]> holds = cs instanceof TermSimScreen ? SIMULATOR_REGIONS : REGIONS;
        int[] held = holds.get(type);
        if (region != null) {
            // The held region is only ever widened by the current one. An all-filler chest leaves
            // it unchanged.
            held = held == null ? region
                    : new int[]{Math.min(held[0], region[0]), Math.min(held[1], region[1]),
                    Math.max(held[2], region[2]), Math.max(held[3], region[3])};
            holds.put(type, held);
        }
        // Only a remembered region that fits this chest is used
        if (held != null && held[2] * 9 + held[3] < size) {
            return held;
        }
        int rows = size / 9;
        // Chests of three or more rows get the inner frame without the border ring; a 6-row chest
        // gives {1,1,4,7}. Smaller chests use all 9 columns, and the max keeps a 0-row chest at
        // row 0.
        return rows > 2 ? new int[]{1, 1, rows - 2, 7} : new int[]{0, 0, Math.max(0, rows - 1), 8};
    }

    /** The number of chest slots, without the player inventory. */
    private static int chestSize(ContainerScreen cs) {
        // The smaller of the menu's row count and the real slot list bounds every chest index.
        return Math.min(((ChestMenu) cs.getMenu()).getRowCount() * 9, ((ChestMenu) cs.getMenu()).slots.size());
    }

    /** Empty slots and black glass panes are background, not buttons. */
    private static boolean isFiller(ItemStack stack) {
        return stack.isEmpty() || stack.is(Items.STAINED_GLASS_PANE.black());
    }

    /** The tile colour drawn for a dye. */
    static int tileColor(DyeColor color) {
        return switch (color) {
            case WHITE -> 0xFFD9DDE3;
            case ORANGE -> 0xFFF7822B;
            case MAGENTA -> 0xFFD94FD0;
            case LIGHT_BLUE -> 0xFF5BC8F5;
            case YELLOW -> 0xFFF2CD3A;
            case LIME -> 0xFF5BD46A;
            case PINK -> 0xFFF29BC2;
            case GRAY -> 0xFF6E7580;
            case LIGHT_GRAY -> 0xFFA9AFB8;
            case CYAN -> 0xFF1FB0BD;
            case PURPLE -> 0xFF9A5BE0;
            case BLUE -> 0xFF3F7CF5;
            case BROWN -> 0xFF9A6838;
            case GREEN -> 0xFF2E9E46;
            case RED -> 0xFFE5484D;
            case BLACK -> 0xFF2A2D33;
        };
    }

    /** The dye named in a title, with "silver" as light gray, or null. */
    private static @Nullable DyeColor dyeByName(String name) {
        // "light blue" becomes "light_blue" to match dye names; "silver" is mapped first.
        String key = name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        if (key.equals("silver")) {
            return DyeColor.LIGHT_GRAY;
        }
        for (DyeColor color : DyeColor.values()) {
            if (color.getName().equals(key)) {
                return color;
            }
        }
        return null;
    }

    /** The text with each word capitalised and single spaces between words. */
    private static String words(String text) {
        StringBuilder builder = new StringBuilder();
        // Runs of spaces leave empty words, which are skipped, so "light  blue" becomes "Light
        // Blue".
        for (String word : text.trim().toLowerCase(Locale.ROOT).split(" ")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    /**
     * A cell's base: coloured panes and terracotta as flat tiles (with the count for numbers, a check for done
     * panes and a play mark for the active melody cell), anything else as its scaled item.
     */
    private static void cell(GuiGraphicsExtractor graphics, Font font, ContainerScreen cs, TerminalType type,
                             Content content, Layout layout, Slot slot) {
        int cellX = layout.cellX(slot.index);
        int cellY = layout.cellY(slot.index);
        int s = layout.s;
        ItemStack item = slot.getItem();
        boolean picker = type == TerminalType.SELECT || type == TerminalType.STARTS_WITH;
        // The pickers show their items as items, so panes and terracotta are not turned into tiles
        // there.
        @Nullable DyeColor pane = picker ? null : paneColors().get(item.getItem());
        @Nullable DyeColor terracotta = picker ? null : terracottaColors().get(item.getItem());
        if (pane != null) {
            // A lime pane counts as done only in PANES and NUMBERS. There it is drawn translucent
            // (alpha 80) and without a lower face.
            boolean done = pane == DyeColor.LIME && (type == TerminalType.PANES || type == TerminalType.NUMBERS);
            int tileArgb = done ? SkyMeUi.withAlpha(tileColor(DyeColor.LIME), 80) : tileColor(pane);
            tile(graphics, cellX, cellY, s, tileArgb, !done);
            if (type == TerminalType.NUMBERS) {
                int inkColor = done ? SkyMeUi.withAlpha(WHITE, 144) : inkOn(tileArgb);
                bigText(graphics, font, String.valueOf(item.getCount()), cellX + s / 2, cellY + s / 2, inkColor,
                        s >= 26 ? 2 : 1);
            }
            if (done && type == TerminalType.PANES) {
                check(graphics, cellX + (s - 7) / 2, cellY + (s - 5) / 2, GOOD);
            }
            return;
        }
        // Terracotta becomes a tile only in MELODY. In other types it falls through and is drawn
        // as an item.
        if (terracotta != null && type == TerminalType.MELODY) {
            boolean lit = terracotta == DyeColor.LIME;
            tile(graphics, cellX, cellY, s, lit ? GOOD : SkyMeUi.withAlpha(tileColor(terracotta), 112), lit);
            if (lit) {
                play(graphics, cellX + s / 2, cellY + s / 2, Math.max(3, s / 5), INK);
            }
            return;
        }
        SkyMeUi.roundedFill(graphics, cellX, cellY, s, s, CELL_BG);
        // Items are 16 pixels. They are scaled to leave a 3-pixel margin but never drawn smaller:
        // a 28-pixel cell gives 22/16 = 1.375.
        float scale = Math.max(1f, (s - 6) / 16f);
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // The translation centres the scaled item in the cell.
        pose.translate(cellX + (s - 16f * scale) / 2f, cellY + (s - 16f * scale) / 2f);
        pose.scale(scale, scale);
        graphics.item(item, 0, 0);
        pose.popMatrix();
    }

    /**
     * Draws a cell's solver markers: highlight frames, dimming and picked marks for the pickers, and click counts
     * with L/R tags for Rubix. Returns whether the cell got a marker.
     */
    private static boolean overlay(GuiGraphicsExtractor graphics, Font font, ContainerScreen cs, TerminalType type,
                                   Content content, Layout layout, Slot slot) {
        int cellX = layout.cellX(slot.index);
        int cellY = layout.cellY(slot.index);
        int s = layout.s;
        ItemStack item = slot.getItem();
        boolean marked = false;
        ColorHighlight mark = content.marks.get(slot.index);
        if (mark != null) {
            marked = true;
            if (content.solver instanceof OrderTerminal) {
                // The next click gets the bold frame, later ones fainter thin frames
                int rank = TerminalStyle.rank(mark);
                if (rank == 0) {
                    frame(graphics, cellX - 2, cellY - 2, s + 4, s + 4, 2, GOOD);
                } else {
                    frame(graphics, cellX - 1, cellY - 1, s + 2, s + 2, 1,
                            SkyMeUi.withAlpha(GOOD, rank == 1 ? 0xB0 : 0x60));
                }
            } else {
                frame(graphics, cellX - 2, cellY - 2, s + 4, s + 4, 2, GOOD);
            }
        }
        if (type == TerminalType.SELECT || type == TerminalType.STARTS_WITH) {
            // A display stack the solver turns empty is a cell the solver hides, so it is dimmed
            // rather than removed.
            if (content.solver != null && !item.isEmpty() && ContainerSolverManager.modifyDisplayStack(slot, item, cs).isEmpty()) {
                graphics.fill(cellX, cellY, cellX + s, cellY + s, DIM);
            }
            if (item.hasFoil()) {
                frame(graphics, cellX, cellY, s, s, 1, SkyMeUi.withAlpha(GOOD, 0xC0));
                SkyMeUi.roundedFill(graphics, cellX + s - 10, cellY + 1, 9, 8, GOOD);
                check(graphics, cellX + s - 9, cellY + 2, INK);
            }
        }
        if (type == TerminalType.RUBIX && content.solver instanceof SlotTextAdder texts) {
            for (SlotText text : texts.getText(slot, item, slot.index)) {
                String number = text.text().getString();
                // A leading "-" marks a right-click count. It is drawn without the sign and tagged
                // with the right-click colour instead.
                boolean secondary = number.startsWith("-");
                String shown = secondary ? number.substring(1) : number;
                @Nullable DyeColor pane = paneColors().get(item.getItem());
                int inkColor = pane != null ? inkOn(tileColor(pane)) : WHITE;
                bigText(graphics, font, shown, cellX + s / 2, cellY + s / 2 + 1, inkColor, s >= 26 ? 2 : 1);
                String tag = Component.translatable(secondary
                        ? "skyme.containers.terminalUi.rightTag" : "skyme.containers.terminalUi.leftTag").getString();
                int tagWidth = font.width(tag) + 3;
                SkyMeUi.roundedFill(graphics, cellX + 1, cellY + 1, tagWidth, 9,
                        secondary ? RIGHT_CLICK : LEFT_CLICK);
                graphics.text(font, tag, cellX + 3, cellY + 2, INK, false);
                marked = true;
            }
        }
        return marked;
    }

    /** Tints every board column that holds a magenta pane. */
    private static void melodyColumns(GuiGraphicsExtractor graphics, ContainerScreen cs, Layout layout, int gridHeight) {
        Item lead = Items.STAINED_GLASS_PANE.pick(DyeColor.MAGENTA);
        List<Slot> slots = ((ChestMenu) cs.getMenu()).slots;
        for (int col = 0; col < layout.cols; col++) {
            boolean hasLead = false;
            // The search stops at the first magenta pane in a column. The chestSize check keeps it
            // off player inventory slots.
            for (int row = 0; row < layout.rows && !hasLead; row++) {
                int i = (layout.minRow + row) * 9 + layout.minCol + col;
                hasLead = i < chestSize(cs) && slots.get(i).getItem().is(lead);
            }
            if (!hasLead) {
                continue;
            }
            int x = layout.x0 + col * (layout.s + layout.gap);
            // The tint reaches 2 pixels beyond the cell sideways and 3 pixels beyond the grid
            // vertically.
            graphics.fill(x - 2, layout.y0 - 3, x + layout.s + 2, layout.y0 + gridHeight + 3,
                    SkyMeUi.withAlpha(tileColor(DyeColor.MAGENTA), 0x40));
        }
    }

    /**
     * The Rubix legend: the left-click line with the colour cycle as swatches, and the right-click line below it.
     */
    private static void rubixLegend(GuiGraphicsExtractor graphics, Font font, Layout layout, int y) {
        MutableComponent left = Component.translatable("skyme.containers.terminalUi.rubixLeft");
        MutableComponent right = Component.translatable("skyme.containers.terminalUi.rubixRight");
        int swatch = 8;
        int gap = font.width("›") + 4;
        int swatches = RUBIX_ORDER.length * swatch + (RUBIX_ORDER.length - 1) * gap;
        // The whole left line (text, 6-pixel gap and swatches) is measured first so it can be
        // centred.
        int width = font.width(left) + 6 + swatches;
        int x = layout.x + (layout.width - width) / 2;
        graphics.text(font, left, x, y, SkyMeUi.dark() ? LEFT_CLICK : SkyMeUi.ACCENT, false);
        x += font.width(left) + 6;
        for (int i = 0; i < RUBIX_ORDER.length; i++) {
            SkyMeUi.roundedFill(graphics, x, y, swatch, swatch, tileColor(RUBIX_ORDER[i]));
            x += swatch;
            if (i < RUBIX_ORDER.length - 1) {
                graphics.text(font, "›", x + 2, y, SkyMeUi.TEXT_MUTED, false);
                x += gap;
            }
        }
        int rightY = y + 11;
        graphics.text(font, right, layout.x + (layout.width - font.width(right)) / 2, rightY,
                SkyMeUi.dark() ? RIGHT_CLICK : SkyMeUi.ACCENT_WARM, false);
    }

    /** Dark ink on light colours and white on dark ones, by perceived luminance. */
    private static int inkOn(int argb) {
        // Perceived luminance with 0.299/0.587/0.114 weights. The lime tile 0x5BD46A gives about
        // 163.7, above 160, so it gets dark ink.
        double luma = 0.299 * ((argb >> 16) & 0xFF) + 0.587 * ((argb >> 8) & 0xFF) + 0.114 * (argb & 0xFF);
        return luma > 160 ? INK : WHITE;
    }

    private static int darker(int argb) {
        // Each channel is scaled to 55% with integer division, and alpha is forced opaque: 0xE5
        // (229) becomes 125.
        return 0xFF000000 | ((argb >> 16) & 0xFF) * 55 / 100 << 16
                | ((argb >> 8) & 0xFF) * 55 / 100 << 8 | (argb & 0xFF) * 55 / 100;
    }

    private static void tile(GuiGraphicsExtractor graphics, int x, int y, int s, int argb, boolean lowerFace) {
        SkyMeUi.roundedFill(graphics, x, y, s, s, argb);
        if (lowerFace && s > 6) {
            // The lower face is a 2-pixel darker strip along the bottom. It keeps the tile's own
            // alpha and is skipped on cells of 6 pixels or less.
            graphics.fill(x + 1, y + s - 2, x + s - 1, y + s, (argb & 0xFF000000) | (darker(argb) & 0xFFFFFF));
        }
    }

    private static void frame(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int t, int argb) {
        graphics.fill(x, y, x + w, y + t, argb);
        graphics.fill(x, y + h - t, x + w, y + h, argb);
        // The side strips run only between the top and bottom strips, so translucent corners are
        // not painted twice.
        graphics.fill(x, y + t, x + t, y + h - t, argb);
        graphics.fill(x + w - t, y + t, x + w, y + h - t, argb);
    }

    /** A check mark in a 7x5 box. */
    private static void check(GuiGraphicsExtractor graphics, int x, int y, int argb) {
        for (int[] pixel : new int[][]{{6, 0}, {5, 1}, {0, 2}, {4, 2}, {1, 3}, {3, 3}, {2, 4}}) {
            graphics.fill(x + pixel[0], y + pixel[1], x + pixel[0] + 1, y + pixel[1] + 1, argb);
        }
    }

    /** A right-pointing play triangle of about {@code s} pixels, centred at ({@code cx}, {@code cy}). */
    private static void play(GuiGraphicsExtractor graphics, int cx, int cy, int s, int argb) {
        for (int dx = 0; dx <= s; dx++) {
            // Each column is one pixel narrower in spread, giving s+1 columns from a 2s+1 tall
            // edge down to a single pixel.
            int spread = s - dx;
            graphics.fill(cx - s / 2 + dx, cy - spread, cx - s / 2 + dx + 1, cy + spread + 1, argb);
        }
    }

    /** Text centred at ({@code cx}, {@code cy}) at an integer scale; white text gets a shadow. */
    private static void bigText(GuiGraphicsExtractor graphics, Font font, String text, int cx, int cy, int argb, int scale) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        pose.scale(scale, scale);
        // The -(width-1)/2 and -4 offsets centre the text at the pose origin before scaling. Only
        // exactly WHITE gets a shadow.
        graphics.text(font, text, -(font.width(text) - 1) / 2, -4, argb, argb == WHITE);
        pose.popMatrix();
    }

    /**
     * For tests: the slot indices that got a marker in the last frame, and the number of frames drawn.
     */
    private static List<Integer> answersForTesting = List.of();
    private static long framesForTesting;

    public static List<Integer> answersForTesting() {
        return answersForTesting;
    }

    public static long framesForTesting() {
        return framesForTesting;
    }

    /** The centre of a slot's board cell, or null when the slot has no cell. */
    public static double @Nullable [] cellCentreForTesting(ContainerScreen cs, int slotIndex) {
        @Nullable TerminalType type = shownType(cs);
        if (type == null) {
            return null;
        }
        Layout layout = layout(cs, type, Minecraft.getInstance().font);
        if (!layout.indices().contains(slotIndex) || isFiller(((ChestMenu) cs.getMenu()).slots.get(slotIndex).getItem())) {
            return null;
        }
        return new double[]{layout.cellX(slotIndex) + layout.s / 2.0, layout.cellY(slotIndex) + layout.s / 2.0};
    }

    /** A point on the panel's title, which is on no cell. */
    public static double[] titlePointForTesting(ContainerScreen cs) {
        @Nullable TerminalType type = shownType(cs);
        if (type == null) {
            // Without the Simple UI there is no panel, so the origin is returned.
            return new double[]{0, 0};
        }
        Layout layout = layout(cs, type, Minecraft.getInstance().font);
        // The point is 4 pixels right and 3 pixels down into the first title line, above the
        // board.
        return new double[]{layout.x + PAD + 4, layout.y + PAD + 3};
    }
}
