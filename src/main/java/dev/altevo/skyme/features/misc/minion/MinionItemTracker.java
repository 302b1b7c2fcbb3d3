/*
 * Tracks item gains for one tracker, keeping a persisted total and an in-memory session per
 * profile, with uptime that pauses once no item arrives within an AFK timeout. Every change goes
 * through modify, which updates both data sets, restarts their uptime, marks storage dirty and
 * flags the display for a rebuild. lines builds the display through the supplied drawDisplay
 * function, adds uptime, mode and session controls, and caches the result until update is called
 * or the inventory-open flag changes. The static width, height, render and renderTooltip methods
 * lay out those lines as columns and report the segment under the mouse, whose onClick runs the
 * action.
 */
package dev.altevo.skyme.features.misc.minion;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscProfileStorage;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.CommandLinks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Item drop tracker: per-item drop counts kept in a total storage and in a session map keyed by
 * profile name, a total-vs-session display mode, chat / title warnings for valuable drops, and the
 * drawing of the tracker lines (items list, profit, uptime and session controls).
 */
public final class MinionItemTracker<D extends MinionItemTracker.ItemTrackerData> {

	/** Height in pixels of one line. */
	static final int LINE_HEIGHT = 10;

	/**
	 * Tracker name, used only inside chat messages and button tooltips.
	 */
	private final String name;
	private final Supplier<D> createNewSession;
	/**
	 * May return null; session, modify, tick and the display paths then do nothing or return
	 * empty.
	 */
	private final Supplier<@Nullable D> getStorage;
	private final Supplier<MinionsConfig.ItemTrackerSettings> config;
	private final Supplier<MinionsConfig.@Nullable DisplayMode> getLastMode;
	private final Consumer<MinionsConfig.DisplayMode> setLastMode;
	/**
	 * Builds the tracker-specific lines from one data set; getDisplay appends uptime and controls
	 * after them.
	 */
	private final Function<D, List<Line>> drawDisplay;

	// Which display mode to show; null until first resolved from the settings.
	private MinionsConfig.@Nullable DisplayMode displayMode = null;

	/**
	 * Sessions are keyed by profile name and are not written to MinionStorage, so each profile
	 * gets its own session that lasts as long as this tracker object.
	 */
	private final Map<String, D> currentSessions = new HashMap<>();

	/**
	 * Set only by lines; it decides whether hidden items and the mode/session controls are shown.
	 */
	private boolean inventoryOpen = false;
	/**
	 * True after startSessionUptime and false after pauseSessionUptime; tick does nothing while it
	 * is false.
	 */
	private boolean unpaused = false;
	/**
	 * Time of the last session reset, so a reset click within 3 seconds of the previous one is
	 * ignored.
	 */
	private long sessionResetTime = 0;

	// Display build cache — rebuilt only when marked dirty.
	private List<Line> display = List.of();
	/**
	 * Starts true so the first call to lines builds the display.
	 */
	private boolean dirty = true;

	public MinionItemTracker(
		final String name,
		final Supplier<D> createNewSession,
		final Supplier<@Nullable D> getStorage,
		final Supplier<MinionsConfig.ItemTrackerSettings> config,
		final Supplier<MinionsConfig.@Nullable DisplayMode> getLastMode,
		final Consumer<MinionsConfig.DisplayMode> setLastMode,
		final Function<D, List<Line>> drawDisplay
	) {
		this.name = name;
		this.createNewSession = createNewSession;
		this.getStorage = getStorage;
		this.config = config;
		this.getLastMode = getLastMode;
		this.setLastMode = setLastMode;
		this.drawDisplay = drawDisplay;
	}

	/**
	 * Uptime is uptimeMillis plus the current lap while running; startTime and running are
	 * transient, so a loaded copy always starts paused.
	 */
	public static abstract class ItemTrackerData {
		public Map<String, TrackedItem> items = new LinkedHashMap<>();
		public long uptimeMillis = 0;
		private transient long startTime = 0;
		private transient boolean running = false;

		/**
		 * Returns the tooltip description for an item, given how many times it was gained.
		 */
		public abstract List<String> getDescription(long timesGained);

