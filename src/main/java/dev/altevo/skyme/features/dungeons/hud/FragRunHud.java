package dev.altevo.skyme.features.dungeons.hud;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.core.DungeonEvents;
import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.features.shdungeonchat.ShChatEvents;
import dev.altevo.skyme.features.shdungeonchat.dungeon.ShDungeonApi;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.hud.HudManager;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Frag-run tracker: times dungeon runs, tracks coin profit from the giant
 * fragments the player loots and the Catacombs XP gained from chat, and shows
 * the session stats in one HUD window.
 */
public final class FragRunHud extends HudElement {

    public static final String HUD_ID = "dungeon_frag_runs";

    static final Set<String> FRAGMENTS =
        Set.of("GIANT_FRAGMENT_LASER", "GIANT_FRAGMENT_BIGFOOT", "GIANT_FRAGMENT_DIAMOND", "GIANT_FRAGMENT_BOULDER");

    private static final Minecraft CLIENT = Minecraft.getInstance();
    private static final Pattern CATACOMBS_XP = Pattern.compile("^\\s*\\+([\\d,]+(?:\\.\\d+)?) Catacombs Experience");

    private static final int PADDING = 4;
    private static final int LINE_HEIGHT = 11;
    private static final int TRACK_INTERVAL = 10; // ticks between item counts
    private static final int COLUMN_GAP = 6;

    public record Session(double profit, long millis, int runs) {}

    /** Test seam: swap the clock the timers read. */
    static LongSupplier clock = System::currentTimeMillis;

    // session analytics
    private static final List<Long> times = new ArrayList<>();
    private static long sessionStart = -1;
    private static double xp = 0;
    private static double profit = 0;

    // run timing
    private static long runStart = -1;
    private static long lastRunTime = -1;

    // item tracking
    private static boolean tracking = false;
    private static @Nullable Map<String, Integer> snapshot = null;
    private static int ticks = 0;
    private static boolean menuOpened = false;

    private FragRunHud() {
        super(HUD_ID, Component.translatable("skyme.hud.fragRuns"));
    }

