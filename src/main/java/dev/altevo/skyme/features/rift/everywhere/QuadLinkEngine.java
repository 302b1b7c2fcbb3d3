package dev.altevo.skyme.features.rift.everywhere;

/**
 * Connect-four solver: iterative-deepening alpha-beta negamax over bitboards,
 * with a transposition table and a static evaluation at the depth limit.
 */
public final class QuadLinkEngine {
    public static final int WIDTH = 7;
    public static final int HEIGHT = 6;
    private static final int H1 = HEIGHT + 1;

    /** Column exploration order, centre first. */
    private static final int[] ORDER = {3, 2, 4, 1, 5, 0, 6};

    /** Base score of a win; a win on ply {@code n} scores {@code WIN - n}. */
    public static final int WIN = 10_000;

    /** A score beyond plus or minus this value is a proven win or loss. */
    private static final int PROVEN_BAND = 5_000;

    private static final int TABLE_BITS = 18;
    private static final int TABLE_SIZE = 1 << TABLE_BITS;

    private static final byte EXACT = 0;
    private static final byte LOWER = 1; // score >= value (fail-high)
    private static final byte UPPER = 2; // score <= value (fail-low)

    // ------------------------------------------------------------------
    // result
    // ------------------------------------------------------------------

    /**
     * @param scores per-column scores from the mover's perspective; {@code null} for a full column
     * @param solved {@code true} when the result is proven or the search reached the end of the game
     */
    public record Result(Integer[] scores, int bestColumn, int depth, boolean solved, int rootMoves) {

        /** Moves until the forced result of the best column: positive for a win, negative for a loss, 0 otherwise. */
        public int forcedIn() {
            if (bestColumn < 0 || scores[bestColumn] == null) return 0;
            int s = scores[bestColumn];
            // Mover wins on ply n = WIN - s and moves on plies r+1, r+3, and so on, so (n - r + 1)
            // / 2 own moves are needed. Example: r = 10 and s = 9989 gives n = 11 and 1 move.
            if (s > PROVEN_BAND) return (WIN - s - rootMoves + 1) / 2;
            // The opponent wins on ply n = WIN + s, after (n - r) / 2 of the mover's moves.
            // Example: r = 10 and s = -9988 gives n = 12, so the result is -1.
            if (s < -PROVEN_BAND) return -((WIN + s - rootMoves) / 2);
            return 0;
        }

        public boolean loses(int column) {
            return scores[column] != null && scores[column] < -PROVEN_BAND;
        }
    }

    // ------------------------------------------------------------------
    // transposition table
    // ------------------------------------------------------------------

    private final long[] keys = new long[TABLE_SIZE];
    private final int[] values = new int[TABLE_SIZE];
    private final byte[] depths = new byte[TABLE_SIZE];
    private final byte[] flags = new byte[TABLE_SIZE];

    // ------------------------------------------------------------------
    // search clock
    // ------------------------------------------------------------------

    private java.util.function.LongSupplier clock = System::nanoTime;

    void setClock(java.util.function.LongSupplier clock) {
        this.clock = clock;
    }

    private long deadline;
    private boolean timedOut;
    private long nodes;

    /**
     * Bitboard encoding: column * 7 + row, so a column's mask is
     * {@code 0b111111 << (7 * column)}, an ascending diagonal steps 8, and a
     * descending one steps 6. The guard row breaks lines at column edges.
     * {@code current} holds the mover's discs, {@code mask} all discs.
     */
    public record Position(long current, long mask, int moves) {

        /** Builds a position from board columns (bottom row first); {@code null} on a floating disc. */
        public static Position of(int[][] board) {
            long current = 0;
            long mask = 0;
            int moves = 0;
            for (int x = 0; x < WIDTH; x++) {
                boolean gap = false;
                for (int y = 0; y < HEIGHT; y++) {
                    int disc = board[x][y];
                    if (disc == 0) {
                        gap = true;
                        continue;
                    }
                    // An empty cell below a disc means a floating disc.
                    if (gap) return null;
                    long bit = 1L << (x * H1 + y);
                    mask |= bit;
                    // 1 marks the mover's disc, and any other nonzero value marks the opponent's.
                    if (disc == 1) current |= bit;
                    moves++;
                }
            }
            return new Position(current, mask, moves);
        }

        public boolean canPlay(int column) {
            return (mask & topMask(column)) == 0;
        }

