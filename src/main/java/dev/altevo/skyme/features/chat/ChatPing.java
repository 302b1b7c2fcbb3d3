package dev.altevo.skyme.features.chat;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.sounds.SoundControl;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;

import java.util.Locale;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * Plays a ping when relevant chat is received: a public mention of the user's name, a party
 * message, a private message from someone else, or a guild or co-op message (always or only on
 * a mention). The user's own messages and sent private messages never ping. Each can be
 * turned off in the chat config section.
 * <p>
 * Reuses how {@link ChatHeads} reads each message.
 */
public final class ChatPing {

    private static final Minecraft CLIENT = Minecraft.getInstance();

    /**
     * Minimum gap between two pings.
     */
    private static final long DEBOUNCE_MILLIS = 150L;
    /**
     * Time of the last ping in epoch milliseconds. Zero lets the first ping through.
     */
    private static long lastPing = 0;

    /** The user's name as a bounded regex, rebuilt only when their name changes. */
    private record MentionPattern(String me, Pattern pattern) {}
    /**
     * Volatile so that another thread sees the whole rebuilt record. A race only rebuilds the
     * pattern twice.
     */
    private static volatile @Nullable MentionPattern mentionPattern;

    private ChatPing() {}

    public static void init() {
        // Game messages, skipping the action bar.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> { if (!overlay) onMessage(message); });
        // Player chat arrives through the chat event.
        ClientReceiveMessageEvents.CHAT.register((sentMessage, signedMessage, sender, type, receptionTimestamp) -> onMessage(sentMessage));
    }

    private static SkyMeConfig.Chat config() {
        return SkyMeConfigManager.get().chat;
    }

    private static void onMessage(Component message) {
        try {
            final String text = ChatFormatting.stripFormatting(message.getString());
            // Mentions and own messages are judged against the local user's name.
            if (shouldPing(text, CLIENT.getUser().getName())) {
                ping();
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] Chat ping failed", e);
        }
    }

    /**
     * Decides whether a chat line should ping, from its text alone.
     *
     * @param name the username to match mentions against {@code text}
     */
    static boolean shouldPing(@Nullable String text, String name) {
         final var sender = ChatHeads.sender(text);

        // Own messages never ping. Case is ignored, so "bob" and "Bob" are the same author.
        if (sender == null || sender.name().equalsIgnoreCase(name)) {
            return false;
        }

        final SkyMeConfig.Chat config = config();
        return switch (sender.channel()) {
            case PUBLIC -> config.pingOnMention && mentions(sender.body(), name);
            case PARTY -> config.pingOnParty;
            case PRIVATE_FROM -> config.pingOnPrivate;
            // && binds tighter than ||, so guild and co-op always ping when pingOnGuild is set,
            // and otherwise ping only on a mention with pingOnMention on.
            case GUILD, CO_OP -> config.pingOnGuild || config.pingOnMention && mentions(sender.body(), name);
            case PRIVATE_TO -> false;
        };
    }

    /**
     * True when {@code body} holds {@code name} as a standalone name, not inside a longer identifier.
     */
    static boolean mentions(String body, String name) {
        MentionPattern mentionPattern = ChatPing.mentionPattern;
        // Rebuilt only when the name differs, compared case-sensitively.
        if (mentionPattern == null || !mentionPattern.me().equals(name)) {
            mentionPattern = new MentionPattern(name, Pattern.compile(
                    // The name must not be part of a longer IGN, e.g. "john" inside "john_doe".
                    "(?<![A-Za-z0-9_])" + Pattern.quote(name.toLowerCase(Locale.ROOT)) + "(?![A-Za-z0-9_])"
            ));
            ChatPing.mentionPattern = mentionPattern;
        }
        // Both sides are lowercased with Locale.ROOT, so matching ignores case the same way in
        // every locale.
        return mentionPattern.pattern.matcher(body.toLowerCase(Locale.ROOT)).find();
    }

    private static void ping() {
        final long now = System.currentTimeMillis();
        // A ping 100 ms after the last is dropped, while one 150 ms after it plays.
        if (now - lastPing < DEBOUNCE_MILLIS) {
            return;
        }
        // Updated before the volume check, so the debounce window runs even while muted.
        lastPing = now;

        // Muted: skip the sound entirely.
        final float volume = config().pingVolume / 100F;
        // pingVolume is a percentage, so 50 gives 0.5, and zero or less mutes.
        if (volume <= 0.0F) {
            return;
        }
        // Playback is handed to the client thread. Active sound control already scales CHAT_PING
        // by this setting, so the volume is passed on only when it is off.
        CLIENT.execute(() -> SkyMeSounds.play(SkyMeSound.CHAT_PING, () -> CLIENT.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), 1.6F, SoundControl.active() ? 1.0F : volume))));
    }

    /**
     * Exposes the package-private decision to tests.
     */
    public static boolean shouldPingForTesting(String message, String name) {
        return shouldPing(message, name);
    }
}
