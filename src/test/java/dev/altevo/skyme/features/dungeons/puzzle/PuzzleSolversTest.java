/*
 * Calls the solver methods directly on small hand-built inputs and checks the moves, paths or
 * verdicts they return. TicTacToe gets char boards, CreeperBeams gets Vec3 lists, IceFill and
 * IcePath get grids, Boulder gets an occupancy bit mask and Trivia gets chat lines. The checks
 * include the -1 or null each solver returns when there is no answer.
 */
package dev.altevo.skyme.features.dungeons.puzzle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The rules the puzzle solvers rest on. */
class PuzzleSolversTest {
    @Test
    void ticTacToeWinsFirstThenBlocksAndStopsWhenOver() {
        // X X .   O O .   . . .  : X takes the win in the top row.
        assertEquals(2, TicTacToe.bestMove("XX OO    ".toCharArray(), TicTacToe.X));
        // O O .   X . .   X . .  : X must block O's top row.
        assertEquals(2, TicTacToe.bestMove("OO X  X  ".toCharArray(), TicTacToe.X));
        // X X X / O O . / . . . : X has already won, so there is no move to make and -1 comes
        // back.
        assertEquals(-1, TicTacToe.bestMove("XXXOO    ".toCharArray(), TicTacToe.O));
        // X X O / X O . / O . . : O holds the diagonal at indices 2, 4 and 6.
        assertEquals(TicTacToe.O, TicTacToe.winner("XXOXO O  ".toCharArray()));
    }

    @Test
    void creeperBeamsPairLanternsAcrossTheCreeperOnce() {
        Vec3 middle = new Vec3(0, 70, 0);
        Vec3 west = new Vec3(-10, 70, 0);
        Vec3 east = new Vec3(10, 70, 0);
        Vec3 north = new Vec3(0, 72, -10);
        Vec3 south = new Vec3(0, 68, 10);
        Vec3 corner = new Vec3(10, 70, 10);
        // west + east and north + south both sum to twice the middle, so each pair lies across the
        // creeper. corner has no such partner and is left out. The pairs come in the order their
        // first lantern appears in the input.
        List<Vec3[]> beams = CreeperBeams.beams(List.of(west, north, corner, east, south), middle);
        assertEquals(2, beams.size());
        assertArrayEquals(new Vec3[]{west, east}, beams.get(0));
        assertArrayEquals(new Vec3[]{north, south}, beams.get(1));
    }

    @Test
    void iceFillWalksOverEveryIceBlockOnceOrNotAtAll() {
        boolean[][] ice = {{true, true, true}, {true, false, true}, {true, true, true}};
        // A 3x3 ring around one missing block: all 8 ice cells must be walked, each step moving
        // one cell up, down, left or right onto a cell not visited before.
        List<int[]> walk = IceFill.walk(ice, 0, 0);
        assertEquals(8, walk.size());
        for (int i = 1; i < walk.size(); i++) {
            assertEquals(1, Math.abs(walk.get(i)[0] - walk.get(i - 1)[0]) + Math.abs(walk.get(i)[1] - walk.get(i - 1)[1]));
            for (int j = 0; j < i; j++) assertTrue(walk.get(i)[0] != walk.get(j)[0] || walk.get(i)[1] != walk.get(j)[1]);
        }
        // From the middle of a 1x3 strip one end is always left out.
        assertNull(IceFill.walk(new boolean[][]{{true}, {true}, {true}}, 1, 0));
    }

    @Test
    void silverfishSlidesUntilStoppedAndReachesTheGoal() {
        int b = IcePath.BLOCKED;
        int i = IcePath.ICE;
        int g = IcePath.GOAL;
        int[][] grid = {
                {i, i, i, b},
                {i, b, i, i},
                {i, i, i, g}};
        // The first stop is the start itself, (0, 0).
        List<int[]> stops = IcePath.slides(grid, 0, 0);
        // Down the first column to (2, 0), then along the last row onto the goal.
        assertEquals(3, stops.size());
        assertArrayEquals(new int[]{2, 0}, stops.get(1));
        assertArrayEquals(new int[]{2, 3}, stops.get(2));
        // From (0, 0) in the row {ice, blocked, goal}, the way right is blocked and every other
        // way leaves the grid, so no slide reaches the goal.
        assertNull(IcePath.slides(new int[][]{{i, b, g}}, 0, 0));
    }

    @Test
    void boulderFindsTheFewestPushesToTheChest() {
        // With no boulders the way is already open, so the list is empty rather than null.
        assertTrue(Boulder.pushes(0L).isEmpty());
        // A boulder in front of the chest and row 1 full but its first cell: pushed aside from the west, it opens the way.
        long occupied = bit(0, Boulder.CHEST_CELL);
        for (int c = 0; c < Boulder.COLUMNS; c++) occupied |= bit(1, c);
        occupied &= ~bit(1, 0);
        List<int[]> pushes = Boulder.pushes(occupied);
        assertEquals(1, pushes.size());
        assertArrayEquals(new int[]{0, Boulder.CHEST_CELL, 0, 1}, pushes.getFirst());
        // A full board: no boulder has a free cell to move into.
        assertNull(Boulder.pushes((1L << (Boulder.ROWS * Boulder.COLUMNS)) - 1));
    }

    @Test
    void triviaJudgesTheAnswersOfAKnownQuestionOnly() {
        assertNull(Trivia.judge("What is the meaning of life?"));
        assertNull(Trivia.judge("ⓐ Stalker"));
        // The question line's result is ignored; it selects the question whose answers the next
        // lines are judged against.
        Trivia.judge("What is the status of Sadan?");
        assertEquals(Boolean.TRUE, Trivia.judge("ⓑ Necromancer Lord"));
        assertEquals(Boolean.FALSE, Trivia.judge("ⓒ Stalker"));
        // The solved message ends the puzzle, so the same answer line is judged null again.
        Trivia.judge("PUZZLE SOLVED! Someone answered correctly");
        assertNull(Trivia.judge("ⓐ Stalker"));
    }

    private static long bit(int row, int column) {
        // Bits are laid out row by row: row 1, column 0 is bit COLUMNS.
        return 1L << (row * Boulder.COLUMNS + column);
    }
}
