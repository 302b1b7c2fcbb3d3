/*
 * Rewrites outgoing client commands and supplies tab-completion suggestions while Skyblock
 * features are active. init registers the repo constant, subscribes reloadVipVisits to repo
 * reloads so that it refreshes the shared volatile vipVisits list, and hooks the command-send
 * event so each outgoing command passes through rewriteViewRecipe and then rewriteGfs. suggestions
 * walks a static tree of Entry nodes through Provider, using the words typed so far, then falls
 * back to item names for viewrecipe and adds sack names for the gfs commands. Player names are
 * gathered lazily on each request from the world, party and friend lists, so the tree is built
 * once but reflects the current state.
 */
package dev.altevo.skyme.features.misc.hannimisc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.party.FriendApi;
import dev.altevo.skyme.features.misc.party.PartyApi;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * SkyHanni command and tab-completion fixes:
 * <ul>
 *   <li>{@code /viewrecipe} lowercase fix + trailing amount handling,</li>
 *   <li>raw GFS (underscored sack names to spaced sack names),</li>
 *   <li>{@code /gfs} and {@code /viewrecipe} tab completion (with the
 *       SkyHanni {@code onlyBestFriends} option),</li>
 *   <li>the VIP-visit tab completion from the repo constant.</li>
 * </ul>
 */
public final class HanniCommands {

    /**
     * Name under which the repo constant is registered in init and later fetched in
     * reloadVipVisits.
     */
    static final String VIP_VISITS = "VipVisits";

    /* ---- Patterns / command sets ------------------------------------------------------------ */

    private static final Pattern VIEW_RECIPE = Pattern.compile("/viewrecipe (?<item>.*)");

    /**
     * Compared against the lowercased first word of a command without its slash, both in
     * rewriteGfs and in suggestions.
     */
    private static final List<String> GFS_COMMANDS = List.of("gfs", "getfromsacks");

    /**
     * The VIP-only {@code /visit} shorthands, read from the repo.
     */
    private static volatile List<String> vipVisits = List.of();

    /**
     * The tab-completion tree.
     */
    private static final Provider PLAYER_SUGGESTIONS = buildPlayerSuggestions();

    private HanniCommands() {
    }

    /* ---- Init ------------------------------------------------------------------------------- */

    static void init() {
        // The constant is registered before MiscRepo.init runs; vipVisits stays empty until the
        // reload callback added below first fires.
        MiscRepo.registerSkyHanniConstant(VIP_VISITS);
        MiscRepo.init();
        MiscRepo.onReload(HanniCommands::reloadVipVisits);

        // Rewrite the outgoing command. A failed rewrite must never stop the player's command
        // from running.
        ClientSendMessageEvents.MODIFY_COMMAND.register((ClientSendMessageEvents.ModifyCommand) message -> {
            // viewrecipe is rewritten first, then gfs; each returns its input unchanged when it
            // does not apply, so a command matching neither passes through as is.
            try {
                return rewriteGfs(rewriteViewRecipe(message));
            } catch (Exception e) {
                return message;
            }
        });
    }

    /**
     * Reload the VIP visits from the {@code VipVisits} constant in the repo.
     */
    private static void reloadVipVisits() {
        JsonObject data = MiscRepo.getConstant(VIP_VISITS);
        // A missing constant, or a "vipVisits" value that is not an array (null included), leaves
        // the previous list in place.
        if (data == null || !(data.get("vipVisits") instanceof JsonArray array)) return;

        List<String> visits = new ArrayList<>();
        for (JsonElement element : array) {
            visits.add(element.getAsString());
        }
        // Publishes an immutable snapshot through the volatile field, so a suggestion lookup sees
        // either the old or the new list as a whole.
        vipVisits = List.copyOf(visits);
    }

    /* ---- /viewrecipe rewrite ----------------------------------------------------------------- */

