/*
 * Keeps a per-profile record of the seven Forge slots current from two sources. One is "The Forge"
 * menu, read item by item from menu slots 10 through 16. The other is the Forge tab-list widget,
 * read line by line. Both readers reduce what they see to a status (0 empty, 1 locked, 2 busy or
 * done), an item name and an absolute finish time in epoch milliseconds. They then pass it to set,
 * which writes the stored slot, decides whether its notified flag survives, and marks storage
 * dirty only when something changed.
 */
package dev.altevo.skyme.features.misc.reminders;

import dev.altevo.skyme.features.combat.CombatTabWidgets;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.item.ItemStack;

/** Tracks The Forge's seven slots from both the item menu and the tab-list widget. */
public final class ForgeTimers {
	static final int MAX_FORGE_SLOTS = 7;
	/**
	 * Either "Completed!" or a time with optional day, hour, minute and second parts; since every
	 * part is optional, a bare "Time Remaining: " also matches and yields a zero duration.
	 */
	static final Pattern TIME_REMAINING_MENU = Pattern.compile("Time Remaining: "
			+ "((?<completed>Completed!)|(((?<days>[0-9]+)d)? ?((?<hours>[0-9]+)h)? ?((?<minutes>[0-9]+)m)? ?((?<seconds>[0-9]+)s)?))");
	static final Pattern TIME_REMAINING_TAB = Pattern.compile(".*[1-7]\\) (?<item>.*): "
			+ "((?<ready>Ready!)|(((?<days>[0-9]+)d)? ?((?<hours>[0-9]+)h)? ?((?<minutes>[0-9]+)m)? ?((?<seconds>[0-9]+)s)?))");
	/**
	 * Captures the first digit 1 to 7 that is followed by ")" with no earlier ")" on the line; for
	 * " 3) Item: Ready!" it yields 3, stored as slot index 2.
	 */
	static final Pattern FORGE_INT = Pattern.compile("[^)]*([1-7])\\).*");
	static final Pattern SLOT_NAME = Pattern.compile("Slot #([1-7])");

	private ForgeTimers() {}

	static void init() {
		CombatTabWidgets.init();
		CombatTabWidgets.FORGE.onUpdate(list -> Reminders.safe(() -> onTabWidget(list, System.currentTimeMillis())));
		MiscInventory.onFullyOpened(inventory -> Reminders.safe(()
				-> onMenu(inventory.title, inventory.items(), System.currentTimeMillis())));
		MiscInventory.onUpdated(inventory -> Reminders.safe(()
				-> onMenu(inventory.title, inventory.items(), System.currentTimeMillis())));
	}

	/**
	 * Menu slots 10 to 16 hold Forge slots 0 to 6; an item named "Slot #N" is a placeholder, and
	 * anything else is a smelt whose first "Time Remaining" lore line sets its state.
	 */
	static void onMenu(String title, Map<Integer, ItemStack> stacks, long now) {
		if (!title.equals("The Forge")) return;
		RemindersStorage.ProfileData data = RemindersStorage.profile();
		if (data == null) return;
		for (int slot = 0; slot < MAX_FORGE_SLOTS; slot++) {
			ItemStack stack = stacks.get(10 + slot);
			if (stack == null || stack.isEmpty()) continue;
			// Strips reset codes and one leading white code so that a red "§c" prefix, when
			// present, is the first thing in the name.
			String rawName = MiscText.formatted(stack.getHoverName(), true, false)
					.replace("§r", "").replaceFirst("^§f", "");
			String name = MiscText.removeColor(rawName).trim();
			if (SLOT_NAME.matcher(name).matches()) {
				// Status 1 is a locked slot, 0 an empty one.
				set(data, slot, rawName.startsWith("§c") ? 1 : 0, null, 0L, true);
				continue;
			}
			for (String line : MiscItems.cleanLore(stack)) {
				Matcher matcher = TIME_REMAINING_MENU.matcher(line.trim());
				if (!matcher.matches()) continue;
				// A completed item gets finish 0 with the flag set, while a running timer gets now
				// plus its duration and leaves the flag to set's same-smelt check.
				if (matcher.group("completed") != null) set(data, slot, 2, name, 0L, true);
				else {
					long duration = duration(matcher);
					if (duration > 0L) set(data, slot, 2, name, now + duration, false);
				}
				// Only the first matching lore line counts, even when it gave a zero duration and
				// nothing was stored.
				break;
			}
		}
	}

