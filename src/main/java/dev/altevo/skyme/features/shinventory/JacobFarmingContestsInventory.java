/*
 * On each update of "Your Contests", rebuilds a slot-to-contest map from every item whose name
 * parses as an in-game date. From the lore it takes whether a reward is claimable, the medal
 * mentioned and whether Finnegan appears, and it converts the date to epoch milliseconds through
 * ShSkyBlockTime. The background hook highlights unclaimed contests, the overlay hook draws the
 * medal letter and an F, and the tooltip hook adds the local real time. Any other title leaves the
 * map empty, so every hook does nothing.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * In "Your Contests": marks contests with an unclaimed reward, shows the medal earned and a
 * Finnegan boost on each slot, and gives each contest's real date in its tooltip.
 */
final class JacobFarmingContestsInventory {
	/** "Late Summer 12th, Year 350". */
	private static final Pattern DATE = Pattern.compile("^(?<month>(?:Early |Late )?(?:Spring|Summer|Autumn|Winter)) (?<day>\\d+)(?:st|nd|rd|th), Year (?<year>\\d+)$");
	/**
	 * Case-insensitive, so the captured medal is upper-cased before use.
	 */
	private static final Pattern MEDAL = Pattern.compile("\\b(?<medal>BRONZE|SILVER|GOLD|PLATINUM|DIAMOND) medal", Pattern.CASE_INSENSITIVE);
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("EEE d MMM yyyy, HH:mm", Locale.ENGLISH);
	/** Slot to contest, for the open page. */
	private static final Map<Integer, Contest> CONTESTS = new HashMap<>();

	private JacobFarmingContestsInventory() {
	}

	static void onInventoryUpdated(MiscInventory.Inventory inventory) {
		// Cleared before the title check, so leaving the page for another inventory drops the old
		// contests.
		CONTESTS.clear();
		if (!inventory.title.equals("Your Contests")) return;
		inventory.items.forEach((slot, stack) -> {
			Matcher date = DATE.matcher(MiscItems.cleanName(stack));
			if (!date.matches()) return;
			List<String> lore = MiscItems.cleanLore(stack);
			String medal = null;
			for (String line : lore) {
				Matcher matcher = MEDAL.matcher(line);
				// Later lines overwrite earlier ones, so the last medal line in the lore wins.
				if (matcher.find()) medal = matcher.group("medal").toUpperCase(Locale.ROOT);
			}
			int month = ShSkyBlockTime.monthByName(date.group("month"));
			// A month number below 1 marks an unknown month; realMillis is then -1 and onTooltip
			// adds no time.
			long realMillis = month < 1 ? -1 : new ShSkyBlockTime(Integer.parseInt(date.group("year")), month, Integer.parseInt(date.group("day"))).toMillis();
			CONTESTS.put(slot, new Contest(lore.stream().anyMatch(line -> line.contains("Click to claim")), medal,
					lore.stream().anyMatch(line -> line.contains("Finnegan")), realMillis));
		});
	}

	static void onClose() {
		CONTESTS.clear();
	}

	static void onBackgroundDrawn(GuiGraphicsExtractor context, AbstractContainerScreen<?> screen) {
		if (!ShInventory.config().jacobContests.highlightRewards || CONTESTS.isEmpty()) return;
		for (Slot slot : screen.getMenu().slots) {
			// Only chest slots are looked up, so player-inventory slots with the same index never
			// match a contest.
			Contest contest = ShInvUtil.isChestSlot(slot) ? CONTESTS.get(slot.index) : null;
			if (contest != null && contest.unclaimed()) ShInvUtil.highlight(context, slot, 0x8055FF55);
		}
	}

	static void onRenderItemOverlay(GuiGraphicsExtractor context, Slot slot, ItemStack stack) {
		Contest contest = ShInvUtil.isChestSlot(slot) ? CONTESTS.get(slot.index) : null;
		if (contest == null) return;
		ShInvConfig.JacobContests config = ShInventory.config().jacobContests;
		if (config.medalIcon && contest.medal() != null) {
			// Anything else, which by the pattern can only be DIAMOND, is drawn in aqua.
			String color = switch (contest.medal()) {
				case "BRONZE" -> "§c";
				case "SILVER" -> "§f";
				case "GOLD" -> "§6";
				case "PLATINUM" -> "§3";
				default -> "§b";
			};
			// Draws the medal's first letter, so a GOLD medal shows a gold-coloured "G".
			ShInventory.drawItemTip(context, slot, color + contest.medal().charAt(0), 0, 0, true);
		}
		if (config.finneganIcon && contest.finnegan()) ShInventory.drawItemTip(context, slot, "§aF", -16, -9, false);
	}

	static void onTooltip(@Nullable Slot slot, List<Component> lines) {
		Contest contest = slot != null && ShInvUtil.isChestSlot(slot) ? CONTESTS.get(slot.index) : null;
		if (contest == null || contest.realMillis() < 0 || !ShInventory.config().jacobContests.realTime) return;
		// Formatted in the system time zone as weekday, day, short month, year and 24-hour time.
		lines.add(Component.literal("§7Real time: §e" + FORMAT.format(Instant.ofEpochMilli(contest.realMillis()).atZone(ZoneId.systemDefault()))));
	}

	private record Contest(boolean unclaimed, @Nullable String medal, boolean finnegan, long realMillis) {
	}
}
