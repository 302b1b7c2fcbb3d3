/*
 * Adds client-side party shortcuts and answers party-chat requests. init starts the party, friend
 * and invite trackers, registers the join shortcuts and short commands on the client command tree,
 * and listens to chat. Short commands expand to "party <sub> …" server commands. Chat updates
 * transferredBy and, when the player leads, turns "!ptme", "!pt" or "!warp" into a transfer or
 * warp, subject to config toggles, a blacklist and the required trust level, which consults
 * FriendApi. partyNameSuggestions completes member names from PartyApi.
 */
package dev.altevo.skyme.features.misc.party;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.skyhannidata.MiscSkyHanniConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Party commands: short forms (/pk, /pt, /pw, /pp, /pd, /pko, /pl), a kick reason, a bare /pt that
 * hands the party back to whoever just transferred it, the dungeon join shortcuts, accepting the
 * last invite, party-chat "!ptme"/"!warp" answers gated by trust level and blacklist, and party
 * member tab completion.
 */
public final class PartyCommands {
    /** Short command → the party sub-command it sends. */
    private static final Map<String, String> SHORT = Map.of(
            "pk", "kick", "pt", "transfer", "pw", "warp", "pp", "promote",
            "pd", "disband", "pko", "kickoffline", "pl", "list");
    /** Commands whose last argument is a party member. */
    private static final List<String> MEMBER_COMMANDS = List.of(
            "pk", "pt", "pp", "party kick", "party transfer", "party promote", "party demote",
            "p kick", "p transfer", "p promote", "p demote");
    /**
     * The [^:]* lets extra text sit between the name and the colon; "Party > [MVP+] Alex: !ptme"
     * gives name "Alex" and message "!ptme".
     */
    private static final Pattern PARTY_CHAT = Pattern.compile("Party > (?:\\[[^]]+] )?(?<name>\\w+)[^:]*: (?<message>.+)");
    /**
     * Only the "by" form matches, so transfers explained with "because" never set transferredBy.
     */
    private static final Pattern TRANSFERRED_TO_YOU = Pattern.compile(
            "The party was transferred to (?:\\[[^]]+] )?(?<to>\\w+) by (?:\\[[^]]+] )?(?<by>\\w+)");

    /** Who last handed the party to the player, for the bare /pt. */
    private static @Nullable String transferredBy = null;

    private PartyCommands() {}

    public static PartyCommandsConfig config() {
        return SkyMeConfigManager.get().misc.partyCommands;
    }

