package dev.altevo.skyme.features.misc.sbachat;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/**
 * Removes the True Defense readout from the action bar. The action bar is split into
 * sections at runs of three or more spaces (color codes allowed in between).
 */
public final class TrueDefense {

	/** A run of three or more spaces, each optionally preceded by color codes: the section separator. */
	private static final Pattern SECTION_SPLIT = Pattern.compile("(?:\u00a7.)* (?:(?:\u00a7.)* ){2,}");

	private TrueDefense() {}

	/** The action bar line as plain text with every True Defense section removed. Returns the input
	 * when nothing is to be removed. */
	public static Component removeFromActionBar(Component actionBar) {
		String text = actionBar.getString();
		List<String> sections = new ArrayList<>();
		// The separators are consumed by the split, so each section holds only its own text.
		for (String section : SECTION_SPLIT.split(text)) {
			if (isTrueDefenseSection(section)) {
				sections.add(section);
			}
		}
		if (sections.isEmpty()) {
			return actionBar;
		}

		String result = text;
		for (String section : sections) {
			// The quote matters because a section can hold regex metacharacters. Leading spaces
			// are removed with the section, and every occurrence is removed.
			result = result.replaceAll(" *" + Pattern.quote(section), "");
		}
		// Built from getString, so the result carries no styling.
		return Component.literal(result.trim());
	}

	/** A section holding none of the three excluded glyphs and ending with the True Defense label */
	private static boolean isTrueDefenseSection(String section) {
		return !(section.contains("\ue010") || section.contains("\ue01b") || section.contains("\ue008"))
				&& section.endsWith("\u00a7f\ue027 True Defense");
	}
}