        public Position play(int column) {
            // Adding the column's bottom bit carries through the filled cells and lands on the
            // lowest empty one; the OR restores the filled cells.
            long bit = mask + bottomMask(column);
            // XOR with the old mask hands the board to the opponent, whose discs become current.
            return new Position(current ^ mask, mask | bit, moves + 1);
        }

        /** Whether playing here completes a four-in-a-row for the mover. */
        public boolean isWinningMove(int column) {
            // & binds tighter than |, so only the new cell of this column is added to the mover's
            // discs.
            long next = current | (mask + bottomMask(column)) & columnMask(column);
            return alignment(next);
        }

        /** Whether the disc last {@link #play(int) played} completed a four-in-a-row. */
        public boolean lastMoveWon() {
            // After play, current ^ mask is the discs of the side that just moved.
            return alignment(current ^ mask);
        }

        /** Unique key of the position: the mover's discs plus the mask. */
        long key() {
            // current is a subset of mask, so the sum marks one bit above each column's stack and
            // is distinct per position.
            return current + mask;
        }
    }

    static long bottomMask(int column) {
        return 1L << column * H1;
    }

    static long topMask(int column) {
        return (1L << HEIGHT - 1) << column * H1;
    }

    static long columnMask(int column) {
        return ((1L << HEIGHT) - 1) << column * H1;
    }

    /** Whether the bitmap contains four in a row in any direction. */
    static boolean alignment(long bitmap) {
        // Shifts: 7 horizontal, 6 and 8 the two diagonals, 1 vertical.
        long pairs;
        // A pair at distance s ANDed with a pair 2s further marks four in a row. Guard-row bits
        // are always empty, so lines cannot wrap across columns.
        if (((pairs = bitmap & bitmap >> H1) & pairs >> 2 * H1) != 0) return true;
        if (((pairs = bitmap & bitmap >> H1 - 1) & pairs >> 2 * (H1 - 1)) != 0) return true;
        if (((pairs = bitmap & bitmap >> H1 + 1) & pairs >> 2 * (H1 + 1)) != 0) return true;
        if (((pairs = bitmap & bitmap >> 1) & pairs >> 2) != 0) return true;
        return false;
    }

    // ------------------------------------------------------------------
    // static evaluation at the depth limit
    // ------------------------------------------------------------------

    /** Every four-cell line on the board, precomputed once. */
    private static final long[] LINES = lines();

    private static long[] lines() {
        // Line count: 24 horizontal + 21 vertical + 24 diagonal = 69.
        long[] lines = new long[(WIDTH - 3) * HEIGHT + WIDTH * (HEIGHT - 3) + 2 * (WIDTH - 3) * (HEIGHT - 3)];
        int count = 0;
        for (int[] dir : new int[][]{{1, 0}, {0, 1}, {1, 1}, {1, -1}}) {
            for (int x = 0; x < WIDTH; x++) {
                for (int y = 0; y < HEIGHT; y++) {
                    int ex = x + 3 * dir[0], ey = y + 3 * dir[1];
                    if (ex < 0 || ex >= WIDTH || ey < 0 || ey >= HEIGHT) continue;
                    long line = 0;
                    for (int c = 0; c < 4; c++) line |= 1L << (x + c * dir[0]) * H1 + (y + c * dir[1]);
                    lines[count++] = line;
                }
            }
        }
        return lines;
    }


    /**
     * Heuristic score from the mover's perspective, used at the depth limit:
     * lines held by only one side are weighted by their disc count, plus a
     * bonus for centre column occupancy.
     */
    static int evaluate(Position pos) {
        long my = pos.current();
        long opp = pos.current() ^ pos.mask();
        int score = 0;
        for (long line : LINES) {
            int m = Long.bitCount(line & my);
            int o = Long.bitCount(line & opp);
            if (m > 0 && o > 0) continue;
            if (m == 3) score += 50; else if (m == 2) score += 10; else if (m == 1) score += 1;
            if (o == 3) score -= 50; else if (o == 2) score -= 10; else if (o == 1) score -= 1;
        }
        // Centre occupancy: the centre column sees the most alignments.
        score += 4 * (Long.bitCount(my & columnMask(3)) - Long.bitCount(opp & columnMask(3)));
        return score;
    }

    // ------------------------------------------------------------------
    // search
    // ------------------------------------------------------------------