    /**
     * PartyApi.init runs first, so its chat listener is registered ahead of the one below.
     */
    public static void init() {
        PartyApi.init();
        FriendApi.init();
        AcceptLastPartyInvite.init();
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> {
            JoinShortcuts.register(dispatcher);
            registerShortCommands(dispatcher);
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (overlay) return;
            try {
                onChat(HypixelChatText.removeColor(HypixelChatText.chatMessage(message)).trim());
            } catch (Exception exception) {
                SkyMe.LOGGER.error("[SkyMe] Party commands failed", exception);
            }
        });
    }

    /** Sends a command to the server (without its slash). */
    public static void send(String command) {
        var player = Minecraft.getInstance().player;
        if (player != null) player.connection.sendCommand(command);
    }

    private static void registerShortCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Each short name gets a bare form and a form taking the rest of the line as args;
        // returning 1 reports success to Brigadier.
        SHORT.forEach((name, sub) -> dispatcher.register(ClientCommands.literal(name)
                .executes(context -> {
                    // Only a bare /pt with reversePtCommand on goes to reverseTransfer; "/pt Alex"
                    // always transfers to Alex.
                    if (name.equals("pt") && config().reversePtCommand) reverseTransfer();
                    else shortCommand(sub, "");
                    return 1;
                })
                .then(ClientCommands.argument("args", StringArgumentType.greedyString())
                        .executes(context -> {
                            shortCommand(sub, StringArgumentType.getString(context, "args"));
                            return 1;
                        }))));
    }

    static void shortCommand(String sub, String args) {
        if (!config().shortCommands) {
            SkyMe.message(Component.translatable("skyme.misc.party.shortCommandsOff"));
            return;
        }
        // Splitting into at most two parts keeps the whole reason together: "/pk Alex afk too
        // long" gives "Alex" and "afk too long".
        String[] words = args.trim().split("\\s+", 2);
        if (sub.equals("kick") && words.length == 2 && config().partyKickReason) {
            // The reason is posted to party chat before the kick; with no reason, or with
            // partyKickReason off, the kick falls through to the plain form.
            send("pc Kicking " + words[0] + ": " + words[1]);
            send("party kick " + words[0]);
            return;
        }
        // A bare command sends "party <sub>", otherwise the trimmed args are appended, as in
        // "party kick Alex".
        send(args.isBlank() ? "party " + sub : "party " + sub + " " + args.trim());
    }

    /** A bare /pt gives the party back to whoever just transferred it to the player. */
    static void reverseTransfer() {
        if (transferredBy == null) {
            // With no known giver this behaves like a plain /pt.
            send("party transfer");
            return;
        }
        if (!config().reversePtMessage.isBlank()) send("pc " + config().reversePtMessage);
        send("party transfer " + transferredBy);
        // One-shot: a second bare /pt goes back to the plain form.
        transferredBy = null;
    }

    static void onChat(String message) {
        Matcher transfer = TRANSFERRED_TO_YOU.matcher(message);
        if (transfer.matches()) {
            // "The party was transferred to Me by Alex", with the player named Me, sets Alex; a
            // transfer to anyone else clears it, so only the latest hand-off to the player is
            // remembered.
            transferredBy = transfer.group("to").equalsIgnoreCase(PartyApi.playerName()) ? transfer.group("by") : null;
            return;
        }
        Matcher chat = PARTY_CHAT.matcher(message);
        if (!chat.matches()) return;
        String name = chat.group("name");
        String command = chat.group("message").trim().toLowerCase(Locale.ROOT);
        boolean transferAsk = command.equals("!ptme") || command.equals("!pt");
        boolean warpAsk = command.equals("!warp");
        if (!transferAsk && !warpAsk) return;
        // Answers only when the player is the tracked leader; String.valueOf keeps an unknown
        // (null) leader from throwing.
        if (!PartyApi.playerName().equalsIgnoreCase(String.valueOf(PartyApi.partyLeader()))) return;
        boolean self = name.equalsIgnoreCase(PartyApi.playerName());
        // The player's own request needs selfTriggerCommands and then skips the trust check below.
        if (self && !config().selfTriggerCommands) return;
        // Each request type has its own toggle; && binds tighter than ||, so this is two separate
        // checks.
        if (transferAsk && !config().transferCommand || warpAsk && !config().warpCommand) return;
        if (!self && !trusted(name)) {
            if (config().showIgnoredReminder) {
                // Untrusted requests are dropped, with an optional chat note naming the sender and
                // the command.
                SkyMe.message(Component.translatable("skyme.misc.party.ignored", name, command));
            }
            return;
        }
        send(transferAsk ? "party transfer " + name : "party warp");
    }

    /** Whether the player may trigger party commands under the required trust level. */
    static boolean trusted(String name) {
        // The blacklist is checked first, ignoring case, and overrides every trust level,
        // including ANYONE.
        for (String blocked : config().blacklistedUsers) {
            if (blocked.equalsIgnoreCase(name)) return false;
        }
        return switch (config().requiredTrustLevel) {
            case ANYONE -> true;
            case NO_ONE -> false;
            // Friend checks compare stored names ignoring case; BEST_FRIENDS needs the flag set
            // from a bold /friend list line.
            case FRIENDS -> FriendApi.getAllFriends().stream().anyMatch(f -> f.name.equalsIgnoreCase(name));
            case BEST_FRIENDS -> FriendApi.getAllFriends().stream().anyMatch(f -> f.bestFriend && f.name.equalsIgnoreCase(name));
        };
    }

    /**
     * Party members completing the last word of a member command ("pk Al"), or null when the
     * command is not one of them.
     */
    public static @Nullable List<String> partyNameSuggestions(String command) {
        if (!config().shortCommands) return null;
        // "/pk Al" becomes "pk al", with head "pk" and prefix "al", giving members whose names
        // start with "al" in any case, returned in their own spelling.
        String lower = (command.startsWith("/") ? command.substring(1) : command).toLowerCase(Locale.ROOT);
        int lastSpace = lower.lastIndexOf(' ');
        String head = lower.substring(0, lastSpace).trim();
        // Heads are compared lower-case with MEMBER_COMMANDS, so "/P KICK al" also completes.
        if (!MEMBER_COMMANDS.contains(head)) return null;
        String prefix = lower.substring(lastSpace + 1);
        List<String> names = new ArrayList<>();
        for (String member : PartyApi.partyMembers()) {
            if (member.toLowerCase(Locale.ROOT).startsWith(prefix)) names.add(member);
        }
        // An empty list, not null, comes back when the command fits but no member matches.
        return names;
    }

    /** Copies the party command settings from SkyHanni's config under {@code root}. */
    public static void importFromOriginals(Path root) {
        try {
            // Reads the misc.commands object; without it nothing is changed.
            JsonObject commands = MiscSkyHanniConfig.object(MiscSkyHanniConfig.read(root), "misc", "commands");
            if (commands == null) return;
            PartyCommandsConfig config = config();
            // Each setting passes its current value as the fallback for a missing key; SkyHanni's
            // reversePT maps to reversePtCommand.
            config.shortCommands = MiscSkyHanniConfig.bool(commands, "shortCommands", config.shortCommands);
            config.partyKickReason = MiscSkyHanniConfig.bool(commands, "partyKickReason", config.partyKickReason);
            config.reversePtCommand = MiscSkyHanniConfig.bool(commands, "reversePT", config.reversePtCommand);
            config.transferCommand = MiscSkyHanniConfig.bool(commands, "transferCommand", config.transferCommand);
            config.warpCommand = MiscSkyHanniConfig.bool(commands, "warpCommand", config.warpCommand);
            config.showIgnoredReminder = MiscSkyHanniConfig.bool(commands, "showIgnoredReminder", config.showIgnoredReminder);
            if (commands.get("blacklistedUsers") instanceof JsonArray blacklist) {
                for (var entry : blacklist) {
                    // Blacklist entries are added only if not already present with the same
                    // spelling.
                    if (entry.isJsonPrimitive() && !config.blacklistedUsers.contains(entry.getAsString())) {
                        config.blacklistedUsers.add(entry.getAsString());
                    }
                }
            }
            SkyMe.LOGGER.info("[SkyMe] Imported party command settings from SkyHanni");
        } catch (Exception exception) {
            SkyMe.LOGGER.warn("[SkyMe] Could not import party command settings", exception);
        }
    }
}
