/*
 * Draws cape previews and supplies the themed button and slider used on the cape screens. A loaded
 * cape is fitted into a box and centred: a whole image keeps its own aspect ratio, while a strip
 * cape shows only its front face at 10:16. Both previews read the current animation frame on every
 * draw, so they animate. The button runs its action on press, and the slider turns mouse position
 * into a clamped integer. Both widgets shorten labels that are too wide and end them with an
 * ellipsis.
 */
package dev.altevo.skyme.features.capes;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Drawing helpers and controls for the cape screens, in SkyMe's style.
 *
 * <p>
 * Package-private: only this package uses them.
 */
final class CapeUi {
	static final int BUTTON_HEIGHT = 16;

	private CapeUi() {
	}

	/**
	 * Draws the cape fitted into the area: a whole-image cape is drawn whole,
	 * keeping its aspect, otherwise the cape's front face.
	 */
	static void face(GuiGraphicsExtractor g, CapeTextures.Loaded loaded, int x, int y, int areaWidth, int areaHeight) {
		Identifier texture = loaded.texture();
		if (loaded.wholeImage()) {
			// The smaller ratio makes the image fit both ways. For example, a 40x64 area and a
			// 100x50 image give scale 0.4, so the image is drawn 40x20 and starts 22 pixels down.
			float scale = Math.min((float) areaWidth / loaded.width(), (float) areaHeight / loaded.height());
			// Rounding a very small scale could give zero, so each side is kept at one pixel or
			// more.
			int width = Math.max(1, Math.round(loaded.width() * scale));
			int height = Math.max(1, Math.round(loaded.height() * scale));
			int drawX = x + (areaWidth - width) / 2;
			int drawY = y + (areaHeight - height) / 2;
			// The UV range 0 to 1 covers the whole texture, because a whole-image cape has no
			// strip layout to crop.
			g.blit(texture, drawX, drawY, drawX + width, drawY + height, 0f, 1f, 0f, 1f);
			return;
		}
		face(g, texture, x, y, areaWidth, areaHeight);
	}

	/** The {@code 10:16} aspect keeps the cape face from being squashed. */
	static void face(GuiGraphicsExtractor g, Identifier texture, int x, int y, int areaWidth, int areaHeight) {
		int width = areaWidth;
		// Height is width times 1.6. In a 30x40 area that gives 48, which is too tall, so height
		// drops to 40 and width becomes 25, centred 2 pixels in.
		int height = Math.round(width * 1.6f);
		if (height > areaHeight) {
			height = areaHeight;
			width = Math.round(height / 1.6f);
		}
		int drawX = x + (areaWidth - width) / 2;
		int drawY = y + (areaHeight - height) / 2;
		// The cape's front face: pixels 1-11 across and 1-17 down of the 64x32
		// cape texture.
		g.blit(texture, drawX, drawY, drawX + width, drawY + height, 0.015625f, 0.171875f, 0.03125f, 0.53125f);
	}

