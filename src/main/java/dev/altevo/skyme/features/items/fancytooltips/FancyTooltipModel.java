/*
 * Holds one item tooltip as a header (name, favourite star, left and right chip groups, optional
 * item icon) plus body rows, and measures and draws it from the same layout constants. The
 * constructor copies the rows and fixes the height right away. The width is measured lazily on the
 * first call and kept for later calls. draw uses that width to place the optional rarity frame,
 * icon, name, star and chips, then stacks the rows under the header.
 */
package dev.altevo.skyme.features.items.fancytooltips;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * The parsed, ready to draw view of one item tooltip: a header with the name and
 * its chips, followed by the body rows. The size is measured from the same parts
 * that get drawn.
 */
final class FancyTooltipModel {
	private static final int ICON_FRAME = 20;
	private static final int ICON_GAP = 4;
	private static final int CHIP_GAP = 3;
	private static final int BODY_GAP = 4;
	private static final int STAR = 9;
	private final Header header;
	private final List<FancyRow> rows;
	private final boolean showIcon;
	private final boolean spinning;
	private final boolean rarityFrame;
	/**
	 * -1 marks "not measured yet"; the first font passed to width fixes the value for every later
	 * call.
	 */
	private int width = -1;
	private final int height;

	FancyTooltipModel(Header header, List<FancyRow> rows, boolean showIcon, boolean spinning, boolean rarityFrame) {
		this.header = header;
		this.rows = List.copyOf(rows);
		this.showIcon = showIcon;
		this.spinning = spinning;
		// An accent of -1 means there is no rarity colour, so the frame is turned off whatever the
		// setting.
		this.rarityFrame = rarityFrame && header.accentRgb() != -1;
		int body = 0;
		for (FancyRow row : this.rows) {
			body += row.height();
		}
		// Rows of height 10 and 12 under a 22 high header give 22 + 4 + 22 = 48. With no rows the
		// body gap is left out too.
		this.height = headerHeight() + (this.rows.isEmpty() ? 0 : BODY_GAP + body);
	}

	List<FancyRow> rows() {
		return rows;
	}

	Header header() {
		return header;
	}

	/** The name line, the chips drawn under it on the left and right, the favourite star and the accent colour. */
	record Header(Component name, List<Chip> left, List<Chip> right, boolean favourite, int accentRgb) {
	}

	/**
	 * A lore tag rendered as a pill instead of coloured text.
	 *
	 * @param sparkles draw the sparkle variant of the pill
	 */
	record Chip(Component text, int rgb, boolean sparkles) {
		int width(Font font) {
			return sparkles ? FancyDraw.sparkleChipWidth(font, text) : FancyDraw.chipWidth(font, text);
		}

		void draw(GuiGraphicsExtractor graphics, Font font, int x, int y) {
			if (sparkles) {
				FancyDraw.sparkleChip(graphics, font, x, y, text, rgb);
			} else {
				FancyDraw.chip(graphics, font, x, y, text, rgb);
			}
		}
	}

	private boolean hasChips() {
		return !header.left().isEmpty() || !header.right().isEmpty();
	}

	private int headerHeight() {
		if (showIcon) {
			return 22;
		}
		// The 22 high header leaves room for the icon frame or for a chip line under the name; a
		// bare name line needs only 10.
		return hasChips() ? 22 : 10;
	}

	private int textX() {
		return showIcon ? ICON_FRAME + ICON_GAP : 0;
	}

	private static int chipsWidth(Font font, List<Chip> chips) {
		int width = 0;
		for (Chip chip : chips) {
			width += chip.width(font) + CHIP_GAP;
		}
		// A gap is added after every chip and the last one is taken off again, so chips 20 and 30
		// wide give 20 + 3 + 30 = 53.
		return chips.isEmpty() ? 0 : width - CHIP_GAP;
	}

