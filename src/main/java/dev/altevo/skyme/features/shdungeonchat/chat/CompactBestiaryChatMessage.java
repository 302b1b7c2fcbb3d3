/*
 * Compacts bestiary milestone blocks in chat. onLine is a two-state machine kept in static fields.
 * A line starting "BESTIARY " opens a block, and every following line is held back. A separator
 * bar, or an empty line after at least one body line, closes the block. The collected block is
 * then sent as one hoverable line.
 */
package dev.altevo.skyme.features.shdungeonchat.chat;

import dev.altevo.skyme.features.shdungeonchat.ShChat;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;

import java.util.ArrayList;
import java.util.List;

/**
 * A bestiary milestone arrives as a block of lines between two separator bars. The block is held back
 * and shown as its title line alone, with the rest of the block on hover.
 */
public final class CompactBestiaryChatMessage {
    private static final List<String> BLOCK = new ArrayList<>();
    private static boolean collecting;

    private CompactBestiaryChatMessage() {
    }

    public static void init() {
        ShChatEvents.onAllow(event -> {
            if (!ShDungeonChat.config().chat.compactBestiaryMessage) return;
            if (onLine(event.message, event.cleanMessage)) event.block("compact bestiary");
        });
    }

    /** Takes one chat line; true when it belongs to a bestiary block and is held back. */
    static boolean onLine(String message, String clean) {
        String plain = clean.strip();
        if (!collecting) {
            // The opening separator bar arrives before the title, while not collecting, so it is
            // passed through unchanged.
            if (!plain.startsWith("BESTIARY ")) return false;
            collecting = true;
            BLOCK.clear();
            BLOCK.add(message.strip());
            return true;
        }
        // && binds tighter than ||, so an empty line right after the title is kept in the block
        // rather than closing it.
        if (plain.startsWith("▬▬▬") || plain.isEmpty() && BLOCK.size() > 1) {
            collecting = false;
            String title = BLOCK.getFirst();
            // The title keeps its formatting; the body lines, without the closing line, become the
            // hover text.
            ShChat.hoverableChat(title, BLOCK.subList(1, BLOCK.size()), null, false);
            BLOCK.clear();
            return true;
        }
        BLOCK.add(message.strip());
        return true;
    }
}
