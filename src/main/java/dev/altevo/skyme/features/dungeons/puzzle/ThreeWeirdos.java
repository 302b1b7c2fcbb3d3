/*
 * Follows the Three Weirdos puzzle through chat, so nothing is polled. Every game message in
 * dungeons goes to onChat, which matches the "[NPC] name: text" form and tests the text against
 * TRUTHS. On a match it names the NPC in chat and looks for a chest beside the named armor stand.
 * The result goes into rewardChest, which the renderer boxes and the block-use hook compares
 * clicks against. A solved or fooled line and a level change clear it; init also sets up TicTacToe
 * and Trivia.
 */
package dev.altevo.skyme.features.dungeons.puzzle;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.WrongClicks;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;

import org.jspecify.annotations.Nullable;

/**
 * The Three Weirdos puzzle: of the three NPCs only the one telling the truth about the reward says
 * one of six fixed lines. When one of them says it, their name is given in chat and the chest beside
 * them is boxed in green (a click on another chest can be refused). Tic Tac Toe and Trivia start here too.
 */
public final class ThreeWeirdos {
    /**
     * Matches the whole stripped line: the name is a single word of letters, digits or
     * underscores, and the text is everything after ": ".
     */
    private static final Pattern NPC_LINE = Pattern.compile("^\\[NPC] (?<name>\\w+): (?<text>.+)$");
    /** The lines only the honest Weirdo can say. */
    private static final List<Pattern> TRUTHS = List.of(
            Pattern.compile("The reward is not in my chest!"),
            Pattern.compile("At least one of them is lying, and the reward is not in \\w+'s chest\\.?"),
            Pattern.compile("My chest doesn't have the reward\\. We are all telling the truth\\.?"),
            Pattern.compile("My chest has the reward and I'm telling the truth!"),
            Pattern.compile("The reward isn't in any of our chests\\.?"),
            Pattern.compile("Both of them are telling the truth\\. Also, \\w+ has the reward in their chest!?\\.?"));
    private static final float[] GREEN = {0.2F, 1.0F, 0.2F};
    /**
     * Set by onChat, cleared on puzzle end and level change; read by the click hook and the
     * renderer.
     */
    private static @Nullable BlockPos rewardChest;

    private ThreeWeirdos() {
    }

    public static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar messages are skipped and formatting codes stripped before matching; the
            // handler runs inside DungeonsUtil.safe under its label.
            if (!overlay && DungeonsUtil.isInDungeons()) DungeonsUtil.safe("three weirdos", () -> onChat(ChatFormatting.stripFormatting(message.getString())));
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> rewardChest = null);
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Read once into a local, so every test below uses the same value.
            BlockPos reward = rewardChest;
            // Only a chest other than the reward can be refused, and whether it is depends on
            // WrongClicks.mayBlock with the three-weirdos setting; any other block, or no known
            // reward, passes.
            return reward != null && level.getBlockState(hit.getBlockPos()).is(Blocks.CHEST) && !hit.getBlockPos().equals(reward)
                    && WrongClicks.mayBlock(player, level, () -> DungeonsUtil.config().puzzleSolvers.threeWeirdosBlockIncorrectClicks)
                    ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        WorldRender.register(render -> {
            if (rewardChest != null && DungeonsUtil.config().puzzleSolvers.solveThreeWeirdos) {
                render.submitFilledBox(rewardChest, GREEN, 0.5F, true);
            }
        });
        TicTacToe.init();
        Trivia.init();
    }

    /** Whether {@code text} is one of the honest Weirdo's lines. */
    static boolean isTruth(String text) {
        for (Pattern truth : TRUTHS) {
            // matches() needs the whole stripped text to fit, so "The reward is not in my chest!
            // Honest" is not a truth.
            if (truth.matcher(text.strip()).matches()) return true;
        }
        return false;
    }

    static void onChat(@Nullable String line) {
        if (line == null || !DungeonsUtil.config().puzzleSolvers.solveThreeWeirdos) return;
        // Either end line clears the chest, which stops both the box and the click refusal.
        if (line.strip().startsWith("PUZZLE SOLVED!") || line.contains("wasn't fooled by")) {
            rewardChest = null;
            return;
        }
        Matcher matcher = NPC_LINE.matcher(line.strip());
        // Non-NPC lines and NPC lines that are not truths leave the current chest as it is.
        if (!matcher.matches() || !isTruth(matcher.group("text"))) return;
        String name = matcher.group("name");
        SkyMe.message(Component.literal("Three Weirdos: open " + name + "'s chest!").withStyle(ChatFormatting.GREEN));
        // Null when no stand or chest is found, which clears an earlier chest even though the chat
        // message still names the NPC.
        rewardChest = chestBeside(name);
    }

    /** The chest next to the NPC stand named {@code name}, or null. */
    private static @Nullable BlockPos chestBeside(String name) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null) return null;
        // Only named stands within 32 blocks of the player are tried; the name test is a substring
        // match, so a name inside a longer stand name matches too.
        for (ArmorStand stand : client.level.getEntitiesOfClass(ArmorStand.class, client.player.getBoundingBox().inflate(32), ArmorStand::hasCustomName)) {
            if (!stand.getName().getString().contains(name)) continue;
            BlockPos base = stand.blockPosition();
            // Searches a 5 × 4 × 5 box (dy from −2 to 1) around each stand and returns the first
            // chest, stands taken in the order the level lists them.
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -2; dy <= 1; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos pos = base.offset(dx, dy, dz);
                        if (client.level.getBlockState(pos).is(Blocks.CHEST)) return pos;
                    }
                }
            }
        }
        return null;
    }
}
