package dev.altevo.skyme.features.dungeon;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SafetySwitch;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.azureaaron.hmapi.data.party.PartyRole;
import net.azureaaron.hmapi.events.HypixelPacketEvents;
import net.azureaaron.hmapi.network.HypixelNetworking;
import net.azureaaron.hmapi.network.packet.s2c.ErrorS2CPacket;
import net.azureaaron.hmapi.network.packet.s2c.HypixelS2CPacket;
import net.azureaaron.hmapi.network.packet.v2.s2c.PartyInfoS2CPacket;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Party chat commands: a party member typing {@code !f4}, {@code !m7} or {@code !t5} makes the party leader run {@code /joininstance}
 * for that instance. Any member may trigger; only the leader runs the command, so on other members' clients the follow-up conditions fail
 * quietly.
 * <p>
 * A match arms one pending attempt and requests Party Info; the answer confirms we're in a party and are its leader.
 * The short name ("F4"/"M7"/"T5") rides along for the chat feedback. An unanswered request just expires the attempt.
 */
public final class PartyQueueCommands {
    /**
     * The whole line must match: an optional bracketed rank, a name of 1-16 word characters, an
     * optional symbol, then "!" with a type letter in either case and a tier of 1-7, e.g. "Party >
     * [MVP+] Name: !F4".
     */
    private static final Pattern PATTERN =
            Pattern.compile("^Party > (?:\\[[^]]+] )?(?<player>\\w{1,16})(?: [\u127e\u2692])?: !(?<type>[fmtFMT])(?<tier>[1-7])$");
    /**
     * Indexed by tier - 1. The regex limits tier to 1-7, so the index always fits.
     */
    private static final String[] FLOORS = {"ONE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN"};
    /**
     * Five tiers only, so !t6 and !t7 map to null in instance().
     */
    private static final String[] KUUDRA_TIERS = {"NORMAL", "HOT", "BURNING", "FIERY", "INFERNAL"};

    /** Instance payload of the single in-flight attempt, cleared on resolution or timeout. */
    private static @Nullable String pendingInstance;
    /** The short name for the feedback, e.g. "F4". */
    private static String pendingName = "";

    /**
     * Test seam: when set, a match invokes this instead of sending the Party Info request.
     */
    public static @Nullable Runnable partyInfoSinkForTesting = null;

    private PartyQueueCommands() {
    }

    /**
     * Wires the party chat listener and the party info answer.
     */
    public static void init() {
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, isOverlay) -> {
            // Overlay (action bar) messages are never parsed as party chat.
            if (!isOverlay) {
                onChat(message);
            }
            // Always true, so the listener never hides the chat line.
            return true;
        });
        HypixelPacketEvents.PARTY_INFO.register(PartyQueueCommands::onPacket);
    }

    // -- master-switch policy ----------------------

    /**
     * The feature's config toggle, subject to the safety switch.
     */
    private static boolean allowed() {
        return SafetySwitch.allowed(SkyMeConfigManager.get().dungeons.partyQueueCommands);
    }

    /**
     * Chat intake: strip formatting and match the whole line.
     */
    public static void onChat(Component message) {
        if (!allowed()) {
            return;
        }
        String unformatted = ChatFormatting.stripFormatting(message.getString());
        if (unformatted == null) {
            return;
        }
        Matcher m = PATTERN.matcher(unformatted);
        if (m.matches()) {
            onMatch(m);
        }
    }

    /**
     * Arm the instance and request Party Info to learn who's leading. Skipped while an attempt is in flight.
     */
    private static void onMatch(Matcher m) {
        // One attempt at a time; matches arriving while one is pending are dropped, not queued.
        if (!SkyblockState.skyblockFeaturesActive() || pendingInstance != null) {
            return;
        }
        int tier = Integer.parseInt(m.group("tier"));
        String type = m.group("type").toLowerCase(Locale.ENGLISH);
        String instance = instance(type, tier);
        if (instance == null) // !t6+ - Kuudra tops out at 5
            return;
        pendingInstance = instance;
        // "!m7" gives type "m" and the name "M7".
        pendingName = type.toUpperCase(Locale.ENGLISH) + tier;
        if (partyInfoSinkForTesting != null) {
            partyInfoSinkForTesting.run();
        } else {
            // Party Info v2: members included.
            HypixelNetworking.sendPartyInfoC2SPacket(2);
        }
        // A packet that never comes must not leave the trigger armed.
        // The identity check keeps an old timer from clearing a newer attempt.
        Scheduler.schedule(() -> {
            if (pendingInstance == instance) {
                pendingInstance = null;
            }
        }, 100);
    }

    // -- party info resolution ---------------------

    /**
     * Resolve or release the pending attempt. An error packet only releases it when it answers the Party Info request.
     */
    public static void onPacket(HypixelS2CPacket packet) {
        switch (packet) {
            case PartyInfoS2CPacket party -> {
                // Party Info that arrives with nothing armed is ignored.
                if (pendingInstance == null) {
                    return;
                }
                // Throws if the session has no profile id.
                UUID me = Objects.requireNonNull(Minecraft.getInstance().getUser().getProfileId());
                // Only the party leader queues; a missing member roster counts as not leading.
                if (allowed() && party.inParty()
                        && party.members() != null
                        && party.members().get(me) == PartyRole.LEADER
                        && Minecraft.getInstance().player != null) {
                    SkyMe.message(Component.translatable(
                                    "skyme.dungeons.partyQueueCommands.queueing", pendingName)
                            .withStyle(ChatFormatting.GREEN));
                    // Reads pendingInstance before it is cleared below, so this order must stay.
                    Scheduler.sendCommand("joininstance " + pendingInstance);
                }
                // Cleared whether or not we lead, so non-leaders release the attempt too.
                pendingInstance = null;
            }
            case ErrorS2CPacket error -> {
                // Errors for other requests leave the attempt armed.
                if (error.id().equals(PartyInfoS2CPacket.ID) && pendingInstance != null) {
                    pendingInstance = null;
                }
            }
            default -> {}
        }
    }

    // -- test hooks ----------------------------------------------------

    /**
     * Clears pending state between tests.
     */
    public static void resetForTesting() {
        // pendingName is left as is because every new attempt overwrites it.
        pendingInstance = null;
    }

    /**
     * Instance payload for a command: {@code f4} to CATACOMBS_FLOOR_FOUR.
     */
    private static @Nullable String instance(String type, int tier) {
        return switch (type) {
            case "f" -> "CATACOMBS_FLOOR_" + FLOORS[tier - 1];
            case "m" -> "MASTER_CATACOMBS_FLOOR_" + FLOORS[tier - 1];
            // The length check keeps tier - 1 inside KUUDRA_TIERS.
            case "t" -> tier <= KUUDRA_TIERS.length ? "KUUDRA_" + KUUDRA_TIERS[tier - 1] : null;
            default -> null;
        };
    }

    /**
     * Test accessor for the instance mapping, no allowed gate.
     */
    public static @Nullable String instanceForTesting(String chatMessage) {
        // Same parsing as onChat and onMatch, but nothing is armed or sent.
        Matcher m = PATTERN.matcher(chatMessage);
        return m.matches()
                ? instance(m.group("type").toLowerCase(Locale.ENGLISH), Integer.parseInt(m.group("tier")))
                : null;
    }
}
