/*
 * Tracks pest counts per Garden plot by combining chat messages, sidebar scoreboard lines, the tab
 * list and the "Configure Plots" inventory, then reconciles them against a scoreboard total. The
 * static block builds a fixed 5x5 grid of Plot objects, and this grid is shared mutable state.
 * Each source edits pests and isPestCountInaccurate on those plots and then calls updatePests.
 * updatePests notifies the update listeners at once and schedules fixPests to infer unknown counts
 * after a delay. init must run first to register the tick, chat and inventory hooks. Query methods
 * map names and coordinates to plots and find the nearest infested plot.
 */
package dev.altevo.skyme.features.garden.extras;

import dev.altevo.skyme.features.garden.GardenPlots;
import dev.altevo.skyme.features.misc.bits.BitsApi;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.Scheduler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class GardenPests {
    /**
     * One cell of the grid; pests is the known count, and isPestCountInaccurate marks a plot
     * believed infested with an unknown count.
     */
    public static final class Plot {
        public final int id;
        final int row;
        final int col;
        public final double minX;
        public final double minZ;
        public final Vec3 middle;
        public int pests = 0;
        public boolean isPestCountInaccurate = false;

        Plot(int id, int row, int col) {
            this.id = id;
            this.row = row;
            this.col = col;
            // Columns run along x and rows along z, centred on column and row 2; col 0 gives minX
            // = -2*96 - 48 = -240, col 2 gives -48, so the centre plot spans -48..48.
            minX = (col - 2) * PLOT_SIZE - (double) PLOT_SIZE / 2;
            minZ = (row - 2) * PLOT_SIZE - (double) PLOT_SIZE / 2;
            // Y is fixed at 10, so getNearestInfestedPlot's squared distance also counts the
            // player's height difference from 10.
            middle = new Vec3(minX + (double) PLOT_SIZE / 2, 10, minZ + (double) PLOT_SIZE / 2);
        }

        public String name() {
            if (id == 0) return "The Barn";
            // row * 5 + col is the same row-major order in which the static block fills PLOTS; a
            // missing or blank name falls back to the numeric id.
            GardenPlots.GardenPlot gardenPlot = GardenPlots.GARDEN_PLOTS[row * 5 + col];
            return gardenPlot == null || gardenPlot.name().isBlank() ? String.valueOf(id) : gardenPlot.name();
        }

        public boolean isBarn() {
            return id == 0;
        }

        public boolean isPlayerInside() {
            var player = Minecraft.getInstance().player;
            return player != null && contains(player.getX(), player.getZ());
        }

        boolean contains(double x, double z) {
            // The tolerance lets a position exactly on a shared border count as inside both
            // neighbouring plots.
            final double eps = 1.0e-4;
            return x >= minX - eps && x <= minX + PLOT_SIZE + eps
                    && z >= minZ - eps && z <= minZ + PLOT_SIZE + eps;
        }

        public String teleportName() {
            return isBarn() ? "barn" : name();
        }
    }

    private static final int PLOT_SIZE = 96;
    /**
     * The grid spans -240..240 on both x and z, five plots of 96 each.
     */
    private static final double PLOT_GRID_MIN = -PLOT_SIZE * 5.0 / 2;
    private static final double PLOT_GRID_MAX = PLOT_SIZE * 5.0 / 2;
    /**
     * Indexed [row][col], with row taken from z and col from x; the centre cell 0 is the one
     * isBarn treats as the barn.
     */
    private static final int[][] PLOT_MAP = {
            {21, 13, 9, 14, 22},
            {15, 5, 1, 6, 16},
            {10, 2, 0, 3, 11},
            {17, 7, 4, 8, 18},
            {23, 19, 12, 20, 24}
    };
    /**
     * Filled once in row-major order, so index row * 5 + col; plots() hands out this same mutable
     * list.
     */
    private static final List<Plot> PLOTS = new ArrayList<>();

    /**
     * Listeners run synchronously in registration order: update listeners on every change, spawn
     * listeners only on chat spawn messages.
     */
    private static final List<Runnable> UPDATE_LISTENERS = new ArrayList<>();
    private static final List<Runnable> SPAWN_LISTENERS = new ArrayList<>();

    static final Pattern PESTS_IN_SCOREBOARD =
            Pattern.compile(" §7. §[ac]The Garden §4§l[\uE07F\uE018\u0D60]§7 x(?<pests>.*)");
    static final Pattern NO_PESTS_IN_SCOREBOARD =
            Pattern.compile(" §7. §a(?:The Garden|Plot §7- §b.+)$");
    /**
     * Formatting codes are allowed between every token, and the plot name is captured before the
     * pest glyph and its count.
     */
    static final Pattern PESTS_IN_PLOT_SCOREBOARD =
            Pattern.compile("\\s*(?:§.)*Plot (?:§.)*- (?:§.)*(?<plot>.+) (?:§.)*[\uE07F\uE018\u0D60](?:§.)* x(?<pests>\\d+)");
    /**
     * The plot group is limited to 1 to 3 characters and anchored at the end, so it only matches a
     * plot line with no pest count after the name.
     */
    static final Pattern NO_PESTS_IN_PLOT_SCOREBOARD =
            Pattern.compile("\\s*(?:§.)*Plot (?:§.)*- (?:§.)*(?<plot>.{1,3})$");
    /**
     * Matched with matches() against lore that MiscItems.cleanLore has already processed.
     */
    static final Pattern PEST_INVENTORY =
            Pattern.compile(".*This plot has (?<amount>\\d+) .?\\s?Pests?!");
    static final Pattern INFESTED_PLOTS_TAB =
            Pattern.compile("Plots: (?<plots>.*)");
    /**
     * Compared against the whole line with matches(); chat text has its colours removed before it
     * gets here.
     */
    static final Pattern PEST_DEATH_CHAT =
            Pattern.compile("You received (?<amount>[0-9]*)x (?<item>.*) for killing an? (?<pest>.*)!");
    static final Pattern NO_PESTS_CHAT =
            Pattern.compile("There are not any Pests on your Garden right now! Keep farming!");
    /**
     * Unlike the death and no-pest checks, these spawn patterns are applied with find(); each
     * alternative is tried in turn.
     */
    static final List<Pattern> ONE_PEST = List.of(
            Pattern.compile("^\\w+! A [\uE07F\uE018\u0D60] Pest has appeared in Plot - (?<plot>.*)!"),
            Pattern.compile("^\\w+! A [\uE07F\uE018\u0D60] Pest has appeared in (?<plot>The Barn)!")
    );
    /**
     * The amount is a single digit, so only spawns of 0 to 9 pests match.
     */
    static final List<Pattern> MULTIPLE_PESTS = List.of(
            Pattern.compile("^\\w+! (?<amount>\\d) [\uE07F\uE018\u0D60] Pests? have spawned in Plot - (?<plot>.*)!"),
            Pattern.compile("^\\w+! (?<amount>\\d) [\uE07F\uE018\u0D60] Pests? have spawned in (?<plot>The Barn)!")
    );
    /**
     * The plot list is split on ", " or " and " in onChat, so "2, 5 and 7" gives 2, 5 and 7.
     */
    static final Pattern OFFLINE_PESTS =
            Pattern.compile("^\\w+! While you were offline, [\uE07F\uE018\u0D60] Pests? spawned in Plots (?<plots>.*)!");

    /**
     * Total read from the sidebar; chat spawns and kills adjust it between reads, and fixPests
     * reconciles the per-plot counts against it.
     */
    private static int scoreboardPests = 0;

    /**
     * All timestamps are System.currentTimeMillis values; 0 means not seen yet.
     */
    private static long lastPestSpawnTime = 0;
    private static long lastPestKillTime = 0;
    /**
     * Set on the tick the item stops being held, not while it is held.
     */
    private static long lastTimeVacuumHeld = 0;
    private static long lastTimeLassoHeld = 0;

    private static long gardenJoinTime = 0;
    /**
     * Stays false until the first full sidebar read, which waits 5000 ms after the level changes.
     */
    private static boolean firstScoreboardCheck = false;

    private static boolean wasVacuum = false;
    private static boolean wasLasso = false;

    private static @Nullable ClientLevel lastLevel = null;
    /**
     * The previous sidebar snapshot, used to pass only newly appeared lines to the parser.
     */
    private static List<String> lastSidebar = List.of();
    private static int ticks = 0;

    /**
     * When non-null, this list replaces the live sidebar in sidebar().
     */
    private static @Nullable List<String> sidebarForTesting = null;

    static {
        for (int row = 0; row < 5; row++)
            for (int col = 0; col < 5; col++)
                PLOTS.add(new Plot(PLOT_MAP[row][col], row, col));
    }

    private GardenPests() {
    }

    public static void init() {
        // Every handler runs through GardenExtras.safe under the same label.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> GardenExtras.safe("pest api", () -> onTick(mc)));
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            // Overlay (action bar) messages are skipped; returning true lets every chat message
            // through unchanged.
            if (!overlay) GardenExtras.safe("pest api", () -> onChat(MiscText.removeColor(message.getString())));
            return true;
        });
        MiscInventory.onFullyOpened(inv ->
                GardenExtras.safe("pest api", () -> onInventoryFullyOpened(inv.title, inv.items())));
    }

    public static void onUpdate(Runnable listener) {
        UPDATE_LISTENERS.add(listener);
    }

    public static void onSpawn(Runnable listener) {
        SPAWN_LISTENERS.add(listener);
    }

    private static void onTick(Minecraft mc) {
        // A level change also covers leaving a world (level becomes null). Timing state is reset
        // here, but plot counts, scoreboardPests and lastPestSpawnTime are kept.
        if (mc.level != lastLevel) {
            lastLevel = mc.level;
            lastPestKillTime = 0;
            lastTimeVacuumHeld = 0;
            lastTimeLassoHeld = 0;
            gardenJoinTime = System.currentTimeMillis();
            firstScoreboardCheck = false;
            lastSidebar = List.of();
        }

        // Hand tracking and the tick counter only advance while in the Garden.
        if (!GardenExtras.inGarden()) return;
        boolean vacuum = GardenExtras.hasVacuumInHand();
        boolean lasso = GardenExtras.hasLassoInHand();
        // Falling edge: the timestamp is taken when the item was held last tick but is not held
        // now.
        if (wasVacuum && !vacuum) lastTimeVacuumHeld = System.currentTimeMillis();
        if (wasLasso && !lasso) lastTimeLassoHeld = System.currentTimeMillis();
        wasVacuum = vacuum;
        wasLasso = lasso;

        // Scoreboard and tab-list checks run on every 10th Garden tick only.
        if (++ticks % 10 != 0) return;

        // The first read parses the whole sidebar and always calls updatePests, so a fixPests pass
        // is scheduled even if nothing changed.
        if (!firstScoreboardCheck && System.currentTimeMillis() - gardenJoinTime > 5000) {
            var sb = sidebar(mc);
            checkScoreboardLines(sb);
            lastSidebar = sb;
            firstScoreboardCheck = true;
            updatePests();
        } else if (firstScoreboardCheck) {
            var sb = sidebar(mc);
            // Only lines absent from the previous snapshot are parsed; with [A, B] then [A, C],
            // only C is checked. A line that disappears triggers nothing.
            if (!sb.equals(lastSidebar)) {
                List<String> newLines = new ArrayList<>(sb);
                // removeAll drops every equal copy, so a line repeated from the last snapshot is
                // never re-parsed.
                newLines.removeAll(lastSidebar);
                lastSidebar = sb;
                checkScoreboardLines(newLines);
            }
        }
        // The tab list is checked on each sampled tick, including the one that waits out the first
        // 5000 ms.
        checkTabList(GardenExtras.tabLines());
    }

    private static List<String> sidebar(Minecraft mc) {
        // BitsApi.readSidebar supplies the live lines; the test list takes priority whenever it is
        // set.
        return sidebarForTesting != null ? sidebarForTesting : BitsApi.readSidebar(mc);
    }

    static void onChat(String line) {
        if (!GardenExtras.inGarden()) return;

        // Every pattern is tested against the same line, so one line may trigger more than one
        // handler.
        for (var p : ONE_PEST) {
            var m = p.matcher(line);
            if (m.find()) onPestSpawn(1, List.of(m.group("plot")));
        }
        for (var p : MULTIPLE_PESTS) {
            var m = p.matcher(line);
            if (m.find()) onPestSpawn(Integer.parseInt(m.group("amount")), List.of(m.group("plot")));
        }
        var offline = OFFLINE_PESTS.matcher(line);
        // A null amount means the count per plot is unknown, so those plots are only marked
        // inaccurate.
        if (offline.find()) onPestSpawn(null, List.of(offline.group("plots").split(", | and ")));

        if (NO_PESTS_CHAT.matcher(line).matches()) resetAllPests();

        if (PEST_DEATH_CHAT.matcher(line).matches()) {
            lastPestKillTime = System.currentTimeMillis();
            // The kill time is recorded before the nearest infested plot loses one pest.
            removeNearestPest();
        }
    }

    private static void onPestSpawn(@Nullable Integer amount, List<String> plotNames) {
        lastPestSpawnTime = System.currentTimeMillis();
        // Names are trimmed and unknown names skipped, but scoreboardPests and the spawn listeners
        // still update for the whole message.
        for (String name : plotNames) {
            var plot = getPlotByName(name.trim());
            if (plot == null) continue;
            if (amount != null) {
                // A known amount is added to the existing count and makes the plot's count
                // accurate again.
                plot.pests += amount;
                plot.isPestCountInaccurate = false;
            } else {
                plot.isPestCountInaccurate = true;
            }
        }
        if (amount != null) scoreboardPests += amount;
        for (var listener : SPAWN_LISTENERS) listener.run();
        updatePests();
    }

    static void onInventoryFullyOpened(String title, Map<Integer, ItemStack> items) {
        if (!GardenExtras.inGarden() || !title.equals("Configure Plots")) return;
        for (Plot plot : PLOTS) {
            // The barn keeps its current count; the inventory is only read for the other 24 plots.
            if (plot.isBarn()) continue;

            // Cleared before reading, so a plot with no item or no matching lore line ends at zero
            // pests and accurate.
            plot.pests = 0;
            plot.isPestCountInaccurate = false;
            // Plots sit in a 9-wide container starting at column 2; row 1, col 3 gives slot 2 + 9
            // + 3 = 14.
            ItemStack item = items.get(2 + plot.row * 9 + plot.col);
            if (item == null) continue;

            for (String line : MiscItems.cleanLore(item)) {
                var m = PEST_INVENTORY.matcher(line);
                if (m.matches()) {
                    plot.pests = Integer.parseInt(m.group("amount"));
                    break;
                }
            }
        }
        updatePests();
    }

    static void checkTabList(List<String> lines) {
        // Only the first line that matches is processed; the method returns after it.
        for (var line : lines) {
            var m = INFESTED_PLOTS_TAB.matcher(line);
            if (!m.matches()) continue;

            Set<Integer> tabIds = new HashSet<>();
            for (String name : m.group("plots").split(", ")) {
                // Entries that are not numbers are dropped, so only numeric plot ids take part in
                // the comparison.
                try { tabIds.add(Integer.parseInt(name.trim())); } catch (NumberFormatException ignored) {}
            }
            Set<Integer> knownIds = new HashSet<>();
            for (Plot plot : getInfestedPlots()) knownIds.add(plot.id);

            // If the tab list and the known infested set agree, nothing changes and no update
            // fires.
            if (tabIds.equals(knownIds)) return;

            for (Plot plot : PLOTS) {
                if (tabIds.contains(plot.id)) {
                    // A listed plot with no known pests is marked inaccurate; listed plots with a
                    // known count keep it.
                    if (!plot.isPestCountInaccurate && plot.pests == 0) plot.isPestCountInaccurate = true;
                } else {
                    // Any plot missing from the tab list, the barn included, is cleared as
                    // pest-free.
                    plot.pests = 0;
                    plot.isPestCountInaccurate = false;
                }
            }
            updatePests();
            return;
        }
    }

    static void checkScoreboardLines(List<String> lines) {
        for (String line : lines) {
            // A pest-free line resets everything only if something was tracked, and it always
            // stops processing the remaining lines.
            if (NO_PESTS_IN_SCOREBOARD.matcher(line).matches()) {
                if (scoreboardPests != 0 || !getInfestedPlots().isEmpty()) resetAllPests();
                return;
            }

            var m = PESTS_IN_SCOREBOARD.matcher(line);
            if (m.matches()) {
                // The captured text goes through MiscText.formatInt rather than Integer.parseInt.
                int value = MiscText.formatInt(m.group("pests"));
                if (value != scoreboardPests) {
                    scoreboardPests = value;
                    updatePests();
                }
            }

            m = PESTS_IN_PLOT_SCOREBOARD.matcher(line);
            if (m.matches()) {
                Plot plot = getPlotByName(MiscText.removeColor(m.group("plot")));
                // An unrecognised plot name returns from the method, so any later lines in this
                // batch are not parsed.
                if (plot == null) return;
                int pestsInPlot = Integer.parseInt(m.group("pests"));
                // A plot with an inaccurate flag is overwritten even when its number already
                // matches.
                if (pestsInPlot != plot.pests || plot.isPestCountInaccurate) {
                    plot.pests = pestsInPlot;
                    plot.isPestCountInaccurate = false;
                    updatePests();
                }
            }

            m = NO_PESTS_IN_PLOT_SCOREBOARD.matcher(line);
            if (m.matches()) {
                Plot plot = getPlotByName(MiscText.removeColor(m.group("plot")));
                if (plot == null) return;
                if (plot.pests != 0 || plot.isPestCountInaccurate) {
                    plot.pests = 0;
                    plot.isPestCountInaccurate = false;
                    updatePests();
                }
            }
        }
    }

    private static void updatePests() {
        // Each change schedules a fresh fixPests with two retries, so several changes in quick
        // succession queue several passes.
        Scheduler.schedule(() -> GardenExtras.safe("pest api", () -> fixPests(2)), 2 * 20);
        fireUpdate();
    }

    private static void fireUpdate() {
        for (var listener : UPDATE_LISTENERS) listener.run();
    }

    // Resolves plots with unknown pest counts against the scoreboard total.
    static void fixPests(int tries) {
        // Only accurate counts go into knownSum; each uncertain plot is counted in missing
        // instead.
        int knownSum = 0;
        List<Plot> uncertain = new ArrayList<>();
        for (Plot plot : PLOTS) {
            if (plot.isPestCountInaccurate) uncertain.add(plot);
            else if (plot.pests > 0) knownSum += plot.pests;
        }

        int missing = uncertain.size();
        if (missing == 0) return;

        // When each uncertain plot must hold exactly one pest, for example a total of 5 with 3
        // known and 2 uncertain, each uncertain plot gets 1.
        if (scoreboardPests == knownSum + missing) {
            for (Plot plot : uncertain) {
                plot.pests = 1;
                plot.isPestCountInaccurate = false;
            }
            fireUpdate();
        } else if (missing == 1) {
            Plot plot = uncertain.getFirst();
            plot.pests = scoreboardPests - knownSum;
            plot.isPestCountInaccurate = false;
            fireUpdate();
        } else if (knownSum + missing > scoreboardPests) {
            for (Plot plot : getInfestedPlots()) {
                plot.pests = 0;
                plot.isPestCountInaccurate = true;
            }
            if (tries > 0) Scheduler.schedule(() -> GardenExtras.safe("pest api", () -> fixPests(tries - 1)), 2 * 20);
            fireUpdate();
        }
    }

    private static void removeNearestPest() {
        // The nearest plot is found by squared distance to plot middles and only among plots with
        // pests or an uncertain count.
        Plot nearestPlot = getNearestInfestedPlot();
        if (nearestPlot == null) {
            updatePests();
            return;
        }
        // An uncertain plot keeps its count at zero and stays flagged, but the scoreboard total is
        // still decremented.
        if (!nearestPlot.isPestCountInaccurate) nearestPlot.pests--;
        scoreboardPests--;
        updatePests();
    }

    private static void resetAllPests() {
        scoreboardPests = 0;
        for (Plot plot : PLOTS) {
            plot.pests = 0;
            plot.isPestCountInaccurate = false;
        }
        updatePests();
    }

    public static List<Plot> plots() {
        return PLOTS;
    }

    public static List<Plot> getInfestedPlots() {
        List<Plot> infested = new ArrayList<>();
        for (Plot plot : PLOTS) {
            if (plot.pests > 0 || plot.isPestCountInaccurate) infested.add(plot);
        }
        return infested;
    }

    /**
     * With no player every distance is 0, and the strict comparison keeps the first infested plot
     * in grid order.
     */
    public static @Nullable Plot getNearestInfestedPlot() {
        var player = Minecraft.getInstance().player;
        Plot nearest = null;
        double bestDistance = Double.MAX_VALUE;
        for (Plot plot : getInfestedPlots()) {
            double distance = player == null ? 0 : player.position().distanceToSqr(plot.middle);
            if (distance < bestDistance) {
                bestDistance = distance;
                nearest = plot;
            }
        }
        return nearest;
    }

    /**
     * Display names are tried before ids, so a plot whose custom name equals another plot's id
     * wins that lookup.
     */
    public static @Nullable Plot getPlotByName(String name) {
        for (Plot plot : PLOTS) {
            if (plot.name().equals(name)) return plot;
        }
        for (Plot plot : PLOTS) {
            if (String.valueOf(plot.id).equals(name)) return plot;
        }
        return null;
    }

    public static @Nullable Plot getPlot(double x, double y, double z) {
        // Positions with y outside 0 to 255 are not inside any plot.
        if (y < 0 || y >= 256) return null;
        Integer col = toPlotIndex(x);
        Integer row = toPlotIndex(z);
        if (col == null || row == null) return null;

        // The row comes from z and the column from x, which matches the Plot constructor's layout.
        int plotId = PLOT_MAP[row][col];
        for (Plot plot : PLOTS) {
            if (plot.id == plotId) return plot;
        }
        return null;
    }

    // Maps a world coordinate to a 0..4 grid index, or null when outside the plot grid.
    private static @Nullable Integer toPlotIndex(double coord) {
        // Both bounds are inclusive, so -240 and 240 are still inside the grid.
        if (coord < PLOT_GRID_MIN || coord > PLOT_GRID_MAX) return null;
        // Exactly 240 would divide to 5, so it is pinned to the last index; x = 100 gives (100 +
        // 240) / 96 = 3.54, index 3.
        if (coord >= PLOT_GRID_MAX) return 4;
        return Math.clamp((int) Math.floor((coord - PLOT_GRID_MIN) / PLOT_SIZE), 0, 4);
    }

    public static int scoreboardPests() {
        return scoreboardPests;
    }

    public static long lastPestSpawnTime() {
        return lastPestSpawnTime;
    }

    public static long lastTimeVacuumHeld() {
        return lastTimeVacuumHeld;
    }

    public static long lastTimeLassoHeld() {
        return lastTimeLassoHeld;
    }

    /**
     * Clears the counts and scoreboard-read state; listeners, hand-held timestamps, lastLevel and
     * the tick counter are kept.
     */
    public static void resetForTesting(@Nullable List<String> sidebarForTesting) {
        GardenPests.sidebarForTesting = sidebarForTesting;
        scoreboardPests = 0;
        lastPestSpawnTime = 0;
        for (Plot plot : PLOTS) {
            plot.pests = 0;
            plot.isPestCountInaccurate = false;
        }
        firstScoreboardCheck = false;
        gardenJoinTime = 0;
        lastSidebar = List.of();
    }

    public static void onChatForTesting(String line) {
        onChat(line);
    }

    public static void checkScoreboardForTesting(List<String> lines) {
        checkScoreboardLines(lines);
    }

    public static void checkTabListForTesting(List<String> lines) {
        checkTabList(lines);
    }

    /**
     * Runs one reconciliation pass with tries 0, so no retry is scheduled.
     */
    public static void fixPestsForTesting() {
        fixPests(0);
    }

    public static void setLastSpawnForTesting(long time) {
        lastPestSpawnTime = time;
    }
}
