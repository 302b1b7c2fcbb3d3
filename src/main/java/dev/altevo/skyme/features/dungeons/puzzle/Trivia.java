/*
 * Marks the Trivia answers by rewriting chat: every game message in dungeons goes through judge,
 * and the MODIFY_GAME hook restyles the line from its result. judge sets answers from the bundled
 * list, or computes the year for the year question, and empties them on a solved or failed line.
 * It records the letter of the right answer line in rightLetter. The click hook then refuses a
 * click near a named stand whose name starts with a different letter. answers and rightLetter are
 * shared static state reset on level change, and questions is loaded once on first use.
 */
package dev.altevo.skyme.features.dungeons.puzzle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.WrongClicks;
import dev.altevo.skyme.features.inventory.tooltip.SkyblockTime;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * The Trivia (quiz) puzzle: Oruo asks a question in chat, then lists three answers marked ⓐ, ⓑ and
 * ⓒ. The right answers come from a bundled list (the SkyBlock year is worked out); the right answer
 * line is shown green with a tick and the wrong ones grey, and a click at a wrong answer's stand can
 * be refused.
 */
final class Trivia {
    /**
     * Classpath resource holding a JSON object that maps each question's text to an array of right
     * answer strings.
     */
    private static final String ANSWERS_PATH = "/assets/skyme/dungeons/trivia.json";
    private static final String YEAR_QUESTION = "What SkyBlock year is it?";
    /**
     * The three answer markers; indexOf on this string tells whether a line or stand name starts
     * with one.
     */
    private static final String LETTERS = "ⓐⓑⓒ";
    /**
     * Null until the first call to questions(); after that never null, though empty if the file
     * was missing or unreadable.
     */
    private static @Nullable Map<String, List<String>> questions;
    /**
     * Empty means no question is active, which makes isAnswer return null for every line.
     */
    private static List<String> answers = List.of();
    /**
     * The char 0 means no right line has been seen yet, and the click hook passes everything until
     * it is set.
     */
    private static char rightLetter;

    private Trivia() {
    }

    static void init() {
        ClientReceiveMessageEvents.MODIFY_GAME.register((message, overlay) -> {
            if (overlay || !DungeonsUtil.isInDungeons() || !DungeonsUtil.config().puzzleSolvers.solveTrivia) return message;
            Boolean right = judge(ChatFormatting.stripFormatting(message.getString()));
            if (right == null) return message;
            // A right line keeps its text, gains " ✔" and turns green; a wrong line becomes a dark
            // grey copy.
            return right ? message.copy().append(" ✔").withStyle(ChatFormatting.GREEN) : message.copy().withStyle(ChatFormatting.DARK_GRAY);
        });
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            answers = List.of();
            rightLetter = 0;
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (rightLetter == 0) return InteractionResult.PASS;
            // Named stands within two blocks of the clicked block are checked; any one whose name
            // starts with a wrong letter can refuse the click through WrongClicks.mayBlock.
            for (ArmorStand stand : level.getEntitiesOfClass(ArmorStand.class, new AABB(hit.getBlockPos()).inflate(2), ArmorStand::hasCustomName)) {
                String name = stand.getName().getString().strip();
                if (!name.isEmpty() && LETTERS.indexOf(name.charAt(0)) >= 0 && name.charAt(0) != rightLetter
                        && WrongClicks.mayBlock(player, level, () -> DungeonsUtil.config().puzzleSolvers.triviaBlockIncorrectClicks)) {
                    return InteractionResult.FAIL;
                }
            }
            return InteractionResult.PASS;
        });
    }

    /**
     * Reads one chat line: a known question sets the right answers; an answer line is judged (true:
     * right, false: wrong). Null for any other line or an answer to an unknown question.
     */
    static @Nullable Boolean judge(@Nullable String line) {
        if (line == null) return null;
        String text = line.strip();
        if (text.equals(YEAR_QUESTION)) {
            // Elapsed SkyBlock millis divided by the year length, plus 1 because years count from
            // 1: anything under one year's length gives "Year 1".
            answers = List.of("Year " + (SkyblockTime.getSkyblockMillis() / (long) SkyblockTime.YEAR_LENGTH + 1));
            rightLetter = 0;
        } else if (questions().containsKey(text)) {
            // Each new question clears rightLetter, so the previous question's letter is never
            // used for this one.
            answers = questions().get(text);
            rightLetter = 0;
        } else if (text.startsWith("PUZZLE SOLVED!") || text.contains("PUZZLE FAIL!")) {
            answers = List.of();
            rightLetter = 0;
        }
        // Runs for every line, the question line included, which yields null because it does not
        // start with a letter.
        Boolean right = isAnswer(text);
        // Set only by a right line; wrong lines leave the letter as it was.
        if (right == Boolean.TRUE) rightLetter = text.charAt(0);
        return right;
    }

    /** Whether an answer line ("ⓐ Stalker") holds a right answer; null if it is no answer line or no question is known. */
    private static @Nullable Boolean isAnswer(@Nullable String line) {
        if (line == null || answers.isEmpty()) return null;
        String text = line.strip();
        // A line needs at least three chars and a leading marker; the rest, stripped ("ⓐ Stalker"
        // gives "Stalker"), must equal a listed answer exactly.
        if (text.length() < 3 || LETTERS.indexOf(text.charAt(0)) < 0) return null;
        return answers.contains(text.substring(1).strip());
    }

    /** The bundled questions and their right answers, read once. */
    private static Map<String, List<String>> questions() {
        if (questions == null) {
            questions = new HashMap<>();
            try (InputStream in = Trivia.class.getResourceAsStream(ANSWERS_PATH)) {
                // A missing resource leaves the map empty, so only the year question can be
                // answered.
                if (in != null) {
                    for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                        List<String> right = new ArrayList<>();
                        for (JsonElement answer : entry.getValue().getAsJsonArray()) right.add(answer.getAsString());
                        questions.put(entry.getKey(), right);
                    }
                }
            } catch (Exception e) {
                // Any read or parse failure is logged, keeping whatever entries were already put
                // in, and is never retried since the map is no longer null.
                SkyMe.LOGGER.warn("[SkyMe] Could not read the trivia answers", e);
            }
        }
        return questions;
    }
}
