/*
 * An undo or redo button, 22 by 20 pixels. It draws the matching icon over a translucent backdrop
 * and only runs the callback it was given when pressed. Its label serves as both tooltip and
 * narration text.
 */
package dev.altevo.skyme.features.waypointer.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

final class HistoryButton extends AbstractButton {
	private final boolean redo;
	private final Runnable action;
	HistoryButton(final int x, final int y, final boolean redo, final Runnable action) {
		super(x, y, 22, 20, Component.translatableWithFallback(
			redo ? "waypointer.edit.redo" : "waypointer.edit.undo",
			redo ? "Redo (Ctrl+Y)" : "Undo (Ctrl+Z)"
		));
		this.redo = redo;
		this.action = action;
		// The tooltip reuses the translated label, so it shows the keyboard shortcut whenever the
		// fallback text is used.
		this.setTooltip(Tooltip.create(this.getMessage()));
	}
	void extractOverPanel(
		final GuiGraphicsExtractor graphics,
		final int mouseX,
		final int mouseY,
		final float partialTick
	) {
		// Lets the owner draw the button on demand through the inherited render path.
		super.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
	}
	@Override
	public void onPress(final InputWithModifiers input) {
		// The button keeps no history state; all undo or redo work lives in the supplied callback.
		this.action.run();
	}
	@Override
	protected void extractContents(
		final GuiGraphicsExtractor graphics,
		final int mouseX,
		final int mouseY,
		final float partialTick
	) {
		// Hover counts only while active, so a disabled button keeps the dark backdrop and grey
		// icon.
		final var hovered = this.active && this.isHoveredOrFocused();
		final var color = !this.active ? 0xFF80868E : hovered ? 0xFF4FB3C4 : 0xFFE6E9EC;
		graphics.fill(
			this.getX(),
			this.getY(),
			this.getX() + this.width,
			this.getY() + this.height,
			hovered ? 0x18FFFFFF : 0x60000000
		);
		Icons.drawCentered(
			graphics,
			this.redo ? Icons.Icon.REDO : Icons.Icon.UNDO,
			this.getX(),
			this.getY(),
			this.width,
			this.height,
			color
		);
	}
	@Override
	protected void updateWidgetNarration(final NarrationElementOutput output) {
		this.defaultButtonNarrationText(output);
	}
}
