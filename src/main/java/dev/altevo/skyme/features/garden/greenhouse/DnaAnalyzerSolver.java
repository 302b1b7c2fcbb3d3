/*
 * Reads a four-by-nine grid of colored DNA items from a container and computes the fewest swaps
 * within columns so that every pair of neighbouring columns can connect, with each column holding
 * each of the four colors once. solve runs a dynamic program over the columns, trying all 24
 * orders of each one. The swap cost of each order comes from its cycle decomposition, and the
 * chosen orders are walked back into a list of swaps. getColors highlights just one swap from that
 * list. When the repo constant disallows ends, the two outer columns stay fixed and act only as
 * constraints.
 */
package dev.altevo.skyme.features.garden.greenhouse;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.garden.GardenFeatures;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class DnaAnalyzerSolver extends SimpleContainerSolver {
    public static final DnaAnalyzerSolver INSTANCE = new DnaAnalyzerSolver();

    private static final int ROWS = 4;
    private static final int COLUMNS = 9;
    /**
     * Sentinel for unreached states; real totals stay far below it, since a column of four needs
     * at most three swaps, so nine columns cost at most 27.
     */
    private static final int UNREACHABLE = 1000;
    /**
     * All 24 orders of the indices 0 to 3, built once and shared by every solve call.
     */
    private static final List<int[]> ROW_PERMUTATIONS = permutations();

    public enum Color {RED, GREEN, BLUE, YELLOW}

    public record Swap(int column, int rowA, int rowB) {}

    private DnaAnalyzerSolver() {super(".* DNA");}

    @Override
    public boolean isEnabled() {return GardenFeatures.config().greenhouse.dnaSolver;}

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> items) {
        Color[][] board = board(items);
        if (board == null) return List.of();
        // Swaps are collected from the highest column back to the lowest, so the last entry
        // belongs to the lowest-index column that needs a swap.
        List<Swap> solution = solve(board, allowsEnds());
        if (solution.isEmpty()) return List.of();
        Swap swap = solution.getLast();
        // Grid row r sits one container row down, so slot = column + (r + 1) * 9; a swap of rows 0
        // and 2 in column 3 lights slots 12 and 30.
        return List.of(
                ColorHighlight.green(swap.column() + (swap.rowA() + 1) * COLUMNS),
                ColorHighlight.green(swap.column() + (swap.rowB() + 1) * COLUMNS)
        );
    }

    /**
     * True only for container slots 9 through 44, the grid, on a container screen whose title ends
     * in " DNA"; player inventory slots keep their tooltips.
     */
    public static boolean shouldHideTooltip(@Nullable Slot slot) {
        if (slot == null || !INSTANCE.isEnabled() || !GardenFeatures.config().greenhouse.dnaHideTooltips) return false;
        if (!(Minecraft.getInstance().gui.screen() instanceof AbstractContainerScreen<?> screen)) return false;
        if (!screen.getTitle().getString().endsWith(" DNA")) return false;
        if (slot.container instanceof Inventory) return false;

        return slot.getContainerSlot() >= COLUMNS && slot.getContainerSlot() <= COLUMNS + ROWS * COLUMNS - 1;
    }

    /**
     * A missing Garden constant or key counts as false, which keeps the outer columns fixed.
     */
    private static boolean allowsEnds() {
        JsonObject constants = MiscRepo.getConstant("Garden");
        return constants != null
                && constants.has("dna_solver_allows_ends")
                && constants.get("dna_solver_allows_ends").getAsBoolean();
    }

    /**
     * Indexed board[column][row]; returns null if any of slots 9 to 44 is empty or unrecognised,
     * or a column repeats a color, because solve needs every column to be an arrangement of all
     * four colors.
     */
    static Color @Nullable [][] board(Int2ObjectMap<ItemStack> items) {
        Color[][] board = new Color[COLUMNS][ROWS];
        for (int i = COLUMNS; i <= COLUMNS + ROWS * COLUMNS - 1; i++) {
            ItemStack item = items.get(i);
            Color color = item == null ? null : color(item);
            if (color == null) return null;
            board[i % COLUMNS][i / COLUMNS - 1] = color;
        }
        for (Color[] column : board) {
            if (new HashSet<>(List.of(column)).size() != ROWS) return null;
        }
        return board;
    }

    private static @Nullable Color color(ItemStack item) {
        String name = MiscText.formatted(item.getHoverName(), true, true);
        if (name.startsWith("§cDNA")) return Color.RED;
        if (name.startsWith("§eDNA")) return Color.YELLOW;
        if (name.startsWith("§9DNA")) return Color.BLUE;
        if (name.startsWith("§aDNA")) return Color.GREEN;
        return null;
    }

    /**
     * Here a "row" of the tables is one board column between start and end. costs holds the fewest
     * swaps that reach a given order with all earlier columns connected, and previous holds the
     * predecessor order used for backtracking. The result is empty when no arrangement connects,
     * and also for a board that is already solved, since only the identity order costs zero.
     */
    public static List<Swap> solve(Color[][] board, boolean allowEnds) {
        // With fixed ends only columns 1 to 7 are searched.
        int start = allowEnds ? 0 : 1;
        int end = allowEnds ? board.length - 1 : board.length - 2;
        int rows = end - start + 1;

        int permutationCount = ROW_PERMUTATIONS.size();
        int[][] costs = new int[rows][permutationCount];
        int[][] previous = new int[rows][permutationCount];
        int[][] swapCosts = new int[rows][permutationCount];
        List<List<List<int[]>>> swapCandidates = new ArrayList<>();

        for (int row = 0; row < rows; row++) {
            Arrays.fill(costs[row], UNREACHABLE);
            Arrays.fill(previous[row], -1);

            Color[] original = board[start + row];
            List<List<int[]>> candidates = new ArrayList<>();
            for (int permutation = 0; permutation < permutationCount; permutation++) {
                Color[] permuted = permuted(original, ROW_PERMUTATIONS.get(permutation));
                List<int[]> swaps = new ArrayList<>();
                swapCosts[row][permutation] = minimumColumnSwaps(original, permuted, swaps);
                candidates.add(swaps);
            }
            swapCandidates.add(candidates);
        }

        for (int permutation = 0; permutation < permutationCount; permutation++) {
            Color[] first = permuted(board[start], ROW_PERMUTATIONS.get(permutation));
            // With fixed ends the first movable column must fit against the untouched column 0.
            if (allowEnds || canConnect(board[0], first)) {
                costs[0][permutation] = swapCosts[0][permutation];
            }
        }

        for (int row = 1; row < rows; row++) {
            for (int current = 0; current < permutationCount; current++) {
                Color[] currentRow = permuted(board[start + row], ROW_PERMUTATIONS.get(current));
                for (int previousPermutation = 0; previousPermutation < permutationCount; previousPermutation++) {
                    if (costs[row - 1][previousPermutation] == UNREACHABLE) continue;
                    Color[] previousRow = permuted(board[start + row - 1], ROW_PERMUTATIONS.get(previousPermutation));
                    if (!canConnect(previousRow, currentRow)) continue;

                    int cost = costs[row - 1][previousPermutation] + swapCosts[row][current];
                    if (cost < costs[row][current]) {
                        costs[row][current] = cost;
                        previous[row][current] = previousPermutation;
                    }
                }
            }
        }

        int finalPermutation = -1;
        int bestCost = UNREACHABLE;
        for (int permutation = 0; permutation < permutationCount; permutation++) {
            Color[] last = permuted(board[end], ROW_PERMUTATIONS.get(permutation));
            // With fixed ends the last movable column must also fit into the untouched final
            // column; ties go to the earlier permutation.
            if (allowEnds || canConnect(last, board[board.length - 1])) {
                if (costs[rows - 1][permutation] < bestCost) {
                    bestCost = costs[rows - 1][permutation];
                    finalPermutation = permutation;
                }
            }
        }
        if (finalPermutation == -1) return List.of();

        List<Swap> swaps = new ArrayList<>();
        int current = finalPermutation;
        for (int row = rows - 1; row >= 0; row--) {
            for (int[] swap : swapCandidates.get(row).get(current)) {
                // start + row turns the table index back into the real board column.
                swaps.add(new Swap(start + row, swap[0], swap[1]));
            }
            current = previous[row][current];
        }
        return swaps;
    }

    /**
     * Position i takes row[permutation[i]]; for R,G,B,Y and permutation 1,0,2,3 the result is
     * G,R,B,Y.
     */
    private static Color[] permuted(Color[] row, int[] permutation) {
        Color[] permuted = new Color[ROWS];
        for (int i = 0; i < ROWS; i++) permuted[i] = row[permutation[i]];
        return permuted;
    }

    /**
     * Each color of upper must appear in lower at the same position or one step away; upper
     * R,G,B,Y and lower G,R,Y,B connect.
     */
    private static boolean canConnect(Color[] upper, Color[] lower) {
        for (int column = 0; column < ROWS; column++) {
            Color color = upper[column];
            if (lower[column] == color) continue;
            if (column > 0 && lower[column - 1] == color) continue;
            if (column < ROWS - 1 && lower[column + 1] == color) continue;
            return false;
        }
        return true;
    }

    /**
     * targetIndex sends each position of original to where its color ends up in target, which
     * splits the positions into cycles. A cycle of k positions costs k - 1 swaps, each pairing its
     * first position with another member. For R,G,B,Y to G,R,B,Y the cycle 0,1 gives one swap (0,
     * 1).
     */
    private static int minimumColumnSwaps(Color[] original, Color[] target, List<int[]> swaps) {
        int[] targetIndex = new int[ROWS];
        for (int column = 0; column < ROWS; column++) {
            // indexOf always finds the color because target is a reordering of original's four
            // distinct colors.
            targetIndex[List.of(original).indexOf(target[column])] = column;
        }

        boolean[] visited = new boolean[ROWS];
        int swapCount = 0;
        for (int start = 0; start < ROWS; start++) {
            if (visited[start]) continue;
            List<Integer> cycle = new ArrayList<>();
            int current = start;
            while (!visited[current]) {
                visited[current] = true;
                cycle.add(current);
                current = targetIndex[current];
            }
            if (cycle.size() <= 1) continue;
            swapCount += cycle.size() - 1;
            for (int i = 1; i < cycle.size(); i++) {
                swaps.add(new int[]{cycle.getFirst(), cycle.get(i)});
            }
        }
        return swapCount;
    }

    private static List<int[]> permutations() {
        List<int[]> permutations = new ArrayList<>();
        generate(permutations, new int[]{0, 1, 2, 3}, 0);
        return List.copyOf(permutations);
    }

    /**
     * Swaps each candidate into index, recurses, then swaps back so values is restored; each
     * finished order is cloned because values keeps changing.
     */
    private static void generate(List<int[]> permutations, int[] values, int index) {
        if (index == ROWS) {
            permutations.add(values.clone());
            return;
        }
        for (int i = index; i < ROWS; i++) {
            int current = values[index];
            values[index] = values[i];
            values[i] = current;
            generate(permutations, values, index + 1);
            current = values[index];
            values[index] = values[i];
            values[i] = current;
        }
    }
}
