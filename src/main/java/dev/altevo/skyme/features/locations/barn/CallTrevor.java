/*
 * Matches the Trapper's exact return message and, when the barn option is on, shows it again with
 * a green clickable suffix that runs /call trevor.
 */
package dev.altevo.skyme.features.locations.barn;

import dev.altevo.skyme.features.locations.LocationsChat;
import dev.altevo.skyme.features.locations.LocationsFeatures;
import dev.altevo.skyme.util.CommandLinks;

import java.util.regex.Matcher;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/** "Return to the Trapper soon to get a new animal to hunt!" gets a "[Call Trevor]" link (/call trevor). */
public final class CallTrevor extends LocationsChat.PatternListener {
    public CallTrevor() {
        super("^Return to the Trapper soon to get a new animal to hunt!$");
    }

    @Override
    protected boolean enabled() {
        return LocationsFeatures.config().barn.enableCallTrevorMessage;
    }

    @Override
    protected boolean onMatch(Component message, Matcher m) {
        // The message is copied before appending, so the received component is not changed; a
        // match always returns true.
        LocationsChat.showBypassingEvents(message.copy().append(Component.literal(" [Call Trevor]")
                .setStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withClickEvent(CommandLinks.click("/call trevor")))));
        return true;
    }
}