    /**
     * Uppercase the item passed to {@code /viewrecipe} and split off a trailing amount, e.g.
     * {@code /viewrecipe paper 1} becomes {@code viewrecipe PAPER 1}.
     */
    static String rewriteViewRecipe(String original) {
        // Both the Skyblock gate and the config toggle must hold, otherwise the command is left
        // alone.
        if (!HanniMisc.onSkyblock() || !HanniMisc.config().viewRecipeLowerCase) return original;

        // The event delivers the command without its slash, so one is prepended for VIEW_RECIPE;
        // lowercasing lets any casing of "viewrecipe" match.
        String command = ("/" + original).toLowerCase(Locale.ROOT);
        Matcher matcher = VIEW_RECIPE.matcher(command);
        // A bare "viewrecipe" with no space and argument does not match and is returned untouched.
        if (!matcher.matches()) return original;

        String item = matcher.group("item").toUpperCase(Locale.ROOT);
        String[] parts = item.split(" ");

        String itemName;
        int amount;
        // Example: "paper 1" gives parts [PAPER, 1]; the last part parses as an int and "PAPER_1"
        // is not an item, so the name is PAPER and the amount 1. When the joined name is itself an
        // item, the number stays part of the name.
        if (isInt(parts[parts.length - 1]) && !HanniNeuData.isItem(String.join("_", parts))) {
            itemName = String.join("_", Arrays.copyOf(parts, parts.length - 1));
            amount = Integer.parseInt(parts[parts.length - 1]);
        } else {
            itemName = item.replace(" ", "_");
            amount = 1;
        }
        // Returned without a slash, like the input; the amount is always appended, defaulting to 1
        // (so "viewrecipe paper" becomes "viewrecipe PAPER 1").
        return "viewrecipe " + itemName + " " + amount;
    }

