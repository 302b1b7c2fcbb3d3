package dev.altevo.skyme.features.items.fancytooltips;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTextTooltip;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * The rendered side of {@link FancyTooltipModel}: width and height come from the model's
 * measurement and drawing is delegated to it; draw errors are reported to
 * {@link FancyTooltips#drawFailed}.
 */
public final class FancyTooltipComponent extends ClientTextTooltip {

	private final FancyTooltipModel model;
	private final ItemStack stack;

	FancyTooltipComponent(final FormattedCharSequence text, final FancyTooltipModel model, final ItemStack stack) {
		super(text);
		this.model = model;
		this.stack = stack;
	}

	@Override
	public int getWidth(final Font font) {
		return this.model.width(font);
	}

	@Override
	public int getHeight(final Font font) {
		// This adds 2px below the model's own height.
		return this.model.height() + 2;
	}

	@Override
	public void extractText(final GuiGraphicsExtractor graphics, final Font font, final int x, final int y) {
		// Only RuntimeException is caught, so one bad model cannot break tooltip rendering. An
		// Error still propagates.
		try {
			this.model.draw(graphics, font, x, y, this.stack);
		} catch (final RuntimeException error) {
			FancyTooltips.drawFailed(this.model, error);
		}
	}

	/**
	 * The model is returned typed as Object, so callers must cast it.
	 */
	public Object model() {
		return this.model;
	}
}