		public void reset() {
			items.clear();
			uptimeMillis = 0;
			running = false;
			startTime = 0;
		}

		/**
		 * Replaces a null items map with an empty one so the other methods can use it directly.
		 */
		void fillNulls() {
			if (items == null) items = new LinkedHashMap<>();
		}

		/**
		 * Minion-inventory changes adjust the amount without counting a gain; other gains add one
		 * to timesGained as well as the amount.
		 */
		public void addItem(String item, int amount, boolean minionInventory) {
			final var trackedItem = items.computeIfAbsent(item, s -> new TrackedItem());

			if (!minionInventory) trackedItem.timesGained += 1;
			trackedItem.totalAmount += amount;
			trackedItem.lastTimeUpdated = System.currentTimeMillis();

			// Only minion-inventory updates drop an entry, e.g. 2 in store plus amount -3 gives -1
			// and the item is removed; other paths may leave zero or negative totals.
			if (minionInventory && trackedItem.totalAmount <= 0) {
				items.remove(item);
			}
		}

		/**
		 * The caller passes the item's current hidden flag, so this flips it; an absent item is
		 * created with the opposite of the passed flag.
		 */
		void toggleItemHide(String item, boolean hidden) {
			items.computeIfAbsent(item, s -> new TrackedItem())
				.hidden = !hidden;
		}

		void start() {
			final long currentTime = System.currentTimeMillis();
			// Calling start while already running folds the lap into uptimeMillis and restarts the
			// lap, so lapTime measures time since the last recorded change.
			if (this.running) {
				this.uptimeMillis += currentTime - this.startTime;
				this.startTime = currentTime;
				return;
			}
			this.running = true;

			this.startTime = currentTime;
		}

		void pause() {
			// Pausing twice is harmless; the second call adds nothing.
			if (!this.running) return;

			this.uptimeMillis += System.currentTimeMillis() - this.startTime;
			this.running = false;
		}

		boolean isPaused() {
			return !this.running;
		}

		/**
		 * Milliseconds since the last start, or -1 if not running. Ticks compare this against the
		 * configured AFK timeout.
		 */
		long lapTime() {
			return this.running ? System.currentTimeMillis() - this.startTime : -1;
		}

		public long totalUptime() {
			return this.running
				? this.uptimeMillis + System.currentTimeMillis() - this.startTime
				: this.uptimeMillis;
		}
	}

	/**
	 * totalAmount is the summed amount, timesGained the number of non-minion gains, and
	 * lastTimeUpdated, which is transient, drives the recent-drop highlight.
	 */
	public static final class TrackedItem {
		public long timesGained = 0;
		public long totalAmount = 0;
		public boolean hidden = false;
		transient long lastTimeUpdated = 0;
	}

	/**
	 * A segment with an empty tips list shows no tooltip, and one with a null onClick does nothing
	 * when clicked.
	 */
	public record Segment(String text, List<String> tips, @Nullable Consumer<Integer> onClick) {
		public static Segment text(final String text) {
			return new Segment(text, List.of(), null);
		}

		public static Segment hover(final String text, final List<String> tips) {
			return new Segment(text, tips, null);
		}
	}

	/**
	 * Lines with table set are laid out with shared column widths from columnWidths; others place
	 * segments at their own text widths.
	 */
	public record Line(List<Segment> segments, boolean table) {
		public static Line of(final Segment... segments) {
			return new Line(List.of(segments), false);
		}

		public static Line text(final String text) {
			return Line.of(Segment.text(text));
		}
	}

	public MinionsConfig.ItemTrackerSettings settings() {
		return this.config.get();
	}

	public boolean isInventoryOpen() {
		return this.inventoryOpen;
	}

	/**
	 * Only marks the cache dirty; the rebuild happens on the next lines call.
	 */
	public void update() {
		dirty = true;
	}

	private @Nullable D session() {
		final var name = MiscProfileStorage.profileName();
		if (this.getStorage.get() == null) return null;
		// No session is created while the total storage is null, so a session always sits beside a
		// loaded total.
		return currentSessions.computeIfAbsent(name, s -> this.createNewSession.get());
	}

