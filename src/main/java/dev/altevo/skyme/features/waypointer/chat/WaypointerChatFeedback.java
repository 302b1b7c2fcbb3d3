/*
 * Remembers Waypointer's own outgoing chat components in a shared weak set, so chat readers can
 * skip them through isSuppressed(). suppress() has to run on a message before that message reaches
 * chat.
 */
package dev.altevo.skyme.features.waypointer.chat;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;

/**
 * Marks chat lines Waypointer sends itself, so its own chat readers (shared coordinates,
 * structure sightings) never act on them.
 */
public final class WaypointerChatFeedback {
    /**
     * Weak keys let a marked message drop out once nothing else holds it, and the synchronized
     * wrapper lets any thread mark or check. Lookups go by the component's equals and hashCode, as
     * WeakHashMap does.
     */
    private static final Set<Component> OWN = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private WaypointerChatFeedback() {}

    /** Marks a message as Waypointer's own and returns it unchanged. */
    public static <T extends Component> T suppress(T message) {
        if (message != null) OWN.add(message);
        return message;
    }

    /** Whether a received chat line is one Waypointer sent itself. */
    public static boolean isSuppressed(Component message) {
        return message != null && OWN.contains(message);
    }
}
