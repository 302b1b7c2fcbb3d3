package dev.altevo.skyme.features.waypointer.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** A two-state filter chip: the whole chip tints its {@code color} when on, keeping the label
 * bright so it still reads against the dark pane. */
final class CatalogFilterChip extends AbstractButton {

	/** Chip height. */
	static final int HEIGHT = 14;

	private static final int PAD = 6;
	/** Square icon footprint; the drawn glyph centres on its midpoint. */
	private static final int ICON_W = 8;

	/**
	 * The state is fixed at construction. Pressing only runs onToggle, so the chip's look changes
	 * only when a new chip is built.
	 */
	private final boolean on;
	private final int color;
	private final Icons.Icon icon; // null = plain label only
	private final Runnable onToggle;

	CatalogFilterChip(int x, int y, Component label, boolean on, int color, Icons.Icon icon, Runnable onToggle) {
		// Width is computed statically because it must be known before super() runs.
		super(x, y, width(Minecraft.getInstance().font, label, icon), HEIGHT, label);
		this.on = on;
		this.color = color;
		this.icon = icon;
		this.onToggle = onToggle;
	}

	/** Pill width for {@code label} + {@code icon}, shared with the layout so a pill's slot is sized
	 * before the button exists — the icon adds {@code ICON_W} plus a small gap past the text. */
	static int width(Font font, Component label, Icons.Icon icon) {
		// For example, a 30 px label with an icon gives 12 + 30 + 8 + 4 = 54.
		return PAD * 2 + font.width(label) + (icon == null ? 0 : ICON_W + 4);
	}

	boolean on() {
		return on;
	}

	@Override
	public void onPress(InputWithModifiers input) {
		onToggle.run();
	}

	/** Fill + border + label colours for the chip's current state (fill/border by on/hover/off,
	 * label bright when on vs dim when off). */
	@Override
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
		int x = getX(), y = getY();
		int x2 = x + getWidth(), y2 = y + getHeight();
		int border = on ? color : isHoveredOrFocused() ? 0x60FFFFFF : 0x30FFFFFF;
		// The fill and the four edges below skip the corner pixels, which gives a slightly rounded
		// outline. When on, the fill is the chip colour at alpha 0x40. When off and idle, it is
		// fully transparent.
		graphics.fill(x + 1, y, x2 - 1, y2, on ? (color & 0xFFFFFF) | 0x40000000 : isHoveredOrFocused() ? 0x18FFFFFF : 0x00000000);
		graphics.fill(x + 1, y, x2 - 1, y + 1, border);
		graphics.fill(x + 1, y2 - 1, x2 - 1, y2, border);
		graphics.fill(x, y + 1, x + 1, y2 - 1, border);
		graphics.fill(x2 - 1, y + 1, x2, y2 - 1, border);
		Font font = Minecraft.getInstance().font;
		int labelX = x + PAD;
		int labelColor = on ? 0xFFE6E9EC : 0xFFB0B6BE;
		if (icon != null) {
			// The icon is drawn in the chip's colour when off and light when on; the label to its
			// right carries the state, the icon the identity.
			Icons.drawAt(graphics, icon, labelX + ICON_W / 2, y + HEIGHT / 2, on ? 0xFFE6E9EC : color);
			labelX += ICON_W + 4;
		}
		// y + 3 places the font's glyphs roughly centred in the 14 px height.
		graphics.text(font, getMessage(), labelX, y + 3, labelColor, false);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
		defaultButtonNarrationText(narrationElementOutput);
	}
}
