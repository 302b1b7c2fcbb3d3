/*
 * Answers the Fossil Muncher's hint. The hint is taken from his chat line, lowercased, and
 * searched for each key word in FOSSILS; the first key found names the fossil, which is posted in
 * green. state() reads the solveFossilMuncher flag on each call.
 */
package dev.altevo.skyme.features.mining.fossil;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.chat.ChatFilterResult;
import dev.altevo.skyme.features.chat.ChatPatternListener;
import dev.altevo.skyme.features.mining.MiningUtil;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** The Fossil Muncher asks for a fossil by a hint; the answer is the fossil the hint's word names. */
public class FossilMuncher extends ChatPatternListener {
    /**
     * Keys are matched as substrings of the hint, not as whole words; Map.of gives no fixed
     * iteration order for the search.
     */
    static final Map<String, String> FOSSILS = Map.of(
            "tusk", "Tusk Fossil", "web", "Webbed Fossil", "claw", "Claw Fossil", "spine", "Spine Fossil",
            "club", "Clubbed Fossil", "spiral", "Helix Fossil", "foot", "Footprint Fossil", "ugly", "Ugly Fossil");

    public FossilMuncher() {
        super("^\\[NPC] Fossil Muncher: (.+)$");
    }

    @Override
    public @Nullable ChatFilterResult state() {
        return MiningUtil.config().glacite.solveFossilMuncher ? null : ChatFilterResult.PASS;
    }

    /** The fossil a hint names, or null. */
    static @Nullable String answer(String hint) {
        // Example: "It has a spiral shape" contains "spiral" and yields "Helix Fossil".
        // "footprint" or "webbed" also match through "foot" and "web".
        String lower = hint.toLowerCase(Locale.ROOT);
        for (var entry : FOSSILS.entrySet()) {
            if (lower.contains(entry.getKey())) return entry.getValue();
        }
        return null;
    }

    @Override
    public boolean onMatch(Component message, Matcher matcher) {
        String answer = answer(matcher.group(1));
        // Nothing is posted when no key word occurs in the hint.
        if (answer != null) SkyMe.message(Component.translatable("skyme.mining.fossilMuncher.answer", answer).withStyle(ChatFormatting.GREEN));
        // False on every path.
        return false;
    }
}
