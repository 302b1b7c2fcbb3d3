/*
 * Answers the Hungry Hiker's food riddle by looking the hint up in a fixed table and showing the
 * message again with the food appended in green.
 */
package dev.altevo.skyme.features.locations.barn;

import dev.altevo.skyme.features.locations.LocationsChat;
import dev.altevo.skyme.features.locations.LocationsFeatures;

import java.util.Map;
import java.util.regex.Matcher;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** The Hungry Hiker's food riddle ("I asked for food that is …") is answered with the food he wants. */
public final class HungryHiker extends LocationsChat.PatternListener {
    static final Map<String, String> FOODS = Map.ofEntries(
            Map.entry("from a cow", "Steak"),
            Map.entry("from a pig", "Cooked Porkchop"),
            Map.entry("from a chicken", "Cooked Chicken"),
            Map.entry("from a sheep", "Cooked Mutton"),
            Map.entry("from a rabbit", "Cooked Rabbit"),
            Map.entry("from the sea", "Cooked Fish"),
            Map.entry("baked", "Bread"),
            Map.entry("a vegetable", "Carrot"),
            Map.entry("red", "Apple"),
            Map.entry("golden", "Golden Carrot"),
            Map.entry("sweet", "Cookie"),
            Map.entry("from the earth", "Baked Potato"));

    public HungryHiker() {
        super("^\\[NPC] Hungry Hiker: (?:Darn, )?I asked for food that is (?<hint>.+?)[.!]?$");
    }

    @Override
    protected boolean enabled() {
        return LocationsFeatures.config().barn.solveHungryHiker;
    }

    @Override
    protected boolean onMatch(Component message, Matcher m) {
        // The hint must equal a key exactly; an unknown hint returns false without showing
        // anything.
        String food = FOODS.get(m.group("hint"));
        if (food == null) return false;
        LocationsChat.showBypassingEvents(message.copy().append(Component.literal(" (" + food + ")").withStyle(ChatFormatting.GREEN)));
        return true;
    }
}
