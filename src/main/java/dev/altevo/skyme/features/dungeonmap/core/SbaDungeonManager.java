/*
 * Follows dungeon progress on the client by polling the scoreboard sidebar and tab list from a
 * tick counter, and by watching chat and action-bar messages through Fabric listeners, all feeding
 * one set of static fields. The sidebar pass derives a server id, whether a "Cleared:" line is
 * present, and each teammate's class and health. The action-bar listener records secret counts and
 * queues their text, which the modifier listener then strips from the same message. Deaths are
 * tallied three ways: chat death messages, sidebar health dropping to zero, and a team-death count
 * read from a tab-list entry, with getDeathCount choosing between them. Listener failures are
 * swallowed and logged a single time.
 */
package dev.altevo.skyme.features.dungeonmap.core;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.DungeonMapConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeonmap.secrets.RoomClearedAlert;
import dev.altevo.skyme.features.misc.LegacyText;
import dev.altevo.skyme.util.SkyblockState;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.jspecify.annotations.Nullable;

/**
 * Tracks dungeon state from the Hypixel client view.
 *
 * <p>Runs on every client start tick, parses the sidebar for the server id, dungeon state and
 * dungeon teammates (health/class), and strips secret progress text from the action bar.
 * Also keeps dungeon death tallies.
 */
public final class SbaDungeonManager {
    private static final Minecraft CLIENT = Minecraft.getInstance();
    /**
     * US locale so a health string like "1,234" parses with the comma as grouping, giving 1234.
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance(Locale.US);

    /**
     * Group 1 is the secrets found and group 2 the room total, so "§73/7 Secrets" gives 3 and 7;
     * the leading §7 means only text that still holds legacy colour codes matches.
     */
    public static final Pattern PATTERN_SECRETS = Pattern.compile("§7([0-9]+)/([0-9]+) Secrets");
    /**
     * Trace: "§e[M] Abc §a1,234§c❤" yields classLetter M, name Abc, healthColor a and health
     * 1,234; the name and health groups allow § so embedded codes are captured and stripped later.
     */
    public static final Pattern PATTERN_PLAYER_LINE =
            Pattern.compile(
                    "§.\\[(?<classLetter>.)] (?<name>[\\w§]+) §(?<healthColor>.)(?:§l)?(?<health>[\\w,§]+)(?:[§c❤]{0,3})?");
    public static final Pattern PATTERN_PLAYER_LIST_INFO_DEATHS =
            Pattern.compile("Team Deaths: (?<deaths>\\d+)");
    private static final Pattern PATTERN_STRIP_FORMAT = Pattern.compile("§.?");
    public static final Pattern DEATH_MESSAGE_PATTERN =
            Pattern.compile(" ☠ (?<username>\\w+) (?<causeOfDeath>.+)\\.");
    /**
     * Only the server part is used: "1/2/3 m12AB" gives serverType m and serverCode 12AB; the
     * optional coordinate and trailing letters-digit groups just let longer first lines still
     * match.
     */
    private static final Pattern SERVER_REGEX =
            Pattern.compile(
                    "^\\d+/\\d+/\\d+ (?<serverType>[Mm])(?<serverCode>[0-9]+[A-Z]+) ?(?:(?<x>-?\\d+),(?<z>-?\\d+))?(?<mineshaft>[A-Z]+\\d)?$");

