/*
 * Adds a clickable waypoint link to the Treasure Hunter NPC's chat clue. The base PatternListener
 * matches the whole line and hands the clue group to onMatch. onMatch takes the first three
 * integers in the clue, if any, and shows the message again with a green "[Set Waypoint]" link
 * that runs the waypoint command.
 */
package dev.altevo.skyme.features.locations.barn;

import dev.altevo.skyme.features.helpers.world.waypoint.IndividualWaypoint;
import dev.altevo.skyme.features.locations.LocationsChat;
import dev.altevo.skyme.features.locations.LocationsFeatures;
import dev.altevo.skyme.util.CommandLinks;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * The Treasure Hunter's clue: when it names coordinates ("… at 12, 70, -5"), a "[Set Waypoint]" link
 * to that spot is added to the message.
 */
public final class TreasureHunter extends LocationsChat.PatternListener {
    /**
     * Three integers, each optionally negative, split by a space with an optional comma, so both
     * "12, 70, -5" and "12 70 -5" match.
     */
    static final Pattern COORDS = Pattern.compile("(-?\\d+),? (-?\\d+),? (-?\\d+)");

    public TreasureHunter() {
        super("^\\[NPC] Treasure Hunter: (?<clue>.+)$");
    }

    @Override
    protected boolean enabled() {
        return LocationsFeatures.config().barn.solveTreasureHunter;
    }

    @Override
    protected boolean onMatch(Component message, Matcher m) {
        Matcher coords = COORDS.matcher(m.group("clue"));
        // Only the first triple in the clue is used; with none, false is returned and no link is
        // added.
        if (!coords.find()) return false;
        // For a clue "dig at 12, 70, -5" this builds "/" + IndividualWaypoint.COMMAND + " 12 70 -5
        // Treasure".
        String command = "/" + IndividualWaypoint.COMMAND + " " + coords.group(1) + " " + coords.group(2) + " " + coords.group(3) + " Treasure";
        LocationsChat.showBypassingEvents(message.copy().append(Component.literal(" [Set Waypoint]")
                .setStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withClickEvent(CommandLinks.click(command)))));
        return true;
    }
}
