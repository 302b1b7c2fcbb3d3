/*
 * Colors the Quad Link board in matching containers from a background game-tree search. getColors
 * reads the board into an engine position and, if no answer is cached for it, hands the position
 * to a single worker thread, showing nothing until that search returns. The worker posts its
 * result back to the client thread, which keeps it only if that position is still the one
 * requested and then marks highlights dirty so getColors runs again. The searching, answered and
 * result fields are the state shared between these steps, and reset clears all three.
 */
package dev.altevo.skyme.features.rift.everywhere;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.container.SlotText;
import dev.altevo.skyme.util.container.SlotTextAdder;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Solves the Quad Link minigame on a 7 column, 6 row board. Searches run on a background thread
 * and their results highlight the best column in green and losing columns in red.
 */
public final class QuadLinkSolver extends SimpleContainerSolver implements SlotTextAdder {
    public static final QuadLinkSolver INSTANCE = new QuadLinkSolver();

    /**
     * Reference pieces outside the 7x7 grid area: 26 is row index 2, column 8, and 18 is row index
     * 2, column 0, of a 9-wide chest.
     */
    static final int OUR_SLOT = 26;
    static final int THEIR_SLOT = 18;

    /** Time budget for one search. */
    private static final long BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(300L);

    /**
     * One daemon thread, so searches run one at a time in the order submitted and never keep the
     * game process alive on exit.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "SkyMe Quad Link");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Only used from the worker thread, so its state is never touched by two searches at once.
     */
    private final QuadLinkEngine engine = new QuadLinkEngine();

    /**
     * Written on the client thread and read from getColors and getText; volatile keeps each write
     * visible to the next read.
     */
    private volatile QuadLinkEngine.@Nullable Position searching;
    private volatile QuadLinkEngine.@Nullable Position answered;
    private volatile QuadLinkEngine.@Nullable Result result;

    private QuadLinkSolver() {
        // Matches any container title that starts with Quad Link Legacy.
        super("^Quad Link Legacy.*");
    }

    @Override
    public boolean isEnabled() {
        return SkyMeConfigManager.get().rift.everywhere.quadLinkSolver;
    }

    /**
     * Reads the 7x6 board from slots 1..7 of each of the six rows, indexed as [column][row] with
     * row 0 at the bottom. Cells are 0 for an item frame, 1 for our piece and 2 for theirs.
     *
     * {@code null} unless both reference pieces are present and differ, and every cell is clearly
     * ours, clearly theirs, or a frame.
     */
    static int @Nullable [][] board(Int2ObjectMap<ItemStack> slots) {
        ItemStack ours = slots.get(OUR_SLOT);
        ItemStack theirs = slots.get(THEIR_SLOT);
        if (ours == null || theirs == null || ours.isEmpty() || theirs.isEmpty() || same(ours, theirs)) {
            return null;
        }

        // Example: slot 52 is container row 5, column 6 (1 + 45 + 6), and lands in board[6][0],
        // the bottom right cell.
        int [][] board = new int[7][6];
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 7; col++) {
                ItemStack cell = slots.get(1 + row * 9 + col);
                // An empty cell means the board is not fully drawn yet, so no position is built
                // rather than treating the gap as a frame.
                if (cell == null || cell.isEmpty()) {
                    return null;
                }
                int piece;
                if (cell.is(Items.ITEM_FRAME)) {
                    piece = 0;
                } else if (same(cell, ours)) {
                    piece = 1;
                } else if (same(cell, theirs)) {
                    piece = 2;
                } else {
                    return null;
                }
                board[col][5 - row] = piece;
            }
        }
        return board;
    }

    private static boolean same(ItemStack first, ItemStack second) {
        return ItemStack.isSameItemSameComponents(first, second);
    }

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
        int[][] cells = board(slots);
        QuadLinkEngine.Position position = cells == null ? null : QuadLinkEngine.Position.of(cells);
        // Nothing is drawn once the game is over, either because the last move won or because
        // moves() reached 42, the number of cells on a 7x6 board.
        if (position == null || position.lastMoveWon() || position.moves() >= 42) {
            return List.of();
        }
        // A stored result is used only if it was computed for this exact position, so an answer
        // for an earlier board never colors the current one.
        QuadLinkEngine.Result result = position.equals(answered) ? this.result : null;
        if (result == null) {
            // start returns early if this position is already being searched, so repeated calls
            // while waiting do not queue duplicate work.
            start(position);
            return List.of();
        }

        List<ColorHighlight> highlights = new ArrayList<>();
        for (int column = 0; column < 7; column++) {
            // Columns with no score are left uncolored.
            if (result.scores()[column] == null) {
                continue;
            }
            boolean winning = column == result.bestColumn();
            // The best column is green, columns the result marks as losing are red, and any other
            // column is skipped.
            if (!winning && !result.loses(column)) {
                continue;
            }
            for (int row = 0; row < 6; row++) {
                int slot = 1 + row * 9 + column;
                highlights.add(winning ? ColorHighlight.green(slot) : ColorHighlight.red(slot));
            }
        }
        return highlights;
    }

    @Override
    public List<SlotText> getText(@Nullable Slot slot, ItemStack stack, int slotId) {
        QuadLinkEngine.Result result = this.result;
        // Slot 1 + bestColumn is the top cell of the best column, e.g. best column 3 puts the
        // label on slot 4.
        if (result == null || slot == null || result.bestColumn() < 0 || slotId != 1 + result.bestColumn()) {
            return List.of();
        }
        int forcedIn = result.forcedIn();
        // A forcedIn of 3 shows as a bold green W3; zero or negative shows nothing.
        if (forcedIn <= 0) {
            return List.of();
        }
        return SlotText.topLeftList(
                Component.literal("W" + forcedIn).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD)
        );
    }

    private void start(QuadLinkEngine.Position position) {
        if (position.equals(searching)) {
            return;
        }
        // Set before submitting, so a later call with a new position makes this search's callback
        // discard its answer.
        searching = position;
        worker.execute(() -> {
            try {
                QuadLinkEngine.Result result = engine.search(position, BUDGET_NANOS);
                // The answer is applied on the client thread, so answered and result change
                // together between two getColors calls.
                Minecraft.getInstance().execute(() -> {
                    if (!position.equals(searching)) {
                        return; // A different position was requested while this one was searched.
                    }
                    answered = position;
                    this.result = result;
                    ContainerSolverManager.markHighlightsDirty();
                });
            } catch (RuntimeException e) {
                SkyMe.LOGGER.warn("[SkyMe] Quad Link search failed", e);
            }
        });
    }

    @Override
    public void reset() {
        // An in-flight search finishing after this finds searching null, not equal to its
        // position, and drops its result.
        searching = null;
        answered = null;
        result = null;
    }

    /** Runs a search on the calling thread with a fresh engine. */
    QuadLinkEngine.Result solveNow(QuadLinkEngine.Position position) {
        // Uses a new engine so the call does not share the worker's engine instance.
        return new QuadLinkEngine().search(position, BUDGET_NANOS);
    }
}
