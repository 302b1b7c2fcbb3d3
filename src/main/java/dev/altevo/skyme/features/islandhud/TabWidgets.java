/*
 * Turns the client's tab-list entries into a map of named sections that TabIslandWidget subclasses
 * read. On every second client tick the handler reads the entries' display names, and
 * updateWidgetsFrom rebuilds WIDGET_MAP from them and then notifies IslandHuds. Off Skyblock or in
 * a dungeon the map is emptied instead. playerListLoaded is cleared on each join and set once 80
 * or more entries are seen or about 84 client ticks have passed. setForTesting can stop the
 * polling and supply a fixed list.
 */
package dev.altevo.skyme.features.islandhud;

import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

import org.jspecify.annotations.Nullable;

public final class TabWidgets {
    /**
     * Whole-string matches such as "Players (24)", "Island" or "Coop (3)", allowing surrounding
     * spaces.
     */
    private static final Pattern PLAYERS_COLUMN_PATTERN = Pattern.compile("\\s*(Players \\(\\d+\\)|Island|Coop \\(\\d+\\))\\s*");
    private static final Pattern INFO_COLUMN_PATTERN = Pattern.compile("\\s*Info\\s*");

    /**
     * Insertion order is kept; a repeated section name replaces the value but keeps its first
     * position.
     */
    private static final Map<String, Widget> WIDGET_MAP = new LinkedHashMap<>();

    private static boolean playerListLoaded = false;
    private static int loadingTicks = 0;
    private static int ticks = 0;
    /**
     * False while a test list from setForTesting is in force; the tick handler then does nothing.
     */
    private static boolean polling = true;

    private TabWidgets() {
    }

    static void init() {
        ClientPlayConnectionEvents.JOIN.register((_handler, _packetSender, _client) -> {
            // Resetting on every join restarts the loading delay for each connection.
            playerListLoaded = false;
            loadingTicks = 0;
        });

        ClientTickEvents.END_CLIENT_TICK.register(_client -> {
            ticks++;
            // Odd ticks return early, so all work below runs every second client tick.
            if (ticks % 2 != 0) return;
            if (!polling) return;
            if (!playerListLoaded) {
                // loadingTicks is raised on 41 processed ticks before this branch sets the flag on
                // the next one, about 84 client ticks after joining; it counts even off Skyblock.
                if (loadingTicks > 40) {
                    playerListLoaded = true;
                } else {
                    loadingTicks++;
                }
            }

            if (!SkyblockState.isOnSkyblock() || SkyblockState.isInDungeon()) {
                // Clearing and notifying only when the map has entries avoids a notification on
                // every tick.
                if (!WIDGET_MAP.isEmpty()) {
                    WIDGET_MAP.clear();
                    IslandHuds.onTabListUpdated();
                }
                return;
            }

            final List<PlayerInfo> entries = DungeonsTabList.getPlayerList();
            // A list of 80 or more entries is taken as fully loaded without waiting for the delay.
            if (entries.size() >= 80) {
                playerListLoaded = true;
            }

            final List<Component> order = new ArrayList<>(entries.size());
            // Display names may be null; updateWidgetsFrom skips those entries.
            entries.forEach(entry -> order.add(entry.getTabListDisplayName()));
            updateWidgetsFrom(order);
        });
    }

    public static @Nullable Widget get(String name) {
        return WIDGET_MAP.get(name);
    }

    public static boolean isPlayerListLoaded() {
        return playerListLoaded;
    }

    public static void setForTesting(@Nullable List<Component> order) {
        // Passing null resumes polling but keeps the current map until the next processed tick
        // rebuilds it.
        polling = order == null;
        if (order != null) {
            playerListLoaded = true;
            updateWidgetsFrom(order);
        }
    }