    /**
     * Highest score first, with ties broken by owner name ignoring case, so lines come out top to
     * bottom.
     */
    private static final Comparator<PlayerScoreEntry> SCORE_DISPLAY_ORDER =
            Comparator.comparing(PlayerScoreEntry::value)
                    .reversed()
                    .thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER);

    /**
     * Keyed by the full profile name found in the tab list, which can be longer than the name
     * shown on the sidebar; the local player is never added.
     */
    private static final HashMap<String, SbaDungeonPlayer> TEAMMATES = HashMap.newHashMap(4);
    /**
     * Filled by the action-bar chat listener and emptied by the action-bar modifier, carrying text
     * between the two listeners for one message.
     */
    private static final List<String> STRINGS_TO_REMOVE = new ArrayList<>();

    /**
     * Server id at the last sidebar pass that saw a "Cleared:" line; it is null until then, so the
     * first dungeon never triggers a reset.
     */
    @Nullable private static String lastServerId;
    private static String serverID = "";
    private static boolean sidebarInDungeon = false;
    /**
     * -1 means no secret count is known; it is set whenever an action-bar message lacks one.
     */
    private static int secrets = -1;
    private static int maxSecrets;
    private static int deaths;
    private static int alternateDeaths;
    private static int playerListInfoDeaths;
    private static int timerTick = 1;
    /**
     * Never cleared, so after the first failure no listener error is logged again.
     */
    private static boolean loggedError = false;

    private SbaDungeonManager() {
    }

    /** Wires the tick + chat listeners. */
    public static void init() {
        // Every tick callback runs inside safe, so an exception is logged once and does not reach
        // the tick loop.
        ClientTickEvents.START_CLIENT_TICK.register(client -> safe(SbaDungeonManager::onTickStart));

        // Always returns true, so the message is never blocked here; GAME_CANCELED below still
        // passes messages that another listener blocked to the same handler.
        ClientReceiveMessageEvents.ALLOW_GAME.register(
                (message, overlay) -> {
                    safe(() -> onChatReceived(message, overlay));
                    return true;
                });
        ClientReceiveMessageEvents.GAME_CANCELED.register(
                (message, overlay) -> safe(() -> onChatReceived(message, overlay)));
        // Only action-bar messages are rewritten; on any exception the original message is passed
        // through unchanged.
        ClientReceiveMessageEvents.MODIFY_GAME.register(
                (message, overlay) -> {
                    try {
                        return overlay ? onActionBarModify(message) : message;
                    } catch (Exception e) {
                        logOnce(e);
                        return message;
                    }
                });
    }

    private static DungeonMapConfig config() {
        return SkyMeConfigManager.get().dungeonMap;
    }

    /**
     * Clears teammates and all three death tallies; secrets, the server id and the in-dungeon flag
     * are kept.
     */
    public static void reset() {
        TEAMMATES.clear();
        deaths = 0;
        alternateDeaths = 0;
        playerListInfoDeaths = 0;
    }

    /**
     * Returns the live map, so callers see later updates and can change it.
     */
    public static HashMap<String, SbaDungeonPlayer> getTeammates() {
        return TEAMMATES;
    }

    @Nullable
    public static SbaDungeonPlayer getDungeonPlayerByName(String name) {
        return TEAMMATES.get(name);
    }

    public static int getSecrets() {
        return secrets;
    }

    public static int getMaxSecrets() {
        return maxSecrets;
    }

    // Every 20 ticks refreshes the tab-list death count; every 5 ticks parses the sidebar.
    private static void onTickStart() {
        // Starting from 1, the counter runs 2 to 21. Ticks 5, 10 and 15 parse the sidebar, tick 20
        // takes the death branch because it is tested first, and 21 matches neither and resets to
        // 1, so each 20-tick cycle has three sidebar passes.
        timerTick++;
        if (timerTick == 20) {
            if (config().deathCounter.enabled
                    && SkyblockState.isInDungeon()
                    && isPlayerListInfoEnabled()) {
                updateDeathsFromPlayerListInfo();
            }
        } else if (timerTick % 5 == 0) {
            if (CLIENT.player != null) {
                parseSidebar();
            }
        } else if (timerTick > 20) {
            timerTick = 1;
        }
    }

    private static void onChatReceived(Component message, boolean overlay) {
        // Messages off Hypixel or null ones are ignored, action-bar ones included, so no secrets
        // text is queued for them.
        if (!SkyblockState.isOnHypixel() || message == null) {
            return;
        }
        String unformatted = message.getString();
        if (overlay) {
            // Clearing first means only secrets found in this action-bar message are stripped, and
            // nothing is stripped when the secrets display is off.
            STRINGS_TO_REMOVE.clear();
            if (SkyblockState.isInDungeon()
                    && SkyblockState.skyblockFeaturesActive()
                    && config().secretsDisplay.enabled) {
                addSecrets(unformatted);
            }
        } else {
            // matches needs the whole text, including the leading space: " ☠ You were killed by a
            // Zombie." gives username You and causeOfDeath "were killed by a Zombie".
            Matcher matcher = DEATH_MESSAGE_PATTERN.matcher(unformatted);
            if (matcher.matches() && CLIENT.level != null) {
                String causeOfDeath = matcher.group("causeOfDeath");
                // A reconnect notice is not a death and is not counted.
                if (causeOfDeath.equals("reconnected")) {
                    return;
                }

                String username = matcher.group("username");
                Player deadPlayer;
                // A death message naming You refers to the local player; others are found by exact
                // name among players loaded in the world, and a player not loaded there is not
                // counted.
                if (username.equals("You")) {
                    deadPlayer = CLIENT.player;
                } else {
                    deadPlayer = null;
                    for (AbstractClientPlayer player : CLIENT.level.players()) {
                        if (player.getName().getString().equals(username)) {
                            deadPlayer = player;
                            break;
                        }
                    }
                }
                if (deadPlayer != null) {
                    onDungeonPlayerDeath((AbstractClientPlayer) deadPlayer, username, causeOfDeath);
                }
            }
        }
    }

    private static Component onActionBarModify(Component message) {
        // Relies on onChatReceived having queued text for this same message first, as
        // actionBarForTesting does.
        if (!SkyblockState.isOnHypixel() || STRINGS_TO_REMOVE.isEmpty()) {
            return message;
        }
        String str = message.getString();
        for (String remove : STRINGS_TO_REMOVE) {
            // Removes each queued string along with any spaces before it, so "Mana  §73/7 Secrets"
            // becomes "Mana"; quote makes the queued text match literally.
            str = str.replaceAll(" *" + Pattern.quote(remove), "");
        }
        STRINGS_TO_REMOVE.clear();
        // The list is emptied so a later message is not stripped with stale text; the result is a
        // plain literal, so the original component's styling is not kept.
        return Component.literal(str.trim());
    }

    static void onDungeonPlayerDeath(
            AbstractClientPlayer player, String username, String causeOfDeath) {
        LocalPlayer clientPlayer = CLIENT.player;
        if (clientPlayer == null) {
            return;
        }
        // All three gates must pass, so deaths outside dungeons, or with the counter off, are
        // dropped.
        if (!config().deathCounter.enabled
                || !SkyblockState.isInDungeon()
                || !SkyblockState.skyblockFeaturesActive()) {
            return;
        }

        // Teammates are looked up by the chat username; a known teammate who disconnects while a
        // ghost is not counted again.
        SbaDungeonPlayer dungeonPlayer = getDungeonPlayerByName(username);
        if (dungeonPlayer != null) {
            if (causeOfDeath.contains("disconnected") && dungeonPlayer.isGhost()) {
                // Player disconnected while dead.
                return;
            }
            addDeath();
        } else {
            // The local player is never in TEAMMATES, so its deaths are counted here, by identity
            // with the client player.
            if (player == clientPlayer) {
                if (causeOfDeath.contains("disconnected") && clientPlayer.getAbilities().mayfly) {
                    // You're flying, so you have most likely disconnected while dead.
                    return;
                }
                addDeath();
                return;
            }
            SkyMe.LOGGER.warn(
                    "[SkyMe] Could not record death for {}. This dungeon player isn't in the registry.",
                    username);
        }
    }

    // Reads the sidebar for the server id, dungeon state and teammates.
    private static void parseSidebar() {
        if (CLIENT.level == null || !SkyblockState.isOnSkyblock()) {
            return;
        }

        List<String> scoreboardLines = formattedScoreboardLines(CLIENT.level.getScoreboard());
        if (scoreboardLines == null) {
            return;
        }
        boolean foundServer = false;
        boolean foundCleared = false;
        for (int i = 0; i < scoreboardLines.size(); i++) {
            String formattedLine = scoreboardLines.get(i);
            String unformattedLine = LegacyText.stripColor(formattedLine);
            if (unformattedLine.isEmpty()) {
                continue;
            }

            // Only the first sidebar line can carry the server id; an empty first line is skipped
            // above, and then no id is read this pass.
            if (!foundServer && i == 0) {
                Matcher serverMatcher = SERVER_REGEX.matcher(unformattedLine);
                if (serverMatcher.find()) {
                    String serverType = serverMatcher.group("serverType");
                    if (serverType.equals("m")) {
                        serverID = "mini" + serverMatcher.group("serverCode");
                    } else if (serverType.equals("M")) {
                        serverID = "mega" + serverMatcher.group("serverCode");
                    }
                    foundServer = true;
                    continue;
                }
            }

            // A "Cleared:" line marks a dungeon sidebar; when the server id differs from the one
            // at the last dungeon, the tallies and teammates from the earlier run are cleared.
            if (!foundCleared && unformattedLine.startsWith("Cleared: ")) {
                foundCleared = true;
                sidebarInDungeon = true;
                if (lastServerId != null && !lastServerId.equals(serverID)) {
                    reset();
                }
                lastServerId = serverID;
            } else if (sidebarInDungeon) {
                try {
                    updateDungeonPlayer(formattedLine);
                } catch (NumberFormatException e) {
                    SkyMe.LOGGER.error("[SkyMe] Failed to update a dungeon player from the line {}.", formattedLine, e);
                }
            }
        }
        // Without a "Cleared:" line the flag drops, so the next pass parses no player lines.
        if (!foundCleared) {
            sidebarInDungeon = false;
        }
    }

    /**
     * Returns the formatted text (colour codes) of the currently displayed scoreboard sidebar,
     * top-to-bottom ordered by score, at most 15 lines. Null when there's no sidebar objective.
     */
    public static @Nullable List<String> formattedScoreboardLines(Scoreboard scoreboard) {
        Objective displayObjective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);

        if (displayObjective == null) {
            return null;
        }

        // Hidden entries are dropped before sorting and the 15-line cap is applied after, so the
        // top 15 visible scores are kept.
        return scoreboard
                .listPlayerScores(displayObjective)
                .stream()
                .filter(pse -> !pse.isHidden())
                .sorted(SCORE_DISPLAY_ORDER)
                .limit(15L)
                .<String>map(
                        playerScoreEntry -> {
                            // The owner string is removed from the team-formatted text, so what
                            // remains is the team prefix and suffix that hold the visible line.
                            PlayerTeam playerTeam = scoreboard.getPlayersTeam(playerScoreEntry.owner());
                            Component playerName = playerScoreEntry.ownerName();
                            Component line = PlayerTeam.formatNameForTeam(playerTeam, playerName);
                            return LegacyText.getFormattedText(line, true).replace(playerScoreEntry.owner(), "").trim();
                        })
                .toList();
    }

    public static void addSecrets(String message) {
        Matcher matcher = PATTERN_SECRETS.matcher(message);
        // Without a match the count becomes unknown and the total zero, so stale numbers do not
        // linger between messages.
        if (!matcher.find()) {
            secrets = -1;
            maxSecrets = 0;
            return;
        }
        // A count too large for int throws NumberFormatException, which the listener's safe
        // wrapper logs once.
        secrets = Integer.parseInt(matcher.group(1));
        maxSecrets = Integer.parseInt(matcher.group(2));
        RoomClearedAlert.onSecrets(secrets, maxSecrets);
        // The whole match, §7 included, is queued for the modifier to strip.
        STRINGS_TO_REMOVE.add(matcher.group());
    }

    public static void updateDungeonPlayer(String line) {
        Matcher matcher = PATTERN_PLAYER_LINE.matcher(line);
        if (matcher.find()) {
            String username = LegacyText.stripColor(matcher.group("name"));
            LocalPlayer player = CLIENT.player;
            if (player == null) {
                return;
            }
            // Returning here leaves the local player out of TEAMMATES, which is why its deaths are
            // handled apart in onDungeonPlayerDeath.
            if (username.equals(player.getGameProfile().name())) {
                // The local player is not tracked as a teammate.
                return;
            }
            SbaDungeonClass dungeonClass =
                    SbaDungeonClass.fromFirstLetter(matcher.group("classLetter").charAt(0));
            ChatFormatting healthColor = ChatFormatting.getByCode(matcher.group("healthColor").charAt(0));
            // Drops each § together with the character after it, so a health group like "§l1,234"
            // becomes "1,234".
            String healthString = PATTERN_STRIP_FORMAT.matcher(matcher.group("health")).replaceAll("");
            int health;
            // DEAD maps to 0, and that zero is what triggers the alternate death count below.
            if (healthString.equals("DEAD")) {
                health = 0;
            } else {
                try {
                    health = NUMBER_FORMAT.parse(healthString).intValue();
                } catch (ParseException e) {
                    SkyMe.LOGGER.error("[SkyMe] Failed to parse player '{}' health: {}", username, healthString, e);
                    return;
                }
            }

            // The first teammate whose stored name starts with the sidebar name wins; only a drop
            // from above zero to zero counts an alternate death, so a player shown dead on several
            // passes counts once.
            for (SbaDungeonPlayer dungeonPlayer : TEAMMATES.values()) {
                // Name might be cut off in tab menu.
                if (dungeonPlayer.getName().startsWith(username)) {
                    dungeonPlayer.setHealthColor(healthColor);
                    if (dungeonPlayer.getHealth() > 0 && health == 0) {
                        addAlternateDeath();
                    }
                    dungeonPlayer.setHealth(health);
                    return;
                }
            }
            if (TEAMMATES.computeIfPresent(
                            username,
                            (name, prev) ->
                                    new SbaDungeonPlayer(
                                            name, dungeonClass, healthColor, health, prev.getEntityId()))
                    != null) {
                return;
            }
            // New teammates come from the tab list: every online player whose profile name starts
            // with the sidebar name is added with its profile id, so several matches can all be
            // added.
            ClientPacketListener connection = CLIENT.getConnection();
            if (connection == null) {
                return;
            }
            for (PlayerInfo playerInfo : connection.getOnlinePlayers()) {
                String name = playerInfo.getProfile().name();
                if (name.startsWith(username)) {
                    TEAMMATES.put(
                            name,
                            new SbaDungeonPlayer(
                                    name,
                                    dungeonClass,
                                    healthColor,
                                    health,
                                    playerInfo.getProfile().id()));
                }
            }
        }
    }

    public static int getDeathCount() {
        // With the tab-list count available it is used alone; otherwise the larger of chat deaths
        // and health-based deaths is returned, e.g. 2 and 3 give 3.
        if (isPlayerListInfoEnabled()) {
            return playerListInfoDeaths;
        }
        return Math.max(deaths, alternateDeaths);
    }

    public static void addDeath() {
        deaths++;
    }

    public static void addAlternateDeath() {
        alternateDeaths++;
    }

    public static void updateDeathsFromPlayerListInfo() {
        ClientPacketListener connection = CLIENT.getConnection();
        if (connection == null) {
            return;
        }
        PlayerInfo playerInfo = connection.getPlayerInfo("!B-f");
        if (playerInfo == null || playerInfo.getTabListDisplayName() == null) {
            return;
        }
        String tabListDisplayName = playerInfo.getTabListDisplayName().getString();
        Matcher matcher = PATTERN_PLAYER_LIST_INFO_DEATHS.matcher(tabListDisplayName);
        // matches needs the whole display text, so "Team Deaths: 4" sets 4, while any extra text
        // keeps the last value.
        if (matcher.matches()) {
            playerListInfoDeaths = Integer.parseInt(matcher.group("deaths"));
        }
    }

    public static boolean isPlayerListInfoEnabled() {
        ClientPacketListener connection = CLIENT.getConnection();
        if (connection == null) {
            return false;
        }
        // Only the first ten entries the tab list returns are checked for a name starting with
        // "!".
        for (PlayerInfo temp : connection.getOnlinePlayers().stream().limit(10L).toList()) {
            if (temp.getProfile().name().startsWith("!")) {
                return true;
            }
        }
        return false;
    }

    private static void safe(Runnable r) {
        try {
            r.run();
        } catch (Exception e) {
            logOnce(e);
        }
    }

    private static void logOnce(Exception e) {
        if (!loggedError) {
            loggedError = true;
            SkyMe.LOGGER.error(
                    "[SkyMe] Dungeon map/secrets/death counter state update failed (further errors are not logged)",
                    e);
        }
    }

    /**
     * Test hook: sets the secrets and death fields directly and clears the alternate death count.
     */
    public static void setForTesting(int secrets, int maxSecrets, int deaths) {
        SbaDungeonManager.secrets = secrets;
        SbaDungeonManager.maxSecrets = maxSecrets;
        SbaDungeonManager.deaths = deaths;
        // playerListInfoDeaths is not touched, so getDeathCount still returns it when the tab-list
        // entry is present.
        alternateDeaths = 0;
    }

    /**
     * Test hook: routes the overlay (action bar) text through the same logic the listeners use.
     * Returns the message after action-bar filtering (secrets string stripped).
     */
    public static Component actionBarForTesting(Component message) {
        // Same order as the listeners: queue secrets from the message, then strip them.
        onChatReceived(message, true);
        return onActionBarModify(message);
    }

    /**
     * Test hook: routes a chat message through the listener's death-message parsing.
     */
    public static void chatForTesting(Component message) {
        onChatReceived(message, false);
    }

    /**
     * Test hook: runs the sidebar parse the 5-tick timer would run, on the calling thread and
     * immediately.
     */
    public static void parseSidebarForTesting() {
        parseSidebar();
    }

    /** The tracked teammates, keyed by name, for test assertions. */
    public static Map<String, SbaDungeonPlayer> teammatesForTesting() {
        return TEAMMATES;
    }
}
