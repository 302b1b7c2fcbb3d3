/*
 * Holds state shared between receiving and building chat messages: the sender data kept for the
 * message in progress, and reading back one part of a built message by its position. Sibling order
 * is the contract, matching the order in which ChatPatches.modifyMessage appends time, message and
 * counter.
 */
package dev.altevo.skyme.features.chat.patches.util;

import com.mojang.authlib.GameProfile;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Shared chat-patches helpers: the sender data cached for the message being received, and access
 * to the parts of a built message (0 = timestamp, 1 = message, 2 = duplicate counter).
 */
public final class ChatUtil {
    /** Player chat types whose messages carry a parseable sender. */
    public static final Matcher PARSEABLE_MESSAGE_KEYS =
            Pattern.compile("^chat\\.type\\.(text|team\\.(text|sent)|emote|announcement|admin)$").matcher("");
    /** The vanilla "&lt;Name&gt; message" layout. */
    public static final Matcher CHAT_HEADS_FORMAT = Pattern.compile("^<[^<>\\s]+> .*$", Pattern.DOTALL).matcher("");

    /** Sender, time and layout of a received message. */
    public record MessageData(GameProfile sender, Date timestamp, boolean vanilla) {
    }

    /**
     * Compared by identity in ChatPatches to tell messages without player data apart, so it must
     * stay one shared instance.
     */
    public static final MessageData NIL_MESSAGE_DATA = new MessageData(new GameProfile(Util.NIL_UUID, ""), new Date(0), false);

    /** Data of the message currently being received; reset to {@link #NIL_MESSAGE_DATA} after use. */
    public static MessageData messageData = NIL_MESSAGE_DATA;

    private ChatUtil() {
    }

    /** Part {@code index} of a built message, or an empty component when the message has no such part. */
    public static Component getPart(Component message, int index) {
        List<Component> parts = message.getSiblings();
        // Negative or out-of-range indexes give an empty component, so an unbuilt message yields
        // empty parts.
        return index >= 0 && index < parts.size() ? parts.get(index) : Component.empty();
    }
}
