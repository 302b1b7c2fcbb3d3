package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.features.chat.ChatFilterResult;
import dev.altevo.skyme.features.chat.ChatPatternListener;

import java.util.regex.Matcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;

import org.jspecify.annotations.Nullable;

/**
 * Solves the Dwarven Mines "Puzzler" puzzle: follows the arrows from the
 * Puzzler's chat line and marks the target block with crimson planks.
 */
public class Puzzler extends ChatPatternListener {
    public Puzzler() {
        // The whole line must be exactly ten arrows, with nothing before or after.
        super("^\\[NPC] Puzzler: ((?:▲|▶|◀|▼){10})$");
    }

    @Override
    @Nullable
    public ChatFilterResult state() {
        // PASS is returned when the option is off.
        return MiningUtil.config().dwarvenMines.solvePuzzler ? null : ChatFilterResult.PASS;
    }

    @Override
    public boolean onMatch(Component message, Matcher matcher) {
        BlockPos target = solve(matcher.group(1));
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // Only the client's copy of the world is changed.
            level.setBlockAndUpdate(target, Blocks.CRIMSON_PLANKS.defaultBlockState());
        }
        return false;
    }

    /** Walks the arrows from the puzzle's start block to the target block. */
    public static BlockPos solve(String solution) {
        // Fixed start block. Up/down move z, and left/right move x in reverse. For example, ten ▲
        // give (181, 195, 145), and "▶▶" gives x = 179.
        int x = 181;
        int z = 135;
        for (char c : solution.toCharArray()) {
            switch (c) {
                case '▲' -> z++;
                case '▼' -> z--;
                case '◀' -> x++;
                case '▶' -> x--;
                // onMatch cannot pass any other character, but solve is public.
                default -> { // unknown arrows are ignored
                }
            }
        }
        return new BlockPos(x, 195, z);
    }
}