	private @Nullable D get(final MinionsConfig.DisplayMode displayMode) {
		return displayMode == MinionsConfig.DisplayMode.TOTAL ? this.getStorage.get() : session();
	}

	/**
	 * The modifier runs twice, once on the total and once on the session. If either is missing,
	 * nothing changes. Each change also restarts uptime, so any change counts as activity.
	 */
	public void modify(final Consumer<D> modifier) {
		final var total = this.getStorage.get();
		final var session = session();
		if (total == null || session == null) return;

		modifier.accept(total);
		modifier.accept(session);

		MinionStorage.markDirty();
		startSessionUptime();
		update();
	}

	private void startSessionUptime() {
		final var total = this.getStorage.get();
		final var session = session();
		if (total == null || session == null) return;
		total.start();
		session.start();
		this.unpaused = true;
		update();
	}

	private void pauseSessionUptime() {
		final var total = this.getStorage.get();
		final var session = session();
		if (total == null || session == null) return;
		total.pause();
		session.pause();
		this.unpaused = false;
		MinionStorage.markDirty();
		update();
	}

	/** Pauses the uptime once no item was gained for longer than the configured AFK timeout. */
	public void tick() {
		if (!this.unpaused) return;
		final var total = this.getStorage.get();
		if (total == null) return;

		final long lap = total.lapTime();
		// A negative lap means the total is not running. Otherwise, with an afkTimeout of 120, a
		// lap over 120000 ms pauses both data sets.
		if (lap < 0 || lap > settings().afkTimeout * 1000L) {
			pauseSessionUptime();
			return;
		}
		// While running, the display is rebuilt each tick so the uptime text keeps advancing.
		update();
	}

	/**
	 * The resolved mode is cached; REMEMBER_LAST falls back to the stored last mode, and TOTAL is
	 * used when none was stored.
	 */
	MinionsConfig.DisplayMode getDisplayMode() {
		if (this.displayMode == null) {
			final var saved = switch (settings().defaultDisplayMode) {
				case TOTAL -> MinionsConfig.DisplayMode.TOTAL;
				case SESSION -> MinionsConfig.DisplayMode.SESSION;
				case REMEMBER_LAST -> null;
			};
			this.displayMode = saved != null ? saved : this.getLastMode.get();
			if (this.displayMode == null) this.displayMode = MinionsConfig.DisplayMode.TOTAL;
		}
		return this.displayMode;
	}

	public void addItem(final String item, final int amount, final boolean minionInventory) {
		modify(data -> data.addItem(item, amount, minionInventory));
		// The warning uses the amount of this call alone, not the running total.
		handlePossibleRareDrop(item, amount);
	}

	private void handlePossibleRareDrop(final String item, final int amount) {
		// For example, 3 items at 1000 each give 3000 coins, which is compared with minimumChat
		// and minimumTitle separately.
		final double coins = pricePer(item) * amount;
		final var itemName =
			(amount == 1 ? "" : "§7" + MiscText.addSeparators(amount) + "x §r")
				+ "§f" + MinionItems.name(item) + " §7(§6" + MiscText.shortFormat(coins) + "§7)";
		final var settings = settings();
		if (settings.chatWarning && coins >= settings.minimumChat) {
			SkyMe.message(Component.literal("§a+Tracker Drop§7: §r" + itemName));
		}
		if (settings.titleWarning && coins >= settings.minimumTitle) {
			TitleContainer.addTitle(new Title(Component.literal("§a+ " + itemName)), 100);
		}
	}

	public double pricePer(final String item) {
		return MinionItems.price(item, this.settings().priceSource);
	}