	/** A small colour square, outlined. */
	static void swatch(GuiGraphicsExtractor g, int x, int y, int size, int colour) {
		g.fill(x, y, x + size, y + size, SkyMeUi.OUTLINE);
		g.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xFFFFFFFF);
		// A two-tone checker so translucent colours still read.
		g.fill(x + 1, y + 1, x + size / 2, y + size / 2, 0xFFBBBBBB);
		g.fill(x + size / 2, y + size / 2, x + size - 1, y + size - 1, 0xFFBBBBBB);
		// The colour goes on last and covers the checker inside the one-pixel outline. How much of
		// the checker shows through depends only on the colour's alpha.
		g.fill(x + 1, y + 1, x + size - 1, y + size - 1, colour);
	}

	/** A themed button, matching the rest of SkyMe's windows. */
	static final class Btn extends AbstractButton {
		private final Runnable action;
		private int textColour;
		boolean selected;

		Btn(Component message, Runnable action) {
			// The width is the label width plus 12 pixels of padding.
			this(Minecraft.getInstance().font.width(message) + 12, message, action);
		}

		Btn(int width, Component message, Runnable action) {
			super(0, 0, width, BUTTON_HEIGHT, message);
			this.action = action;
		}

		Btn at(int newX, int newY) {
			setPosition(newX, newY);
			return this;
		}

		/**
		 * A colour of 0 means "unset". The draw code then uses the theme text colour, so fully
		 * transparent black cannot be picked.
		 */
		Btn color(int newColour) {
			this.textColour = newColour;
			return this;
		}

		@Override
		public void onPress(InputWithModifiers input) {
			action.run();
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
			if (selected) {
				SkyMeUi.roundedFill(g, getX(), getY(), width, height, SkyMeUi.ACCENT);
				// The inner accent wash is stronger when hovered or focused (alpha 112) than when
				// idle (72).
				g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1,
						SkyMeUi.withAlpha(SkyMeUi.ACCENT, isHoveredOrFocused() ? 112 : 72));
			} else {
				SkyMeUi.control(g, getX(), getY(), width, height, isHoveredOrFocused(), active);
			}
			Font font = Minecraft.getInstance().font;
			Component label = getMessage();
			int labelSpace = width - 6;
			if (font.width(label) > labelSpace) {
				// The text is cut 4 pixels shorter than the space to leave room for the ellipsis.
				label = Component.literal(font.plainSubstrByWidth(label.getString(), labelSpace - 4) + "…");
			}
			int colour = active ? (textColour != 0 ? textColour : SkyMeUi.TEXT) : SkyMeUi.TEXT_MUTED;
			// Centring assumes 8-pixel-tall text, so at height 16 the text sits 4 pixels down.
			g.text(font, label, getX() + (width - font.width(label)) / 2, getY() + (height - 8) / 2, colour, false);
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}

	/** A themed slider. */
	static final class Slider extends AbstractWidget {
		private final int min;
		private final int max;
		private final IntFunction<Component> label;
		private final IntConsumer onChange;
		private final Runnable onRelease;
		private int value;

		Slider(int width, int min, int max, int value, IntFunction<Component> label, IntConsumer onChange, Runnable onRelease) {
			super(0, 0, width, BUTTON_HEIGHT, Component.empty());
			this.min = min;
			this.max = max;
			// The starting value is clamped, so a value outside min..max never reaches the knob
			// position.
			this.value = Mth.clamp(value, min, max);
			this.label = label;
			this.onChange = onChange;
			this.onRelease = onRelease;
		}

		Slider at(int newX, int newY) {
			setPosition(newX, newY);
			return this;
		}

		int value() {
			return value;
		}

		/** Moves the knob without firing {@code onChange}, for external resets. */
		void set(int newValue) {
			value = Mth.clamp(newValue, min, max);
		}

		private void setFromMouse(double mouseX) {
			// The track is inset 3 pixels on each side. With width 106, range 0 to 100, and the
			// mouse at getX()+53, the fraction is (53-3)/100 = 0.5, giving 50. The max(1, ...)
			// avoids dividing by zero or a negative width.
			double fraction = Mth.clamp((mouseX - getX() - 3.0) / Math.max(1, width - 6), 0.0, 1.0);
			int newValue = (int) Math.round(min + fraction * (max - min));
			// onChange fires only when the rounded value changes, so dragging within one step does
			// not repeat it.
			if (newValue != value) {
				value = newValue;
				onChange.accept(value);
			}
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean doubleClick) {
			setFromMouse(event.x());
		}

		@Override
		protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
			setFromMouse(event.x());
		}

		@Override
		public void onRelease(MouseButtonEvent event) {
			// This runs on every release, even if the value never changed.
			onRelease.run();
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
			SkyMeUi.control(g, getX(), getY(), width, height, isHoveredOrFocused(), active);
			// When min equals max there is no range, so the fraction is 0 rather than a division
			// by zero.
			float fraction = max == min ? 0f : (float) (value - min) / (max - min);
			int knobX = getX() + 2 + Math.round(fraction * (width - 4));
			g.fill(getX() + 2, getY() + height - 4, knobX, getY() + height - 2, SkyMeUi.ACCENT);
			// The knob is 4 pixels wide around knobX and is clamped inside the border at both
			// ends.
			g.fill(Math.max(getX() + 2, knobX - 2), getY() + height - 6, Math.min(getX() + width - 2, knobX + 2),
					getY() + height - 1, SkyMeUi.ACCENT);
			Font font = Minecraft.getInstance().font;
			Component text = label.apply(value);
			if (font.width(text) > width - 6) {
				text = Component.literal(font.plainSubstrByWidth(text.getString(), width - 10) + "…");
			}
			g.text(font, text, getX() + (width - font.width(text)) / 2, getY() + (height - 8) / 2, SkyMeUi.TEXT, false);
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {
			defaultButtonNarrationText(output);
		}
	}
}
