/*
 * Turns the raw player-list entries into the columns the compact tab list draws, rebuilding them
 * from the client tick. Each tick the handler compares TabListText.version() with the last parsed
 * version and re-parses when it changed, when nothing is cached, or on every 20th unchanged tick.
 * A parse reads the overlay's PlayerInfo list through the mixin accessor, converts display names
 * to legacy formatted text, groups them with parseColumns and packs them with layout. The result
 * is cached in a static field that getRenderColumns hands to the renderer; it is null before the
 * first parse, when not connected, or after a parse threw.
 */
package dev.altevo.skyme.features.misc.tablist;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.LegacyText;
import dev.altevo.skyme.mixin.misc.tablist.CompactTabListOverlayAccessor;
import dev.altevo.skyme.util.TabListText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Parses the SkyBlock tab list into titled columns and sections and lays them out as the columns
 * the compact tab list draws. The server sends the list as columns of 20 entries whose first
 * entry is the column title; columns with the same title are merged.
 */
public final class TabListParser {
    /** Entries per server column. */
    private static final int SERVER_COLUMN_SIZE = 20;

    /**
     * Last parse result shared with the renderer; it is only ever replaced as a whole by the tick
     * handler.
     */
    private static @Nullable RenderColumns renderColumns = null;
    /**
     * Version of TabListText that the cached columns were built from.
     */
    private static int parsedVersion = -1;
    /**
     * Counts ticks while the cache is current; it advances only when the first two checks pass,
     * because && stops evaluating earlier.
     */
    private static int ticks = 0;

    private TabListParser() {}

    /**
     * The laid-out columns and the player entries their player lines point into.
     */
    public record RenderColumns(List<RenderColumn> combinedRenderColumns, List<PlayerInfo> vanillaPlayerInfos) {}

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                // Re-parse when the tab list changed since the last parse, and once a second in any
                // case for changes that arrive without a tracked update.
                if (TabListText.version() == parsedVersion && renderColumns != null && ++ticks % 20 != 0) return;
                // The version is stored before parsing. If parse throws, the cache becomes null,
                // and that still forces another attempt on the next tick.
                parsedVersion = TabListText.version();
                renderColumns = parse(client);
            } catch (Exception exception) {
                // Clearing the cache makes the renderer get null rather than columns built from an
                // older list.
                renderColumns = null;
                SkyMe.LOGGER.error("[SkyMe] Tab list parse failed", exception);
            }
        });
    }

    public static @Nullable RenderColumns getRenderColumns() {
        return renderColumns;
    }

    /**
     * Header and footer come straight from the overlay through the mixin accessor and are not
     * cached.
     */
    public static @Nullable Component header(Minecraft minecraft) {
        return ((CompactTabListOverlayAccessor) minecraft.gui.hud.getTabList()).skyme$getHeader();
    }

    public static @Nullable Component footer(Minecraft minecraft) {
        return ((CompactTabListOverlayAccessor) minecraft.gui.hud.getTabList()).skyme$getFooter();
    }

    private static @Nullable RenderColumns parse(Minecraft minecraft) {
        // Returns null when there is no player or no connection; the tick handler then stores that
        // null as the cache.
        if (minecraft.player == null || minecraft.getConnection() == null) return null;
        List<PlayerInfo> infos = ((CompactTabListOverlayAccessor) minecraft.gui.hud.getTabList()).skyme$getPlayerInfos();
        if (infos.isEmpty()) return null;
        List<String> texts = new ArrayList<>(infos.size());
        for (PlayerInfo info : infos) {
            // Entries without a display name become empty strings, which keeps indexes aligned
            // with infos; those entries later count as blank lines.
            texts.add(info.getTabListDisplayName() != null ? LegacyText.getFormattedText(info.getTabListDisplayName()) : "");
        }
        // infos travels with the columns because each player TabLine stores an index into this
        // same list.
        return new RenderColumns(layout(parseColumns(texts)), infos);
    }

    /**
     * Groups the server's entries into columns (merged by title) and sections. A section starts at
     * every bold heading line and runs until the next heading or blank line.
     */
    static List<ParsedTabColumn> parseColumns(List<String> entries) {
        // LinkedHashMap keeps the columns in the order their titles first appear.
        Map<String, ParsedTabColumn> columns = new LinkedHashMap<>();
        ParsedTabColumn column = null;
        ParsedTabSection section = null;
        for (int i = 0; i < entries.size(); i++) {
            String line = entries.get(i);
            // Entries 0, 20, 40 and so on are column titles. A title that repeats an earlier one,
            // compared after stripping colours and trimming, continues the existing column.
            if (i % SERVER_COLUMN_SIZE == 0) {
                String title = LegacyText.stripColor(line).trim();
                // The key is the plain title, but the column keeps the first formatted title it
                // saw. A repeated title starts with no open section.
                column = columns.computeIfAbsent(title, _ -> new ParsedTabColumn(line));
                section = null;
                continue;
            }
            // A blank line is added to neither the column nor any section, and it closes the
            // current section.
            if (LegacyText.stripColor(line).isBlank()) {
                section = null;
                continue;
            }
            // column is never null here, because index 0 always takes the title branch. Lines are
            // keyed by their entry index i.
            column.addLine(i, line);
            // A bold heading always opens a new section. Any other line opens one only when none
            // is open, for example right after a title or a blank line.
            if (TabStringType.fromLine(line, false) == TabStringType.SUB_TITLE || section == null) {
                section = new ParsedTabSection(column);
                column.addSection(section);
            }
            section.addLine(i, line);
        }
        return new ArrayList<>(columns.values());
    }

    /**
     * Packs the parsed columns into draw columns of at most {@link TabListRenderer#MAX_LINES}
     * lines. A column starts with its title; a section that doesn't fit moves to a fresh column.
     */
    static List<RenderColumn> layout(List<ParsedTabColumn> columns) {
        List<RenderColumn> result = new ArrayList<>();
        for (ParsedTabColumn column : columns) {
            // Lines are typed as players only inside a column whose plain title starts with
            // "Players".
            boolean players = LegacyText.stripColor(column.getTitle()).trim().startsWith("Players");
            // Each parsed column opens a fresh draw column headed by its title, so a draw column
            // never mixes two parsed columns.
            RenderColumn current = new RenderColumn();
            current.addLine(new TabLine(column.getTitle(), TabStringType.TITLE, -1));
            result.add(current);
            for (ParsedTabSection section : column.getSections()) {
                // A section that would overflow moves whole to a new draw column, unless current
                // holds only the title. If MAX_LINES were 20, a column at 15 lines followed by a
                // 7-line section would start a new column.
                if (current.size() + section.size() > TabListRenderer.MAX_LINES && current.size() > 1) {
                    current = new RenderColumn();
                    result.add(current);
                }
                for (var entry : section.getLines().int2ObjectEntrySet()) {
                    // This per-line check splits a section too long for even a fresh column;
                    // continuation columns carry no title.
                    if (current.size() >= TabListRenderer.MAX_LINES) {
                        current = new RenderColumn();
                        result.add(current);
                    }
                    TabStringType type = TabStringType.fromLine(entry.getValue(), players);
                    // Only PLAYER lines keep their entry index, which is also their position in
                    // vanillaPlayerInfos; other kinds store -1.
                    current.addLine(new TabLine(entry.getValue(), type, type == TabStringType.PLAYER ? entry.getIntKey() : -1));
                }
            }
        }
        return result;
    }
}
