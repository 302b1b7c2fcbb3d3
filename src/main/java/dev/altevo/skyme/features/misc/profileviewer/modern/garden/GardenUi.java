package dev.altevo.skyme.features.misc.profileviewer.modern.garden;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Drawing/formatting primitives shared by the Garden page.
 */
final class GardenUi {
	static final int ROW = 11;
	static final int GAP = 3;
	/** Dark recessed backdrop color. */
	static final int WELL = 0xFF181C23;

	private GardenUi() {}

	/** Clipped scroll state for a content area of fixed size. */
	static final class Scroll {
		/** Scrollbar strip width. */
		static final int BAR = 5;
		/** One wheel notch, in px. */
		private static final int STEP = 16;

		private int offset;
		private int max;
		private int x;
		private int y;
		private int width;
		private int height;

		/** Call once per frame with the content's true height. Returns the Y offset to apply. */
		int update(int clipX, int clipY, int areaWidth, int areaHeight, int contentHeight) {
			x = clipX;
			y = clipY;
			width = areaWidth;
			height = areaHeight;
			max = Math.max(0, contentHeight - areaHeight);
			// Re-clamps every frame so a stale offset is pulled back when the content shrinks or
			// the area grows.
			offset = Math.clamp(offset, 0, max);
			return offset;
		}

		/** Whether the content overflows the area at all. */
		boolean scrollable() {
			return max > 0;
		}

		boolean inView(double mx, double my) {
			return mx >= x && mx < x + width && my >= y && my < y + height;
		}

		/** @return {@code true} if the wheel was consumed. */
		boolean wheel(double mx, double my, double verticalAmount) {
			if (max <= 0 || !inView(mx, my)) {
				return false;
			}

			// A positive wheel amount scrolls up, hence the subtraction; one notch moves 16px.
			offset = Math.clamp(offset - Math.round(verticalAmount * STEP), 0, max);
			return true;
		}

		/** Keyboard scrolling with fixed keys (arrows, Home/End, Page keys). */
		boolean key(int keyCode) {
			if (max <= 0) {
				return false;
			}

			int target = switch (keyCode) {
				case 264 -> offset + STEP; // down
				case 265 -> offset - STEP; // up
				// A page is the area height minus 20px, but never less than one step; height 100
				// pages by 80.
				case 267 -> offset + Math.max(STEP, height - 20); // page down
				case 266 -> offset - Math.max(STEP, height - 20); // page up
				case 268 -> 0; // home
				case 269 -> max; // end
				// Sentinel for unhandled keys, so they return false and the caller can use them.
				default -> Integer.MIN_VALUE;
			};
			if (target == Integer.MIN_VALUE) {
				return false;
			}

			offset = Math.clamp(target, 0, max);
			return true;
		}

		/** Jump back to the top of the content. */
		void reset() {
			offset = 0;
		}

		/** Draws the thin track + thumb on the clip's right edge. No-op if not scrollable. */
		void drawBar(GuiGraphicsExtractor extractor) {
			if (max <= 0) {
				return;
			}

			int trackX = x + width - 3;
			SkyMeUi.roundedFill(extractor, trackX, y, 3, height, SkyMeUi.PANEL_BORDER);
			// Thumb length is the visible share of the track, at least 12px so it stays grabbable;
			// height 100 with max 100 gives 100*100/200 = 50.
			int thumb = Math.max(12, height * height / (height + max));
			// The long cast keeps (height - thumb) * offset from overflowing int, and max is above
			// zero here, so the division is safe.
			SkyMeUi.roundedFill(
				extractor, trackX, y + (int) ((long) (height - thumb) * offset / max), 3, thumb, SkyMeUi.ACCENT);
		}
	}

	/** Decides what tooltip a row shows — custom lines or an item's vanilla tooltip. */
	static final class Tip {
		@Nullable List<Component> lines;
		@Nullable ItemStack item;
		boolean enabled = true;

		/**
		 * Call at the start of each frame so a row that is no longer hovered stops showing its
		 * tooltip.
		 */
		void clear(boolean showTooltips) {
			lines = null;
			item = null;
			enabled = showTooltips;
		}

		void set(boolean hovered, @Nullable List<Component> tooltipLines) {
			// Only hovered rows write, so the last hovered row wins; text lines and item are
			// mutually exclusive.
			if (hovered && enabled && tooltipLines != null && !tooltipLines.isEmpty()) {
				lines = tooltipLines;
				item = null;
			}
		}

		void item(boolean hovered, @Nullable ItemStack stack) {
			if (hovered && enabled && stack != null && !stack.isEmpty()) {
				item = stack;
				lines = null;
			}
		}

		void draw(GuiGraphicsExtractor extractor, int x, int y) {
			if (item != null) {
				PvKit.itemTooltip(extractor, item, x, y);
			} else if (lines != null) {
				PvKit.tooltip(extractor, lines, x, y);
			}
		}
	}