	/**
	 * Adds up to itemsShown table lines, most valuable first, and returns the summed price of all
	 * items, which can differ from the listed ones.
	 */
	public double drawItems(final D data, final List<Line> display) {
		double totalPrice = 0;
		final Map<String, Long> itemsToPrice = new LinkedHashMap<>();
		final var settings = settings();
		for (final var item : data.items.entrySet()) {
			final long amount = item.getValue().totalAmount;
			// The price is truncated to whole coins before it is both listed and summed.
			final long price = (long) (pricePer(item.getKey()) * amount);
			final boolean hidden = item.getValue().hidden;

			// Hidden items are listed only while an inventory is open, so they can be unhidden
			// there, and are counted in the sum unless excludeHiddenItemsInPrice is set.
			if (inventoryOpen || !hidden) itemsToPrice.put(item.getKey(), price);
			if (!hidden || !settings.excludeHiddenItemsInPrice) totalPrice += price;
		}

		final List<Map.Entry<String, Long>> entries = new ArrayList<>(itemsToPrice.entrySet());
		entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
		int i = 0;
		for (final var item : entries) {
			if (i++ >= settings.itemsShown) break;
			final var internalName = item.getKey();
			final var trackedItem = data.items.get(internalName);
			final long amount = trackedItem.totalAmount;
			final var name = MinionItems.name(item.getKey());
			final var hidden = trackedItem.hidden;
			final var total = item.getValue();
			final var formattedPrice = formatCoin(total, hidden);
			// An item counts as recent for 10 seconds after its last update, and only when
			// showRecentDrops is on.
			final var gainedRecently = System.currentTimeMillis() - trackedItem.lastTimeUpdated < 10_000
				&& settings.showRecentDrops;
			final String amountColor = gainedRecently ? "§a§l" : "§7";
			final String itemName = hidden ? "§8§m" + name : "§f" + name;
			final List<String> tooltip = buildLore(name, data.getDescription(trackedItem.timesGained), hidden, gainedRecently);
			// Clicking an item flips its hidden flag; control-clicking removes it from the tracker.
			final Consumer<Integer> onClick = btn -> {
				if (Minecraft.getInstance().hasControlDown()) {
					modify(d -> d.items.remove(internalName));
					SkyMe.message(Component.literal("§eRemoved " + name + " §efrom " + this.name + "."));
				} else {
					modify(d -> d.toggleItemHide(internalName, hidden));
				}
			};
			final Map<MinionsConfig.TextPart, Segment> segmentMapping = new LinkedHashMap<>();
			segmentMapping.put(MinionsConfig.TextPart.NAME, new Segment(" " + itemName, tooltip, onClick));
			segmentMapping.put(MinionsConfig.TextPart.TOTAL_PRICE, new Segment(" " + formattedPrice, tooltip, onClick));
			segmentMapping.put(MinionsConfig.TextPart.AMOUNT, new Segment(" " + amountColor + MiscText.addSeparators(amount) + "x", tooltip, onClick));
			final List<Segment> segments = new ArrayList<>();
			// Segments follow the configured textOrder, and parts with no entry in the mapping are
			// skipped.
			for (final var part : settings.textOrder) {
				final Segment segment = segmentMapping.get(part);
				if (segment != null) segments.add(segment);
			}
			display.add(new Line(segments, true));
		}
		return totalPrice;
	}

	private List<String> buildLore(final String name, final List<String> description, final boolean hidden, final boolean recent) {
		final List<String> tooltip = new ArrayList<>();
		tooltip.add(name);
		tooltip.add("");
		tooltip.addAll(description);
		tooltip.add("");
		if (recent) {
			tooltip.add("§aYou obtained this item recently.");
			tooltip.add("");
		}
		tooltip.add("§eClick to " + (hidden ? "show" : "hide") + "!");
		tooltip.add("§eControl + Click to remove this item!");
		return tooltip;
	}

	static String formatCoin(final double price, final boolean hidden) {
		// Hidden items are grey, negative values red and the rest gold.
		return (hidden ? "§7" : (price < 0 ? "§c" : "§6")) + MiscText.shortFormat(price);
	}

