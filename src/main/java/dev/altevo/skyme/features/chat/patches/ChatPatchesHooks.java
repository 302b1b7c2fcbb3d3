package dev.altevo.skyme.features.chat.patches;

import com.google.common.collect.MapMaker;

import dev.altevo.skyme.features.chat.patches.util.ChatUtil;
import dev.altevo.skyme.mixin.ChatComponentAccessor;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;

public final class ChatPatchesHooks {
    public static int searchRowEnd = 20;

    /**
     * Weak keys compare by identity and let entries vanish once the source is collected.
     */
    private static final Map<Component, Component> STORED = new MapMaker().weakKeys().makeMap();
    /** Components returned by {@link #built}, weakly held. */
    private static final Set<Component> BUILT = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    private ChatPatchesHooks() {
    }

    /**
     * Records {@code result} as built, maps {@code source} to it when the two
     * differ, and returns {@code result}.
     */
    public static Component built(final Component source, final Component result) {
        BUILT.add(result);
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