    /**
     * True for anything Integer.parseInt accepts, including a leading sign; numbers outside the
     * int range count as non-numeric.
     */
    private static boolean isInt(String string) {
        try {
            Integer.parseInt(string);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /* ---- Raw GFS ------------------------------------------------------------------------------ */

    /**
     * Accept {@code /gfs raw_cobblestone 64} too: replace the underscores to make a valid sack
     * name.
     */
    static String rewriteGfs(String original) {
        // The gfsSack tab-complete toggle also switches this rewrite.
        if (!HanniMisc.onSkyblock() || !HanniMisc.config().tabComplete.gfsSack) return original;

        String[] args = original.split(" ");
        // Requires the command word, at least one name word and a final argument, which is treated
        // as the amount.
        if (!GFS_COMMANDS.contains(args[0].toLowerCase(Locale.ROOT)) || args.length < 3) return original;

        // Everything between the command and the last argument; "gfs raw_cobblestone 64" gives
        // "raw_cobblestone", then "raw cobblestone".
        String rawSackName = String.join(" ", Arrays.copyOfRange(args, 1, args.length - 1));
        String sackName = rawSackName.replace("_", " ");
        // A name without underscores needs no rewrite.
        if (sackName.equals(rawSackName)) return original;

        // The spaced name is checked in uppercase, so unknown names keep their underscores.
        if (!HanniNeuData.sackNames().contains(sackName.toUpperCase(Locale.ROOT))) return original;
        // String.replace swaps the raw text wherever it appears in the command, giving "gfs raw
        // cobblestone 64" in the example.
        return original.replace(rawSackName, sackName);
    }

    /* ---- Suggestions -------------------------------------------------------------------------- */

    /**
     * @return the SkyHanni suggestions for {@code message}, or {@code null} when there are none
     */
    public static @Nullable List<String> suggestions(String message) {
        // Only slash commands with at least one space, meaning an argument is being typed, get
        // suggestions; null signals none.
        if (!HanniMisc.onSkyblock() || !message.startsWith("/") || !message.contains(" ")) return null;

        // The partially typed word, empty right after a trailing space.
        String lastWord = message.substring(message.lastIndexOf(' ') + 1);
        String commandName = message.substring(1, message.indexOf(' ')).toLowerCase(Locale.ROOT);

        Set<String> list = new LinkedHashSet<>();
        // The tree is walked with the slash removed.
        List<String> suggested = PLAYER_SUGGESTIONS.getSuggestions(message.substring(1));

        // No top-level tree entry matches "viewrecipe", so its arguments come from the item list
        // whenever that option is on.
        if (suggested.isEmpty() && commandName.equals("viewrecipe") && HanniMisc.config().tabComplete.viewrecipeItems) {
            suggested = HanniNeuData.viewRecipeItems();
        }
        for (String name : suggested) {
            // Case-insensitive prefix filter; the LinkedHashSet keeps first-seen order and drops
            // duplicates.
            if (name.regionMatches(true, 0, lastWord, 0, lastWord.length())) {
                list.add(name.startsWith("/") ? name.substring(1) : name);
            }
        }

        // Sack names match by substring rather than prefix, and spaces become underscores so each
        // name is one word, which rewriteGfs turns back into spaces when the command is sent.
        if (HanniMisc.config().tabComplete.gfsSack && GFS_COMMANDS.contains(commandName)) {
            for (String sackName : HanniNeuData.sackNames()) {
                String uppercase = sackName.replace(' ', '_');
                if (uppercase.toLowerCase(Locale.ROOT).contains(lastWord.toLowerCase(Locale.ROOT))) {
                    list.add(uppercase);
                }
            }
        }

        // Returns null instead of an empty list when nothing matched.
        return list.isEmpty() ? null : new ArrayList<>(list);
    }

    /* ---- Suggestions tree --------------------------------------------------------------------- */

    /**
     * The sources a {@link Entry} can draw player names from.
     */
    enum Source {
        ISLAND_PLAYERS, SELF, PARTY, FRIENDS, BEST_FRIENDS;

        /**
         * Builds a fresh list from live client state on every call.
         */
        List<String> usernames() {
            Minecraft minecraft = Minecraft.getInstance();
            List<String> result = new ArrayList<>();
            switch (this) {
                case ISLAND_PLAYERS -> {
                    // With no world loaded the list stays empty.
                    if (minecraft.level == null) break;
                    for (Player player : minecraft.level.players()) {
                        // RemotePlayer leaves out the local player; only entities with version-4
                        // (random) UUIDs are kept.
                        if (player instanceof RemotePlayer && player.getUUID().version() == 4) {
                            result.add(player.getName().getString());
                        }
                    }
                }
                case SELF -> result.add(minecraft.getUser().getName());  // The player's own name
                case PARTY -> result.addAll(PartyApi.partyMembers());
                // All friends are added, whatever their best-friend flag.
                case FRIENDS -> FriendApi.getAllFriends().forEach(f -> result.add(f.name));
                case BEST_FRIENDS -> FriendApi.getAllFriends().forEach(f -> {
                    if (f.bestFriend) result.add(f.name);
                });
            }
            return result;
        }
    }

    /**
     * Player usernames from the sources enabled in the {@code tabComplete} config, minus the
     * {@code excluded} ones. {@link Source#SELF} is never included since it has no config option.
     */
    private static Entry excluding(Source... excluded) {
        // Lazy, so the config is read on each suggestion request rather than once when the tree is
        // built.
        return new Entry.Lazy(() -> {
            HanniMiscConfig.TabComplete config = HanniMisc.config().tabComplete;
            Set<Source> set = EnumSet.noneOf(Source.class);
            if (config.friends) set.add(Source.FRIENDS);
            if (config.islandPlayers) set.add(Source.ISLAND_PLAYERS);
            if (config.party) set.add(Source.PARTY);
            for (Source source : excluded) set.remove(source);
            // Example: with friends enabled, nothing excluded and onlyBestFriends set, FRIENDS is
            // swapped for BEST_FRIENDS. If FRIENDS was excluded, remove returns false and best
            // friends are not added either.
            if (config.onlyBestFriends && set.remove(Source.FRIENDS)) set.add(Source.BEST_FRIENDS);

            Set<String> names = new LinkedHashSet<>();
            // Iterating Source.values() orders names by enum declaration order; the set removes a
            // name found in several sources.
            for (Source source : Source.values()) if (set.contains(source)) names.addAll(source.usernames());
            return new ArrayList<>(names);
        });
    }

    /**
     * Unlike excluding, ignores the tabComplete config toggles.
     */
    private static Entry source(Source source) {
        return new Entry.Lazy(source::usernames);
    }

    private static Provider buildPlayerSuggestions() {
        Entry island = excluding();

        // Each parent's words are command aliases and its children give the next word's
        // suggestions; a parent with no children suggests nothing after itself. Under "p", the
        // Conditional hides kick and the other literals from listing while the party is empty.
        return new Provider(List.of(
                parent(List.of("f", "friend"), List.of(
                        parent(List.of("accept", "add", "deny"), List.of(excluding(Source.FRIENDS))),
                        parent(List.of("best"), List.of(source(Source.FRIENDS))),
                        parent(List.of("remove", "nickname"), List.of(source(Source.FRIENDS))),
                        parent(List.of("list"), List.of(literal("best"))),
                        literal("help", "notifications", "removeall", "requests"))),
                parent(List.of("g", "guild"), List.of(
                        parent(List.of("invite"), List.of(excluding())),
                        parent(List.of("kick", "transfer", "setrank", "promote", "demote"), List.of()),
                        parent(List.of("mute", "unmute"), List.of(literal("everyone"))),
                        parent(List.of("member"), List.of()),
                        literal("top", "toggle", "tagcolor", "tag", "slow", "settings", "rename", "quest",
                                "permissions", "party", "onlinemode", "online", "officerchat", "notifications",
                                "mypermissions", "motd", "menu", "members", "log", "leave", "info", "history",
                                "help", "discord", "disband", "create", "chat", "accept"))),
                parent(List.of("p", "party"), List.of(
                        parent(List.of("accept", "invite"), List.of(excluding(Source.PARTY))),
                        new Entry.Conditional(() -> !PartyApi.partyMembers().isEmpty(), new Entry.Composite(List.of(
                                parent(List.of("kick", "demote", "promote", "transfer"), List.of(source(Source.PARTY))),
                                literal("chat", "disband", "kickoffline", "leave", "list", "mute", "poll", "private",
                                        "settings", "warp")))),
                        excluding(Source.PARTY))),
                parent(List.of("w", "msg", "tell", "boop", "boo"), List.of(island)),
                parent(List.of("visit"), List.of(island,
                        new Entry.Conditional(() -> HanniMisc.config().tabComplete.vipVisits,
                                new Entry.Composite(List.of(new Entry.Lazy(() -> vipVisits)))))),
                parent(List.of("invite"), List.of(island)),
                parent(List.of("ah"), List.of(island)),
                parent(List.of("pv"), List.of(island, source(Source.SELF))),
                parent(List.of("trade"), List.of(source(Source.ISLAND_PLAYERS)))));
    }

    private static Entry literal(String... words) {
        return new Entry.Literal(List.of(words));
    }

    /**
     * The parent's own suggestions, and its matching, come only from these words.
     */
    private static Entry parent(List<String> words, List<Entry> children) {
        return new Entry.Parent(new Entry.Literal(words), children);
    }

    /**
     * A node of the suggestion tree.
     */
    sealed interface Entry permits Entry.Literal, Entry.Composite, Entry.Parent, Entry.Lazy, Entry.Conditional {
        List<String> suggestions();

        /**
         * Exact, case-insensitive match against the current suggestions, so a Lazy entry calls its
         * supplier here too.
         */
        default boolean isEntryFor(String prefix) {
            return suggestions().stream().anyMatch(s -> s.equalsIgnoreCase(prefix));
        }

        record Literal(List<String> suggestions) implements Entry {
        }

        record Composite(List<Entry> entries) implements Entry {
            @Override
            public List<String> suggestions() {
                List<String> list = new ArrayList<>();
                for (Entry entry : entries) list.addAll(entry.suggestions());
                return list;
            }

            @Override
            public boolean isEntryFor(String prefix) {
                // Matches when any child matches, even one that would return no suggestions.
                return entries.stream().anyMatch(e -> e.isEntryFor(prefix));
            }
        }

        record Parent(Entry parent, List<Entry> children) implements Entry {
            @Override
            public List<String> suggestions() {
                return parent.suggestions();
            }

            @Override
            public boolean isEntryFor(String prefix) {
                return parent.isEntryFor(prefix);
            }
        }

        record Lazy(Supplier<List<String>> supplier) implements Entry {
            @Override
            public List<String> suggestions() {
                return supplier.get();
            }
        }

        record Conditional(Supplier<Boolean> condition, Entry entry) implements Entry {
            @Override
            public List<String> suggestions() {
                return condition.get() ? entry.suggestions() : List.of();
            }

            @Override
            public boolean isEntryFor(String prefix) {
                // Ignores the condition, so a path through a hidden branch still resolves; only
                // the listing is gated.
                return entry.isEntryFor(prefix);
            }
        }
    }

    /**
     * Player username provider that navigates the argument tree.
     */
    record Provider(List<Entry> entries) {

        /**
         * The first entry matching the word wins. A path resolves only through Parent entries, also
         * when found inside a Conditional or Composite; any other match gives null.
         */
        private static @Nullable Entry entryForPath(List<Entry> subEntries, List<String> path) {
            // The first entry in list order that matches wins; with no match, null goes through
            // unwrap and the method returns null.
            Entry tabEntry = unwrap(subEntries.stream()
                    .filter(e -> e.isEntryFor(path.getFirst()))
                    .findFirst().orElse(null), path.getFirst());
            List<String> subPath = path.subList(1, path.size());
            // Example: "p kick ab" gives the path [p, kick]; the top-level "p" Parent is found,
            // then in its children the Conditional matches "kick" and unwraps to the kick Parent.
            if (!subPath.isEmpty()) {
                return tabEntry instanceof Entry.Parent parent
                        ? entryForPath(parent.children(), subPath)
                        : null;
            } else {
                // When the path ends on a Parent, its children are merged into one Composite;
                // ending on a leaf such as a literal or a player name yields no further
                // suggestions.
                return tabEntry instanceof Entry.Parent parent
                        ? new Entry.Composite(parent.children())
                        : null;
            }
        }

        private static @Nullable Entry unwrap(@Nullable Entry entry, String word) {
            // Descends through wrappers until it reaches a Parent, a leaf or null.
            if (entry instanceof Entry.Conditional conditional) return unwrap(conditional.entry(), word);
            if (entry instanceof Entry.Composite composite) {
                return unwrap(composite.entries().stream()
                        .filter(e -> e.isEntryFor(word))
                        .findFirst().orElse(null), word);
            }
            return entry;
        }

        List<String> getSuggestions(String message) {
            // The -1 limit keeps a trailing empty word, so "p " gives [p, ""] and an empty prefix;
            // lowercasing matches the lowercase literals.
            List<String> parts = List.of(message.toLowerCase(Locale.ROOT).split(" ", -1));

            String prefix = parts.isEmpty() ? "" : parts.getLast();
            List<String> suggestions = new ArrayList<>();
            // A single part means the command word itself is being typed, so every top-level alias
            // is offered.
            if (parts.size() != 1) {
                Entry entry = entryForPath(this.entries, parts.subList(0, parts.size() - 1));
                if (entry != null) suggestions.addAll(entry.suggestions());
            } else {
                for (Entry entry : this.entries) suggestions.addAll(entry.suggestions());
            }

            // distinct drops names repeated across children; the prefix filter ignores case.
            return suggestions.stream()
                    .filter(suggestion -> suggestion.regionMatches(true, 0, prefix, 0, prefix.length()))
                    .distinct().toList();
        }
    }
}
