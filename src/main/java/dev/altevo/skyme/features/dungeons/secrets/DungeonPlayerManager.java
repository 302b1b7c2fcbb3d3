/*
 * Builds a name-keyed party roster from the tab list's first five rows on each cyclic run while in
 * a dungeon, and clears it on a world change. update parses each row with PLAYER_TAB_PATTERN,
 * keeps an earlier class when the row shows none, and takes the uuid from the player list or the
 * previous entry. Readers look members up by lower-cased name, and getClassFromPlayer falls back
 * to the live tab rows.
 */
package dev.altevo.skyme.features.dungeons.secrets;

import dev.altevo.skyme.features.dungeons.core.DungeonClass;
import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * The dungeon party as the tab list shows it: rows 1 to 5 read
 * {@code [level] [RANK] Name emblem (Class level)}. Kept as a roster (name, uuid, class) that is
 * refreshed every second while in a dungeon and cleared on a world change.
 */
public final class DungeonPlayerManager {
    /**
     * Matches, for example, [120] [VIP] Player_1 (Archer XXV) as level 120, name Player_1, class
     * Archer, classLevel XXV; the rank bracket, any text after the name and the class level are
     * optional.
     */
    public static final Pattern PLAYER_TAB_PATTERN = Pattern.compile(
            "^\\[(?<level>\\d+)] (?:\\[[^\\]]+] )?(?<name>[A-Za-z0-9_]+)(?: [^(]*)? \\((?<class>[A-Za-z]+)(?: (?<classLevel>[IVXLCDM0]+))?\\)$");

    /** One party member: the uuid comes from the player list and may be null. */
    public record DungeonPlayer(String name, @Nullable UUID uuid, DungeonClass dungeonClass) {
    }

    /**
     * Keyed by the lower-cased name so lookups ignore case; entries are only replaced or cleared,
     * so members who left stay until a world change.
     */
    private static final Map<String, DungeonPlayer> PLAYERS = new LinkedHashMap<>();

    private DungeonPlayerManager() {
    }

    public static void init() {
        DungeonsUtil.scheduleCyclic("dungeon players", DungeonPlayerManager::update, 20);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> PLAYERS.clear());
    }

    private static void update() {
        if (!DungeonsUtil.isInDungeons()) return;
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        for (int i = 1; i <= 5; i++) {
            Matcher matcher = getPlayerFromTab(i);
            if (matcher == null) continue;
            String name = matcher.group("name");
            DungeonClass dungeonClass = DungeonClass.from(matcher.group("class"));
            DungeonPlayer known = PLAYERS.get(name.toLowerCase());
            // A dead or empty slot keeps the class last read for that player.
            if (dungeonClass == DungeonClass.UNKNOWN && known != null) dungeonClass = known.dungeonClass();
            PlayerInfo info = connection == null ? null : connection.getPlayerInfo(name);
            // A uuid already known is kept when the player list has no entry for the name, and
            // stays null when neither source has one.
            UUID uuid = info != null ? info.getProfile().id() : known != null ? known.uuid() : null;
            PLAYERS.put(name.toLowerCase(), new DungeonPlayer(name, uuid, dungeonClass));
        }
    }

    /** The matched party row at tab index {@code index} (groups name, class, level, classLevel), or null. */
    public static @Nullable Matcher getPlayerFromTab(int index) {
        return DungeonsTabList.regexAt(index, PLAYER_TAB_PATTERN);
    }

    public static Optional<DungeonPlayer> getPlayer(String name) {
        return Optional.ofNullable(PLAYERS.get(name.toLowerCase()));
    }

    /** The class of the named party member, from the roster or else straight from the tab list. */
    public static DungeonClass getClassFromPlayer(String name) {
        DungeonPlayer player = PLAYERS.get(name.toLowerCase());
        // An UNKNOWN class in the roster falls through to a fresh tab read; a name found in
        // neither gives UNKNOWN.
        if (player != null && player.dungeonClass() != DungeonClass.UNKNOWN) return player.dungeonClass();
        for (int i = 1; i <= 5; i++) {
            Matcher matcher = getPlayerFromTab(i);
            if (matcher != null && matcher.group("name").equalsIgnoreCase(name)) return DungeonClass.from(matcher.group("class"));
        }
        return DungeonClass.UNKNOWN;
    }

    public static DungeonClass getClassFromPlayer(Player player) {
        return getClassFromPlayer(player.getGameProfile().name());
    }
}
