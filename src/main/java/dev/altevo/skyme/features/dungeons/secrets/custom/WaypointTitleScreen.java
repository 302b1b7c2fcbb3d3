/*
 * Asks for a single line of text and hands it to a caller-supplied callback. `init` lays out a
 * centered edit box capped at 64 characters, with a Done button below it. Both the button and the
 * Enter keys go through `done`, which passes the field's current value to the callback and then
 * closes the screen. Escape falls through to the base screen handling, so the callback is skipped.
 */
package dev.altevo.skyme.features.dungeons.secrets.custom;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Minimal prompt for a new custom waypoint's title.
 * Escape cancels, Enter accepts (the callback always sees the field's value).
 */
public class WaypointTitleScreen extends Screen {
	/**
	 * Receives the raw field text on accept, which may be empty.
	 */
	private final Consumer<String> callback;

	private EditBox box;

	public WaypointTitleScreen(Consumer<String> callback) {
		super(Component.translatable("skyme.dungeons.customWaypoints.titlePrompt"));

		this.callback = callback;
	}

	@Override
	protected void init() {
		// The field is at most 200 pixels wide but keeps a 16-pixel margin per side on narrow
		// screens, so a 180-wide screen gives 148.
		final int width = Math.min(200, this.width - 32);

		box = new EditBox(this.font, (this.width - width) / 2, this.height / 2 - 10, width, 20, this.getTitle());
		box.setMaxLength(64);
		this.addRenderableWidget(box);
		// Initial focus lets typing go straight into the field.
		this.setInitialFocus(box);

		this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> this.done())
				.bounds(this.width / 2 - 50, this.height / 2 + 16, 100, 20)
				.build());
	}

	private void done() {
		this.callback.accept(this.box.getValue());
		// The callback runs before the screen closes.
		this.onClose();
	}

	@Override
	public boolean keyPressed(KeyEvent keyEvent) {
		// Enter and keypad Enter accept the title.
		if (keyEvent.key() == GLFW.GLFW_KEY_ENTER || keyEvent.key() == GLFW.GLFW_KEY_KP_ENTER) {
			this.done();
			return true;
		}

		// All other keys, Escape included, get the default screen and widget handling.
		return super.keyPressed(keyEvent);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		// The prompt is drawn 16 pixels above the field's top edge.
		graphics.centeredText(this.font, this.getTitle(), this.width / 2, this.height / 2 - 26, 0xFFFFFFFF);
	}

}