	/**
	 * Builds the profit line (with a tooltip showing profit per unit / per hour) and, when enabled,
	 * a profit-per-hour line.
	 *
	 * @param displayedTotalPrice the profit shown on the line
	 * @param units number of units the profit is divided by for the per-unit figure
	 * @param unitName name of one unit
	 * @param uptimeMillis tracked uptime in milliseconds
	 * @param unitsPerHourName label for the units-per-hour figure; empty to skip it
	 */
	public List<Line> addTotalProfit(
		final double displayedTotalPrice,
		final long units,
		final String unitName,
		final long uptimeMillis,
		final String unitsPerHourName
	) {
		final var total = MiscText.addSeparators((long) displayedTotalPrice);
		final String color = displayedTotalPrice < 0 ? "§c" : "§6";
		// For example, 1800000 ms is 0.5 hours, so a profit of 10000 shows 20000 per hour.
		final double hours = uptimeMillis / 3600000.0;

		final List<String> tips = new ArrayList<>();
		// Each per-unit and per-hour figure is added only when its divisor is positive, so no
		// division by zero reaches the tooltip.
		if (units > 0) {
			tips.add("§7Profit per " + unitName + ": " + color + MiscText.shortFormat(displayedTotalPrice / units));
		}
		if (uptimeMillis > 0) {
			tips.add("§7Profit per hour: " + color + MiscText.shortFormat(displayedTotalPrice / hours));
		}
		if (units > 0 && uptimeMillis > 0 && !unitsPerHourName.isEmpty()) {
			tips.add("§7" + unitsPerHourName + " per hour: §e" + MiscText.shortFormat(units / hours));
		}

		final var coins = MiscText.pluralize((int) displayedTotalPrice, "coin");
		final List<Line> lines = new ArrayList<>();
		lines.add(Line.of(Segment.hover("§e" + getDisplayMode().displayName + " Profit: " + color + total + " " + coins, tips)));

		// The separate per-hour line also needs a positive uptime, along with the setting checks
		// in shouldShowProfitPerHour.
		if (this.shouldShowProfitPerHour() && uptimeMillis > 0) {
			final double coinsPerHour = displayedTotalPrice / hours;
			final String pphColor = coinsPerHour < 0 ? "§c" : "§6";
			lines.add(Line.of(Segment.hover(
				"§eProfit Per Hour: " + pphColor + MiscText.addSeparators(Math.round(coinsPerHour)) + " " + MiscText.pluralize((int) coinsPerHour, "coin"),
				List.of("§7Uptime: §b" + formatDuration(uptimeMillis))
			)));
		}
		return lines;
	}

	private boolean shouldShowProfitPerHour() {
		// With onlyShowSession on, the per-hour line is hidden in TOTAL mode; otherwise only
		// profitPerHour decides.
		return this.settings().profitPerHour &&
			(this.getDisplayMode() != MinionsConfig.DisplayMode.TOTAL ||
				!this.settings().onlyShowSession);
	}

	private boolean showSessionUptime() {
		return this.settings().showUptime && (!this.settings().onlyShowSession ||
			this.getDisplayMode() != MinionsConfig.DisplayMode.TOTAL);
	}


	public long totalUptime() {
		final var data = get(getDisplayMode());
		if (data == null) return 0;
		return data.totalUptime();
	}

	private List<Line> getDisplay() {
		final var data = get(getDisplayMode());
		if (data == null) return List.of();

		final List<Line> lines = new ArrayList<>(this.drawDisplay.apply(data));

		// When drawDisplay yields nothing, no uptime or controls are added and the tracker shows
		// nothing.
		if (lines.isEmpty()) return lines;

		if (showSessionUptime()) {
			final var pausedSuffix = data.isPaused() ? " §c(Paused!)" : "";
			lines.add(Line.of(Segment.hover(
				"§eTotal Uptime: §b" + formatDuration(data.totalUptime()) + pausedSuffix,
				data.totalUptime() > 0 ? List.of("All Uptime: " + formatDuration(data.totalUptime())) : List.of()
			)));
		}

		// Display mode switch and session controls are only shown while an inventory is open.
		if (this.inventoryOpen) {
			lines.add(displayModeButton());
			// Reads the cached field, which getDisplayMode above has already resolved.
			if (this.displayMode == MinionsConfig.DisplayMode.SESSION) {
				lines.add(Line.of(new Segment(
					"§cReset session!",
					List.of(
						"§cThis will reset your",
						"§ccurrent session of",
						"§c" + this.name
					),
					(key) -> {
						// Ignores reset clicks that come within 3 seconds of the last reset; only
						// the session is cleared, not the total.
						if (System.currentTimeMillis() - this.sessionResetTime > 3_000) {
							final var session = session();
							if (session != null) session.reset();
							SkyMe.message(Component.literal("§eReset this session of " + this.name + "!"));
							this.sessionResetTime = System.currentTimeMillis();
							this.update();
						}
					}
				)));
				// The paused state is captured when the display is built; update calls in start
				// and pause rebuild the button with the new label.
				final boolean paused = data.isPaused();
				lines.add(Line.of(new Segment(
					paused ? "§aResume session!" : "§cPause session!",
					paused ?
						List.of(
							"§aThis will resume your",
							"§acurrent session of",
							"§a" + this.name
						) :
						List.of(
							"§cThis will pause your",
							"§ccurrent session of",
							"§c" + this.name
						),
					(key) -> {
						if (paused) startSessionUptime();
						else pauseSessionUptime();
					}
				)));
			}
		}
		return lines;
	}