	/**
	 * Reads only indented lines and stops at the first indented line not starting with a digit,
	 * which ends the slot list.
	 */
	static void onTabWidget(List<String> lines, long now) {
		if (lines.isEmpty()) return;
		RemindersStorage.ProfileData data = RemindersStorage.profile();
		if (data == null) return;
		Set<Integer> observed = new HashSet<>();
		for (String raw : lines) {
			if (!raw.startsWith(" ")) continue;
			String line = raw.trim();
			if (line.isEmpty()) continue;
			if (line.charAt(0) < '0' || line.charAt(0) > '9') break;
			Matcher positionMatcher = FORGE_INT.matcher(raw);
			if (!positionMatcher.matches()) continue;
			int slot = Integer.parseInt(positionMatcher.group(1)) - 1;
			observed.add(slot);
			if (raw.contains("LOCKED")) {
				set(data, slot, 1, null, 0L, true);
			} else if (raw.contains("EMPTY")) {
				set(data, slot, 0, null, 0L, true);
			} else {
				Matcher matcher = TIME_REMAINING_TAB.matcher(raw);
				if (!matcher.matches()) continue;
				String item = matcher.group("item").trim();
				RemindersStorage.ForgeSlot current = data.forgeSlot(slot);
				if (matcher.group("ready") != null) {
					// A "Ready!" line for the same unnotified item with a known finish keeps that
					// finish, clamped to now, with the flag left clear; otherwise the slot becomes
					// done with finish 0 and the flag set.
					boolean keepCompletionTime = current.status == 2
							&& item.equals(current.item) && current.finish > 0L && !current.notified;
					set(data, slot, 2, item,
							keepCompletionTime ? Math.min(current.finish, now) : 0L, !keepCompletionTime);
					continue;
				}
				long duration = duration(matcher);
				if (duration > 0L) {
					set(data, slot, 2, item, now + duration + 4000L, false);
				}
			}
		}
		// Any slot with no line before the list ended, including those cut off by an early break,
		// is stored as empty.
		for (int slot = 0; slot < MAX_FORGE_SLOTS; slot++) {
			if (!observed.contains(slot)) set(data, slot, 0, null, 0L, true);
		}
	}

	/**
	 * A refresh may repair an inexact timer, but only a different item or a completion more than
	 * a minute later requeues an already-delivered completion. Small timer corrections preserve
	 * notified state.
	 */
	private static void set(RemindersStorage.ProfileData data, int slot, int status,
			String item, long finish, boolean resetNotification) {
		// With resetNotification true the flag ends up true; otherwise it stays true only for the
		// same item still at status 2 whose new finish is positive and at most 60_000 ms past the
		// stored one, e.g. stored 100_000 keeps the flag for 150_000 but clears it for 170_000.
		RemindersStorage.ForgeSlot current = data.forgeSlot(slot);
		boolean sameSmelt = current.status == 2
				&& status == 2
				&& item != null && item.equals(current.item);
		boolean sameEpoch = sameSmelt && current.notified
				&& finish > 0L && finish <= current.finish + 60_000L;
		boolean keepNotified = resetNotification || sameEpoch;
		// Identical state returns before markDirty, so repeated refreshes with no change write
		// nothing.
		if (current.status == status && Objects.equals(current.item, item)
				&& current.finish == finish && current.notified == keepNotified) return;
		current.status = status;
		current.item = item;
		current.finish = finish;
		current.notified = keepNotified;
		RemindersStorage.markDirty();
	}

	/**
	 * Absent groups count as zero, so "1h 30m" gives 3_600_000 + 1_800_000 = 5_400_000 ms.
	 */
	private static long duration(Matcher matcher) {
		return number(matcher.group("days")) * 86_400_000L
				+ number(matcher.group("hours")) * 3_600_000L
				+ number(matcher.group("minutes")) * 60_000L
				+ number(matcher.group("seconds")) * 1000L;
	}

	private static long number(String value) {
		// A null or empty group gives 0, and digits too long for a long also give 0 instead of
		// throwing.
		if (value == null || value.isEmpty()) return 0L;
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException ignored) {
			return 0L;
		}
	}

	/** Test entry points for the tab widget and menu paths. */
	public static void tabForTesting(List<String> lines, long now) {
		onTabWidget(lines, now);
	}

	public static void menuForTesting(String title, Map<Integer, ItemStack> stacks, long now) {
		onMenu(title, stacks, now);
	}
}
