/*
 * Follows party chat messages to keep a member list, which never includes the player, and the
 * leader's name. Each non-overlay message has its colours removed and is trimmed, then onChat
 * tries the patterns in order and the first match updates the list or the leader. Disband-type
 * messages and a disconnect from the server clear both. Anything not seen in chat stays unknown
 * until a /party list fills it in.
 */
package dev.altevo.skyme.features.misc.party;

import dev.altevo.skyme.SkyMe;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * The player's Hypixel party as read from chat: its members (the player left out) and its leader.
 * Join, leave, kick, transfer and disband messages and the "/party list" output keep it current.
 */
public final class PartyApi {
    /** A name with an optional rank prefix: "[MVP+] Name" or "Name". */
    private static final String NAME = "(?:\\[[^]]+] )?(?<name>\\w+)";
    /**
     * The apostrophe takes an optional s, covering both "Alex's party" and "Chris' party".
     */
    private static final Pattern YOU_JOINED = Pattern.compile("You have joined " + NAME + "'s? party!");
    private static final Pattern OTHER_JOINED = Pattern.compile(NAME + " joined the party\\.");
    private static final Pattern OTHER_LEFT = Pattern.compile(NAME + " has (?:left|been removed from) the party\\.");
    private static final Pattern KICKED_OFFLINE = Pattern.compile("Kicked " + NAME + " because they were offline\\.");
    private static final Pattern DISCONNECTED = Pattern.compile(NAME + " was removed from your party because they disconnected\\.?");
    private static final Pattern TRANSFER = Pattern.compile("The party was transferred to " + NAME + " (?:by|because) .*");
    private static final Pattern PARTY_FINDER = Pattern.compile("Party Finder > " + NAME + " joined the (?:dungeon )?group!.*");
    private static final Pattern PARTYING_WITH = Pattern.compile("You'll be partying with: (?<names>.+)");
    /**
     * Matches the leader line of /party list, which ends with a " ●" marker.
     */
    private static final Pattern LIST_LEADER = Pattern.compile("Party Leader: " + NAME + " ●");
    private static final Pattern LIST_MEMBERS = Pattern.compile("Party (?:Moderators|Members): (?<names>.+)");
    /**
     * Only the inviter is read here; whether an invite is accepted is not tracked.
     */
    private static final Pattern INVITED = Pattern.compile(NAME + " invited .+ to the party! They have 60 seconds to accept\\.");
    private static final Pattern DISBANDED = Pattern.compile(
            "You left the party\\.|You are not currently in a party\\.|You have been kicked from the party by .+"
                    + "|.+ has disbanded the party!|The party was disbanded because .+");

    /**
     * Other members in join order, spelled as chat spelled them.
     */
    private static final List<String> MEMBERS = new ArrayList<>();
    private static @Nullable String leader = null;
    /**
     * Keeps repeated init calls from registering the listeners twice.
     */
    private static boolean initialized = false;

    private PartyApi() {}

    static void init() {
        if (initialized) return;
        initialized = true;
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay) return;
            try {
                onChat(HypixelChatText.removeColor(HypixelChatText.chatMessage(message)).trim());
            } catch (Exception exception) {
                // A message that throws is logged rather than thrown out of the listener.
                SkyMe.LOGGER.error("[SkyMe] Party tracking failed", exception);
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> clear());
    }

    /** The other members of the party, in join order. */
    public static List<String> partyMembers() {
        // Returns the live list, not a copy, so it changes as later messages arrive.
        return MEMBERS;
    }

    public static @Nullable String partyLeader() {
        return leader;
    }

    public static boolean isInParty() {
        // Only other members count: a party the player holds alone reads as not in a party.
        return !MEMBERS.isEmpty();
    }

    /** The player's own name. */
    public static String playerName() {
        return Minecraft.getInstance().getUser().getName();
    }

    static void onChat(String message) {
        Matcher matcher;
        if ((matcher = YOU_JOINED.matcher(message)).matches()) {
            add(matcher.group("name"));
            // The party joined belongs to the named player, who therefore leads it.
            leader = matcher.group("name");
        } else if ((matcher = OTHER_JOINED.matcher(message)).matches()
                || (matcher = PARTY_FINDER.matcher(message)).matches()) {
            // With nothing known yet, someone joining means the player formed the party and leads
            // it.
            if (MEMBERS.isEmpty() && leader == null) leader = playerName();
            add(matcher.group("name"));
        } else if ((matcher = OTHER_LEFT.matcher(message)).matches()
                || (matcher = KICKED_OFFLINE.matcher(message)).matches()
                || (matcher = DISCONNECTED.matcher(message)).matches()) {
            // Removal is by exact spelling, and the leader is forgotten once no other member
            // remains.
            MEMBERS.remove(matcher.group("name"));
            if (MEMBERS.isEmpty()) leader = null;
        } else if ((matcher = TRANSFER.matcher(message)).matches()) {
            leader = matcher.group("name");
            // add skips the player's own name, so a transfer to the player sets the leader without
            // listing them.
            add(leader);
        } else if ((matcher = PARTYING_WITH.matcher(message)).matches()) {
            addAll(matcher.group("names").split(", "));
        } else if ((matcher = LIST_LEADER.matcher(message)).matches()) {
            leader = matcher.group("name");
            add(leader);
        } else if ((matcher = LIST_MEMBERS.matcher(message)).matches()) {
            // "A ● [VIP] B ●" splits into "A" and " [VIP] B", because split drops trailing empty
            // parts; addAll then trims each and strips the rank.
            addAll(matcher.group("names").split(" ●"));
        } else if ((matcher = INVITED.matcher(message)).matches()) {
            // The inviter is taken as leader only when no leader is known yet.
            if (leader == null) leader = matcher.group("name");
        } else if (DISBANDED.matcher(message).matches()) {
            clear();
        }
    }

    private static void addAll(String[] names) {
        for (String entry : names) {
            Matcher name = Pattern.compile(NAME).matcher(entry.trim());
            // Entries that are not a name with an optional rank are ignored.
            if (name.matches()) add(name.group("name"));
        }
    }

    private static void add(String name) {
        // The player's name is compared ignoring case, other members by exact spelling.
        if (name.equalsIgnoreCase(playerName()) || MEMBERS.contains(name)) return;
        MEMBERS.add(name);
    }

    private static void clear() {
        MEMBERS.clear();
        leader = null;
    }
}
