/*
 * Solves the Tic Tac Toe board by rescanning on a cycle of 10 passed to
 * DungeonsUtil.scheduleCyclic. Each scan finds map frames within 16 blocks of the player and
 * checks they share one wall plane. It adds the stone buttons in that plane as free cells and,
 * when the cells span exactly 3×3, reads each map as X or O into a nine-char board. If X has no
 * more marks than O, bestMove runs negamax and the chosen cell's block goes into best. CELLS and
 * best are rebuilt every scan and cleared on level change; the renderer boxes best and the click
 * hook refuses other board cells.
 */
package dev.altevo.skyme.features.dungeons.puzzle;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.WrongClicks;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.jspecify.annotations.Nullable;

/**
 * The Tic Tac Toe puzzle: the board is a 3x3 wall of item frames holding maps (the marks) and stone
 * buttons (the free cells). The player plays X against the room's O; on the player's turn the best
 * free cell by minimax is boxed green, and a click on another free cell can be refused.
 */
final class TicTacToe {
    static final char X = 'X';
    static final char O = 'O';
    /**
     * Board characters; board index i is row i / 3 from the top and column i % 3 from the
     * low-coordinate side.
     */
    static final char FREE = ' ';
    private static final float[] GREEN = {0.2F, 1.0F, 0.2F};
    /**
     * The eight winning index triples: three rows, three columns and two diagonals.
     */
    private static final int[][] LINES = {{0, 1, 2}, {3, 4, 5}, {6, 7, 8}, {0, 3, 6}, {1, 4, 7}, {2, 5, 8}, {0, 4, 8}, {2, 4, 6}};
    /** The map pixel in the middle: an X's strokes cross there, an O's ring leaves it blank. */
    private static final int MIDDLE_PIXEL = 64 * 128 + 64;

    /**
     * The nine board blocks in board-index order once a board has been read, empty otherwise; the
     * click hook only considers these.
     */
    private static final List<BlockPos> CELLS = new ArrayList<>();
    /**
     * Set only when X has a move; null otherwise, which turns off both the box and the click
     * refusal.
     */
    private static @Nullable BlockPos best;

    private TicTacToe() {
    }

    static void init() {
        DungeonsUtil.scheduleCyclic("tic tac toe", TicTacToe::scan, 10);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            CELLS.clear();
            best = null;
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            BlockPos target = best;
            BlockPos clicked = hit.getBlockPos();
            return target != null && CELLS.contains(clicked) && !clicked.equals(target)
                    && WrongClicks.mayBlock(player, level, () -> DungeonsUtil.config().puzzleSolvers.ticTacToeBlockIncorrectClicks)
                    ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        WorldRender.register(render -> {
            if (best != null && DungeonsUtil.config().puzzleSolvers.solveTicTacToe) render.submitFilledBox(best, GREEN, 0.5F, true);
        });
    }

