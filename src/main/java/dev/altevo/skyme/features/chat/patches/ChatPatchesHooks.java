package dev.altevo.skyme.features.chat.patches;

import com.google.common.collect.MapMaker;

import dev.altevo.skyme.features.chat.patches.util.ChatUtil;
import dev.altevo.skyme.mixin.ChatComponentAccessor;

import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public final class ChatPatchesHooks {
    public static int searchRowEnd = 20;

    /**
     * Weak keys compare by identity and let entries vanish once the source is collected.
     */
    private static final Map<Component, Component> STORED = new MapMaker().weakKeys().makeMap();
    /** Components returned by {@link #built}, weakly held. */
    private static final Set<Component> BUILT = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());
    /** When each built message came in, weakly held. */
    private static final Map<Component, Date> RECEIVED = new MapMaker().weakKeys().makeMap();
    /** The search box's text, kept for the next chat screen with searchDrafting on. */
    private static String searchDraft = "";

    private ChatPatchesHooks() {
    }

    /**
     * Records {@code result} as built (and when it came in), maps {@code source} to it when the two
     * differ, and returns {@code result}.
     */
    public static Component built(final Component source, final Component result, final Date received) {
        BUILT.add(result);
        RECEIVED.put(result, received);
        if (result != source) {
            STORED.put(source, result);
        }
        return result;
    }

    /** True if {@code incoming} is {@code toStore} itself or the source it was built from.
     */
    public static boolean isMessage(final Component incoming, final Component toStore) {
        // Looks up toStore as the source key and compares the stored result to incoming by
        // identity.
        return incoming == toStore || STORED.get(toStore) == incoming;
    }

    /**
     * Returns the raw message component: part 1 of a built component, otherwise the component itself.
     */
    public static Component messageComponent(final Component message) {
        return BUILT.contains(message) ? ChatUtil.getPart(message, 1) : message;
    }

    /**
     * Returns the raw message text.
     */
    public static String messageText(final Component message) {
        return messageComponent(message).getString();
    }

    /** When the built message came in, or null for one not built here (e.g. restored from the log). */
    public static @Nullable Date received(final Component message) {
        return RECEIVED.get(message);
    }

    /**
     * The chat screen's search box, in the search row over the input: each change searches. With
     * searchDrafting on it starts with the text it had when the chat last closed.
     */
    public static EditBox searchBox(final Font font, final int screenHeight, final Consumer<String> search) {
        final EditBox box = new EditBox(font, 2, screenHeight - 33, 100, 12, Component.translatable("skyme.config.chatPatches.search"));
        box.setResponder(query -> {
            searchDraft = ChatPatches.config().searchDrafting ? query : "";
            search.accept(query);
        });
        if (!searchDraft.isEmpty()) {
            box.setValue(searchDraft);
        }
        searchRowEnd = box.getRight();
        return box;
    }

    /**
     * Puts the messages whose text holds {@code query} (any case) in {@code results} and shows only
     * their lines; false, showing nothing changed, when the search is off or ends (an empty query,
     * when so configured).
     */
    public static boolean search(final String query, final List<GuiMessage> results) {
        results.clear();
        if (!ChatPatches.config().search || query.isEmpty() && ChatPatches.config().searchEmptyShowsFullChat) {
            return false;
        }
        final ChatComponent chat = Minecraft.getInstance().gui.hud.getChat();
        final String wanted = query.toLowerCase(Locale.ROOT);
        for (final GuiMessage message : chat.allMessages) {
            // With searchPrefix on, the time prefix and counter are searched along with the text.
            final String text = ChatPatches.config().searchPrefix ? message.content().getString() : messageText(message.content());
            if (text.toLowerCase(Locale.ROOT).contains(wanted)) {
                results.add(message);
            }
        }
        final Set<GuiMessage> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        shown.addAll(results);
        chat.trimmedMessages.removeIf(line -> !shown.contains(line.parent()));
        return true;
    }

    /**
     * True for a message tagged as restored.
     */
    public static boolean isRestored(final GuiMessage message) {
        return ChatLog.RESTORED_INDICATOR.equals(message.tag());
    }

    /**
     * Removes the message's content from the chat log while chat patches are active.
     */
    public static void removed(final GuiMessage message) {
        if (ChatPatches.active()) {
            ChatLog.removeMessage(message.content());
        }
    }

    /**
     * Removes up to {@code amount} messages matching {@code predicate} together with
     * their wrapped lines.
     */
    public static int removeMessages(final ChatComponent chatComponent, final Predicate<GuiMessage> predicate, final int amount) {
        final List<GuiMessage> allMessages = ((ChatComponentAccessor) chatComponent).skyme$getAllMessages();
        // Identity set, so wrapped lines are matched only to the exact message instances removed
        // here, never to equal copies left in the log.
        final Set<GuiMessage> removedParents = Collections.newSetFromMap(new IdentityHashMap<>());
        final Iterator<GuiMessage> messageIterator = allMessages.iterator();
        // Stops once amount messages are removed, so an amount of zero or less removes nothing and
        // returns 0.
        while (messageIterator.hasNext() && removedParents.size() < amount) {
            final GuiMessage message = messageIterator.next();
            if (!predicate.test(message)) {
                continue;
            }
            // Removing through the iterator keeps the loop valid while the list shrinks.
            messageIterator.remove();
            removed(message);
            removedParents.add(message);
        }
        if (removedParents.isEmpty()) {
            return 0;
        }
        // When inactive, a full rebuild replaces the targeted removal of wrapped lines.
        if (!ChatPatches.active()) {
            // Rebuild the wrapped lines from the remaining messages
            ((ChatComponentAccessor) chatComponent).skyme$refreshTrimmedMessages();
            return removedParents.size();
        }
        final Set<GuiMessage> removedTrimmedParents = Collections.newSetFromMap(new IdentityHashMap<>());
        chatComponent.trimmedMessages.removeIf(trimmedMessage -> {
            if (!removedParents.contains(trimmedMessage.parent())) {
                return false;
            }
            removedTrimmedParents.add(trimmedMessage.parent());
            return true;
        });
        // Rebuild if some removed message had no wrapped lines to remove
        if (removedTrimmedParents.size() < removedParents.size()) {
            ((ChatComponentAccessor) chatComponent).skyme$refreshTrimmedMessages();
        }
        return removedParents.size();
    }
}
