package dev.altevo.skyme.features.combat.tracker;

import dev.altevo.skyme.features.combat.CombatUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import org.jspecify.annotations.Nullable;

/**
 * Base class for the data an {@link ItemTracker} composes: a mapping of hidable,
 * tooltipped items, an uptime used for profit-per-hour, and a reset.
 *
 * <p><b>Managed by the tracker:</b>
 * <ul>
 *   <li>{@link #items} — use {@link #addItem(String, int, boolean)} /
 *       {@link #toggleItemHide(String, boolean)} to change it.
 *   <li>{@link #uptimeMillis} — updated when a session starts or pauses
 *       (see {@link #startUptime(long)}/{@link #pauseUptime(long)}). Read it
 *       via {@link #totalUptime(long)}.
 *   <li>{@link #runningSince}, {@link #lastActivity} — same idea, fully tracker-managed.
 * </ul>
 */
public abstract class TrackerData {
    //Keyed by SkyBlock item ID. Coins are tracked under the item ID "SKYBLOCK_COIN" too so they count towards
    //the summed total. Items are re-sorted by value in ItemTracker.drawItems().
    public Map<String, TrackedItem> items = new LinkedHashMap<>();
    /** Accumulated uptime of finished run segments, in millis. */
    public long uptimeMillis = 0;

    /**
     * -1 means the uptime is paused; any non-negative value is the start of the running segment.
     */
    transient long runningSince = -1;
    /**
     * Wall-clock time of the most recent {@link #startUptime(long)} call, used to auto-pause uptime when the
     * player goes afk.
     */
    transient long lastActivity = 0;

    //--ITEM SPECIFIC-- (they're not auto-handled!)

    public abstract List<String> getDescription(long amount);

    public abstract String getCoinName(TrackedItem coinItem);

    public abstract List<String> getCoinDescription(TrackedItem coinItem);

    /**
     * Overrides the price lookup for one item. Default {@code null} means
     * "use the configured price source". {@code priceFunction} looks up an item's price
     * with the configured price source.
     */
    public @Nullable Double getCustomPricePer(String itemId, ToDoubleFunction<String> priceFunction) {
        return null;
    }

    public String getItemName(String id) {
        return CombatUtils.repoItemName(id);
    }

    //--DO NOT TOUCH--

    protected abstract void resetFields();

    /**
     * Clears items and uptime after subclasses reset their own fields in {@link #resetFields()}.
     */
    public final void reset() {
        // Subclass fields are cleared first, then the base fields. lastActivity is kept.
        resetFields();
        items.clear();
        uptimeMillis = 0;
        runningSince = -1;
    }

    public void addItem(String id, int amount, boolean shiftClick) {
        TrackedItem item = items.computeIfAbsent(id, id2 -> new TrackedItem());
        // When the flag is set, the gain does not count as an occurrence. A negative amount can
        // then cancel an entry: totalAmount 3 plus -3 gives 0, and the entry is dropped.
        if (!shiftClick) item.timesGained++;
        item.totalAmount += amount;
        item.lastTimeUpdated = System.currentTimeMillis();

        if (shiftClick && item.totalAmount <= 0)
            items.remove(id);
    }

    public void toggleItemHide(String id, boolean hidden) {
        // Stores the negation of the passed state, not of the stored one. A missing id gets a new
        // entry.
        items.computeIfAbsent(id, id2 -> new TrackedItem()).hidden = !hidden;
    }

    //--DO NOT TOUCH--
    //for a ItemTracker handler class

    void startUptime(long now) {
        // A call while already running keeps the segment start and only refreshes lastActivity.
        if (runningSince < 0) runningSince = now;
        lastActivity = now;
    }

    void pauseUptime(long now) {
        if (runningSince < 0) return;
        // Folds the finished segment into the total. For example, runningSince 1000 and now 4000
        // add 3000 ms.
        uptimeMillis += now - runningSince;
        runningSince = -1;
    }

    boolean isPaused() {
        return runningSince < 0;
    }

    /**
     * Accumulated {@code uptimeMillis} plus the currently running segment, if any.
     */
    public long totalUptime(long now) {
        return uptimeMillis + (runningSince < 0 ? 0 : now - runningSince);
    }

    public static final class TrackedItem {
        public long timesGained = 0;
        public long totalAmount = 0;
        public boolean hidden = false;
        //in millis
        transient long lastTimeUpdated = -2305843009213693952L;
    }
}
