/*
 * Builds and draws the update notice. The constructor wraps the title and optional message to 200
 * pixels with the client font and sizes the toast from the widest wrapped line. `height()` and the
 * draw method both step 10 pixels per line. `update` switches the stored visibility to hide once
 * the toast has been fully visible long enough, and `getWantedVisibility` reports that choice.
 */
package dev.altevo.skyme.update;

import dev.altevo.skyme.ui.SkyMeUi;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/** The update notice: a title and optional message lines, drawn on SkyMe's panel with an accent bar. */
final class UpdateToast implements Toast {
	/** Eight seconds, scaled by the notification display time setting. */
	private static final long DISPLAY_MS = 8000;
	private static final int TEXT_WIDTH = 200;

	private final List<FormattedCharSequence> titleLines;
	private final List<FormattedCharSequence> messageLines;
	private final int width;

	private Visibility visibility = Visibility.SHOW;

	UpdateToast(Component title, @Nullable Component message) {
		Font font = Minecraft.getInstance().font;
		this.titleLines = font.split(title, TEXT_WIDTH);
		this.messageLines = message == null ? List.of() : font.split(message, TEXT_WIDTH);
		int w = 0;
		for (FormattedCharSequence line : titleLines) {
			w = Math.max(w, font.width(line));
		}
		for (FormattedCharSequence line : messageLines) {
			w = Math.max(w, font.width(line));
		}
		// The widest line plus 10 pixels of margin on each side, but never under 160. A 120-pixel
		// line gives 160; a 190-pixel line gives 210.
		this.width = Math.max(160, w + 20);
	}

	@Override
	public Visibility getWantedVisibility() {
		return this.visibility;
	}

	@Override
	public void update(ToastManager manager, long fullyVisibleForMillis) {
		// The limit scales with the manager's multiplier: at 1.5 the toast hides after 12000 ms
		// fully visible.
		this.visibility = fullyVisibleForMillis < DISPLAY_MS * manager.getNotificationDisplayTimeMultiplier()
				? Visibility.SHOW : Visibility.HIDE;
	}

	@Override
	public int width() {
		return this.width;
	}

	@Override
	public int height() {
		// Example: two title lines and one message line give 12 + 20 + 3 + 10 + 4 = 49.
		return 12 + this.titleLines.size() * 10
				+ (this.messageLines.isEmpty() ? 0 : 3 + this.messageLines.size() * 10) + 4;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, Font font, long fullyVisibleForMillis) {
		SkyMeUi.panel(graphics, 0, 0, width(), height());
		graphics.fill(4, 4, 6, height() - 4, SkyMeUi.ACCENT_WARM);
		int y = 7;
		for (FormattedCharSequence line : this.titleLines) {
			graphics.text(font, line, 10, y, SkyMeUi.ACCENT, false);
			y += 10;
		}
		if (!this.messageLines.isEmpty()) {
			// The separator sits one pixel below the last title line, and message text starts 4
			// pixels lower.
			SkyMeUi.accentLine(graphics, 10, y + 1, width() - 20);
			y += 4;
			for (FormattedCharSequence line : this.messageLines) {
				graphics.text(font, line, 10, y, SkyMeUi.TEXT, false);
				y += 10;
			}
		}
	}
}
