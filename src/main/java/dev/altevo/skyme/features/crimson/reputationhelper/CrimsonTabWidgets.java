package dev.altevo.skyme.features.crimson.reputationhelper;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.TabListText;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * The tab list widgets the Crimson Isle features read: the Reputation and Faction Quests
 * blocks, polled from the tab list every five ticks while on SkyBlock.
 */
public final class CrimsonTabWidgets {

    /** The Reputation widget header, like "Mage Reputation:". */
    public static final Widget REPUTATION = new Widget(
        Pattern.compile("\\s*(?:(?<faction>Barbarian|Mage) Reputation:)"));
    /** The Faction Quests widget header. */
    public static final Widget FACTION_QUESTS = new Widget(Pattern.compile("\\s*(?:Faction Quests:)"));

    private static final List<Widget> WIDGETS = List.of(REPUTATION, FACTION_QUESTS);

    private static final Pattern PLAYER_LIST_HEADER = Pattern.compile("\\s*(?:Players \\((?<amount>\\d+)\\))");
    private static final Pattern INFO_HEADER = Pattern.compile("\\s*(?:Info)");
    private static final int FORCE_UPDATE_DELAY_TICKS = 40;
    private static String lastMode = "";
    private static int ticksSinceIslandChange = -1;
    private static int ticks = 0;
    private static boolean failed = false;
    // test seam: lets unit tests drive update() without the game
    private static boolean polling = true;

    private CrimsonTabWidgets() {

    }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> {
            try {
                tick();
            } catch (Exception exception) {
                // Only the first failure is logged; tick keeps being called every tick after it.
                if (!failed) {
                    SkyMe.LOGGER.error("[SkyMe] Reading the Crimson Isle tab widgets failed", exception);
                }
                failed = true;
            }
        });
    }

    private static void tick() {
        // Off SkyBlock the mode counts as "", so leaving SkyBlock is also a mode change.
        String mode = SkyblockState.isOnSkyblock() ? SkyblockState.mode() : "";
        if (!mode.equals(lastMode)) {
            lastMode = mode;
            ticksSinceIslandChange = 0;
        }
        // A value of -1 means no repost is pending. 40 ticks after a mode change every widget
        // posts its current lines again, even unchanged, so listeners get the data again after an
        // island switch.
        if (ticksSinceIslandChange >= 0 && ++ticksSinceIslandChange >= FORCE_UPDATE_DELAY_TICKS) {
            ticksSinceIslandChange = -1;
            for (Widget widget : WIDGETS) {
                widget.post(); // island switch - post the current data again
            }
        }
        // The repost countdown above runs every tick; only the tab reading is limited to every
        // fifth tick.
        if (++ticks % 5 != 0 || !polling) {
            return;
        }
        if (!SkyblockState.isOnSkyblock()) {
            for (Widget widget : WIDGETS) {
                // Empty lists clear every widget. This posts once for each widget that still had
                // lines, and nothing on later ticks.
                widget.update(List.of());
            }
            return;
        }
        update(tabLines());
    }

    private static List<String> tabLines() {
        List<String> lines = new ArrayList<>();
        for (PlayerInfo playerInfo : DungeonsTabList.getPlayerList()) {
            String text = TabListText.text(playerInfo);
            // Null text is kept as an empty line so the 20-line columns stay aligned for
            // filterTabList, and List.copyOf in Widget.update never sees a null element.
            lines.add(text == null ? "" : text);
            // 80 lines are four columns of 20.
            if (lines.size() >= 80) { // at most 80 entries
                break;
            }
        }
        return lines;
    }

    /** Disable the client tick polling, tests drive {@link #update} directly. */
    public static void setPollingForTesting(boolean polling) {
        CrimsonTabWidgets.polling = polling;
    }

    /**
     * Feed the widgets with one polled tab snapshot: repeated headers are dropped first, then
     * each widget takes its header line plus the indented lines below it.
     */
    public static void update(List<String> tabLines) {
        List<String> lines = filterTabList(tabLines);
        for (Widget widget : WIDGETS) {
            List<String> matched = new ArrayList<>();
            int index = 0;
            while (index < lines.size()) {
                if (!widget.pattern.matcher(lines.get(index)).matches()) {
                    index++;
                    continue;
                }
                matched.add(lines.get(index));
                // a widget block runs over the indented lines behind the header
                for (int next = index + 1; next < lines.size(); next++) {
                    String indented = lines.get(next);
                    // The block ends at the first blank line or at a line not starting with
                    // whitespace, so the next non-indented header ends it too.
                    if (indented.isBlank() || !Character.isWhitespace(indented.charAt(0))) {
                        break;
                    }
                    matched.add(indented);
                }
                break; // first header match wins
            }
            // A widget whose header is absent gets an empty list, which makes isActive false.
            widget.update(matched);
        }
    }

    /**
     * Drops repeated "Players (n)" and "Info" headers found at the column starts (every 20th
     * line of the first 80) and cuts the list to 80 lines when it is longer than 81.
     */
    static List<String> filterTabList(List<String> originalTabList) {
        boolean foundPlayerList = false;
        boolean foundInfoList = false;
        List<Integer> removeIndexList = new ArrayList<>();

        // only the column starts are checked
        for (int i = 0; i < 80 && i < originalTabList.size(); i += 20) {
            String line = originalTabList.get(i);

            Matcher playerListMatcher = PLAYER_LIST_HEADER.matcher(line);
            if (playerListMatcher.matches()) {
                if (foundPlayerList) {
                    removeIndexList.add(i);
                } else {
                    foundPlayerList = true;
                }
            } else {
                Matcher infoMatcher = INFO_HEADER.matcher(line);
                if (infoMatcher.matches()) {
                    if (foundInfoList) {
                        removeIndexList.add(i);
                    } else {
                        foundInfoList = true;
                    }
                }
            }
        }

        // truncate the TabList at the end
        List<String> newTabList = new ArrayList<>(originalTabList.size() > 81
            ? originalTabList.subList(0, 80) : originalTabList);

        // remove the repeated headers backwards so the earlier indices stay valid
        for (int i = removeIndexList.size() - 1; i >= 0; i--) {
            int toRemove = removeIndexList.get(i);
            if (toRemove < newTabList.size()) {
                newTabList.remove(toRemove);
            }
        }

        return newTabList;
    }

    // -- the generic widget, faction free: header pattern plus the listeners --

    /** One matched widget: the updates only post when the matched block actually changed. */
    public static final class Widget {

        public final Pattern pattern;
        private final List<Consumer<List<String>>> listeners = new ArrayList<>();
        private List<String> lines = List.of();

        private Widget(Pattern pattern) {
            this.pattern = pattern;
        }

        /** The consumer receives the matched block, the header line first. */
        public void onUpdate(Consumer<List<String>> listener) {
            listeners.add(listener);
        }

        public List<String> lines() {
            return lines;
        }

        /** False while no header of the block is on the tab list. */
        public boolean isActive() {
            return !lines.isEmpty();
        }

        private void update(List<String> newLines) {
            if (Objects.equals(newLines, lines)) {
                return;
            }
            // A copy is stored so later changes to the caller's list neither reach the widget nor
            // defeat the equality check; listeners get this unmodifiable list.
            lines = List.copyOf(newLines);
            post();
        }

        private void post() {
            for (Consumer<List<String>> listener : listeners) {
                try {
                    listener.accept(lines);
                } catch (Exception exception) {
                    SkyMe.LOGGER.error("[SkyMe] Tab widget listener failed", exception);
                }
            }
        }
    }
}
