/*
 * Hides buff announcement lines in chat depending on the current SkyBlock mode. Each chat event is
 * first checked against the raw Anita pattern or the exact Sky Mall and Lottery messages. Its
 * clean text is then checked for a rotating-perk line, whose perk is looked up in the Sky Mall and
 * foraging perk lists. A message is blocked only when its toggle in the chat config is on and the
 * player is away from the islands where that buff applies.
 */
package dev.altevo.skyme.features.shdungeonchat.chat;

import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChat;
import dev.altevo.skyme.features.shdungeonchat.ShDungeonChatConfig;
import dev.altevo.skyme.util.SkyblockState;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hides the Anita farming-contest fortune message, the Sky Mall buff messages and the Lottery /
 * foraging buff messages, except on the islands where the respective buff applies.
 */
public final class ChatFilterBuffs {
    private ChatFilterBuffs() {}

    /**
     * Matched against the raw, colour-coded message, so the § codes must appear exactly as sent;
     * the bonus is limited to one or two digits.
     */
    static final Pattern ANITA_FORTUNE = Pattern.compile(
            "§e\\[NPC] Jacob§f: §rYour §9Anita's \\w+ §fis giving you §6\\+\\d{1,2}\ue051 .+ Fortune §fduring the contest!");

    /**
     * Compared by exact string equality with the raw message, so any change in the formatting
     * codes stops the hide.
     */
    static final List<String> SKYMALL_MESSAGES = List.of(
            "§bNew day! §r§eYour §r§2Sky Mall §r§ebuff changed!",
            "§8§oYou can disable this messaging by toggling Sky Mall in your /hotm!");

    static final List<String> LOTTERY_MESSAGES = List.of(
            "§bNew day! §r§eYour §r§2Lottery §r§ebuff changed!",
            "§8§oYou can disable this messaging by toggling Lottery in your /hotf!");

    /**
     * Accepts an optional leading space and either the "New buff: " or the square-bullet prefix;
     * for example " ■ Gain 5x Titanium drops" yields the perk "Gain 5x Titanium drops", which
     * matches the last Sky Mall pattern.
     */
    static final Pattern ROTATING_PERK = Pattern.compile(" ?(?:New buff: |■ )(?<perk>.*)");

    static final List<Pattern> SKYMALL_PERKS = List.of(
            Pattern.compile("Gain \\+100\ue015 Mining Speed\\."),
            Pattern.compile("Gain \\+50\ue053 Mining Fortune\\."),
            Pattern.compile("Gain \\+15% more Powder while mining\\."),
            Pattern.compile("-20% Pickaxe Ability cooldowns\\."),
            Pattern.compile("10x chance to find Golden and Diamond Goblins\\."),
            Pattern.compile("Gain 5x Titanium drops"));

    /**
     * The \s*\S?\s* gaps allow one optional non-space character, with any surrounding whitespace,
     * before the word Critter(s).
     */
    static final List<Pattern> FORAGING_PERKS = List.of(
            Pattern.compile("Gain \\+10\ue023 Sweep\\."),
            Pattern.compile("Gain \\+50\ue054 Mangrove Fortune\\."),
            Pattern.compile("Gain \\+50\ue054 Fig Fortune\\."),
            Pattern.compile("Gain \\+50\ue054 Helix Fortune\\."),
            Pattern.compile("Honeyhives refill 20% faster\\."),
            Pattern.compile("Trees lathered with Honeycomb attract\\s*\\S?\\s*Critters 20% faster\\."),
            Pattern.compile("Gain 2x Honeycomb from Honeyhives and Trees lathered with Honeycomb\\."),
            Pattern.compile("Trees lathered with Honeycomb have a 25% chance to attract a second\\s*\\S?\\s*Critter\\."));

    /** Islands where the Sky Mall messages stay visible. */
    private static final Set<String> MINING_ISLANDS = Set.of(
            "mining_1", "mining_2", "mining_3", "mineshaft", "crystal_hollows");

    /** Islands where the Lottery and foraging buff messages stay visible. */
    private static final Set<String> FORAGING_ISLANDS = Set.of(
            "foraging_2", "foraging_3", "foraging_1");

    /** Registers the chat listener. */
    public static void init() {
        ShChatEvents.onAllow(ChatFilterBuffs::onChat);
    }

    static void onChat(ShChatEvents.AllowEvent event) {
        ShDungeonChatConfig.Chat config = ShDungeonChat.config().chat;
        String message = event.message;
        String mode = SkyblockState.mode();
        // The mode string is compared as-is, so a mode outside both sets counts as off the islands
        // and hides the buff messages when enabled.
        boolean inMining = MINING_ISLANDS.contains(mode);
        boolean inForaging = FORAGING_ISLANDS.contains(mode);

        // The Anita fortune message stays visible on the Garden.
        if (config.hideJacob && !mode.equals("garden") && ANITA_FORTUNE.matcher(message).matches()) {
            // The else-if chain applies at most one of these three reasons; the perk check below
            // still runs afterwards because nothing returns here.
            event.block("jacob_event");

        } else if (config.hideSkyMall && !inMining && SKYMALL_MESSAGES.contains(message)) {
            event.block("skymall");

        } else if (config.hideLottery && !inForaging && LOTTERY_MESSAGES.contains(message)) {
            event.block("lottery");
        }

        // Perk lines are matched on the clean message.
        Matcher matcher = ROTATING_PERK.matcher(event.cleanMessage);
        // Lines that are not perk announcements stop here.
        if (!matcher.matches()) {
            return;
        }
        String perk = matcher.group("perk");
        // Each list has its own toggle and island condition, matching the raw-message checks
        // above, so a perk present in both lists would be blocked under both reasons.
        if (anyMatches(SKYMALL_PERKS, perk) && config.hideSkyMall && !inMining) {
            event.block("skymall");
        }
        if (anyMatches(FORAGING_PERKS, perk) && config.hideLottery && !inForaging) {
            event.block("foraging_buff");
        }
    }

    /**
     * Linear scan that returns true at the first full match; an empty list gives false.
     */
    private static boolean anyMatches(List<Pattern> perks, String perk) {
        for (Pattern pattern : perks) {
            if (pattern.matcher(perk).matches()) {
                return true;
            }
        }
        return false;
    }
}
