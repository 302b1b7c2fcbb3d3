package dev.altevo.skyme.features.dungeons.core;

import dev.altevo.skyme.mixin.dungeons.PlayerTabOverlayAccessor;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.TabListText;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;

import org.jspecify.annotations.Nullable;

public final class DungeonsTabList {

    /**
     * Never null. It starts empty, so reads made before the first tick find no rows.
     */
    private static List<PlayerInfo> playerList = List.of();
    /** non-null = test override, used instead of the real tab list. */
    private static @Nullable List<PlayerInfo> pinnedForTesting = null;

    /**
     * A cache of the last sorted list, reused until the text version, the connection or the level
     * it was built for changes.
     */
    private static @Nullable List<PlayerInfo> sorted = null;
    private static @Nullable ClientPacketListener sortedConnection = null;
    private static @Nullable ClientLevel sortedLevel = null;
    private static int sortedVersion;

    private DungeonsTabList() {}

    // Re-sorts the tab list only when its version, the connection or the level changed
    public static void init() {
        ClientTickEvents.START_CLIENT_TICK.register( client -> {
            // A pinned list wins over everything, even off SkyBlock.
            if (pinnedForTesting != null) {
                playerList = pinnedForTesting;
                return;
            }
            // Off SkyBlock the rows read as empty, but the sorted cache is kept.
            if (!SkyblockState.isOnSkyblock()) {
                playerList = List.of();
                return;
            }

            ClientPacketListener connection = client.getConnection();

            // With no connection the previous playerList is left as it was.
            if (connection == null) {
                return;
            }

            int version = TabListText.version();
            // Connection and level are compared by identity, so a new connection or world forces a
            // re-sort even if the text version is the same.
            if (sorted == null || version != sortedVersion || connection != sortedConnection || client.level != sortedLevel) {
                // Stream.toList gives an unmodifiable list, so callers of getPlayerList can't
                // change the cached order.
                sorted = connection.getOnlinePlayers().stream()
                        .sorted(PlayerTabOverlayAccessor.skyme$getOrdering())
                        .toList();
                sortedVersion = version;
                sortedConnection = connection;
                sortedLevel = client.level;
            }

            playerList = sorted;
        });
    }

    /** Test source: bypasses the tab list. Clear with {@code null}. */
    public static void pinForTesting(@Nullable List<PlayerInfo> source) {
        pinnedForTesting = source;
        // Applied at once, so a test sees the list without waiting for a tick.
        if (source != null) playerList = source;
    }

    /**
     * Unless a list is pinned, the next client tick overwrites this.
     */
    public static void setForTesting(List<PlayerInfo> entries) {
        playerList = entries;
    }

    public static List<PlayerInfo> getPlayerList() {
        return playerList;
    }

    // Regex stuff

    /** The cleaned tab-list text at {@code index} matching {@code pattern}, or {@code null} when the row
     * is missing, empty, or doesn't match. */
    public static @Nullable Matcher regexAt(int index, Pattern pattern) {
        String text = strAt(index);
        if (text == null) return null;
        Matcher matcher = pattern.matcher(text);
        // The whole trimmed row must match, not just part of it. The returned matcher has its
        // groups ready to read.
        return matcher.matches() ? matcher : null;
    }

    /** The cleaned tab-list text at {@code index} (trimmed), or {@code null}
     * when the row is missing or empty — the string analogue of {@link #regexAt} for plain reads. */
    public static @Nullable String strAt(int index) {
        // Index must be 0 or more. Rows past the end read as null instead of throwing.
        if (playerList.size() <= index) return null;
        String text = TabListText.text(playerList.get(index));
        if (text == null) return null;
        text = text.trim();
        return text.isEmpty() ? null : text;
    }
}
