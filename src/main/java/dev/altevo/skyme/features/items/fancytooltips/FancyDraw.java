package dev.altevo.skyme.features.items.fancytooltips;

import dev.altevo.skyme.features.items.enchants.GemstoneSlots;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Pixel drawing primitives for the fancy tooltip: 1px outlined boxes, separators with a
 * diamond ornament, titled separators, dotted leaders, progress bars, chips, item icon
 * frames, gemstone-slot cells (with quality pips underneath) and small pixel sprites.
 */
final class FancyDraw {

	static final int CHIP_HEIGHT = 11;
	/**
	 * Bar.height() counts CHIP_HEIGHT twice, once for the chip and once for the bar, so it assumes
	 * this stays equal to CHIP_HEIGHT.
	 */
	static final int BAR_HEIGHT = 11;

	static final int LINE = 0xFF3D3D57;
	static final int ORNAMENT = 0xFF7676A0;
	static final int DOTS = 0xFF4F4F66;

	/**
	 * Each letter maps to one color argument of pixels() and '.' draws nothing. The sprite is
	 * 10x8, and gemSlot places it at (3,4) inside the 16px cell.
	 */
	private static final String[] GEM = {
			"..HHHHHH..",
			".HLLLLLLD.",
			"HLLBLLBLDD",
			"BBBBBBBBBD",
			".BBBBBBBD.",
			"..BBBBBD..",
			"...BBBD...",
			"....BD....",
	};
	/**
	 * The sprite is 7x7. gemSlot places it at (size-6, -1), so it overhangs the cell by 1px at the
	 * top and on the right.
	 */
	private static final String[] CROSS = {
			"OO...OO",
			"OBO.OBO",
			".OBOBO.",
			"..OBO..",
			".OBOBO.",
			"OBO.OBO",
			"OO...OO",
	};
	private static final String[] LOCK = {
			".OOO.",
			"O...O",
			"O...O",
			"BBBBB",
			"BB.BB",
			"BB.BB",
			"BBBBB",
	};
	private static final String[] STAR = {
			"....H....",
			"...HLH...",
			"...HLB...",
			"HHHLLBBBB",
			".BLLLLBD.",
			"..BLBBD..",
			"..BBDBD..",
			".BBD.DBD.",
			".BD...DD.",
	};
	// small two-tone sparkle flanking the label of a sparkle chip
	private static final String[] SPARKLE = {
			".L.",
			"LBL",
			".L.",
	};

	/**
	 * This matches qualityPips, which fills rows y+1..y+2 and leaves a 1px margin on each side.
	 */
	static final int QUALITY_PIPS_HEIGHT = 4;

	private FancyDraw() {
	}

