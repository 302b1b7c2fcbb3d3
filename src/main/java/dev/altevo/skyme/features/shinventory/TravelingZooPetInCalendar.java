/*
 * On a tooltip that mentions the Traveling Zoo, adds the pet for the year found in the tooltip, or
 * for the current SkyBlock year when none is found, picked from a six-pet cycle.
 */
package dev.altevo.skyme.features.shinventory;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * On the Traveling Zoo entry of the calendar, names the legendary pet Oringo brings that year. The
 * zoo rotates through its pets in a fixed order, one per year.
 */
final class TravelingZooPetInCalendar {
	/**
	 * Cycle order; the pet of a year is at index year mod 6.
	 */
	private static final List<String> PETS = List.of("Elephant", "Giraffe", "Blue Whale", "Lion", "Tiger", "Monkey");
	private static final Pattern YEAR = Pattern.compile("Year (?<year>\\d+)");

	private TravelingZooPetInCalendar() {
	}

	static void onTooltip(ItemStack stack, List<Component> lines) {
		if (!ShInventory.config().oringoPetInCalendar) return;
		boolean zoo = false;
		int year = -1;
		for (Component line : lines) {
			String text = line.getString();
			if (text.contains("Traveling Zoo")) zoo = true;
			Matcher matcher = YEAR.matcher(text);
			// A later Year line overwrites an earlier one, so the last mention in the tooltip
			// wins.
			if (matcher.find()) year = Integer.parseInt(matcher.group("year"));
		}
		if (!zoo) return;
		if (year < 0) year = ShSkyBlockTime.now().year();
		// floorMod keeps the index within 0–5. Example: year 7 gives 7 mod 6 = 1, Giraffe.
		lines.add(Component.literal("§7Oringo's pet: §6" + PETS.get(Math.floorMod(year, PETS.size()))));
	}
}
