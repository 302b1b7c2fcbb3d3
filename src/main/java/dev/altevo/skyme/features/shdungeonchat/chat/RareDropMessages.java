/*
 * Adds the rarity word to pet drop lines. The modify hook runs each line's formatted text through
 * withRarity. When a new line comes back, it replaces the message as a plain literal component.
 */
package dev.altevo.skyme.features.shdungeonchat.chat;

import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Pet drop lines name the pet in its rarity colour; the rarity is written out after the pet's name. */
public final class RareDropMessages {
    /**
     * The pet's name is the text after the first colour code following "PET DROP! ", up to the
     * next § sign; an optional §r right after the words stays in the start group.
     */
    private static final Pattern PET_DROP = Pattern.compile("^(?<start>.*PET DROP! (?:§r)?)§(?<colour>[0-9a-f])(?<pet>[^§]+)(?<rest>.*)$");
    /**
     * Maps the colour code of the name to a rarity; any other colour leaves the line untouched.
     */
    private static final Map<Character, String> RARITIES = Map.of(
            'f', "COMMON", 'a', "UNCOMMON", '9', "RARE", '5', "EPIC", '6', "LEGENDARY", 'd', "MYTHIC");

    private RareDropMessages() {
    }

    public static void init() {
        ShChatEvents.onModify(event -> {
            if (!ShDungeonChat.config().chat.rareDropMessages.petRarity) return;
            String rewritten = withRarity(event.message);
            if (rewritten != null) event.replaceComponent(Component.literal(rewritten), "pet rarity");
        });
    }

    /** The line with the pet's rarity added, or null when it is no pet drop (or already says it). */
    static @Nullable String withRarity(String message) {
        Matcher matcher = PET_DROP.matcher(message);
        if (!matcher.matches()) return null;
        char colour = matcher.group("colour").charAt(0);
        String rarity = RARITIES.get(colour);
        // The check covers the whole line, so a line already containing the rarity word anywhere
        // is left as it is.
        if (rarity == null || message.contains(rarity)) return null;
        String pet = matcher.group("pet").strip();
        // "PET DROP! §5Sheep §b(+5)" becomes "PET DROP! §5§lEPIC §5Sheep §b(+5)": the name and the
        // rest are stripped and joined by one space.
        return matcher.group("start") + "§" + colour + "§l" + rarity + " §" + colour + pet + " " + matcher.group("rest").strip();
    }
}
