/*
 * Keeps a set of block positions that pass both a state test and a position test, and outlines
 * them every frame. Two sources feed the set. Block-state updates from DungeonsWorldEvents add or
 * remove the single changed position. A scan on each tick adds the matches and removes the misses
 * in one chunk column. The set is emptied on a level change and on configCallback, then refills as
 * the scan cycles. Nothing changes while shouldProcess() is false, but positions already stored
 * stay until a rescan or a clear.
 */
package dev.altevo.skyme.features.foraging;

import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Outlines every block near the player that matches a state (and position) test, while
 * {@link #shouldProcess()} holds. Block changes are followed as they arrive, and one chunk column
 * (48 blocks around the player's height) of the surrounding 7×7 chunks is rescanned each tick.
 */
public abstract class AbstractBlockHighlighter {
    /**
     * A radius of 3 gives 7 chunks per side, or 49 chunks, so one full cycle takes 49 scanning
     * ticks.
     */
    static final int CHUNK_RADIUS = 3;
    /**
     * Covers baseY-24 through baseY+24 inclusive, which is 49 layers.
     */
    static final int HEIGHT = 24;

    private final BiPredicate<ClientLevel, BlockPos> posPredicate;
    private final Predicate<BlockState> statePredicate;
    private final float[] colour;
    /**
     * Only the scanned column and updated blocks are ever removed, so entries outside the current
     * area remain until a clear.
     */
    private final Set<BlockPos> highlighted = new HashSet<>();
    /**
     * Grows by one on each scanning tick; the modulo in scanNext turns it into a chunk index.
     */
    private int scanIndex = 0;

    protected AbstractBlockHighlighter(Block block, DyeColor color) {
        // Shortcut constructor: any position is accepted, the state must be the given block, and
        // the outline uses the dye's text colour.
        this((level, pos) -> true, state -> state.is(block), WorldRender.rgb(color.getTextColor()));
    }

    protected AbstractBlockHighlighter(BiPredicate<ClientLevel, BlockPos> posPredicate, Predicate<BlockState> statePredicate, float[] colour) {
        this.posPredicate = posPredicate;
        this.statePredicate = statePredicate;
        this.colour = colour;
    }

    /** Whether the player is where (and the option is on) this highlighter should run. */
    protected abstract boolean shouldProcess();

    public void init() {
        DungeonsWorldEvents.BLOCK_STATE_UPDATE.register((pos, oldState, newState) -> onBlockUpdate(pos, newState));
        ClientTickEvents.END_CLIENT_TICK.register(client -> scanNext(client));
        // Positions from the previous level would be meaningless, so the set is emptied.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> highlighted.clear());
        WorldRender.register(this::render);
    }

    /** The settings changed: forget what was found so the scan starts over. */
    public void configCallback() {
        highlighted.clear();
    }

    private boolean matches(ClientLevel level, BlockPos pos, BlockState state) {
        // The state test runs first, so the position test only sees blocks that already matched.
        return statePredicate.test(state) && posPredicate.test(level, pos);
    }

    private void onBlockUpdate(BlockPos pos, BlockState state) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !shouldProcess()) return;
        // Stores an immutable copy, so the stored key cannot change if the caller reuses a mutable
        // position.
        if (matches(level, pos, state)) highlighted.add(pos.immutable());
        else highlighted.remove(pos);
    }

    private void scanNext(Minecraft client) {
        if (client.level == null || client.player == null || !shouldProcess()) return;
        int side = CHUNK_RADIUS * 2 + 1;
        // With scanIndex 10, index is 10; 10 % 7 = 3 gives an x offset of 0, and 10 / 7 = 1 gives
        // a z offset of -2. The scanned column is the player's own chunk in x, two chunks back in
        // z. The area is re-centred on the player every tick.
        int index = scanIndex++ % (side * side);
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, rounding toward
        // negative infinity for negative values.
        int chunkX = (client.player.getBlockX() >> 4) + index % side - CHUNK_RADIUS;
        int chunkZ = (client.player.getBlockZ() >> 4) + index / side - CHUNK_RADIUS;
        int baseY = client.player.getBlockY();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Each tick reads 16 × 16 × 49 = 12544 positions.
                for (int y = baseY - HEIGHT; y <= baseY + HEIGHT; y++) {
                    BlockPos pos = new BlockPos((chunkX << 4) + x, y, (chunkZ << 4) + z);
                    if (matches(client.level, pos, client.level.getBlockState(pos))) highlighted.add(pos);
                    else highlighted.remove(pos);
                }
            }
        }
    }

    private void render(WorldRender render) {
        if (!shouldProcess()) return;
        for (BlockPos pos : highlighted) render.submitOutlinedBox(pos, colour, 1f, false);
    }
}
