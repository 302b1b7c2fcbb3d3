package dev.altevo.skyme.features.shdungeonchat;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.sbachat.SbaChat;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Client-side stand-ins for SkyHanni's chat events, hooked onto Fabric's game message events (chat and
 * action bar, only while SkyBlock features are active) and fanned out to every registered listener.
 * Hook errors never break chat — each is caught and only the first one is logged.
 */
public final class ShChatEvents {

    /**
     * Listeners run in registration order and are never removed.
     */
    private static final List<AllowListener> ALLOW = new ArrayList<>();
    private static final List<ModifyListener> MODIFY = new ArrayList<>();
    private static final List<ActionBarListener> ACTION_BAR = new ArrayList<>();

    /**
     * Single slot: a second deleteNextMessage call before the next chat line replaces the pending
     * request.
     */
    private static @Nullable DeleteNext deleteNext = null;
    /** The message our ALLOW_GAME hook just dispatched, so GAME_CANCELED does not dispatch it a second
     * time when a later listener blocks it; messages cancelled before our hook saw them are still
     * dispatched there. */
    private static @Nullable Component lastHidden = null;
    /**
     * Shared by every hook, so only the first error of the whole session is logged.
     */
    private static boolean loggedError = false;
    private static boolean initialized = false;

    private ShChatEvents() {
        // No instances: static hook registry and dispatch.
    }

    @FunctionalInterface
    public interface AllowListener {
        void onAllow(AllowEvent event);
    }

    @FunctionalInterface
    public interface ModifyListener {
        void onModify(ModifyEvent event);
    }

    @FunctionalInterface
    public interface ActionBarListener {
        void onActionBar(String message);
    }

    /** Cancellable system game message. */
    public static final class AllowEvent {
        public final Component chatComponent;
        public final String message;
        public final String cleanMessage;
        private @Nullable String blockedReason;

        public AllowEvent(Component chatComponent) {
            this.chatComponent = chatComponent;
            this.message = MiscText.chatMessage(chatComponent);
            this.cleanMessage = MiscText.removeColor(message);
        }

        /** Cancels the message. */
        public void block(String reason) {
            // Once blocked, a message cannot be unblocked. A later block call only replaces the
            // reason.
            this.blockedReason = reason;
        }

        public @Nullable String blockedReason() {
            return blockedReason;
        }
    }

    /** A system game message whose visible text may be replaced. */
    public static final class ModifyEvent {
        public final Component chatComponent;
        public final String message;
        public final String cleanMessage;
        private @Nullable Component replacement;

        ModifyEvent(Component chatComponent) {
            this.chatComponent = chatComponent;
            this.message = MiscText.chatMessage(chatComponent);
            this.cleanMessage = MiscText.removeColor(message);
        }

        /**
         * If several listeners replace the component, the last one in registration order wins.
         * Each listener still sees the original chatComponent.
         */
        public void replaceComponent(Component replacement, String reason) {
            this.replacement = replacement;
        }

        public @Nullable Component replacement() {
            return replacement;
        }
    }

    private record DeleteNext(String reason, Predicate<Component> predicate) {
    }

    public static void onAllow(AllowListener listener) {
        ALLOW.add(listener);
    }

    public static void onModify(ModifyListener listener) {
        MODIFY.add(listener);
    }

    public static void onActionBar(ActionBarListener listener) {
        ACTION_BAR.add(listener);
    }

    /**
     * Blocks the next incoming chat message if it matches {@code predicate}. The request is consumed by
     * the next message whether it matches or not.
     */
    public static void deleteNextMessage(String reason, Predicate<Component> predicate) {
        deleteNext = new DeleteNext(reason, predicate);
    }

    static void init() {
        // Idempotent: the hooks must only ever be registered once.
        if (initialized) {
            return;
        }
        initialized = true;

        // Registered in the SbaChat.LAST phase.
        ClientReceiveMessageEvents.ALLOW_GAME.register(SbaChat.LAST,
            (ClientReceiveMessageEvents.AllowGame) (message, overlay) -> {
                boolean allow = safeReceive(message, overlay, true);
                // Remembered whether or not our hook blocked it: a listener after ours may still
                // block it, and the GAME_CANCELED hook must then recognise it.
                lastHidden = message;
                return allow;
            });
        ClientReceiveMessageEvents.GAME_CANCELED.register(
            (ClientReceiveMessageEvents.GameCanceled) (message, overlay) -> {
                // Compared by reference: only the same Component instance is skipped, not an equal
                // copy. Cleared afterwards so a stale value never suppresses a later message.
                if (message != lastHidden) {
                    // The message is already cancelled here, so listeners still observe it but
                    // their block has no effect.
                    safeReceive(message, overlay, false);
                }
                lastHidden = null;
            });
        ClientReceiveMessageEvents.MODIFY_GAME.register(SbaChat.LAST,
            (ClientReceiveMessageEvents.ModifyGame) (message, overlay) -> {
                // Action bar messages and anything outside SkyBlock pass through untouched.
                if (overlay || !SkyblockState.skyblockFeaturesActive()) {
                    return message;
                }
                try {
                    ModifyEvent event = new ModifyEvent(message);
                    for (ModifyListener listener : MODIFY) {
                        listener.onModify(event);
                    }
                    return event.replacement != null ? event.replacement : message;
                } catch (Exception e) {
                    logError(e);
                    return message;
                }
            });
    }

    /** Dispatch a received message to every listener; false only when it was blocked and {@code allowCapable}. */
    private static boolean safeReceive(Component component, boolean overlay, boolean allowCapable) {
        // Listeners only get chat/action-bar callbacks while SkyBlock features are active.
        if (!SkyblockState.skyblockFeaturesActive()) {
            return true;
        }
        try {
            if (overlay) {
                String text = MiscText.stripHypixelMessage(MiscText.formatted(component, false, false));
                for (ActionBarListener listener : ACTION_BAR) {
                    listener.onActionBar(text);
                }
                return true;
            }

            AllowEvent event = new AllowEvent(component);
            // Copied and cleared before testing, so the request is consumed even if the predicate
            // throws. Action bar messages return earlier and never consume it.
            DeleteNext delete = deleteNext;
            if (delete != null) {
                deleteNext = null;
                if (delete.predicate().test(component)) {
                    event.block(delete.reason());
                }
            }
            // Listeners still run after a deleteNext match and can see the blockedReason it set.
            for (AllowListener listener : ALLOW) {
                try {
                    listener.onAllow(event);
                } catch (Exception e) {
                    // One broken filter must not stop the remaining filters from seeing the line.
                    logError(e);
                }
            }
            // The GAME_CANCELED path passes allowCapable false and always gets true back.
            return !allowCapable || event.blockedReason == null;
        } catch (Exception e) {
            logError(e);
            // On any failure the message is shown rather than lost.
            return true;
        }
    }

    private static void logError(Exception e) {
        if (!loggedError) {
            loggedError = true;
            SkyMe.LOGGER.error("[SkyMe] SkyHanni chat features failed (further errors are not logged)", e);
        }
    }
}
