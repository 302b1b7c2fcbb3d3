/*
 * Follows Kat's chat dialogue to record pet upgrades in the profile's kat list, each with a pet
 * name, rarity and absolute ready time, then corrects and prunes them from the Pet Sitter tab
 * widget and menu. A give or remind line stores a pending pet and rarity in a static field, and a
 * later Kat line containing a duration turns that pair into a new upgrade. A reset line or a
 * recorded upgrade clears the pair. Flower and bouquet lines shorten the newest upgrade. takeReady
 * marks due upgrades notified and returns them, and each change to stored upgrades calls
 * markDirty.
 */
package dev.altevo.skyme.features.misc.reminders;

import dev.altevo.skyme.features.combat.CombatTabWidgets;
import dev.altevo.skyme.features.misc.effects.EffectsApi;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Reconstructs active Kat upgrades from exact NPC dialogue and corrects them from Pet Sitter data. */
public final class KatReminder {
	static final Pattern NPC_MESSAGE = Pattern.compile("^\\[NPC]\\s+([^:]+):\\s*(.+)$");
	static final Pattern GIVE = Pattern.compile("^I(?:['’])ll get your (?<pet>.+) upgraded to "
			+ "(?<rarity>[A-Za-z]+) in no time[!.]?$");
	static final Pattern REMIND = Pattern.compile("^I(?:['’])ll remind you when your (?<pet>.+) is done[!.]?$",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Accepts the spellings "houre" and "houres" alongside the usual units, all
	 * case-insensitively.
	 */
	static final Pattern DURATION_PART = Pattern.compile("(\\d+)\\s*(day|days|hour|hours|houre|houres|"
			+ "minute|minutes|second|seconds)", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches a run of number-unit tokens such as "1d 2h 3m" at the very end of a line.
	 */
	static final Pattern TAB_TIME = Pattern.compile("(?<time>(?:\\d+[dhms] ?)+)\\s*$");
	static final String FLOWER_MESSAGE = "A flower? For me? How sweet!";
	static final String BOUQUET_MESSAGE = "A bouquet? For me? How sweet!";
	static final String RESET_MESSAGE = "If you have any other pets you'd like to upgrade, you know where to find me!";
	static final long FLOWER_REDUCTION_MS = 24L * 60L * 60L * 1000L;
	static final long BOUQUET_REDUCTION_MS = 5L * 24L * 60L * 60L * 1000L;
	private static final long READY_KEEP_MS = 7L * 24L * 60L * 60L * 1000L;
	// A reminder starts only after Kat confirms the pet, rarity, and duration as one exchange.
	private static String @Nullable [] pending;

	private KatReminder() {}

	static void init() {
		ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
			// Overlay messages are skipped, so only chat lines reach the dialogue parser.
			if (!overlay) Reminders.safe(() -> onGameMessage(message));
		});
		CombatTabWidgets.init();
		CombatTabWidgets.PET_SITTER.onUpdate(list
				-> Reminders.safe(() -> onTabWidget(list, System.currentTimeMillis())));
		MiscInventory.onFullyOpened(inventory -> Reminders.safe(() -> onMenu(inventory.title, inventory.items())));
	}

	static void onGameMessage(Component component) {
		// Formatting codes are removed first so "[NPC] Kat: " is matched on plain text.
		String text = component.getString().replaceAll("(?i)§[0-9A-FK-OR]", "");
		Matcher message = NPC_MESSAGE.matcher(text);
		if (message.matches() && message.group(1).trim().equals("Kat")) {
			onDialog(message.group(2).trim(), System.currentTimeMillis());
		}
	}

	static void onDialog(String text, long now) {
		// While the katReminder option is off, nothing is tracked, not even the pending pair.
		if (!Reminders.config().katReminder) return;
		switch (text) {
			case FLOWER_MESSAGE -> reduceMostRecent(FLOWER_REDUCTION_MS, now);
			case BOUQUET_MESSAGE -> reduceMostRecent(BOUQUET_REDUCTION_MS, now);
			case RESET_MESSAGE -> pending = null;
			default -> {
				Matcher give = GIVE.matcher(text);
				if (give.matches()) {
					// A rarity outside the five accepted by normalizeRarity leaves any earlier
					// pending pair untouched.
					String rarity = normalizeRarity(give.group("rarity"));
					if (rarity != null) pending = new String[] {give.group("pet").trim(), rarity};
					return;
				}
				Matcher remind = REMIND.matcher(text);
				if (remind.matches()) {
					// The remind line carries no rarity, so such upgrades are stored as "COMMON".
					pending = new String[] {remind.group("pet").trim(), "COMMON"};
					return;
				}
				// Any other Kat line is tried as the duration line of the pending exchange; one
				// without a positive duration leaves the pair pending.
				if (pending == null) return;
				long duration = parseDuration(text);
				if (duration <= 0L) return;
				RemindersStorage.ProfileData data = RemindersStorage.profile();
				if (data == null) return;
				RemindersStorage.KatUpgrade upgrade = new RemindersStorage.KatUpgrade();
				upgrade.pet = pending[0];
				upgrade.rarity = pending[1];
				upgrade.readyAt = now + duration;
				data.kat.add(upgrade);
				pending = null;
				RemindersStorage.markDirty();
			}
		}
	}

	private static void reduceMostRecent(long amount, long now) {
		RemindersStorage.ProfileData data = RemindersStorage.profile();
		if (data == null || data.kat.isEmpty()) return;
		RemindersStorage.KatUpgrade upgrade = data.kat.getLast();
		if (upgrade.notified) return;
		// Never moves readyAt before now: with readyAt at now + 3 days, a flower leaves now + 2
		// days, while a bouquet's 5 days clamps it to now.
		upgrade.readyAt = Math.max(now, upgrade.readyAt - amount);
		RemindersStorage.markDirty();
	}

