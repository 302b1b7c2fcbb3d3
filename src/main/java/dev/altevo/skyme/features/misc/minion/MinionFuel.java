/*
 * Tracks when each minion's fuel runs out and posts chat reminders one hour before the end and at
 * the end. When a minion menu opens, the fuel slot's "Time Remaining" lore is parsed into
 * milliseconds and stored as an absolute end time on the minion's saved data. Every 20 client
 * ticks, checkTimers walks the profile's minions and calls remind, which clears a timer once it
 * has expired. Each reminder carries a click that runs the route command: on the island it passes
 * the minion key to MinionRoute.start, and elsewhere it warps to the island and waits up to two
 * minutes to start the route once the island loads. The static fields hold session state, plus a
 * clock override that tests set.
 */
package dev.altevo.skyme.features.misc.minion;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.SafetySwitch;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.CommandLinks;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class MinionFuel {
	static final long HOUR = 60 * 60_000L;

	private static final long SECOND = 1_000L;
	/**
	 * A pending warp older than this is dropped by tick instead of starting the route.
	 */
	private static final long WARP_WINDOW = 2 * 60 * SECOND;

	private static final int CHECK_TICKS = 20;

	// Lore line on the fuel slot
	private static final Pattern TIME_REMAINING
			= Pattern.compile("(?i)^Time (?:Remaining|Left): *(?<time>.+)$");
	/**
	 * Finds each "amount unit" piece, so "2h 30m" gives two matches; \b keeps a bare unit letter
	 * from matching the start of a longer word.
	 */
	private static final Pattern TIME_PART
			= Pattern.compile("(?i)(?<amount>\\d+) *(?<unit>days?|d|hours?|hrs?|h|minutes?|mins?|m|seconds?|secs?|s)\\b");

	/**
	 * millis is the summed duration; resolution is the smallest unit in the reading and serves as
	 * the tolerance when two readings are compared.
	 */
	public record FuelTime(long millis, long resolution) {}

	/**
	 * Counts client ticks so that tick does real work only on every CHECK_TICKS-th call.
	 */
	private static int ticks = 0;
	/**
	 * Key of the minion last read with no timer; cleared when the menu closes and by the next
	 * timed reading.
	 */
	private static @Nullable String emptySeenAt = null;

	// Minion to open once the island warp has landed
	private static @Nullable String pendingWarp = null;
	private static long pendingWarpUntil = 0;

	/**
	 * Zero means the real clock is used.
	 */
	private static long clockOverride = 0;

	private MinionFuel() {}

	static void init() {
		// Slot 19 of the minion chest is the fuel slot.
		MinionFeatures.onMinionOpen((key, chest) -> read(chest.get(19)));

		MinionFeatures.onMinionClose(() -> emptySeenAt = null);

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			try {
				tick();
			} catch (Exception e) {
				SkyMe.LOGGER.error("[SkyMe] Minion fuel timers failed", e);
			}
		});

		// Registers /skyme minionFuel allow, route <minion> and cancel; the chat links in both
		// classes run these.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(ClientCommands.literal("skyme")
				.then(ClientCommands.literal("minionFuel")
						.then(ClientCommands.literal("allow")
								.executes(ctx -> {
									MinionFuelGuard.allowOnce();
									return 1;
								}))
						// Opens the minion's menu, warping to the island first if needed
						.then(ClientCommands.literal("route")
								.then(ClientCommands.argument("minion", StringArgumentType.greedyString())
										.executes(ctx -> {
											route(StringArgumentType.getString(ctx, "minion"));
											return 1;
										})))
						.then(ClientCommands.literal("cancel")
								.executes(ctx -> {
									MinionRoute.cancel();
									return 1;
								})))));
	}

	private static long now() {
		return clockOverride != 0 ? clockOverride : System.currentTimeMillis();
	}

	public static @Nullable FuelTime timeLeft(@Nullable ItemStack icon) {
		if (icon == null || icon.isEmpty()) return null;

		// Only the first lore line matching TIME_REMAINING is parsed; if none matches, the result
		// is null.
		for (String line : MiscItems.cleanLore(icon)) {
			Matcher matcher = TIME_REMAINING.matcher(line.trim());
			if (matcher.matches()) return parseTime(matcher.group("time"));
		}

		return null;
	}

	/**
	 * Sums every piece, so "1h 30m" gives 3,600,000 + 1,800,000 = 5,400,000 ms with resolution
	 * 60,000. Text with no recognised piece, or only zero amounts, gives null.
	 */
	static @Nullable FuelTime parseTime(String text) {
		Matcher matcher = TIME_PART.matcher(text);
		long total = 0;
		long resolution = Long.MAX_VALUE;

		while (matcher.find()) {
			long unit = unitMillis(matcher.group("unit"));
			total += Long.parseLong(matcher.group("amount")) * unit;
			resolution = Math.min(resolution, unit);
		}

		return total > 0 ? new FuelTime(total, resolution) : null;
	}

	/**
	 * Only the first letter decides the unit: 'm' means minutes, and anything other than d, h or m
	 * counts as seconds.
	 */
	private static long unitMillis(String unit) {
		return switch (unit.toLowerCase(Locale.ROOT).charAt(0)) {
			case 'd' -> 24 * HOUR;
			case 'h' -> HOUR;
			case 'm' -> 60 * SECOND;
			default -> SECOND;
		};
	}

	// Exact values fire when due; rounded ones fire a bit early so the real time can't be missed
	static long hourReminderAt(long fuelEnd, boolean exact) {
		// With fuelEnd 10,000,000, this gives 6,400,000 when exact and 6,399,000 when rounded.
		return fuelEnd - HOUR - (exact ? 0 : SECOND);
	}

	private static void read(@Nullable ItemStack fuel) {
		if (!Minions.config().fuelReminder || !MinionFeatures.isOnPrivateIsland()) return;

		String key = MinionFeatures.openMinionKey();
		var minions = MinionFeatures.minions();
		MinionStorage.MinionData minion = key == null || minions == null
				? null : minions.get(key);
		if (minion == null) return;

		FuelTime left = timeLeft(fuel);
		if (left == null) {
			// No timer: remember the visit so the next reading counts as exact
			emptySeenAt = key;
			// Drop a stored timer that the menu no longer shows
			if (minion.fuelEnd != 0) forget(minion);
			return;
		}

		// Converts the relative reading into an absolute end time, so later checks need no menu.
		long end = now() + left.millis();
		String name = MiscItems.cleanName(fuel);
		// True only if this same minion was read with no timer earlier while the menu stayed open,
		// which means the fuel was put in during this visit.
		boolean wasEmptyVisit = key.equals(emptySeenAt);
		emptySeenAt = null;

		// The reading counts as the same fuel when a timer is stored, the names match, and the new
		// end is no later than the stored end plus the resolution. For example, with the stored
		// end at 10,000,000, a "2h" reading may end anywhere up to 13,600,000. Any other reading
		// is treated as new fuel and resets the hour flag.
		if (minion.fuelEnd != 0 && name.equals(minion.fuelName) && end <= minion.fuelEnd + left.resolution()) {
			// Same fuel: only a shorter reading replaces a rounded estimate
			if (!minion.fuelExact && end < minion.fuelEnd) {
				minion.fuelEnd = end;
				MinionStorage.markDirty();
			}
		} else {
			minion.fuelEnd = end;
			minion.fuelName = name;
			minion.fuelExact = wasEmptyVisit;
			minion.fuelHourSent = false;
			MinionStorage.markDirty();
		}

		// Checks at once, so an expired or nearly expired timer reports without waiting for the
		// next tick check.
		remind(key, minion);
	}

	// Clears the stored fuel timer
	private static void forget(MinionStorage.MinionData minion) {
		minion.fuelEnd = 0;
		minion.fuelName = "";
		minion.fuelExact = false;
		minion.fuelHourSent = false;
		MinionStorage.markDirty();
	}

	private static void tick() {
		ticks++;
		if (ticks % CHECK_TICKS != 0) return;

		// The key is cleared before MinionRoute.start, so the route starts only once; this runs
		// even when fuel reminders are off.
		if (pendingWarp != null) {
			if (now() > pendingWarpUntil) {
				pendingWarp = null;
			} else if (MinionFeatures.isOnPrivateIsland()) {
				String target = pendingWarp;
				pendingWarp = null;
				MinionRoute.start(target);
			}
		}

		if (!Minions.config().fuelReminder || !SkyblockState.skyblockFeaturesActive()) return;

		checkTimers();
	}

	private static void checkTimers() {
		MinionStorage.ProfileData profile = MinionStorage.profileSpecific();
		if (profile == null) return;

		for (var entry : profile.minions.entrySet()) {
			if (entry.getValue().fuelEnd != 0) {
				remind(entry.getKey(), entry.getValue());
			}
		}
	}

	private static void remind(String key, MinionStorage.MinionData minion) {
		long now = now();

		// An expired timer sends its message and is forgotten, so it fires only once. The hour
		// message is guarded by fuelHourSent, which is saved through markDirty.
		if (now >= minion.fuelEnd) {
			send(key, Component.translatable("skyme.misc.minions.fuel.over",
					minionName(minion), minion.fuelName).withStyle(ChatFormatting.RED));
			forget(minion);
		} else if (!minion.fuelHourSent && now >= hourReminderAt(minion.fuelEnd, minion.fuelExact)) {
			minion.fuelHourSent = true;
			MinionStorage.markDirty();
			send(key, Component.translatable("skyme.misc.minions.fuel.lastHour",
					minionName(minion), minion.fuelName).withStyle(ChatFormatting.YELLOW));
		}
	}

	static String minionName(MinionStorage.MinionData minion) {
		return minion.displayName.isEmpty() ? "Minion" : minion.displayName;
	}

	private static void send(String key, MutableComponent message) {
		// The label matches where clicking it goes: the minion's menu on the island,
		// a warp to the island everywhere else
		String label = "skyme.misc.minions.fuel." + (MinionFeatures.isOnPrivateIsland() ? "route" : "warp");

		SkyMe.message(message.append(" ").append(Component.translatable(label)
				.withStyle(style -> style.withColor(ChatFormatting.AQUA)
						.withClickEvent(new ClickEvent.RunCommand("/skyme minionFuel route " + key))
						.withHoverEvent(new HoverEvent.ShowText(Component.translatable(label + ".hover"))))));
	}

	static void route(String key) {
		// If already on the private island, the route starts at once with no warp.
		if (MinionFeatures.isOnPrivateIsland()) {
			MinionRoute.start(key);
			return;
		}

		// Wait for the island to load before opening the menu
		pendingWarp = key;
		pendingWarpUntil = now() + WARP_WINDOW;

		// Sends /is directly only if the safety switch allows it; otherwise the command goes
		// through CommandLinks.run.
		if (SafetySwitch.allowed(Minions.config().warpToIslandDirectly)) {
			Scheduler.sendCommand("is");
		} else {
			CommandLinks.run("is");
		}
	}

	// Test hooks

	public static void setClockForTesting(long millis) {
		clockOverride = millis;
	}

	public static void readForTesting(ItemStack fuel) {
		read(fuel);
	}

	public static void checkTimersForTesting() {
		checkTimers();
	}

	public static long hourReminderAtForTesting(long fuelEnd, boolean exact) {
		return hourReminderAt(fuelEnd, exact);
	}

	public static void tickForTesting() {
		// Sets the counter one short, so this call reaches the checks.
		ticks = CHECK_TICKS - 1;
		tick();
	}

	public static void resetForTesting() {
		clockOverride = 0;
		emptySeenAt = null;
		pendingWarp = null;
		ticks = 0;
	}

	public static java.util.List<String> cleanTimeForTesting(String raw) {
		FuelTime time = parseTime(raw);
		// Returns the millis and resolution as strings, or an empty list when the text does not
		// parse.
		return time == null ? java.util.List.of() : java.util.List.of(
				String.valueOf(time.millis()), String.valueOf(time.resolution()));
	}
}
