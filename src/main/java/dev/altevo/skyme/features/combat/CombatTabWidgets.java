package dev.altevo.skyme.features.combat;

import dev.altevo.skyme.features.dungeons.core.DungeonsTabList;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.TabListText;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * Parses SkyBlock tab-list widgets (Slayer, Bestiary, Active Effects, ...) out of the tab list.
 */
public final class CombatTabWidgets {

    private CombatTabWidgets() {
    }

    /**
     * Patterns are matched with matches(), so the whole line must fit. Leading spaces are allowed,
     * and trailing text only where the pattern ends in ".*".
     */
    public static final Widget SLAYER = new Widget(Pattern.compile("\\s*(?:Slayer:)"));
    public static final Widget BESTIARY = new Widget(Pattern.compile("\\s*(?:Bestiary:)"));
    public static final Widget BROODMOTHER = new Widget(Pattern.compile("\\s*(?:Broodmother: (?<stage>.*))"));
    public static final Widget ACTIVE_EFFECTS = new Widget(Pattern.compile("\\s*(?:Active Effects:.*)"));
    public static final Widget SALTS = new Widget(Pattern.compile("\\s*(?:Salts:)"));
    public static final Widget PESTS = new Widget(Pattern.compile("\\s*(?:Pests:)"));
    public static final Widget FORGE = new Widget(Pattern.compile("\\s*(?:Forges:)"));
    public static final Widget PET_SITTER = new Widget(Pattern.compile("\\s*(?:Kat: .*)"));

    private static final List<Widget> WIDGETS = List.of(
            SLAYER, BESTIARY, BROODMOTHER, ACTIVE_EFFECTS, SALTS, PESTS, FORGE, PET_SITTER
    );

    private static final Pattern PLAYER_LIST_HEADER = Pattern.compile("\\s*(?:Players \\((?<amount>\\d+)\\))");
    private static final Pattern INFO_HEADER = Pattern.compile("\\s*(?:Info)");

    // island-change bookkeeping for forced re-listing
    private static final int FORCE_UPDATE_DELAY_TICKS = 40;

    private static String lastMode = "";
    /**
     * -1 means no countdown is running.
     */
    private static int ticksSinceIslandChange = -1;
    private static int ticks = 0;
    private static boolean polling = true;

    private static boolean initialized = false;

    public static void init() {
        if (initialized) return;
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> Combat.safe("tab widgets", CombatTabWidgets::tick));
    }

    private static void tick() {
        String mode = SkyblockState.isOnSkyblock() ? SkyblockState.mode() : "";
        if (!mode.equals(lastMode)) {
            lastMode = mode;
            ticksSinceIslandChange = 0; // only restarts the force-update countdown; listener caches are left intact
        }
        if (ticksSinceIslandChange >= 0) {
            ticksSinceIslandChange++;
            // 40 ticks after any mode change, including leaving SkyBlock (mode ""), every listener
            // gets its current lines again, even if nothing changed.
            if (ticksSinceIslandChange >= FORCE_UPDATE_DELAY_TICKS) {
                ticksSinceIslandChange = -1;
                for (Widget w : WIDGETS) w.post(); // force listeners to re-read their cached lines
            }
        }

        // poll the tab list every 5 ticks
        if (++ticks % 5 == 0 && polling) {
            if (!SkyblockState.isOnSkyblock()) {
                // Off SkyBlock all widgets become empty, so isActive() is false; listeners hear
                // about it only if a widget held lines before.
                for (Widget w : WIDGETS) w.update(List.of());
                return;
            }
            update(tabLines());
            return;
        }
    }

    // plain text of the first 80 tab-list entries
    private static List<String> tabLines() {
        List<String> out = new ArrayList<>();
        for (PlayerInfo info : DungeonsTabList.getPlayerList()) {
            String name = TabListText.plain(info);
            out.add(name == null ? "" : name);
            // 80 entries are four columns of 20.
            if (out.size() >= 80) break;
        }
        return out;
    }

    /**
     * Test hook: enables or disables the periodic tab-list polling in tick().
     */
    public static void setPollingForTesting(boolean value) {
        polling = value;
    }

    /**
     * Updates all widgets from the given tab-list lines.
     */
    public static void update(List<String> tabList) {
        List<String> list = filterTabList(tabList);
        for (Widget w : WIDGETS) {
            List<String> selected = new ArrayList<>();
            int i = 0;
            while (i < list.size()) {
                // Only the first line matching a widget's pattern is used; later matches are
                // ignored.
                if (!w.pattern.matcher(list.get(i)).matches()) {
                    i++;
                    continue;
                }
                // found the start of the widget: this line plus any following indented context lines
                selected.add(list.get(i));
                for (int k = i + 1; k < list.size(); k++) {
                    String n = list.get(k);
                    // Context stops at a blank line or at the first line with no leading
                    // whitespace.
                    if (n.isBlank() || !Character.isWhitespace(n.charAt(0))) break;
                    selected.add(n);
                }
                break;
            }
            // A widget that was not found gets an empty list.
            w.update(selected);
        }
    }

    /**
     * Returns a copy of the tab list, truncated to 80 entries, without repeated "Players" / "Info" column headers.
     */
    static List<String> filterTabList(List<String> list) {
        boolean foundPlayers = false;
        boolean foundInfo = false;
        // column headers sit at the top of each 20-entry column
        List<Integer> indices = new ArrayList<>();
        // Only the top of each column (0, 20, 40, 60) is checked. The first Players and first Info
        // headers stay; repeats are removed.
        for (int i = 0; i < 80 && i < list.size(); i += 20) {
            String e = list.get(i);
            if (PLAYER_LIST_HEADER.matcher(e).matches()) {
                if (foundPlayers) {
                    indices.add(i);
                } else {
                    foundPlayers = true;
                }
            } else if (INFO_HEADER.matcher(e).matches()) {
                if (foundInfo) {
                    indices.add(i);
                } else {
                    foundInfo = true;
                }
            }
        }
        List<String> result = new ArrayList<>(list.size() > 81 ? list.subList(0, 80) : list);
        // removes the target indices in reverse so they don't shift
        for (int i = indices.size() - 1; i >= 0; i--) {
            int i1 = indices.get(i);
            if (i1 < result.size()) result.remove(i1);
        }
        return result;
    }

    /**
     * One tab-list widget: its line pattern plus listeners to push updates to.
     */
    public static final class Widget {
        public final Pattern pattern;
        private final List<Consumer<List<String>>> listeners = new ArrayList<>();
        private List<String> lines = List.of();

        private Widget(Pattern pattern) {
            this.pattern = pattern;
        }

        public void onUpdate(Consumer<List<String>> c) {
            listeners.add(c);
        }

        public List<String> lines() {
            return lines;
        }

        public boolean isActive() {
            return !lines.isEmpty();
        }

        private void update(List<String> newLines) {
            // Unchanged input posts nothing. The copy keeps later changes to the caller's list out
            // of the widget.
            if (Objects.equals(newLines, lines)) return;
            lines = List.copyOf(newLines);
            post();
        }

        /**
         * Informs all listeners of the most recently received data for this widget, even if it didn't change.
         */
        private void post() {
            // Each listener is wrapped on its own, so one failure does not stop the rest.
            for (Consumer<List<String>> l : listeners) Combat.safe("tab widget listener", () -> l.accept(lines));
        }
    }
}
