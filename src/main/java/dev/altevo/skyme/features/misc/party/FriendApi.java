/*
 * Keeps a name-keyed map of the player's friends, filled from chat lines and written as
 * pretty-printed JSON after every change. Each received chat message is split into lines. A list
 * page header turns on list mode, so the following "Name is …" lines are recorded, with bold
 * marking best friends, until a line that matches nothing and is not a "---" rule turns it off.
 * The map is loaded lazily from the file on first use, and getAllFriends hands out a copy of its
 * values.
 */
package dev.altevo.skyme.features.misc.party;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import dev.altevo.skyme.SkyMe;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The player's Hypixel friends, learnt from chat ("/friend list" pages, new and removed friends)
 * and kept in config/skyme/friends.json across sessions.
 */
public final class FriendApi {
    private static final Path PATH = FabricLoader.getInstance().getConfigDir().resolve("skyme").resolve("friends.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Accepts a bracketed rank before the name, so "[MVP+] Alex" captures "Alex".
     */
    private static final String NAME = "(?:\\[[^]]+] )?(?<name>\\w+)";
    private static final Pattern ADDED = Pattern.compile("You are now friends with " + NAME + "\\.?");
    private static final Pattern REMOVED = Pattern.compile("You removed " + NAME + " from your friends list!");
    /** A "/friend list" line: "Name is in SkyBlock", "Name is currently offline". */
    private static final Pattern LIST_LINE = Pattern.compile(NAME + " is (?:in |currently ).+");
    private static final Pattern LIST_HEADER = Pattern.compile(".*Friends \\(Page \\d+ of \\d+\\).*");

    /** A friend and whether Hypixel marks them as a best friend. */
    public static final class Friend {
        /**
         * Serialised by Gson as one JSON object per friend, stored under the lower-cased name.
         */
        public String name;
        public boolean bestFriend;

        Friend(String name, boolean bestFriend) {
            this.name = name;
            this.bestFriend = bestFriend;
        }
    }

    /**
     * Null until friends() first runs; keys are lower-cased, so lookups and removals ignore case
     * while each value keeps the spelling last seen.
     */
    private static Map<String, Friend> friends = null;
    /** Set by a list page header; the lines after it are friends. */
    private static boolean readingList = false;

    private FriendApi() {}

    static void init() {
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Action-bar (overlay) messages are ignored.
            if (!overlay) onChat(HypixelChatText.chatMessage(message));
        });
    }

    public static List<Friend> getAllFriends() {
        return new ArrayList<>(friends().values());
    }

    static void onChat(String formatted) {
        for (String line : formatted.split("\n")) {
            String plain = HypixelChatText.removeColor(line).trim();
            Matcher matcher;
            // The header is tested first, and joins and removals are recognised whether or not a
            // list is being read.
            if (LIST_HEADER.matcher(plain).matches()) {
                readingList = true;
            } else if ((matcher = ADDED.matcher(plain)).matches()) {
                put(matcher.group("name"), false);
            } else if ((matcher = REMOVED.matcher(plain)).matches()) {
                if (friends().remove(matcher.group("name").toLowerCase(java.util.Locale.ROOT)) != null) save();
            } else if (readingList && (matcher = LIST_LINE.matcher(plain)).matches()) {
                // Best friends are listed in bold.
                put(matcher.group("name"), line.contains("§l"));
            } else if (plain.startsWith("---")) {
                // Separator rules neither record anything nor end list mode.
                continue;
            } else {
                // Any other line ends list mode, so chat that arrives after a page is not read as
                // friends.
                readingList = false;
            }
        }
    }

    private static void put(String name, boolean bestFriend) {
        // An existing entry is replaced, which also updates its best-friend flag; every call
        // writes the file, so a list page saves once per friend line.
        friends().put(name.toLowerCase(java.util.Locale.ROOT), new Friend(name, bestFriend));
        save();
    }

    private static Map<String, Friend> friends() {
        if (friends == null) {
            // The map is created before reading, so a missing, empty or unreadable file leaves it
            // empty rather than null, and the next save writes that in-memory map to the file.
            friends = new LinkedHashMap<>();
            if (Files.isRegularFile(PATH)) {
                try (Reader reader = Files.newBufferedReader(PATH, StandardCharsets.UTF_8)) {
                    Map<String, Friend> loaded = GSON.fromJson(reader, new TypeToken<LinkedHashMap<String, Friend>>() {}.getType());
                    // Gson gives null for an empty file, hence the check.
                    if (loaded != null) friends.putAll(loaded);
                } catch (Exception exception) {
                    SkyMe.LOGGER.warn("[SkyMe] Could not read the friends list", exception);
                }
            }
        }
        return friends;
    }

    private static void save() {
        try {
            // Creates the config/skyme folder on first save; failures are only logged and the
            // in-memory map stays as it is.
            Files.createDirectories(PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(friends, writer);
            }
        } catch (Exception exception) {
            SkyMe.LOGGER.warn("[SkyMe] Could not save the friends list", exception);
        }
    }
}