    public static void init() {
        HudManager.register(new FragRunHud());
        ShDungeonApi.onDungeonStart(dungeon -> {
            // Only floors selected in the config start a timed run.
            if (DungeonsUtil.config().fragRunFloors.counts(dungeon)) startRun();
        });
        // Ending the dungeon only stops the timer. Tracking stays on until tick sees the player
        // out of the dungeon.
        DungeonEvents.DUNGEON_ENDED.register(FragRunHud::stopTimer);
        ShChatEvents.onAllow(event -> onChat(event.cleanMessage));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                tick();
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Frag Run HUD failed", e);
            }
        });
    }

    /** Whether the Frag Run HUD is switched on in the dungeon config. */
    private static boolean enabled() {
        return DungeonsUtil.config().fragRunHud;
    }

    // ==================== Run & chat hooks ====================

    /**
     * New run: stops a run still in progress, starts the session clock if needed,
     * notifies the drop log and arms item tracking. Tracking ends once
     * {@code inDungeon()} drops (see {@code tick}); floor selection stays with the
     * listener that calls this.
     */
    static void startRun() {
        if (!enabled()) return;
        long now = clock.getAsLong();
        // A new start while a run is timed closes that run first, so its split is still recorded.
        if (runStart >= 0) stopTimer();
        if (sessionStart < 0) sessionStart = now;
        runStart = now;
        tracking = true;
        menuOpened = false;
        // Baseline at run start, so fragments already carried never count as loot.
        snapshot = inventoryCounts();
        FragDropLog.onRunStart(now);
    }

    /** Run end: record the split and notify the drop log. */
    static void stopTimer() {
        if (runStart < 0) return;
        // Final count must come before runStart is cleared, because countItems does nothing
        // without a running timer.
        countItems();
        lastRunTime = clock.getAsLong() - runStart;
        times.add(lastRunTime);
        runStart = -1;
        FragDropLog.onRunEnd();
    }

    /** Every allowed chat line: forwarded to the drop log during a run, and scanned for Cata-XP gain. */
    static void onChat(String message) {
        // XP keeps counting after stopTimer until tracking ends on leaving the dungeon. The drop
        // log only gets chat while the timer runs.
        if (!tracking) return;
        if (runStart >= 0) FragDropLog.onChat(message);
        Matcher m = CATACOMBS_XP.matcher(message);
        // Commas are stripped first, e.g. "+1,234.5 Catacombs Experience" adds 1234.5.
        if (m.find()) xp += Double.parseDouble(m.group(1).replace(",", ""));
    }

    // ==================== Tick & item tracking ====================

    private static void tick() {
        if (!tracking) return;
        // Leaving the dungeon ends both the timer and item tracking. The next run takes a fresh
        // snapshot.
        if (!ShDungeonApi.inDungeon()) {
            stopTimer();
            tracking = false;
            snapshot = null;
            return;
        }
        if (CLIENT.gui.screen() instanceof AbstractContainerScreen
            && !(CLIENT.gui.screen() instanceof InventoryScreen)) menuOpened = true;
        // Short-circuit: ticks only advances while a run is timed. Items are counted every 10th
        // such tick.
        if (runStart >= 0 && ++ticks % TRACK_INTERVAL == 0) countItems();
    }

    /**
     * Diff the fragment inventory against the snapshot and price the increase.
     * Items are only counted while no screen is open, and after any container
     * menu was opened the next count only re-baselines, so items moved through
     * menus never read as loot.
     */
    static void countItems() {
        if (runStart < 0 || CLIENT.player == null) return;
        // Returns before the snapshot and flag are reset, so a pending menuOpened survives until a
        // count runs with no screen open.
        if (CLIENT.gui.screen() != null) return; // pause while any menu is open
        Map<String, Integer> count = inventoryCounts();
        // With no snapshot, or after a container menu, this count only sets a new baseline and
        // adds no profit.
        if (snapshot != null && !menuOpened) {
            for (Map.Entry<String, Integer> entry : count.entrySet()) {
                int delta = entry.getValue() - snapshot.getOrDefault(entry.getKey(), 0);
                // Only increases count. A fragment dropped, sold or stored lowers the count and is
                // never taken off the profit.
                if (delta > 0) {
                    // A fragment with no known price adds 0 coins but is still reported to the
                    // drop log.
                    profit += PriceService.getItemPrice(entry.getKey()).orElse(0.0) * delta;
                    FragDropLog.onGained(entry.getKey(), delta);
                }
            }
        }
        snapshot = count;
        menuOpened = false;
    }

    private static Map<String, Integer> inventoryCounts() {
        Map<String, Integer> count = new HashMap<>();
        if (CLIENT.player == null) return count;
        Inventory inventory = CLIENT.player.getInventory();
        // Slots 0–35 are the hotbar and main inventory. Armor and offhand are not counted.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            String id = ItemsItemUtils.getSkyblockApiId(stack);
            // Stacks of the same fragment are summed.
            if (id != null && FRAGMENTS.contains(id)) count.merge(id, stack.getCount(), Integer::sum);
        }
        return count;
    }

    // ==================== HUD rendering states ====================

    @Override
    public boolean isEnabled() {
        return enabled();
    }

    @Override
    public boolean shouldRender() {
        // Appears once a session has started, inside a dungeon or the dungeon hub.
        if (!enabled() || !SkyblockState.skyblockFeaturesActive() || sessionStart < 0) return false;
        return ShDungeonApi.inDungeon() || ShDungeonApi.inDungeonHub();
    }

    /** Builds one (label, value) row per line; the preview shows representative numbers. */
    static List<String[]> rows(boolean preview) {
        if (preview) {
            return List.of(
                row("Runs", "§f12"),
                row("Current", "§e01:21.40 §c+3.12s"),
                row("Last", "§f01:17.03 §c+0.75s"),
                row("Best", "§a01:16.28"),
                row("Average", "§f01:19.84 §a-0.8%"),
                row("XP/h", "§b1.2M"),
                row("Coins/h", "§64.6M"),
                row("Profit", "§63.1M"));
        }
        long now = clock.getAsLong();
        List<String[]> rows = new ArrayList<>();
        rows.add(row("Runs", "§f" + times.size()));
        long best = best();
        if (runStart >= 0) {
            long current = now - runStart;
            // The current run is compared to the overall best, including the last run.
            rows.add(row("Current", "§e" + formatTime(current) + delta(current, best)));
        }
        if (lastRunTime >= 0) {
            // The last run is compared to the best before it, so a new record shows a negative
            // delta instead of +0.00s.
            rows.add(row("Last", "§f" + formatTime(lastRunTime) + delta(lastRunTime, bestBefore())));
        }
        if (best >= 0) rows.add(row("Best", "§a" + formatTime(best)));
        long average = average();
        // Example: average 80000 ms against 82000 ms before gives -2.4%.
        if (average >= 0) rows.add(row("Average", "§f" + formatTime(average) + trend(average, averageBefore())));
        // No session means 0 hours, so the rates below show "-".
        double hours = sessionStart < 0 ? 0 : (now - sessionStart) / 3600000.0;
        // Example: 600000 XP over 0.5 h gives 1200000 per hour.
        rows.add(row("XP/h", "§b" + (hours > 0 && xp > 0 ? MiscText.shortFormat(Math.round(xp / hours)) : "-")));
        rows.add(
            row("Coins/h", "§6" + (hours > 0 ? MiscText.shortFormat(Math.round(profit / hours)) : "-")));
        rows.add(row("Profit", "§6" + MiscText.shortFormat(Math.round(profit))));
        return rows;
    }

    private static String[] row(String label, String value) {
        return new String[] {"§7" + label, value};
    }

    /** The rows joined as "label: value" lines. */
    static List<String> lines(boolean preview) {
        return rows(preview).stream().map(r -> r[0] + ": " + r[1]).toList();
    }

    /** Average completion time across tracked runs, or -1 with no splits. */
    static long average() {
        if (times.isEmpty()) return -1;
        return Math.round(times.stream().mapToLong(Long::longValue).average().orElse(0));
    }

    /** Best (lowest) split, or -1 with no splits. */
    static long best() {
        return times.stream().mapToLong(Long::longValue).min().orElse(-1);
    }

    /** Best time excluding the most recent run — the reference for {@link #delta}. */
    private static long bestBefore() {
        // Needs at least two splits. A single run has no earlier reference.
        if (times.size() < 2) return -1;
        return times.subList(0, times.size() - 1).stream().mapToLong(Long::longValue).min().orElse(-1);
    }

    /** Average before the most recent run — the reference for {@link #trend}. */
    private static long averageBefore() {
        if (times.size() < 2) return -1;
        return Math.round(times.subList(0, times.size() - 1).stream().mapToLong(Long::longValue)
            .average().orElse(0));
    }

    /** Signed Δ vs a reference best time: green at/under the best, red over. */
    static String delta(long time, long best) {
        if (best < 0) return "";
        long diff = time - best;
        // Example: 77030 ms against a best of 76280 ms gives " §c+0.75s".
        return (diff <= 0 ? " §a" : " §c") + String.format("%+.2fs", diff / 1000.0);
    }

    /** % vs the average before it: green at/under the average, red over. */
    static String trend(long time, long reference) {
        // A reference of zero or less shows no trend and avoids dividing by zero.
        if (reference <= 0) return "";
        double percent = (time - reference) * 100.0 / reference;
        return (percent <= 0 ? " §a" : " §c") + String.format("%+.1f%%", percent);
    }

    /** mm:ss.cc stopwatch format (centiseconds). */
    static String formatTime(long millis) {
        // Minutes are not wrapped at 60. Example: 81400 ms gives 01:21.40.
        long m = millis / 60000;
        long s = (millis / 1000) % 60;
        long ms = (millis / 10) % 100;
        return String.format("%02d:%02d.%02d", m, s, ms);
    }

    // ==================== Element geometry ====================

    private static Component title() {
        return Component.literal("Frag Runs").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    private static int labelWidth(List<String[]> rows) {
        int width = 0;
        for (String[] row : rows) width = Math.max(width, CLIENT.font.width(row[0]));
        return width;
    }

    /** Frame-memoized rows: width/height/render all read geometry from the same lines. */
    private List<String[]> drawRows(boolean preview) {
        return drawCached(preview, () -> rows(preview));
    }

    @Override
    public int width(boolean preview) {
        List<String[]> rows = drawRows(preview);
        int valueWidth = 0;
        for (String[] row : rows) valueWidth = Math.max(valueWidth, CLIENT.font.width(row[1]));
        int content = Math.max(CLIENT.font.width(title()), labelWidth(rows) + COLUMN_GAP + valueWidth);
        // Wide enough for the title or the widest label plus gap plus widest value, with padding
        // on both sides.
        return content + PADDING * 2;
    }

    @Override
    public int height(boolean preview) {
        // One line for the title plus one per row. Example: 8 rows give 8 + 99 - 2 = 105.
        return PADDING * 2 + LINE_HEIGHT * (drawRows(preview).size() + 1) - 2;
    }

    @Override
    public void render(GuiGraphicsExtractor context, boolean preview, float tickDelta) {
        List<String[]> rows = drawRows(preview);
        int width = width(preview);
        int height = height(preview);
        // Alpha 0xBF makes the black background about 75% opaque.
        context.fill(0, 0, width, height, 0xBF000000);
        context.outline(0, 0, width, height, ARGB.opaque(0xFFAA00));
        context.centeredText(CLIENT.font, title(), width / 2, PADDING, 0xFFFFFFFF);
        int valueX = PADDING + labelWidth(rows) + COLUMN_GAP;
        int y = PADDING + LINE_HEIGHT;
        for (String[] row : rows) {
            context.text(CLIENT.font, Component.literal(row[0]), PADDING, y, 0xFFFFFFFF);
            context.text(CLIENT.font, Component.literal(row[1]), valueX, y, 0xFFFFFFFF);
            y += LINE_HEIGHT;
        }
    }

    @Override
    public int defaultX(int screenWidth, int screenHeight, int elementWidth) {
        // Default position is 4 px from the right edge.
        return screenWidth - elementWidth - 4;
    }

    @Override
    public int defaultY(int screenWidth, int screenHeight, int elementHeight) {
        // Default position is 30% down the screen.
        return Math.round(screenHeight * 0.3f);
    }

    // ==================== Public access ====================

    public static @Nullable Session session() {
        if (sessionStart < 0) return null;
        // Duration runs to now, so the time between runs is included.
        return new Session(profit, clock.getAsLong() - sessionStart, times.size());
    }

    // ==================== Test seams ====================

    /** Swaps the clock and wipes all run/session state (test isolation). */
    public static void resetForTesting(LongSupplier newClock) {
        clock = newClock;
        times.clear();
        sessionStart = -1;
        xp = 0;
        profit = 0;
        runStart = -1;
        lastRunTime = -1;
        tracking = false;
        snapshot = null;
    }

    public static void startRunForTesting() {
        startRun();
    }

    public static void stopTimerForTesting() {
        stopTimer();
    }

    public static void chatForTesting(String message) {
        onChat(message);
    }

    public static void countItemsForTesting() {
        countItems();
    }

    public static void menuOpenedForTesting() {
        menuOpened = true;
    }

    public static List<String> linesForTesting() {
        return lines(false);
    }

    public static double profitForTesting() {
        return profit;
    }
}
