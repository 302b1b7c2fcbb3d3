/*
 * Defines the closed set of row kinds that make up the fancy tooltip. Each row reports the
 * smallest width its content needs for a given font and a height that does not depend on the font,
 * then draws itself into a box whose top-left is x,y and whose width the caller allots, which may
 * exceed minWidth. Centered and right-aligned rows spread into that extra width. Pixel work is
 * delegated to FancyDraw primitives such as chip, bar, separator, gemSlot and dottedLeader. Stat
 * reads the pixel-icon setting each time it measures or draws instead of caching it.
 */
package dev.altevo.skyme.features.items.fancytooltips;

import dev.altevo.skyme.features.items.enchants.Chroma;
import dev.altevo.skyme.features.items.enchants.GemstoneSlots;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** One fixed-height row of the fancy tooltip. */
sealed interface FancyRow permits
		FancyRow.Text, FancyRow.Rainbow, FancyRow.Centered, FancyRow.Spacer, FancyRow.Stat, FancyRow.Separator,
		FancyRow.Titled, FancyRow.Gems, FancyRow.Part, FancyRow.Bar, FancyRow.Ability, FancyRow.Chips {

	/**
	 * Base row height: Separator uses one less, Ability two more, and Part stacks one per text
	 * line.
	 */
	int LINE_HEIGHT = 10;

	/**
	 * Draw may receive a wider box, so layout inside draw must work for any width at or above this
	 * value.
	 */
	int minWidth(Font font);

	int height();

	void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, int width);

	/** Plain styled text as-is. */
	record Text(Component text) implements FancyRow {
		@Override
		public int minWidth(final Font font) {
			return font.width(this.text);
		}

		@Override
		public int height() {
			return LINE_HEIGHT;
		}

		@Override
		public void draw(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width) {
			graphics.text(font, this.text, x, y, 0xFFFFFFFF, true);
		}
	}

	/** Chroma title line: redrawn with a fresh color-cycle frame each paint. */
	record Rainbow(Component text) implements FancyRow {
		@Override
		public int minWidth(final Font font) {
			return font.width(this.text);
		}

		@Override
		public int height() {
			return LINE_HEIGHT;
		}

		@Override
		public void draw(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width) {
			graphics.text(font, Chroma.refresh(this.text), x, y, 0xFFFFFFFF, true);
		}
	}

	/** Centered line. */
	record Centered(Component text) implements FancyRow {
		@Override
		public int minWidth(final Font font) {
			return font.width(this.text);
		}

		@Override
		public int height() {
			return LINE_HEIGHT;
		}

		@Override
		public void draw(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width) {
			graphics.text(font, this.text, x + (width - font.width(this.text)) / 2, y, 0xFFFFFFFF, true);
		}
	}

	/**
	 * The height component itself implements height(); the row draws nothing and asks for no
	 * width.
	 */
	record Spacer(int height) implements FancyRow {
		@Override
		public int minWidth(final Font font) {
			return 0;
		}

		@Override
		public void draw(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width) {
		}
	}

	/**
	 * Stat row: icon and gray label on the left, value right-aligned, joined by a dotted
	 * leader. The icon column width is taken from the whole glyph block so labels line up.
	 */
	record Stat(StatGlyphs.@Nullable Glyph glyph, Component name, Component value,
			List<StatGlyphs.@Nullable Glyph> block) implements FancyRow {
		private static final int MIN_GAP = 12;

		/** Drawn size of a pixel stat icon. */
		private static final int PIXEL_ICON = 8;

		/** Space after a pixel stat icon. */
		private static final int PIXEL_GAP = 3;

		/** Icon column width shared by the stat block. */
		private int iconWidth(final Font font) {
			// The setting is read on every call, so measuring and drawing each see its current
			// value.
			final boolean pixel = FancyTooltips.pixelStatIcons();
			int widest = 0;
			for (final StatGlyphs.Glyph part : this.block) {
				if (part == null) {
					continue;
				}
				// a pixel icon fixes the column width
				if (pixel && part.icon() != null) {
					// The first non-null glyph carrying an icon, when pixel icons are on, fixes
					// the column at 11px and ends the scan, ignoring any wider text glyphs in the
					// block.
					return PIXEL_ICON + PIXEL_GAP;
				}
				// The scale is capped at 1.25 for measuring, so an oversized glyph cannot widen
				// the column much: a 6px symbol at scale 1.5 counts as round(7.5) = 8.
				widest = Math.max(widest, Math.round(font.width(part.symbol()) * Math.min(part.scale(), 1.25F)));
			}
			// Two pixels of space follow the widest glyph; a block holding only nulls gives 0, so
			// names start right at x.
			return widest == 0 ? 0 : widest + 2;
		}

		@Override
		public int minWidth(final Font font) {
			// MIN_GAP keeps room between name and value for the dotted leader.
			return iconWidth(font) + font.width(this.name) + MIN_GAP + font.width(this.value);
		}

		@Override
		public int height() {
			return LINE_HEIGHT;
		}

		@Override
		public void draw(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width) {
			final int iconWidth = iconWidth(font);
			final int nameX = x + iconWidth;
			// With pixel icons off, a glyph that has an icon falls through to the text branches
			// and draws its symbol instead.
			if (this.glyph != null && this.glyph.icon() != null && FancyTooltips.pixelStatIcons()) {
				// a 16px icon drawn at half size
				graphics.pose().pushMatrix();
				graphics.pose().translate(x, y);
				// The 16px texture drawn at half scale takes up PIXEL_ICON, 8px.
				graphics.pose().scale(0.5F, 0.5F);
				graphics.blit(RenderPipelines.GUI_TEXTURED, this.glyph.icon(), 0, 0,
						0.0F, 0.0F, 16, 16, 16, 16, 0xFFFFFFFF);
				graphics.pose().popMatrix();
			} else if (this.glyph != null && this.glyph.scale() != 1.0F) {
				// scaled glyph, centered in the icon column and on the line
				final float scale = this.glyph.scale();
				final float scaledWidth = font.width(this.glyph.symbol()) * scale;
				graphics.pose().pushMatrix();
				// The fractional offset centers the scaled symbol in the column: width 6 at scale
				// 1.25 in a 10px column gives (10 - 1 - 7.5) / 2 = 0.75. Vertically it centers the
				// scaled line height on row pixel 4, the integer (LINE_HEIGHT - 1) / 2.
				graphics.pose().translate(x + (iconWidth - 1 - scaledWidth) / 2f,
						y + (LINE_HEIGHT - 1) / 2 - font.lineHeight * scale / 2f + 0.5f);
				graphics.pose().scale(scale, scale);
				graphics.text(font, this.glyph.symbol(), 0, 0, FancyDraw.opaque(this.glyph.color()), true);
				graphics.pose().popMatrix();
			} else if (this.glyph != null) {
				// glyph centered in the icon column, in its own color
				final int glyphWidth = font.width(this.glyph.symbol());
				graphics.text(font, this.glyph.symbol(), x + (iconWidth - 1 - glyphWidth) / 2, y,
						FancyDraw.opaque(this.glyph.color()), true);
			}
			graphics.text(font, this.name, nameX, y, 0xFFAAAAAA, true);
			// The value is flush with the right edge of the allotted width, so wider boxes stretch
			// the leader rather than move the name.
			final int valueX = x + width - font.width(this.value);
			graphics.text(font, this.value, valueX, y, 0xFFFFFFFF, true);
			// The leader keeps 3px clear of both texts; when name and value come within 6px of
			// each other the span is empty and no dots are drawn.
			FancyDraw.dottedLeader(graphics, nameX + font.width(this.name) + 3, valueX - 3, y + 6);
		}
	}

	/** Divider with a diamond ornament in the rule. */
	record Separator() implements FancyRow {
		@Override
		public int minWidth(final Font font) {
			return 20;
		}

		@Override
		public int height() {
			// Nine pixels tall; drawing one pixel lower puts the rule at y + 4.
			return LINE_HEIGHT - 1;
		}

		@Override
		public void draw(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width) {
			FancyDraw.separator(graphics, x, y + 1, width);
		}
	}

	/** Section subheader: colored centered title with its rules. */
	record Titled(Component title, int rgb) implements FancyRow {
		@Override
		public int minWidth(final Font font) {
			return FancyDraw.titledSeparatorWidth(font, this.title);
		}

		@Override
		public int height() {
			// The title is drawn two pixels down, which puts its text at y + 3 and its rule at y +
			// 6.
			return 13;
		}

		@Override
		public void draw(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width) {
			FancyDraw.titledSeparator(graphics, font, x, y + 2, width, this.title, this.rgb);
		}
	}

	/** One gemstone cell's worth of output; quality>0 draws the pip tally under its cell. */
	record Gem(int frameRgb, int gemRgb, String symbol, GemstoneSlots.State state, int quality) {
		/**
		 * RIGHT and WRONG both count as filled; only these two states get the pixel gem in
		 * gemSlot.
		 */
		boolean filled() {
			return this.state == GemstoneSlots.State.RIGHT || this.state == GemstoneSlots.State.WRONG;
		}

		boolean locked() {
			return this.state == GemstoneSlots.State.LOCKED;
		}
	}

	/** Centered row of gemstone cells, with a pip tally for quality when present. */
	record Gems(List<Gem> gems) implements FancyRow {
		private static final int SIZE = 16;
		private static final int GAP = 4;

		@Override
		public int minWidth(final Font font) {
			// Cells plus gaps plus 4px of padding: three gems need 48 + 8 + 4 = 60. An empty list
			// gives 0.
			return this.gems.size() * SIZE + (this.gems.size() - 1) * GAP + 4;
		}

		@Override
		public int height() {
			// A 16px cell plus 3px of padding, plus room for pips if any gem has quality, so every
			// cell in the row shares one height.
			return SIZE + 3 + (this.gems.stream().anyMatch(gem -> gem.quality() > 0) ? FancyDraw.QUALITY_PIPS_HEIGHT : 0);
		}

		@Override
		public void draw(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width) {
			// Centering uses the span without the padding: width 100 with three gems starts at x +
			// (100 - 56) / 2 = x + 22.
			int gemX = x + (width - (this.gems.size() * SIZE + (this.gems.size() - 1) * GAP)) / 2;
			for (final Gem gem : this.gems) {
				FancyDraw.gemSlot(graphics, font, gemX, y + 1, gem.frameRgb(), gem.gemRgb(), gem.symbol(), gem.state());
				if (gem.quality() > 0) {
					// Pips sit one pixel under the cell, which starts at y + 1 and is SIZE tall.
					FancyDraw.qualityPips(graphics, gemX, y + 1 + SIZE + 1, gem.quality(), gem.frameRgb());
				}
				gemX += SIZE + GAP;
			}
		}
	}

	/** Item frame with a title and lines of text beside it; a "?" stands in for a missing icon. */
	record Part(@Nullable ItemStack icon, int frameRgb, Component title, List<Component> lines) implements FancyRow {
		private static final int FRAME = 18;
		private static final int TEXT_X = FRAME + 5;

		@Override
		public int minWidth(final Font font) {
			var text = font.width(this.title);
			for (final Component line : this.lines) {
				text = Math.max(text, font.width(line));
			}
			return TEXT_X + text;
		}

		@Override
		public int height() {
			// A title line plus one line per entry, less the trailing pixel of the last line: two
			// lines give 29.
			final int textLines = LINE_HEIGHT * (1 + this.lines.size()) - 1;
			// Whichever is taller of frame and text, plus 3: two lines give 32.
			return Math.max(FRAME, textLines) + 3;
		}

		@Override
		public void draw(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width) {
			final int textLines = LINE_HEIGHT * (1 + this.lines.size()) - 1;
			// The frame centers against the text block but only up to 28px, so long line lists
			// leave it near the top: two lines give y + 1 + 5. Text shorter than the frame gives
			// no offset.
			final int frameY = y + 1 + Math.max(0, (Math.min(textLines, 28) - FRAME) / 2);
			FancyDraw.iconFrame(graphics, x, frameY, FRAME, this.frameRgb);
			if (this.icon != null) {
				graphics.item(this.icon, x + 1, frameY + 1);
			} else {
				graphics.text(font, "?", x + (FRAME - font.width("?")) / 2 + 1, frameY + 5,
						FancyDraw.opaque(FancyDraw.scale(this.frameRgb, 0.9F)), true);
			}
			// Text is centered on the frame only when shorter than it: a lone title (9px) starts
			// at y + 1 + 4, otherwise at y + 1.
			final int textY = y + 1 + Math.max(0, (FRAME - textLines) / 2);
			graphics.text(font, this.title, x + TEXT_X, textY, 0xFFFFFFFF, true);
			for (int i = 0; i < this.lines.size(); i++) {
				graphics.text(font, this.lines.get(i), x + TEXT_X, textY + LINE_HEIGHT * (i + 1), 0xFFFFFFFF, true);
			}
		}
	}

	/** Progress bar row: centered label chip on top, the colored bar below. */
	record Bar(Component label, int labelRgb, double fraction, int fillRgb, Component text) implements FancyRow {
		@Override
		public int minWidth(final Font font) {
			// Never narrower than 120, and wide enough for the chip plus 8 or the bar text plus
			// 16.
			return Math.max(120, Math.max(FancyDraw.chipWidth(font, this.label) + 8, font.width(this.text) + 16));
		}

		@Override
		public int height() {
			return FancyDraw.CHIP_HEIGHT * 2 + 3; // chip 11 + 1 gap + bar 11 + 2 padding
		}

		@Override
		public void draw(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width) {
			FancyDraw.chip(graphics, font, x + (width - FancyDraw.chipWidth(font, this.label)) / 2, y, this.label, this.labelRgb);
			// The bar is inset 2px on each side and starts one pixel below the chip.
			FancyDraw.bar(graphics, font, x + 2, y + FancyDraw.CHIP_HEIGHT + 1, width - 4, this.fraction, this.fillRgb, this.text);
		}
	}

	record Ability(Component name, @Nullable Component key, int keyRgb) implements FancyRow {
		@Override
		public int minWidth(final Font font) {
			// A key adds its chip width and at least 8px of space after the name.
			return font.width(this.name) + (this.key == null ? 0 : 8 + FancyDraw.chipWidth(font, this.key));
		}

		@Override
		public int height() {
			return LINE_HEIGHT + 2;
		}

		@Override
		public void draw(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width) {
			// The name is lowered two pixels so it lines up with the 11px chip, which starts at y.
			graphics.text(font, this.name, x, y + 2, 0xFFFFFFFF, true);
			if (this.key != null) {
				FancyDraw.chip(graphics, font, x + width - FancyDraw.chipWidth(font, this.key), y, this.key, this.keyRgb);
			}
		}
	}

	/** Centered row of chips, each in its own color. */
	record Chips(List<Component> chips, List<Integer> colors) implements FancyRow {
		@Override
		public int minWidth(final Font font) {
			var width = 0;
			for (final Component pill : this.chips) {
				width += FancyDraw.chipWidth(font, pill) + 3;
			}
			// Each chip is followed by a 3px gap; the trailing one is dropped, and an empty list
			// yields 0.
			return Math.max(0, width - 3);
		}

		@Override
		public int height() {
			return 13;
		}

		@Override
		public void draw(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y, final int width) {
			// The whole chip span from minWidth is centered. colors must hold at least as many
			// entries as chips, since each chip reads the color at its own index.
			int pillX = x + (width - this.minWidth(font)) / 2;
			for (var i = 0; i < this.chips.size(); i++) {
				FancyDraw.chip(graphics, font, pillX, y + 1, this.chips.get(i), this.colors.get(i));
				pillX += FancyDraw.chipWidth(font, this.chips.get(i)) + 3;
			}
		}
	}

}
