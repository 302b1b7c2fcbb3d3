/*
 * Scans tooltip lines for a countdown label followed by amounts such as "2d 5h 3m". It adds the
 * amounts up in seconds and inserts the local date and time at which the countdown ends on the
 * next line. Only the first countdown found is converted.
 */
package dev.altevo.skyme.features.inventory.tooltip;

import dev.altevo.skyme.features.inventory.InventoryFeatures;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Turns countdowns in a tooltip ("Starts in: 2d 5h 3m") into the local date and time they end. */
public final class DateCalculatorTooltip extends SimpleTooltipAdder {
	/**
	 * The label match ignores case; the time part must be digit-and-unit groups separated by
	 * single optional spaces.
	 */
	private static final Pattern COUNTDOWN = Pattern.compile("(?<label>Starts|Ends|Ending|Expires|Available|Time left|Remaining)(?: in)?: (?<time>(?:\\d+[ydhms] ?)+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern PART = Pattern.compile("(\\d+)([ydhms])");
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("EEE d MMM, HH:mm", Locale.ENGLISH);

	public DateCalculatorTooltip(int priority) {
		super(priority);
	}

	@Override
	public boolean isEnabled() {
		return InventoryFeatures.config().dateCalculator;
	}

	@Override
	public void addToTooltip(@Nullable Slot hovered, ItemStack stack, List<Component> tooltip) {
		for (int i = 0; i < tooltip.size(); i++) {
			Matcher matcher = COUNTDOWN.matcher(tooltip.get(i).getString());
			if (!matcher.find()) continue;
			long seconds = 0;
			Matcher part = PART.matcher(matcher.group("time"));
			while (part.find()) {
				long value = Long.parseLong(part.group(1));
				// "2d 5h 3m" gives 2*86400 + 5*3600 + 3*60 = 190,980 seconds. A year counts as 365
				// days, and "s" falls to the default as plain seconds.
				seconds += switch (part.group(2)) {
					case "y" -> value * 365 * 86400;
					case "d" -> value * 86400;
					case "h" -> value * 3600;
					case "m" -> value * 60;
					default -> value;
				};
			}
			ZonedDateTime when = ZonedDateTime.now(ZoneId.systemDefault()).plusSeconds(seconds);
			tooltip.add(i + 1, Component.literal("  (" + FORMAT.format(when) + ")").withStyle(ChatFormatting.DARK_GRAY));
			// Returning right after the insert also means the loop never walks over the shifted
			// indexes.
			return;
		}
	}
}