	int width(Font font) {
		if (width >= 0) {
			return width;
		}
		// The star is drawn at the right edge, so its width plus 6 of spacing is reserved next to
		// the name.
		int widest = font.width(header.name()) + (header.favourite() ? STAR + 6 : 0);
		int chips = chipsWidth(font, header.left()) + chipsWidth(font, header.right());
		if (!header.left().isEmpty() && !header.right().isEmpty()) {
			// Keeps at least 8 pixels between the left group and the right-aligned group.
			chips += 8;
		}
		widest = textX() + Math.max(widest, chips);
		for (FancyRow row : rows) {
			widest = Math.max(widest, row.minWidth(font));
		}
		return (width = widest);
	}

	int height() {
		return height;
	}

	void draw(GuiGraphicsExtractor graphics, Font font, int x, int y, ItemStack stack) {
		int w = width(font);
		if (rarityFrame) {
			drawFrame(graphics, x, y, w, height, header.accentRgb());
		}
		boolean chips = hasChips();
		int nameX = x + textX();
		if (showIcon) {
			int border = header.accentRgb() == -1 ? 0x8080A0 : header.accentRgb();
			FancyDraw.iconFrame(graphics, x, y, ICON_FRAME, border);
			drawIcon(graphics, stack, x + 2, y + 2);
		}
		// The name sits near the top above a chip line, is centred on the 20 high icon frame when
		// there are no chips, and sits at the top otherwise.
		int nameY = chips ? y + 1 : showIcon ? y + 6 : y;
		graphics.text(font, header.name(), nameX, nameY, 0xFFFFFFFF, true);
		if (header.favourite()) {
			FancyDraw.star(graphics, x + w - STAR, y);
		}
		if (chips) {
			int chipY = y + 11;
			int left = nameX;
			for (Chip chip : header.left()) {
				chip.draw(graphics, font, left, chipY);
				left += chip.width(font) + CHIP_GAP;
			}
			// Starting at the right edge minus the group width makes the last right chip end flush
			// with the box.
			int right = x + w - chipsWidth(font, header.right());
			for (Chip chip : header.right()) {
				chip.draw(graphics, font, right, chipY);
				right += chip.width(font) + CHIP_GAP;
			}
		}
		// Rows start at the same offset that the constructor added into the height.
		int rowY = y + headerHeight() + BODY_GAP;
		for (FancyRow row : rows) {
			row.draw(graphics, font, x, rowY, w);
			rowY += row.height();
		}
	}

	private void drawIcon(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y) {
		if (!spinning) {
			graphics.item(stack, x, y);
			return;
		}
		// One turn takes 4 seconds. The squash follows |cos| and never drops below 0.08: at 1000
		// ms the phase is 0.25, cos is 0, and the item stays 0.08 wide instead of vanishing.
		double phase = (System.currentTimeMillis() % 4000) / 4000.0;
		float squash = (float) Math.max(0.08, Math.abs(Math.cos(phase * Math.PI * 2.0)));
		Matrix3x2fStack pose = graphics.pose();
		pose.pushMatrix();
		// Moving to the centre of the 16 pixel item before scaling makes it narrow around its
		// middle rather than its left edge.
		pose.translate(x + 8, y + 8);
		pose.scale(squash, 1.0f);
		pose.translate(-8.0f, -8.0f);
		graphics.item(stack, 0, 0);
		pose.popMatrix();
	}

	private static void drawFrame(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int rgb) {
		int glow = FancyDraw.argb(rgb, 224);
		int dark = FancyDraw.argb(FancyDraw.scale(rgb, 0.5f), 224);
		// Draws outside the box: a glow line above it, a darker line below it, and side bars
		// fading from glow to dark, all at alpha 224.
		graphics.fill(x - 2, y - 3, x + w + 2, y - 2, glow);
		graphics.fill(x - 2, y + h + 2, x + w + 2, y + h + 3, dark);
		graphics.fillGradient(x - 3, y - 2, x - 2, y + h + 2, glow, dark);
		graphics.fillGradient(x + w + 2, y - 2, x + w + 3, y + h + 2, glow, dark);
	}
}