	static long parseDuration(String text) {
		Matcher matcher = DURATION_PART.matcher(text);
		long seconds = 0L;
		boolean found = false;
		// Each "amount unit" pair anywhere in the text is summed; "2 days and 3 hours" gives
		// 172_800 + 10_800 = 183_600 s, returned as 183_600_000 ms, while text with only zero
		// amounts returns 0.
		while (matcher.find()) {
			long amount = Long.parseLong(matcher.group(1));
			if (amount <= 0) continue;
			found = true;
			seconds += switch (matcher.group(2).toLowerCase(Locale.ROOT)) {
				case "day", "days" -> amount * 86_400L;
				case "hour", "hours", "houre", "houres" -> amount * 3_600L;
				case "minute", "minutes" -> amount * 60L;
				case "second", "seconds" -> amount;
				default -> 0L;
			};
		}
		return found ? seconds * 1000L : 0L;
	}

	static @Nullable String normalizeRarity(String raw) {
		// Matches case-insensitively and returns the upper-case form, so "Legendary" becomes
		// "LEGENDARY"; "COMMON" and unknown words give null.
		return switch (raw.toUpperCase(Locale.ROOT)) {
			case "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC" ->
					raw.toUpperCase(Locale.ROOT);
			default -> null;
		};
	}

	static void onTabWidget(List<String> lines, long now) {
		if (lines.isEmpty()) return;
		RemindersStorage.ProfileData data = RemindersStorage.profile();
		if (data == null) return;
		RemindersStorage.KatUpgrade pet = null;
		int unfinished = 0;
		for (RemindersStorage.KatUpgrade upgrade : data.kat) {
			if (!upgrade.notified) {
				pet = upgrade;
				unfinished++;
			}
		}
		// The widget line can't be tied to a particular pet, so it is applied only when exactly
		// one upgrade is unnotified.
		if (unfinished != 1) return;
		for (String line : lines) {
			// The first line containing "Ready" pulls a future readyAt back to now; otherwise the
			// first line ending in a positive time is used and later lines are ignored.
			if (line.contains("Ready")) {
				if (pet.readyAt > now) {
					pet.readyAt = now;
					RemindersStorage.markDirty();
				}
				return;
			}
			Matcher matcher = TAB_TIME.matcher(line);
			if (!matcher.find()) continue;
			long duration = EffectsApi.parseDuration(matcher.group("time"));
			if (duration <= 0L) continue;
			// Keep the stored absolute time unless the tab's time differs from it by more than a minute.
			if (Math.abs(pet.readyAt - (now + duration)) > 60_000L) {
				// With readyAt at now + 3_600_000 and a tab time of 3_480_000 ms, the 120_000 ms
				// gap exceeds a minute, so readyAt becomes now + 3_480_000.
				pet.readyAt = now + duration;
				RemindersStorage.markDirty();
			}
			return;
		}
	}

	/**
	 * When the Pet Sitter menu shows no pet in its middle slot, already notified upgrades are removed.
	 */
	static void onMenu(String title, Map<Integer, ItemStack> stacks) {
		if (!title.equals("Pet Sitter")) return;
		ItemStack active = stacks.get(13);
		// A missing id reads as "", so any stack without the PET id counts as an empty middle
		// slot.
		if (active != null && "PET".equals(MiscItems.customData(active).getStringOr("id", ""))) {
			return;
		}
		RemindersStorage.ProfileData data = RemindersStorage.profile();
		if (data == null) return;
		if (data.kat.removeIf(pet -> pet.notified)) RemindersStorage.markDirty();
	}

	/** Notify once per completion, then drop notified rows older than READY_KEEP_MS. */
	static List<RemindersStorage.KatUpgrade> takeReady(RemindersStorage.ProfileData data, long now) {
		List<RemindersStorage.KatUpgrade> ready = new ArrayList<>();
		for (RemindersStorage.KatUpgrade upgrade : data.kat) {
			// Each upgrade is returned once, since it is marked notified as it is taken and later
			// calls skip it.
			if (!upgrade.notified && now >= upgrade.readyAt) {
				upgrade.notified = true;
				ready.add(upgrade);
			}
		}
		// An upgrade ready at t and already notified is dropped once now exceeds t + 604_800_000
		// ms.
		if (data.kat.removeIf(upgrade -> upgrade.notified && now - upgrade.readyAt > READY_KEEP_MS)
				|| !ready.isEmpty()) RemindersStorage.markDirty();
		return ready;
	}

	static String rarityColor(String rarity) {
		// Maps a stored rarity to its formatting-code prefix; "COMMON" and any other value fall to
		// "§f".
		return switch (rarity) {
			case "UNCOMMON" -> "§a";
			case "RARE" -> "§9";
			case "EPIC" -> "§5";
			case "LEGENDARY" -> "§6";
			case "MYTHIC" -> "§d";
			default -> "§f";
		};
	}

	/** Expose complete dialog/menu paths to fixture tests without duplicating their production filters. */
	public static void dialogForTesting(String text, long now) {
		onDialog(text, now);
	}

	public static void tabForTesting(List<String> lines, long now) {
		onTabWidget(lines, now);
	}

	public static void menuForTesting(String title, Map<Integer, ItemStack> stacks) {
		onMenu(title, stacks);
	}

	/**
	 * Clears the pending pair so that a half-finished exchange in one test cannot complete in the
	 * next.
	 */
	static void resetForTesting() {
		pending = null;
	}
}