    /** Reads the board on the wall near the player and works out the player's best cell. */
    private static void scan() {
        // Both are reset first, so any early return below leaves no box and no click refusal.
        best = null;
        CELLS.clear();
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (!DungeonsUtil.isInDungeons() || !DungeonsUtil.config().puzzleSolvers.solveTicTacToe || level == null || client.player == null) return;
        List<ItemFrame> frames = level.getEntitiesOfClass(ItemFrame.class, client.player.getBoundingBox().inflate(16), frame -> frame.getItem().is(Items.FILLED_MAP));
        if (frames.isEmpty()) return;
        BlockPos first = frames.getFirst().blockPosition();
        // A frame facing along the X axis hangs on a wall running along Z, so the frames must then
        // share X; otherwise they must share Z.
        boolean alongZ = frames.getFirst().getDirection().getAxis() == Direction.Axis.X;
        // A single frame off the first frame's plane stops the scan, since the frames cannot form
        // one board.
        if (!frames.stream().allMatch(frame -> alongZ ? frame.blockPosition().getX() == first.getX() : frame.blockPosition().getZ() == first.getZ())) return;
        // The board's cells: the frames, and the buttons in the same wall plane around them.
        List<BlockPos> cells = new ArrayList<>();
        for (ItemFrame frame : frames) cells.add(frame.blockPosition());
        for (int dy = -2; dy <= 2; dy++) {
            for (int dh = -2; dh <= 2; dh++) {
                // Buttons are sought in a 5×5 square of the plane centred on the first frame,
                // which covers the whole 3×3 board whichever cell that frame is in.
                BlockPos pos = alongZ ? first.offset(0, dy, dh) : first.offset(dh, dy, 0);
                if (level.getBlockState(pos).is(Blocks.STONE_BUTTON) && !cells.contains(pos)) cells.add(pos);
            }
        }
        int top = cells.stream().mapToInt(BlockPos::getY).max().orElse(0);
        int left = cells.stream().mapToInt(pos -> alongZ ? pos.getZ() : pos.getX()).min().orElse(0);
        int right = cells.stream().mapToInt(pos -> alongZ ? pos.getZ() : pos.getX()).max().orElse(0);
        int bottom = cells.stream().mapToInt(BlockPos::getY).min().orElse(0);
        // The cells must span exactly three rows and three columns; a missing cell or a button
        // further out leaves best null.
        if (top - bottom != 2 || right - left != 2) return;
        char[] board = new char[9];
        Arrays.fill(board, FREE);
        for (ItemFrame frame : frames) {
            BlockPos pos = frame.blockPosition();
            var id = frame.getItem().get(DataComponents.MAP_ID);
            MapItemSavedData map = id == null ? null : level.getMapData(id);
            // The row counts down from top and the column up from left: a frame at top − 1 and
            // left + 2 goes to index 1 × 3 + 2 = 5. A coloured middle pixel reads as X; a blank
            // one, or map data not loaded, reads as O.
            board[(top - pos.getY()) * 3 + (alongZ ? pos.getZ() : pos.getX()) - left] = map != null && map.colors[MIDDLE_PIXEL] != 0 ? X : O;
        }
        // Rebuilt in board order, so CELLS.get(i) is the block for board index i whether it held a
        // frame or a button.
        for (int i = 0; i < 9; i++) CELLS.add(alongZ ? new BlockPos(first.getX(), top - i / 3, left + i % 3) : new BlockPos(left + i % 3, top - i / 3, first.getZ()));
        // X moves only while it has no more marks than O: with two X and two O bestMove runs, with
        // three X and two O it does not.
        int move = count(board, X) <= count(board, O) ? bestMove(board, X) : -1;
        if (move >= 0) best = CELLS.get(move);
    }

    private static int count(char[] board, char mark) {
        int count = 0;
        for (char cell : board) if (cell == mark) count++;
        return count;
    }

    /** The mark that has three in a line, or {@link #FREE}. */
    static char winner(char[] board) {
        for (int[] line : LINES) {
            if (board[line[0]] != FREE && board[line[0]] == board[line[1]] && board[line[1]] == board[line[2]]) return board[line[0]];
        }
        return FREE;
    }

    /** The free cell (0-8, row by row) where {@code mark} does best, or -1 when the game is over. */
    static int bestMove(char[] board, char mark) {
        // A won board has no move; a full board with no winner also returns -1, as no cell is
        // free.
        if (winner(board) != FREE) return -1;
        int bestCell = -1;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < 9; i++) {
            if (board[i] != FREE) continue;
            board[i] = mark;
            // The child's score is from the opponent's side, so it is negated; depth starts at 1
            // because one mark has been placed.
            int score = -minimax(board, mark == X ? O : X, 1);
            board[i] = FREE;
            // The strict comparison keeps the lowest index among equal scores.
            if (score > bestScore) {
                bestScore = score;
                bestCell = i;
            }
        }
        return bestCell;
    }

    /** The value of the board for {@code toMove}: a win sooner is worth more, a loss later costs less. */
    private static int minimax(char[] board, char toMove, int depth) {
        char won = winner(board);
        // A win found at depth 1 scores 1 − 10 = −9 for the side to move, which the caller negates
        // to 9; at depth 3 it is only 7, so quicker wins rank higher.
        if (won != FREE) return won == toMove ? 10 - depth : depth - 10;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < 9; i++) {
            if (board[i] != FREE) continue;
            board[i] = toMove;
            bestScore = Math.max(bestScore, -minimax(board, toMove == X ? O : X, depth + 1));
            board[i] = FREE;
        }
        // No free cell and no winner is a draw, worth 0.
        return bestScore == Integer.MIN_VALUE ? 0 : bestScore;
    }
}
