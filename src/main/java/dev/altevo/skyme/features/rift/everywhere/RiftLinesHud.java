/*
 * Defines a HUD element that draws a list of text lines, using supplied lines in game and a fixed
 * preview list in the HUD editor. Its size is worked out from the widest line and the line count,
 * with extra padding and a side accent bar only when the custom UI style is on. The default
 * position is fixed at construction.
 */
package dev.altevo.skyme.features.rift.everywhere;

import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

class RiftLinesHud extends HudElement {
	private static final int PADDING = 4;
	private static final int LINE_HEIGHT = 10;
	private final BooleanSupplier enabled;
	private final BooleanSupplier visible;
	private final Supplier<List<String>> lines;
	private final List<String> preview;
	private final int defaultX;
	private final int defaultY;

	RiftLinesHud(String id, String nameKey, BooleanSupplier enabled, BooleanSupplier visible, Supplier<List<String>> lines, List<String> preview, int defaultX, int defaultY) {
		super(id, net.minecraft.network.chat.Component.translatable(nameKey));
		this.enabled = enabled;
		this.visible = visible;
		this.lines = lines;
		this.preview = preview;
		this.defaultX = defaultX;
		this.defaultY = defaultY;
	}

	@Override
	public boolean isEnabled() {
		return enabled.getAsBoolean();
	}

	@Override
	public boolean shouldRender() {
		// Hidden while the supplied list is empty, even if the visible flag is true, so
		// lines.get() is called on every check.
		return visible.getAsBoolean() && !lines.get().isEmpty();
	}

	/**
	 * The editor always shows the preview list, so an element can be placed even when it has
	 * nothing to show yet.
	 */
	private List<String> lines(boolean inEditor) {
		return inEditor ? preview : lines.get();
	}

	/**
	 * Padding applies only in the custom UI style; the plain style draws text flush at the origin.
	 */
	private int pad() {
		return SkyMeUi.custom() ? PADDING : 0;
	}

	@Override
	public int width(boolean inEditor) {
		Font font = Minecraft.getInstance().font;
		// Starting at 1 keeps the width positive when every line is empty or there are no lines.
		int max = 1;
		for (String line : lines(inEditor)) {
			max = Math.max(max, font.width(line));
		}
		// The extra 2 pixels in custom style make room for the accent bar drawn at the left edge.
		return max + pad() * 2 + (SkyMeUi.custom() ? 2 : 0);
	}

	@Override
	public int height(boolean inEditor) {
		// The last line drops its trailing gap: 3 lines give 3*10-1 = 29, or 37 with the custom
		// padding of 4 on each side; with no lines the plain style clamps to 1.
		return Math.max(1, lines(inEditor).size() * LINE_HEIGHT - 1 + pad() * 2);
	}

	@Override
	public void render(GuiGraphicsExtractor graphics, boolean inEditor, float alpha) {
		Font font = Minecraft.getInstance().font;
		boolean custom = SkyMeUi.custom();
		int pad = pad();
		if (custom) {
			SkyMeUi.hudPanel(graphics, 0, 0, width(inEditor), height(inEditor));
			// Accent bar 2 pixels wide at x 1 to 3, inset 1 pixel from the top and bottom of the
			// panel.
			graphics.fill(1, 1, 3, height(inEditor) - 1, -11153924);
		}
		int y = pad;
		for (String line : lines(inEditor)) {
			// Text is offset 2 pixels further right in custom style so it clears the accent bar.
			graphics.text(font, Component.literal(line), pad + (custom ? 2 : 0), y, 0xFFFFFFFF, true);
			y += LINE_HEIGHT;
		}
	}

	@Override
	public int defaultX(int guiWidth, int guiHeight, int scale) {
		return defaultX;
	}

	@Override
	public int defaultY(int guiWidth, int guiHeight, int scale) {
		return defaultY;
	}
}
