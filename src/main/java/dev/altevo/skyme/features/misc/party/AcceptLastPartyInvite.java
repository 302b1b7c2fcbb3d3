/*
 * Turns a bare party accept command into an accept of the most recent invite, and holds it back if
 * that inviter's party was left within the last ten minutes. Chat lines go from the game-message
 * hook through onChat, which records the latest inviter, clears it when that invite expires, and
 * notes leaving a party. Typed commands go through onMessageSendToServer, which either lets the
 * command through or cancels it and sends its own. Both paths share static state: the pending
 * inviter, the inviter last accepted, the leader seen after the previous line, and a map of left
 * leaders to the times they were left. Tests can swap the clock and the command sink.
 */
package dev.altevo.skyme.features.misc.party;

import dev.altevo.skyme.SkyMe;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

import org.jspecify.annotations.Nullable;

public final class AcceptLastPartyInvite {
    /**
     * An optional bracketed rank and the character after it are skipped. The player group then
     * takes the next run of non-space characters.
     */
    public static final Pattern INVITE_RECEIVED = Pattern.compile(
            "§r§.(?:\\[.*].)?(?<player>\\S+) §r§ehas invited you to join their party!");
    public static final Pattern INVITE_EXPIRED = Pattern.compile(
            "§eThe party invite from §r§.(?:\\[.*].)?(?<player>\\S+) §r§ehas expired\\.");
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    public static final long LEFT_PARTY_SKIP_MILLIS = 10 * 60 * 1000;

    static String lastInviter = "";
    private static String acceptedInviter = "";
    /**
     * onChat reads this before refreshing it, so a leave line can still use the leader as it stood
     * before that line was handled.
     */
    private static @Nullable String leaderAfterPreviousLine;
    /**
     * Keys are lower-case names and values are clock times at which that leader's party was left.
     */
    private static final Map<String, Long> LEFT_PARTIES = new HashMap<>();
    private static LongSupplier clock = System::currentTimeMillis;
    private static Consumer<String> commandSink = PartyCommands::send;

    private AcceptLastPartyInvite() {
    }

    static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // Overlay messages are ignored. For chat messages, errors are logged and the message
            // is always let through, so this hook never hides chat.
            if (overlay) {
                return true;
            }
            try {
                onChat(HypixelChatText.chatMessage(message));
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Accept last party invite failed", exception);
            }
            return true;
        });
        ClientSendMessageEvents.ALLOW_COMMAND.register(command -> {
            try {
                // Fabric supplies the command without its slash, so one is added to compare
                // against the "/party accept" forms. On error the command is let through.
                return onMessageSendToServer("/" + command);
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Accept last party invite failed", exception);
                return true;
            }
        });
    }

    static void onChat(String text) {
        String previousLeader = leaderAfterPreviousLine;
        // The leader is refreshed on every line, even while the feature is off, so previousLeader
        // is already current once the feature is turned on.
        leaderAfterPreviousLine = PartyApi.partyLeader();
        if (!PartyCommands.config().acceptLastInvite) {
            return;
        }
        String message = HypixelChatText.removeResets(HypixelChatText.trimWhiteSpace(text));
        if (message.equals("§eYou left the party.")) {
            rememberLeftParty(previousLeader != null ? previousLeader : PartyApi.partyLeader());
            return;
        }
        // The invite is matched with find against the raw text. The expiry check below uses
        // matches, so it needs the full line.
        Matcher received = INVITE_RECEIVED.matcher(text);
        if (received.find()) {
            lastInviter = received.group("player");
            return;
        }
        Matcher expired = INVITE_EXPIRED.matcher(text);
        // The invite is cleared only when the expiry names the stored inviter, so an older invite
        // expiring leaves a newer one pending.
        if (expired.matches() && lastInviter.equals(expired.group("player"))) {
            lastInviter = "";
        }
    }

    static boolean onMessageSendToServer(String message) {
        if (!PartyCommands.config().acceptLastInvite) {
            return true;
        }
        String lower = message.toLowerCase(Locale.ROOT);
        if (lower.equals("/party leave") || lower.equals("/p leave")) {
            rememberLeftParty(PartyApi.partyLeader());
            return true;
        }
        // Only these exact forms count, in any letter case. "/p accept X" with a name is not equal
        // to them and passes through untouched.
        if (!lower.equals("/party accept") && !lower.equals("/p accept")) {
            return true;
        }
        if (lastInviter.isEmpty()) {
            SkyMe.message(Component.translatable("skyme.misc.party.noInvite"));
            // Returning false cancels the typed command.
            return false;
        }
        // Example: after leaving player X's party at time t, a bare accept of X at t plus five
        // minutes is blocked. The message offers the explicit "/p accept X", which this method
        // lets through.
        if (recentlyLeft(lastInviter)) {
            String inviter = lastInviter;
            SkyMe.message(Component.translatable("skyme.misc.party.recentlyLeft", inviter, inviter)
                    .withStyle(style -> style
                            .withClickEvent(new ClickEvent.SuggestCommand("/p accept " + inviter))
                            .withHoverEvent(new HoverEvent.ShowText(
                                    Component.translatable("skyme.misc.party.recentlyLeft.hover", inviter)))));
            return false;
        }
        // Sends the explicit accept and keeps the inviter, so a later leave can be recorded even
        // if no leader is known then. The pending invite is used up.
        commandSink.accept("party accept " + lastInviter);
        acceptedInviter = lastInviter;
        lastInviter = "";
        return false;
    }

    private static void rememberLeftParty(@Nullable String leader) {
        // Falls back to the accepted inviter when the leader is null or empty, and clears
        // acceptedInviter either way. Leaving a party whose leader is the player is not recorded.
        String player = leader == null || leader.isEmpty() ? acceptedInviter : leader;
        acceptedInviter = "";
        if (player.isEmpty() || player.equalsIgnoreCase(PartyApi.playerName())) {
            return;
        }
        LEFT_PARTIES.put(player.toLowerCase(Locale.ROOT), clock.getAsLong());
    }

    private static boolean recentlyLeft(String player) {
        long now = clock.getAsLong();
        // Old entries are pruned here, when the map is checked. An entry made exactly 600000 ms
        // ago already counts as expired.
        LEFT_PARTIES.values().removeIf(left -> now - left >= LEFT_PARTY_SKIP_MILLIS);
        return LEFT_PARTIES.containsKey(player.toLowerCase(Locale.ROOT));
    }

    public static void chatForTesting(String message) {
        onChat(message);
    }

    public static boolean commandForTesting(String command) {
        return onMessageSendToServer(command);
    }

    public static void setForTesting(@Nullable LongSupplier testClock, @Nullable Consumer<String> commands) {
        // Passing null restores the system clock or the real command sender.
        clock = testClock == null ? System::currentTimeMillis : testClock;
        commandSink = commands == null ? PartyCommands::send : commands;
    }

    public static void resetForTesting() {
        lastInviter = "";
        acceptedInviter = "";
        leaderAfterPreviousLine = null;
        LEFT_PARTIES.clear();
    }
}
