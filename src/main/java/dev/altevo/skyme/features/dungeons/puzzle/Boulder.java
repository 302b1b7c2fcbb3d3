package dev.altevo.skyme.features.dungeons.puzzle;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.WrongClicks;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Boulder puzzle: a board of 3x3 boulders, 7 wide and 6 deep, lies between the room's entrance
 * and the reward chest; a clicked boulder moves one cell away from the player. The fewest pushes that
 * open a way from the entrance side to the chest are searched; the boulder to push next is boxed on
 * the side to click, and with no way at all a sound plays once.
 */
final class Boulder {
    static final int ROWS = 6;
    static final int COLUMNS = 7;
    /** The cell in front of the chest (row 0 is the chest's side, row 5 the entrance's). */
    static final int CHEST_CELL = COLUMNS / 2;
    private static final int SEARCH_LIMIT = 100_000;
    private static final float[] GREEN = {0.2F, 1.0F, 0.2F};
    private static @Nullable BlockPos click;
    private static @Nullable AABB board;
    private static long unsolvable = -1;
    private static long lastBoard = -1;
    private static @Nullable List<int[]> lastPushes;

    private Boulder() {
    }

    static void init() {
        DungeonsUtil.scheduleCyclic("boulder", Boulder::scan, 10);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            click = null;
            board = null;
            unsolvable = -1;
            lastBoard = -1;
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            BlockPos target = click;
            AABB area = board;
            BlockPos clicked = hit.getBlockPos();
            return target != null && area != null && area.contains(Vec3.atCenterOf(clicked))
                    && Math.abs(clicked.getX() - target.getX()) + Math.abs(clicked.getY() - target.getY()) + Math.abs(clicked.getZ() - target.getZ()) > 2
                    && WrongClicks.mayBlock(player, level, () -> DungeonsUtil.config().puzzleSolvers.boulderBlockIncorrectClicks)
                    ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        WorldRender.register(render -> {
            if (click != null && DungeonsUtil.config().puzzleSolvers.solveBoulder) render.submitFilledBox(click, GREEN, 0.6F, true);
        });
    }