	static int argb(final int rgb, final int alpha) {
		// Any alpha bits already in rgb are dropped, and alpha is masked to 8 bits. For example,
		// argb(0x123456, 0x30) gives 0x30123456.
		return ((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF);
	}

	static int opaque(final int rgb) {
		// rgb is expected to be 24-bit, and the alpha is simply ORed over it.
		return 0xFF000000 | rgb;
	}

	/** Multiplies each channel by factor, clamped to 255. */
	static int scale(final int rgb, final float factor) {
		final int red = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * factor));
		final int green = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * factor));
		final int blue = Math.min(255, Math.round((rgb & 0xFF) * factor));
		return red << 16 | green << 8 | blue;
	}

	/** Blends a color toward white. */
	static int lighten(final int rgb, final float amount) {
		final int red = (rgb >> 16) & 0xFF;
		final int green = (rgb >> 8) & 0xFF;
		final int blue = rgb & 0xFF;
		return (red + Math.round((255 - red) * amount)) << 16
				| (green + Math.round((255 - green) * amount)) << 8
				| (blue + Math.round((255 - blue) * amount));
	}

	/** Width of a {@link #chip}: text width plus padding. */
	static int chipWidth(final Font font, final Component text) {
		// This is 3px of padding on each side, which matches the text drawn at x + 3.
		return font.width(text) + 6;
	}

	static void chip(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final Component text, final int color) {
		roundedBox(graphics, x, y, chipWidth(font, text), CHIP_HEIGHT, color, 0x30);
		graphics.text(font, text, x + 3, y + 2, opaque(color), false);
	}

	/** Width of a {@link #sparkleChip}: text width plus room for two sparkles and padding. */
	static int sparkleChipWidth(final Font font, final Component text) {
		// Each side gets 8px: a 2px inset, a 3px sparkle and a 3px gap. The text starts at x + 8,
		// and the right sparkle sits at width - 5.
		return font.width(text) + 16;
	}

	/** Like {@link #chip} but with tiny sparkles flanking the label. */
	static void sparkleChip(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final Component text, final int color) {
		final int width = sparkleChipWidth(font, text);
		roundedBox(graphics, x, y, width, CHIP_HEIGHT, color, 0x30);
		final int bright = lighten(color, 0.55F);
		// SPARKLE uses only L and B, so its center takes the chip color and its arms take the
		// lightened color.
		pixels(graphics, x + 2, y + 4, SPARKLE,
				bright, bright, color, color, color);
		pixels(graphics, x + width - 5, y + 4, SPARKLE,
				bright, bright, color, color, color);
		graphics.text(font, text, x + 8, y + 2, opaque(color), false);
	}

	/** Translucent fill plus a 1px opaque border with the corner pixels left out. */
	static void roundedBox(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height, final int color, final int fillAlpha) {
		// The fill is inset by 1px so the translucent interior never stacks on the border. The box
		// needs a width and height of at least 2.
		graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, argb(color, fillAlpha));
		final int opaque = opaque(color);
		graphics.fill(x + 1, y, x + width - 1, y + 1, opaque);
		graphics.fill(x + 1, y + height - 1, x + width - 1, y + height, opaque);
		graphics.fill(x, y + 1, x + 1, y + height - 1, opaque);
		graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, opaque);
	}

	/** Dotted leader line: single-pixel dots every 3px within the span. */
	static void dottedLeader(final GuiGraphicsExtractor graphics, final int x1, final int x2, final int y) {
		// Dots land on absolute x positions that are multiples of 3, so leaders on different rows
		// line up in columns. floorMod keeps this correct for negative x1. For example, x1 = 10
		// starts at 12. x2 is exclusive.
		int x = x1 + Math.floorMod(-x1, 3);
		while (x < x2) {
			graphics.fill(x, y, x + 1, y + 1, DOTS);
			x += 3;
		}
	}

	/** A horizontal rule broken by a diamond ornament in the middle. */
	static void separator(final GuiGraphicsExtractor graphics, final int x, final int y, final int width) {
		final int mid = x + width / 2;
		final int lineY = y + 3;
		// The left rule ends before mid-4 and the right one starts at mid+5. This leaves a 2px gap
		// on each side of the diamond, which spans mid-2..mid+2.
		graphics.fill(x + 2, lineY, mid - 4, lineY + 1, LINE);
		graphics.fill(mid + 5, lineY, x + width - 2, lineY + 1, LINE);
		diamond(graphics, mid, lineY, ORNAMENT);
	}

	/**
	 * Centered colored label flanked on each side that fits by a 1px rule ending in a
	 * diamond next to the label.
	 */
	static void titledSeparator(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width, final Component label, final int color) {
		final int labelWidth = font.width(label);
		final int labelX = x + (width - labelWidth) / 2;
		final int lineY = y + 4;
		// each side's rule and diamond are drawn only if there is room for them
		if (labelX - 8 > x + 2) {
			graphics.fill(x + 2, lineY, labelX - 7, lineY + 1, LINE);
			diamond(graphics, labelX - 4, lineY, ORNAMENT);
		}
		if (labelX + labelWidth + 8 < x + width - 2) {
			graphics.fill(labelX + labelWidth + 7, lineY, x + width - 2, lineY + 1, LINE);
			diamond(graphics, labelX + labelWidth + 3, lineY, ORNAMENT);
		}
		graphics.text(font, label, labelX, y + 1, opaque(color), true);
	}

	/** Natural {@link #titledSeparator} width (label plus two tick-and-rule segments). */
	static int titledSeparatorWidth(final Font font, final Component label) {
		// Each side gets 15px, which is enough for both side tests in titledSeparator to pass when
		// the row is drawn at this width.
		return font.width(label) + 30;
	}

	/** 5x3 diamond pixel sprite centered on (cx, cy). */
	private static void diamond(final GuiGraphicsExtractor graphics, final int cx, final int cy, final int color) {
		// The middle row lights only cx-2, cx and cx+2, and the rows above and below light
		// cx-1..cx+1.
		graphics.fill(cx - 2, cy, cx - 1, cy + 1, color);
		graphics.fill(cx + 2, cy, cx + 3, cy + 1, color);
		graphics.fill(cx - 1, cy - 1, cx + 2, cy, color);
		graphics.fill(cx - 1, cy + 1, cx + 2, cy + 2, color);
		graphics.fill(cx, cy, cx + 1, cy + 1, color);
	}

	/**
	 * Progress bar: dark track with a 1px border, the colored fill in three shades (top
	 * highlight, body, bottom shadow), and the centered text on top.
	 */
	static void bar(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width, final double fraction, final int color, final Component text) {
		graphics.fill(x + 1, y + 1, x + width - 1, y + BAR_HEIGHT - 1, 0xFF0C0C14);
		final int track = 0xFF34344A;
		// Border pixels at the corners are left out, the same way roundedBox does it.
		graphics.fill(x + 1, y, x + width - 1, y + 1, track);
		graphics.fill(x + 1, y + BAR_HEIGHT - 1, x + width - 1, y + BAR_HEIGHT, track);
		graphics.fill(x, y + 1, x + 1, y + BAR_HEIGHT - 1, track);
		graphics.fill(x + width - 1, y + 1, x + width, y + BAR_HEIGHT - 1, track);
		// Out-of-range fractions are clamped. A NaN fraction stays NaN here, and Math.round(NaN)
		// returns 0, so it gives an empty bar.
		final double clamped = Math.max(0.0, Math.min(1.0, fraction));
		// For example, a width of 102 with a fraction of 0.5 fills 50px of the 100px interior.
		final int fillEnd = x + 1 + (int) Math.round((width - 2) * clamped);
		if (fillEnd > x + 1) {
			graphics.fill(x + 1, y + 1, fillEnd, y + BAR_HEIGHT - 1, opaque(scale(color, 0.78F)));
			// The highlight and shadow are drawn after the body so they overwrite its top and
			// bottom rows.
			graphics.fill(x + 1, y + 1, fillEnd, y + 2, opaque(lighten(color, 0.35F)));
			graphics.fill(x + 1, y + BAR_HEIGHT - 2, fillEnd, y + BAR_HEIGHT - 1, opaque(scale(color, 0.55F)));
		}
		graphics.text(font, text, x + (width - font.width(text)) / 2, y + 2, 0xFFFFFFFF, true);
	}

	/** Square frame behind an item icon, tinted with the accent color. */
	static void iconFrame(final GuiGraphicsExtractor graphics, final int x, final int y, final int size, final int color) {
		roundedBox(graphics, x, y, size, size, scale(color, 0.85F), 0x26);
	}

	/**
	 * One gemstone cell: a 1px accent border with stepped corners; empty slots show a dashed
	 * border and the slot symbol, filled slots a pixel gem (with a red cross when WRONG),
	 * locked slots a padlock on a dark fill.
	 */
	static void gemSlot(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int color, final int iconColor, final String emptyGlyph, final GemstoneSlots.State state) {
		final int size = 16;
		final boolean locked = state == GemstoneSlots.State.LOCKED;
		final boolean empty = state == GemstoneSlots.State.EMPTY;
		final int accent = opaque(color);
		// empty slots get no fill and a dashed border
		if (!empty) {
			// Two overlapping rects produce the stepped-corner shape. Where they overlap, the
			// translucent fill is applied twice.
			graphics.fill(x + 2, y + 1, x + size - 2, y + size - 1, argb(locked ? 0x000000 : color, locked ? 0x60 : 0x2A));
			graphics.fill(x + 1, y + 2, x + size - 1, y + size - 2, argb(locked ? 0x000000 : color, locked ? 0x60 : 0x2A));
		}
		// The edges cover offsets 2..size-3. Empty slots skip odd offsets, which gives the dashed
		// border.
		for (int i = 2; i < size - 2; i++) {
			if (empty && i % 2 == 1) {
				continue;
			}
			graphics.fill(x + i, y, x + i + 1, y + 1, accent);
			graphics.fill(x + i, y + size - 1, x + i + 1, y + size, accent);
			graphics.fill(x, y + i, x + 1, y + i + 1, accent);
			graphics.fill(x + size - 1, y + i, x + size, y + i + 1, accent);
		}
		// Single pixels step the corners diagonally between the edges.
		graphics.fill(x + 1, y + 1, x + 2, y + 2, accent);
		graphics.fill(x + size - 2, y + 1, x + size - 1, y + 2, accent);
		graphics.fill(x + 1, y + size - 2, x + 2, y + size - 1, accent);
		graphics.fill(x + size - 2, y + size - 2, x + size - 1, y + size - 1, accent);
		switch (state) {
			case RIGHT, WRONG -> {
				pixels(graphics, x + 3, y + 4, GEM,
						lighten(iconColor, 0.7F), lighten(iconColor, 0.3F), iconColor, scale(iconColor, 0.6F), iconColor);
				if (state == GemstoneSlots.State.WRONG) {
					pixels(graphics, x + size - 6, y - 1, CROSS,
							0xFF5555, 0xFF5555, 0xFF5555, 0x5A0000, 0x5A0000);
				}
			}
			case LOCKED -> pixels(graphics, x + 5, y + 4, LOCK,
					0x6E6E7A, 0x6E6E7A, 0x6E6E7A, 0x4A4A55, 0x8C8C99);
			case EMPTY -> graphics.text(font, emptyGlyph, x + (size - font.width(emptyGlyph)) / 2 + 1, y + 4, opaque(iconColor), true);
			// Any other state draws only the frame.
			default -> {
			}
		}
	}

	/** Quality tally under a cell: five dim pips, lit up to the current quality. */
	static void qualityPips(final GuiGraphicsExtractor graphics, final int x, final int y, final int quality, final int color) {
		// Five 2x2 pips on a 3px pitch span x+1..x+15, inside a 16px cell. A quality of 5 or more
		// lights all of them, and 0 or less lights none.
		for (int tier = 0; tier < 5; tier++) {
			final int pipX = x + 1 + tier * 3;
			graphics.fill(pipX, y + 1, pipX + 2, y + 3, tier < quality ? opaque(color) : argb(0x77778A, 0x70));
		}
	}

	/** Pixel-drawn 9x9 star ornament. */
	static void star(final GuiGraphicsExtractor graphics, final int x, final int y) {
		pixels(graphics, x, y, STAR,
				0xFFFFD0, 0xFFF06A, 0xFFD21F, 0xC79100, 0xFFD21F);
	}

	/**
	 * Draws a tiny art-drawn sprite: runs of equal chars in the rows template fill as one rect;
	 * H=highlight, L=light face, B=base, D=shadow, O=outline.
	 */
	static void pixels(final GuiGraphicsExtractor graphics, final int x, final int y, final String[] rows,
			final int h, final int l, final int b, final int d, final int o) {
		for (int row = 0; row < rows.length; row++) {
			final String line = rows[row];
			int col = 0;
			while (col < line.length()) {
				final char code = line.charAt(col);
				// Each run of equal letters becomes a single fill.
				int end = col + 1;
				while (end < line.length() && line.charAt(end) == code) {
					end++;
				}
				final int rgb = switch (code) {
					case 'H' -> h;
					case 'L' -> l;
					case 'B' -> b;
					case 'D' -> d;
					case 'O' -> o;
					// Unmapped letters such as '.' leave a gap. A color argument of -1 also draws
					// nothing, because it matches this marker.
					default -> -1;
				};
				if (rgb != -1) {
					graphics.fill(x + col, y + row, x + end, y + row + 1, opaque(rgb));
				}
				col = end;
			}
		}
	}
}