	private Line displayModeButton() {
		final var currentMode = getDisplayMode();
		final List<String> tooltip = new ArrayList<>();
		tooltip.add("§aDisplay Mode");
		tooltip.add(" ");
		for (final var mode : MinionsConfig.DisplayMode.values()) {
			final boolean isCurrent = mode == currentMode;
			tooltip.add(isCurrent ? "§e▶ " + mode.displayName : "§7  " + mode.displayName);
		}
		tooltip.add(" ");
		tooltip.add("§bRight-click to go backwards!");
		tooltip.add("§eClick to switch Display Mode!");

		return Line.of(
			Segment.text("§7Display Mode §a["),
			new Segment(
				"§e" + currentMode.displayName,
				tooltip,
				(key) -> {
					final var values = MinionsConfig.DisplayMode.values();
					// Cycles forward through the modes and wraps with the modulo, so the last mode
					// goes back to the first; the new mode is also stored as the last mode.
					int newOrdinal = (currentMode.ordinal() + 1) % values.length;
					this.displayMode = values[newOrdinal];
					this.setLastMode.accept(this.displayMode);
					this.update();
				}
			),
			Segment.text("§a]")
		);
	}

	/**
	 * Only posts a chat message whose click runs the given command; nothing is reset here.
	 */
	public void resetCommand(final String command) {
		SkyMe.message(Component.literal("§eAre you sure you want to reset your total " + this.name + "? Click here to confirm.")
			.withStyle(style -> style
				.withClickEvent(CommandLinks.click("/" + command))
				.withHoverEvent(new HoverEvent.ShowText(Component.literal("§eClick to confirm.")))));
	}

	/** Resets only the total storage; open sessions are left intact. */
	public void resetTotal() {
		final var total = this.getStorage.get();
		if (total == null) return;
		total.reset();
		MinionStorage.markDirty();
		SkyMe.message(Component.literal("§eReset total " + this.name + "!"));
		update();
	}

	/**
	 * Shows at most the two largest nonzero units. For example, 90061000 ms is 90061 s, which
	 * gives 1d 1h 1m 1s and is shown as "1d 1h". Units that are zero are skipped, so 1d 0h 5m
	 * shows "1d 5m", and anything under one second shows "0s".
	 */
	static String formatDuration(long millis) {
		long seconds = millis / 1000;
		long days = seconds / 86400;
		long hours = (seconds % 86400) / 3600;
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;
		final List<String> parts = new ArrayList<>();
		if (days > 0) parts.add(days + "d");
		if (hours > 0) parts.add(hours + "h");
		if (minutes > 0) parts.add(minutes + "m");
		if (secs > 0) parts.add(secs + "s");
		if (parts.isEmpty()) return "0s";
		return String.join(" ", parts.subList(0, Math.min(2, parts.size())));
	}

	/**
	 * Returns this frame's lines, rebuilding them only when something changed (including the
	 * inventory-open flag).
	 */
	public List<Line> lines(final boolean inventoryOpen) {
		// A change in the inventory flag alone forces a rebuild, because hidden items and controls
		// depend on it.
		if (this.inventoryOpen != inventoryOpen) {
			this.inventoryOpen = inventoryOpen;
			this.dirty = true;
		}
		if (this.dirty) {
			this.display = getDisplay();
			this.dirty = false;
		}
		return this.display;
	}