    /** Reads the board in front of the nearest chest, facing the player, and finds the next push. */
    private static void scan() {
        click = null;
        board = null;
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (!DungeonsUtil.isInDungeons() || !DungeonsUtil.config().puzzleSolvers.solveBoulder || level == null || client.player == null) return;
        BlockPos player = client.player.blockPosition();
        BlockPos chest = null;
        for (int dx = -24; dx <= 24 && chest == null; dx++) {
            for (int dz = -24; dz <= 24 && chest == null; dz++) {
                for (int dy = -3; dy <= 3; dy++) {
                    if (level.getBlockState(player.offset(dx, dy, dz)).is(Blocks.CHEST)) chest = player.offset(dx, dy, dz);
                }
            }
        }
        if (chest == null) return;
        // Rows run from the chest towards the player; columns across.
        int dx = player.getX() - chest.getX();
        int dz = player.getZ() - chest.getZ();
        int[] row = Math.abs(dx) >= Math.abs(dz) ? new int[]{Integer.signum(dx), 0} : new int[]{0, Integer.signum(dz)};
        int[] column = {row[1], row[0]};
        long occupied = 0;
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLUMNS; c++) {
                // A cell is a whole boulder or wholly free; anything else is no boulder board.
                BlockPos middle = centre(chest, row, column, r, c);
                int solid = 0;
                for (int ox = -1; ox <= 1; ox++) {
                    for (int oz = -1; oz <= 1; oz++) if (!level.getBlockState(middle.offset(ox, 0, oz)).isAir()) solid++;
                }
                if (solid != 0 && solid != 9) return;
                if (solid == 9) occupied |= bit(r, c);
            }
        }
        if (occupied == 0 || occupied == (1L << (ROWS * COLUMNS)) - 1) return;
        board = new AABB(centre(chest, row, column, 0, 0)).minmax(new AABB(centre(chest, row, column, ROWS - 1, COLUMNS - 1))).inflate(2, 2, 2);
        // The search runs again only once a boulder has moved.
        if (occupied != lastBoard) {
            lastBoard = occupied;
            lastPushes = pushes(occupied);
        }
        List<int[]> pushes = lastPushes;
        if (pushes == null) {
            if (unsolvable != occupied) {
                unsolvable = occupied;
                SkyMeSounds.play(SkyMeSound.BOULDER_NO_SOLUTION, () -> client.player.playSound(SkyMeSound.BOULDER_NO_SOLUTION.sample(), 1.0F, 2.0F));
            }
            return;
        }
        if (pushes.isEmpty()) return;
        int[] push = pushes.getFirst();
        // The click goes on the boulder's face on the pushing side.
        BlockPos middle = centre(chest, row, column, push[0], push[1]);
        click = middle.offset(-(push[2] * row[0] + push[3] * column[0]), 0, -(push[2] * row[1] + push[3] * column[1]));
    }

    private static BlockPos centre(BlockPos chest, int[] row, int[] column, int r, int c) {
        int along = 2 + 3 * r;
        int across = 3 * (c - CHEST_CELL);
        return chest.offset(row[0] * along + column[0] * across, 0, row[1] * along + column[1] * across);
    }

    /**
     * The fewest pushes (row, column, row step, column step) that leave a way from the entrance row to
     * the chest cell, empty when there already is one; null when none is found. A boulder moves one
     * cell into a free cell, pushed from the free cell behind it that the player can reach (or from
     * outside the board behind the entrance row). Bit {@code row * 7 + column} of {@code occupied} is set
     * for a boulder.
     */
    static @Nullable List<int[]> pushes(long occupied) {
        Map<Long, long[]> previous = new HashMap<>();
        previous.put(occupied, null);
        ArrayDeque<Long> queue = new ArrayDeque<>(List.of(occupied));
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty() && previous.size() < SEARCH_LIMIT) {
            long state = queue.poll();
            long reach = reachable(state);
            if ((reach & bit(0, CHEST_CELL)) != 0) {
                List<int[]> moves = new ArrayList<>();
                for (long[] step = previous.get(state); step != null; step = previous.get(step[0])) {
                    moves.add(new int[]{(int) step[1], (int) step[2], (int) step[3], (int) step[4]});
                }
                Collections.reverse(moves);
                return moves;
            }
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLUMNS; c++) {
                    if ((state & bit(r, c)) == 0) continue;
                    for (int[] step : steps) {
                        int tr = r + step[0];
                        int tc = c + step[1];
                        int pr = r - step[0];
                        int pc = c - step[1];
                        if (tr < 0 || tr >= ROWS || tc < 0 || tc >= COLUMNS || (state & bit(tr, tc)) != 0) continue;
                        boolean pusher = pr == ROWS || pr >= 0 && pc >= 0 && pc < COLUMNS && (reach & bit(pr, pc)) != 0;
                        if (!pusher) continue;
                        long next = state & ~bit(r, c) | bit(tr, tc);
                        if (previous.containsKey(next)) continue;
                        previous.put(next, new long[]{state, r, c, step[0], step[1]});
                        queue.add(next);
                    }
                }
            }
        }
        return null;
    }

    /** The free cells the player can walk to from behind the entrance row. */
    private static long reachable(long occupied) {
        long reach = 0;
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        for (int c = 0; c < COLUMNS; c++) queue.add(new int[]{ROWS - 1, c});
        while (!queue.isEmpty()) {
            int[] cell = queue.poll();
            int r = cell[0];
            int c = cell[1];
            if (r < 0 || r >= ROWS || c < 0 || c >= COLUMNS || (occupied & bit(r, c)) != 0 || (reach & bit(r, c)) != 0) continue;
            reach |= bit(r, c);
            queue.add(new int[]{r + 1, c});
            queue.add(new int[]{r - 1, c});
            queue.add(new int[]{r, c + 1});
            queue.add(new int[]{r, c - 1});
        }
        return reach;
    }

    private static long bit(int r, int c) {
        return 1L << (r * COLUMNS + c);
    }
}
