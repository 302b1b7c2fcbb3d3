/*
 * Gives the answer to Fetchur's chat riddle. It matches his chat line, reduces the riddle to
 * lowercase letters and spaces, and looks it up in the fixed ANSWERS table. A hit is posted to the
 * player in green, and an unknown riddle posts nothing. state() reads the config flag on every
 * call, so toggling solveFetchur takes effect without re-registering.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.chat.ChatFilterResult;
import dev.altevo.skyme.features.chat.ChatPatternListener;

import java.util.Map;
import java.util.regex.Matcher;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Answers Fetchur's daily riddle with the item (and amount) he wants. */
public class Fetchur extends ChatPatternListener {
    /** Riddle text to the item it describes. */
    static final Map<String, String> ANSWERS = Map.ofEntries(
            Map.entry("theyre yellow and see through", "20x Yellow Stained Glass"),
            Map.entry("its circular and sometimes moves", "1x Compass"),
            Map.entry("its expensive minerals", "20x Mithril"),
            Map.entry("its useful during celebrations", "1x Firework Rocket"),
            Map.entry("its hot and gives energy", "1x Cheap Coffee or Decent Coffee"),
            Map.entry("its tall and can be opened", "1x Wooden Door"),
            Map.entry("its brown and fluffy", "3x Rabbit's Foot"),
            Map.entry("its explosive but more than usual", "1x Superboom TNT"),
            Map.entry("its wearable and grows", "1x Pumpkin"),
            Map.entry("its shiny and makes sparks", "1x Flint and Steel"),
            Map.entry("its red and soft", "50x Red Wool"),
            Map.entry("its red and pointy", "50x Nether Quartz Ore"),
            Map.entry("theyre round and very fragile", "20x Red Mushroom"),
            Map.entry("its a light source", "16x Lantern"));

    public Fetchur() {
        // Anchored at both ends, so only a whole line from Fetchur matches; group 1 holds
        // everything after the speaker prefix.
        super("^\\[NPC] Fetchur: (.+)$");
    }

    @Override
    public @Nullable ChatFilterResult state() {
        // Null while solveFetchur is set and ChatFilterResult.PASS while it is not; the flag is
        // read fresh each time, not cached.
        return MiningUtil.config().dwarvenMines.solveFetchur ? null : ChatFilterResult.PASS;
    }

    /** The answer to a riddle, ignoring case and punctuation, or null for an unknown one. */
    static @Nullable String answer(String riddle) {
        // Trace for "It's red and soft!": lowercase gives "it's red and soft!", stripping
        // everything but a-z and spaces gives "its red and soft", and the lookup yields "50x Red
        // Wool". This stripping is why keys are spelled "its" and "theyre"; digits and accented
        // letters are dropped too.
        return ANSWERS.get(riddle.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z ]", "").strip());
    }

    @Override
    public boolean onMatch(Component message, Matcher matcher) {
        String answer = answer(matcher.group(1));
        if (answer != null) {
            // The answer is passed as an argument to the translation key, not concatenated, so the
            // surrounding wording comes from the language file.
            SkyMe.message(Component.translatable("skyme.mining.fetchur.answer", answer).withStyle(ChatFormatting.GREEN));
        }
        // False on every path, whether or not an answer was found.
        return false;
    }
}