    private int negamax(Position pos, int depth, int alpha, int beta) {
        // The clock is read only once every 4096 nodes. After a timeout every frame returns 0, and
        // callers discard it.
        if ((++nodes & 0xFFFL) == 0 && clock.getAsLong() > deadline) timedOut = true;
        if (timedOut) return 0;
        if (pos.moves() >= WIDTH * HEIGHT) return 0; // full board: a draw

        // The mover wins at once if any column completes a four.
        for (int x = 0; x < WIDTH; x++) {
            if (pos.canPlay(x) && pos.isWinningMove(x)) {
                return WIN - (pos.moves() + 1); // win on ply moves + 1
            }
        }
        if (depth == 0) return evaluate(pos);

        int slot = (int) (mix(pos.key()) & (TABLE_SIZE - 1));
        // Saved before the table narrows the window, so the stored flag reflects the caller's
        // bounds.
        int alphaOrig = alpha;
        // Only entries searched at least this deep are reused.
        if (keys[slot] == pos.key() && depths[slot] >= depth) {
            int v = values[slot];
            if (flags[slot] == EXACT) return v;
            if (flags[slot] == LOWER) alpha = Math.max(alpha, v);
            else beta = Math.min(beta, v);
            if (alpha >= beta) return v;
        }

        // A sentinel below any reachable score, which is never less than -WIN.
        int best = -20_000;
        for (int x : ORDER) {
            if (!pos.canPlay(x)) continue;
            int v = -negamax(pos.play(x), depth - 1, -beta, -alpha);
            if (timedOut) return 0;
            if (v > best) best = v;
            if (v > alpha) alpha = v;
            if (alpha >= beta) break;
        }

        if (best == -20_000) return 0; // no playable column
        keys[slot] = pos.key();
        values[slot] = best;
        // Stored depth is capped to fit a byte.
        depths[slot] = (byte) Math.min(depth, Byte.MAX_VALUE);
        // UPPER means every move failed low, LOWER means a cutoff; both are bounds, not exact
        // values.
        flags[slot] = best <= alphaOrig ? UPPER : best >= beta ? LOWER : EXACT;
        return best;
    }

    private static long mix(long k) {
        k = (k ^ k >>> 33) * 0xFF51AFD7ED558CCDL;
        return k ^ k >>> 33;
    }

    /**
     * Iterative-deepening search to a wall-clock deadline. Scores become exact once
     * the depth limit reaches the remaining horizon; below that they are
     * evaluations, and the caller should mark the result partial.
     */
    public Result search(Position root, long budgetNanos) {
        deadline = clock.getAsLong() + budgetNanos;
        timedOut = false;
        Integer[] best = null;
        int bestDepth = 0;
        boolean solved = false;
        int limit = WIDTH * HEIGHT - root.moves();
        for (int depth = 1; depth <= limit; depth++) {
            Integer[] scores = new Integer[WIDTH];
            for (int x = 0; x < WIDTH && !timedOut; x++) {
                if (!root.canPlay(x)) continue;
                scores[x] = root.isWinningMove(x)
                            ? WIN - (root.moves() + 1)
                            : -negamax(root.play(x), depth - 1, -20_000, 20_000);
            }
            // A partly searched depth is discarded, and the last complete one is kept.
            if (timedOut) break;
            best = scores;
            bestDepth = depth;
            int top = bestOf(scores);
            if (top >= 0 && Math.abs(scores[top]) > PROVEN_BAND && allProven(scores)) {
                solved = true; // the verdict is proven, not only the picked move
                break;
            }
            if (depth == limit) solved = true; // search reached the end of the game
        }
        // Used when no depth completed: winning columns get WIN, others 0, with depth 0 and solved
        // false.
        if (best == null) {
            best = new Integer[WIDTH];
            for (int x = 0; x < WIDTH; x++) if (root.canPlay(x)) best[x] = root.isWinningMove(x) ? WIN : 0;
        }
        return new Result(best, bestOf(best), bestDepth, solved, root.moves());
    }

    /** True when the best score is a proven win, or every playable column is a proven loss. */
    private static boolean allProven(Integer[] scores) {
        // When the best score is a proven loss, every other column is lower and also lost.
        if (scores[bestOf(scores)] > PROVEN_BAND) return true;
        for (Integer s : scores) {
            if (s != null && s > -PROVEN_BAND) return false;
        }
        return true;
    }

    static int bestOf(Integer[] scores) {
        int best = -1;
        for (int x : ORDER) {
            if (scores[x] == null) continue;
            // Strict > keeps the earlier column in ORDER on ties, so the most central one wins.
            // Returns -1 when every column is full.
            if (best < 0 || scores[x] > scores[best]) best = x;
        }
        return best;
    }
}