    /**
     * A two-phase scan: before the first "Info" header, lines belong to the player section; after
     * it, each unindented line containing a colon opens a new section and other lines join the
     * current one. For example, "Players (3)", "Info", "Area: Hub", " Forest" gives "Players" with
     * no lines, and "Area" with detail "Hub" and lines ["Forest"].
     */
    static void updateWidgetsFrom(List<@Nullable Component> order) {
        final Predicate<String> playersColumn = PLAYERS_COLUMN_PATTERN.asMatchPredicate();
        final Predicate<String> infoColumn = INFO_COLUMN_PATTERN.asMatchPredicate();
        Component lastDetails = Component.empty();
        List<Component> lastDetailLines = new ArrayList<>();
        String name = "";
        boolean playersColumnFlag = false;
        boolean infoColumnFlag = false;
        WIDGET_MAP.clear();
        for (final Component component : order) {
            if (component == null) continue;
            final String string = component.getString();
            if (string.isBlank()) continue;
            if (!infoColumnFlag) {
                if (playersColumn.test(string)) {
                    // Only the first header names the section "Players"; later headers such as
                    // "Island" are skipped without renaming it.
                    if (!playersColumnFlag) {
                        playersColumnFlag = true;
                        name = "Players";
                    }
                    continue;
                } else if (infoColumn.test(string)) {
                    infoColumnFlag = true;
                    // Stored even when empty and always with an empty detail; the key is "" if no
                    // player header came first.
                    WIDGET_MAP.put(name, new Widget(Component.empty(), List.copyOf(lastDetailLines)));
                    lastDetailLines.clear();
                    continue;
                }
            } else {
                // Repeated "Info" headers after the first one are skipped.
                if (infoColumn.test(string)) continue;
                if (!string.startsWith(" ")) {
                    if (string.contains(":")) {
                        // Under a section whose name starts with "Mining Event", an "Ends in:"
                        // line stays a detail line instead of opening a section.
                        if (!(name.startsWith("Mining Event") && string.toLowerCase(Locale.ENGLISH).startsWith("ends in"))) {
                            // The previous section is stored only if it has a detail or lines, so
                            // an empty one is never added here.
                            if (!lastDetailLines.isEmpty() || !lastDetails.getString().isEmpty()) {
                                WIDGET_MAP.put(name, new Widget(lastDetails, List.copyOf(lastDetailLines)));
                            }
                            lastDetails = Component.empty();
                            lastDetailLines.clear();
                            final String[] nameOut = new String[1];
                            var detail = getNameAndInfo(component, nameOut);
                            name = nameOut[0];
                            // A blank detail leaves lastDetails empty, so the section needs at
                            // least one line to be stored.
                            if (!detail.getString().isBlank()) lastDetails = trim(detail);
                            continue;
                        }
                    }
                }
            }
            // Any line not consumed above, including player-column entries and indented info
            // lines, becomes a line of the current section.
            lastDetailLines.add(trim(component));
        }
        // The last open section has no following title to flush it, so it is stored here.
        if (!lastDetailLines.isEmpty() || !lastDetails.getString().isEmpty()) {
            WIDGET_MAP.put(name, new Widget(lastDetails, List.copyOf(lastDetailLines)));
        }
        IslandHuds.onTabListUpdated();
    }

    /**
     * Drops whitespace-only leading and trailing segments and strips the outer ends of the
     * remaining ones, keeping each segment's style; segments "  ", " Hub ", " " become one segment
     * "Hub".
     */
    private static Component trim(Component component) {
        final List<Component> result = new ArrayList<>();
        final AtomicBoolean started = new AtomicBoolean(false);
        component.visit((style, string) -> {
            var trimmed = string;
            if (!started.get()) {
                trimmed = trimmed.stripLeading();
                if (trimmed.isBlank()) return Optional.empty();
                started.set(true);
            }
            result.add(Component.literal(trimmed).setStyle(style));
            return Optional.empty();
        }, Style.EMPTY);

        // Walks back from the end, discarding blank segments until one with text is found and
        // stored without its trailing spaces.
        while (!result.isEmpty()) {
            final Component last = result.removeLast();
            final String stripped = last.getString().stripTrailing();
            if (!stripped.isBlank()) {
                result.add(Component.literal(stripped).setStyle(last.getStyle()));
                break;
            }
        }

        final MutableComponent trimmed = Component.empty();
        result.forEach(trimmed::append);
        return trimmed;
    }

    /**
     * Concatenates segment texts into nameOut[0] until the first segment containing a colon,
     * splits that segment at its first colon, and builds the detail from the rest plus every later
     * segment with their styles. The caller checks that the line contains a colon; "Area: Hub"
     * gives name "Area" and detail " Hub".
     */
    private static Component getNameAndInfo(Component component, String[] nameOut) {
        final StringBuilder name = new StringBuilder();
        final MutableComponent detail = Component.empty();
        final AtomicBoolean detected = new AtomicBoolean(false);
        component.visit((style, string) -> {
            if (detected.get()) {
                detail.append(Component.literal(string).withStyle(style));
            } else if (string.contains(":")) {
                detected.set(true);
                final String[] split = string.split(":", 2);
                name.append(split[0]);
                detail.append(Component.literal(split[1]).withStyle(style));
            } else {
                name.append(string);
            }
            return Optional.empty();
        }, Style.EMPTY);

        nameOut[0] = name.toString();
        return detail;
    }

    /**
     * detail is the trimmed text after the title's colon, empty for the player section; lines are
     * the trimmed lines that followed it.
     */
    public record Widget(Component detail, List<Component> lines) {
    }
}
