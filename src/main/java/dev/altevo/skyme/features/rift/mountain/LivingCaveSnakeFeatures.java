/*
 * Tracks Living Cave snakes from lapis block changes and highlights one end of each. onBlockChange
 * grows or shrinks the shared snakes list. onTick prunes dead snakes, marks idle ones calm and
 * clears everything once the player is outside the cave. onRenderWorld draws a box on each snake's
 * head or tail, and onBlockClick sets the shared role that picks which end is drawn.
 */
package dev.altevo.skyme.features.rift.mountain;

import dev.altevo.skyme.features.rift.RiftApi;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Living Cave snakes: chains of lapis blocks are followed from block changes (a new block next to a
 * snake becomes its head, a removed one leaves it), heads highlighted; a snake untouched for 5 s calms.
 * Clicking a head picks the player's role (hitting heads alone, or tails beside others).
 */
final class LivingCaveSnakeFeatures {
    static final String SNAKE_BLOCK = "lapis_block";
    static final long CALM_MS = 5000;

    enum Role { HEAD, TAIL }

    private static final List<LivingCaveSnake> snakes = new ArrayList<>();
    private static @Nullable Role role = null;

    private LivingCaveSnakeFeatures() {
    }

    static RiftMountainConfig.SnakeHelper config() {
        return RiftMountain.config().livingCave.snakeHelper;
    }

    static void onBlockChange(BlockPos pos, BlockState before, BlockState now) {
        if (!RiftApi.inLivingCave()) return;
        boolean added = RiftMountain.blockName(now).equals(SNAKE_BLOCK);
        // A block only counts as removed when it was lapis and no longer is.
        boolean removed = RiftMountain.blockName(before).equals(SNAKE_BLOCK) && !added;
        if (added) {
            // The new block becomes the head of the first non-dead snake it touches, which also
            // turns a calm snake active again. If no snake touches it, it starts a new one-block
            // snake.
            for (LivingCaveSnake snake : snakes) {
                if (snake.state != LivingCaveSnake.State.DEAD && snake.touches(pos)) {
                    snake.blocks.addFirst(pos.immutable());
                    snake.state = LivingCaveSnake.State.ACTIVE;
                    snake.lastUpdate = System.currentTimeMillis();
                    return;
                }
            }
            snakes.add(new LivingCaveSnake(pos.immutable()));
        } else if (removed) {
            for (LivingCaveSnake snake : snakes) {
                // The removed position is taken out of every snake holding it. A snake left empty
                // is marked DEAD and dropped on the next tick.
                if (snake.blocks.remove(pos)) {
                    snake.lastUpdate = System.currentTimeMillis();
                    if (snake.blocks.isEmpty()) snake.state = LivingCaveSnake.State.DEAD;
                }
            }
        }
    }

    static void onBlockClick(BlockPos pos, boolean directInteraction) {
        // Every snake is checked, so when several match, the last one in the list decides the
        // role. A click on neither end of any snake leaves the role unchanged.
        for (LivingCaveSnake snake : snakes) {
            if (snake.blocks.isEmpty()) continue;
            if (snake.blocks.getFirst().equals(pos)) role = Role.HEAD;
            else if (snake.blocks.getLast().equals(pos)) role = Role.TAIL;
        }
    }

    static void onTick() {
        long now = System.currentTimeMillis();
        snakes.removeIf(snake -> snake.state == LivingCaveSnake.State.DEAD);
        for (LivingCaveSnake snake : snakes) {
            // A snake with no block change for more than CALM_MS (5000 ms) becomes CALM; the next
            // block added to it sets it back to ACTIVE.
            if (now - snake.lastUpdate > CALM_MS) snake.state = LivingCaveSnake.State.CALM;
        }
        if (!RiftApi.inLivingCave()) {
            snakes.clear();
            role = null;
        }
    }

    static void onRenderWorld(WorldRender render) {
        if (!config().highlight) return;
        for (LivingCaveSnake snake : snakes) {
            if (snake.blocks.isEmpty()) continue;
            // The tail is drawn only when solo is off and the role is TAIL; in every other case,
            // including before any click, the head is drawn. Active snakes are drawn green and
            // calm ones yellow.
            BlockPos target = config().solo || role != Role.TAIL ? snake.blocks.getFirst() : snake.blocks.getLast();
            int colour = snake.state == LivingCaveSnake.State.ACTIVE ? 0xFF55FF55 : 0xFFFFFF55;
            RiftMountain.drawEdges(render, RiftMountain.vec(target), colour, 3, false);
        }
    }

    static List<LivingCaveSnake> snakesForTesting() {
        return snakes;
    }

    static @Nullable Role roleForTesting() {
        return role;
    }

    static void resetForTesting() {
        snakes.clear();
        role = null;
    }
}
