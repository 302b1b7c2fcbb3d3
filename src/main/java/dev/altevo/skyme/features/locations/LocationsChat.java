package dev.altevo.skyme.features.locations;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.locations.barn.CallTrevor;
import dev.altevo.skyme.features.locations.barn.HungryHiker;
import dev.altevo.skyme.features.locations.barn.TreasureHunter;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.intellij.lang.annotations.Language;

/**
 * Chat hook dispatcher for the location helpers. It owns the single {@code ALLOW_GAME} listener,
 * only acts while Skyblock features are active and the player is on Skyblock, strips formatting
 * once, and forwards every message to each {@link #LISTENERS listener}. Each hook subclasses
 * {@link PatternListener}: it supplies a {@code Pattern} it cares about plus code that reacts via
 * {@link PatternListener#onMatch(Component, Matcher)}, and dispatch here isolates any one hook from
 * crashing the client.
 *
 * <p>Funnelling every hook through this one listener keeps the filtering consistent, logs failures
 * per hook, and gives hooks a re-publish path for message suppression
 * ({@link #showBypassingEvents}).
 */
public final class LocationsChat {
    /**
     * Order matters: dispatch stops at the first hook that suppresses a message, so an earlier
     * hook wins when two patterns match the same line. The list is immutable and built when this
     * class loads, so a bad regex fails here.
     */
    private static final List<PatternListener> LISTENERS = List.of(
    new TreasureHunter(),
    new HungryHiker(),
    new CallTrevor()
    );

    private LocationsChat() {
    }

    public static void init() {
        // Returning false from ALLOW_GAME drops the incoming message. Each call registers another
        // listener, so init must run only once.
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // Hooks are never consulted off Skyblock or while features are off, so nothing is
            // suppressed there.
            if (!SkyblockState.skyblockFeaturesActive() || !SkyblockState.isOnSkyblock()) {
                return true; // not filtering; let anything from the server through
            }
            // Strip once and share the result across every listener rather than re-stripping per hook.
            String plain = ChatFormatting.stripFormatting(message.getString());
            for (PatternListener listener : LISTENERS) {
                try {
                    // Matching is against the stripped text, while the hook still receives the
                    // original formatted component.
                    if (listener.onMessage(message, plain)) {
                        // message suppressed; dispatch nothing more
                        return false;
                    }
                } catch (Exception e) {
                    // A throwing hook is logged and skipped; the loop goes on to the next hook,
                    // and that hook suppresses nothing.
                    SkyMe.LOGGER.error("[SkyMe] Barn chat helper failed", e);
                }
            }
            // nothing hit, or it did but wasn't suppressed, allow through
            return true;
        });
    }

    public static void showBypassingEvents(Component message) {
        Minecraft client = Minecraft.getInstance();
        // Adds straight to the chat HUD instead of going through ALLOW_GAME, so no re-entry.
        client.gui.hud.getChat().addClientSystemMessage(message);
        // Queued narration, so the re-published line is spoken like any other system message.
        client.getNarrator().saySystemQueued(message);
    }

    /**
     * One chat hook. Construct with the regex to match (a plain string is fine; the constructor
     * compiles it) and implement {@link #onMatch} to react however that hook needs.
     */
    public abstract static class PatternListener {
        public final Pattern pattern;

        protected PatternListener(@Language(value = "RegExp") String pattern) {
            // Compiled once per hook, so an invalid regex throws when the hook is constructed
            // rather than on first message.
            this.pattern = Pattern.compile(pattern);
        }

        /**
         * Entry point the dispatcher calls per message: gate on {@link #enabled()}, match
         * {@link #pattern} against {@code plain}, and hand a hit to {@link #onMatch}. Returns whether
         * the message should be suppressed from the incoming chat; the dispatcher stops at the first
         * listener that returns {@code true}.
         */
        final boolean onMessage(Component message, String plain) {
            // A disabled hook neither matches nor suppresses.
            if (!enabled()) return false;
            Matcher m = pattern.matcher(plain);
            // matches() needs the whole stripped line to fit the pattern, not a substring. onMatch
            // runs only on a hit.
            return m.matches() && onMatch(message, m);
        }

        /** This hook's on/off switch; gates both match and reaction. */
        protected abstract boolean enabled();

        /**
         * React to the matched chat message, for example by re-publishing through
         * {@link #showBypassingEvents}.
         *
         * @return {@code true} to suppress the message from the incoming chat, {@code false} to let
         *         it through untouched.
         */
        protected abstract boolean onMatch(Component message, Matcher m);
    }
}
