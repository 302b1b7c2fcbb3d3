/*
 * Shows a player model in a framed box, which the user turns by dragging: vertical drag tilts the
 * model and horizontal drag spins it.
 */
package dev.altevo.skyme.features.customization.screen;

import dev.altevo.skyme.mixin.customization.CustomizationInventoryScreenInvoker;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PlayerWidget extends AbstractWidget {
	private static final float FLIP_ROTATION = (float) Math.PI;

	private final AbstractClientPlayer player;
	/**
	 * Pitch in degrees, kept within -50 to 50 by onDrag; yaw below has no bound.
	 */
	private float xRotation = -10;
	private float yRotation = 225;

	public PlayerWidget(int x, int y, int width, int height, AbstractClientPlayer player) {
		super(x, y, width, height, Component.literal(""));
		this.player = player;
		// Zeroes the head yaw and its previous-tick value on the player object passed in, which
		// changes that object itself.
		player.yHeadRotO = player.yHeadRot = 0;
	}

	@Override
	protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
		super.onDrag(event, deltaX, deltaY);

		// Each unit of drag turns the model 2.5 degrees: dragging down by 4 from -10 gives -20.
		xRotation = Mth.clamp(xRotation - (float) deltaY * 2.5F, -50, 50);
		yRotation += (float) deltaX * 2.5F;
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		CustomizeStyle.innerSpace(graphics, getX(), getY(), getWidth(), getHeight());
		float scale = 64;
		// Pivot at half the bounding box height plus 1/16, so the model turns around the middle of
		// its body.
		Vector3f pivot = new Vector3f(0, player.getBbHeight() / 2f + 0.0625f, 0);

		// Degrees are negated and turned into radians; the half turn about Z stands the model
		// upright in screen space, whose y axis points down.
		Quaternionf rotation = new Quaternionf().rotationXYZ(-xRotation * (float) (Math.PI) / 180, -yRotation * (float) (Math.PI) / 180, FLIP_ROTATION);
		graphics.entity(CustomizationInventoryScreenInvoker.skyme$invokeExtractRenderState(player), scale, pivot, rotation, null, getX(), getY(), getRight(), getBottom());
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		// do nothing
	}

	@Override
	public void playDownSound(SoundManager sounds) {
		// do nothing
	}
}