	/**
	 * Returns the last built lines without rebuilding.
	 */
	public List<Line> displayed() {
		return this.display;
	}

	/**
	 * Table lines are measured by the sum of their column widths, and other lines by their text.
	 * The result starts at 1 and adds 2 for the padding.
	 */
	public static int width(final List<Line> display) {
		final var font = Minecraft.getInstance().font;
		int width = 1;
		final int[] columnTabs = columnWidths(display, font);
		for (final var line : display) {
			int lineWidth = 0;
			if (line.table()) {
				for (int i = 0; i < line.segments().size(); i++) {
					lineWidth += columnTabs[i];
				}
			} else {
				for (final var segment : line.segments()) lineWidth += font.width(segment.text());
			}
			width = Math.max(width, lineWidth);
		}
		return width + 2;
	}

	public static int height(final List<Line> display) {
		// Never returns less than 1, even for an empty display.
		return Math.max(1, display.size() * LINE_HEIGHT);
	}

	/**
	 * Column i takes the widest segment i over all table lines, so table lines share aligned
	 * columns of different lengths.
	 */
	private static int[] columnWidths(final List<Line> display, final Font font) {
		int maxSegments = 0;
		for (final var line : display) {
			if (line.table()) maxSegments = Math.max(maxSegments, line.segments().size());
		}

		final int[] tabs = new int[maxSegments];
		for (final var line : display) {
			if (!line.table()) continue;
			for (int i = 0; i < line.segments().size(); i++) {
				tabs[i] = Math.max(tabs[i], font.width(line.segments().get(i).text()));
			}
		}
		return tabs;
	}

	/**
	 * Draws {@code display} at 0,0 in local space and returns the segment under the local mouse,
	 * if any. Line {@code i} sits at y = {@code i * LINE_HEIGHT}, inside its {@link #LINE_HEIGHT}px row.
	 */
	public static @Nullable Segment render(final GuiGraphicsExtractor g, final List<Line> display, final double localMx, final double localMy) {
		final var font = Minecraft.getInstance().font;
		final int[] columnTabs = columnWidths(display, font);
		Segment hovered = null;
		for (int lineIdx = 0; lineIdx < display.size(); lineIdx++) {
			final var line = display.get(lineIdx);
			// Text starts 1 pixel in and 1 pixel below the row top, matching the padding in width.
			int cursorX = 1;
			final int y = lineIdx * LINE_HEIGHT;

			for (int i = 0; i < line.segments().size(); i++) {
				final var segment = line.segments().get(i);
				final int width = line.table() ? columnTabs[i] : font.width(segment.text());
				// A colour of -1 is 0xFFFFFFFF, opaque white, so the section codes in the text set
				// the visible colours.
				g.text(font, segment.text(), cursorX, y + 1, -1, true);
				// Segments in a line take up neighbouring, non-overlapping ranges, so at most one
				// segment matches the mouse.
				if (localMx >= cursorX && localMx < cursorX + width && localMy >= y && localMy < y + LINE_HEIGHT) {
					hovered = segment;
				}
				cursorX += width;
			}
		}
		return hovered;
	}

	public static void renderTooltip(final GuiGraphicsExtractor g, @Nullable final Segment hovered, final int mouseX, final int mouseY) {
		if (hovered == null || hovered.tips().isEmpty()) return;
		final List<FormattedCharSequence> lines = new ArrayList<>();
		for (final var tip : hovered.tips()) {
			lines.add(Component.literal(tip).getVisualOrderText());
		}
		// Each tip string becomes one tooltip line, including section codes and empty spacer
		// lines.
		g.setTooltipForNextFrame(Minecraft.getInstance().font, lines, DefaultTooltipPositioner.INSTANCE, mouseX, mouseY, true);
	}

	// ── Testing access ──

	public @Nullable D sessionForTesting() {
		return session();
	}

	public void resetDisplayModeForTesting() {
		// Clears the cached mode so the next getDisplayMode resolves it again from the settings,
		// and marks the display for a rebuild.
		this.displayMode = null;
		this.dirty = true;
	}
}