	static List<Component> lines(String... textLines) {
		List<Component> result = new ArrayList<>();
		for (String text : textLines) {
			result.add(Component.literal(text));
		}

		return result;
	}

	static MutableComponent pair(String label, String value) {
		return Component.literal(label).withStyle(ChatFormatting.GRAY)
			.append(Component.literal(value).withStyle(ChatFormatting.WHITE));
	}

	/** Heading with an optional right-aligned hint. */
	static void section(
		GuiGraphicsExtractor extractor,
		String text,
		@Nullable String hint,
		int x,
		int y,
		int width
	) {
		PvKit.label(extractor, text, x, y, false);
		if (hint == null || hint.isEmpty()) {
			return;
		}

		Font font = PvKit.font();
		// The hint gets the row width minus the upper-cased heading and an 8px gap, then is
		// right-aligned.
		String fitted = PvKit.fit(hint, width - font.width(text.toUpperCase(Locale.ROOT)) - 8);
		extractor.text(font, fitted, x + width - font.width(fitted), y, SkyMeUi.TEXT_MUTED, false);
	}

	/** Centered helper text on a flat card. */
	static void notice(GuiGraphicsExtractor extractor, String text, int x, int y, int width, int height) {
		Font font = PvKit.font();
		PvKit.card(extractor, x, y, width, height);
		List<FormattedCharSequence> lines = font.split(Component.literal(text), Math.max(20, width - 12));
		// Centers 10px lines vertically with a 1px nudge; height 40 with 2 lines starts at y + 11.
		int lineY = y + (height - lines.size() * 10) / 2 + 1;
		for (FormattedCharSequence line : lines) {
			extractor.text(font, line, x + (width - font.width(line)) / 2, lineY, 0xFFA3ACB9, true);
			lineY += 10;
		}
	}

	/** A tiny gem glyph — color for active values, flat gray for disabled. */
	static void orb(GuiGraphicsExtractor extractor, int x, int y, int color, boolean active) {
		int id = active ? color : 0xFF2A303A;
		extractor.fill(x + 1, y, x + 4, y + 5, id);
		extractor.fill(x, y + 1, x + 5, y + 4, id);
		if (active) {
			extractor.fill(x + 1, y + 1, x + 2, y + 2, 0x60FFFFFF);
		}
	}

	/** A little selectable chip. Returns its width so callers can lay out chip rows. */
	static int pill(GuiGraphicsExtractor extractor, String text, int x, int y, boolean selected) {
		Font font = PvKit.font();
		int width = font.width(text) + 8;
		SkyMeUi.control(extractor, x, y, width, 12, selected, true);
		extractor.text(font, text, x + 4, y + 2, SkyMeUi.TEXT, false);
		return width;
	}

	/**
	 * Must match the width pill draws, text plus 8px padding.
	 */
	static int pillWidth(String text) {
		return PvKit.font().width(text) + 8;
	}

	/** Darkens a square area. */
	static void dim(GuiGraphicsExtractor extractor, int x, int y, int size) {
		extractor.fill(x, y, x + size, y + size, 0xB0101318);
	}

	static String full(double value) {
		return PvKit.full(value);
	}

	static String compact(double value) {
		return PvKit.compact(value);
	}

	static String percent(double value) {
		return PvKit.percent(value);
	}

	static String number(double value) {
		String formatted = String.format(Locale.US, "%,.1f", value);
		// Drops a trailing ".0", so 1234.0 becomes "1,234" and 1234.56 becomes "1,234.6".
		return formatted.endsWith(".0") ? formatted.substring(0, formatted.length() - 2) : formatted;
	}

	static String duration(long ms) {
		// Negative input clamps to 0 and prints "0s"; only the two largest units are shown.
		long seconds = Math.max(0, ms / 1000);
		long days = seconds / 86400;
		long hours = (seconds % 86400) / 3600;
		long minutes = (seconds % 3600) / 60;
		if (days > 0) {
			return days + "d " + hours + "h";
		}

		if (hours > 0) {
			return hours + "h " + minutes + "m";
		}

		return minutes > 0 ? minutes + "m" : seconds + "s";
	}

	static String ago(long stamp) {
		// Stamps of zero or less are treated as unknown.
		if (stamp <= 0) {
			return "–";
		}

		long elapsed = System.currentTimeMillis() - stamp;
		// A stamp later than the current time reads as just now.
		if (elapsed < 0) {
			return "just now";
		}

		long days = elapsed / 86_400_000L;
		// From 60 days on, months count as 30 days, so 75 days becomes "2 months ago".
		if (days >= 60) {
			return (days / 30) + " months ago";
		}

		return duration(elapsed) + " ago";
	}
}
