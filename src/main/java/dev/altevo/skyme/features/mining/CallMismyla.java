/*
 * Offers a clickable "/call mismyla" prompt after a missing corpse key line, and learns from the
 * game's not-in-contacts reply whether to keep offering it. The contact flag in the mining config
 * is a nullable Boolean: only an explicit false stops the prompt, and only the contacts reply sets
 * it.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.chat.ChatFilterResult;
import dev.altevo.skyme.features.chat.ChatPatternListener;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.SkyMe;

import java.util.regex.Matcher;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * When the Glacite Mineshaft's corpses are all looted (or a key runs out), offers a click to call
 * Mismyla, who sells the corpse keys. Whether she is an Abiphone contact is learned from the game's
 * "not in your contacts" reply and kept in the settings, so the link is only offered once she is.
 */
public class CallMismyla extends ChatPatternListener {
    private static @Nullable CallMismyla instance;

    public CallMismyla() {
        // The first alternative is the missing-key line; the other two catch the contacts reply
        // with Mismyla's name before or after "isn't in your contacts".
        super("^(?:You don't have .+ Key to open this corpse!|.*isn't in your contacts.*Mismyla.*|.*Mismyla.*isn't in your contacts.*)$");
    }

    public static void init() {
        instance = new CallMismyla();
    }

    @Override
    public @Nullable ChatFilterResult state() {
        // Returns PASS when callMismyla is off and null when it is on.
        return MiningUtil.config().callMismyla ? null : ChatFilterResult.PASS;
    }

    @Override
    public boolean onMatch(Component message, Matcher matcher) {
        String text = message.getString();
        // The contacts reply is told apart by the word "contacts"; false is saved at once so it
        // lasts across restarts.
        if (text.contains("contacts")) {
            MiningUtil.config().callMismylaContact = false;
            SkyMeConfigManager.save();
            return false;
        }
        // Both null (not learned yet) and true let the prompt through.
        if (Boolean.FALSE.equals(MiningUtil.config().callMismylaContact)) return false;
        SkyMe.message(Component.translatable("skyme.mining.callMismyla.prompt").withStyle(style -> style
                .withColor(ChatFormatting.AQUA).withClickEvent(CommandLinks.click("/call mismyla"))));
        // Every branch returns false.
        return false;
    }
}
