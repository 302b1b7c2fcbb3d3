/*
 * Lays out caller-supplied cards in a one- or two-column grid, packing each card into the shortest
 * column, below an optional hero block, and clips drawing to a viewport. Mouse wheel and arrow,
 * page, home and end keys move a scroll offset that stays within 0 to max. render must run before
 * the input methods, because it records the viewport, recomputes max and rebuilds the clickable
 * row rectangles that mouseClicked tests. Static helpers build styled tooltip components, and
 * format keys and elapsed times as text.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.events;

import dev.altevo.skyme.features.misc.profileviewer.modern.PvKit;
import dev.altevo.skyme.ui.SkyMeUi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Card-grid renderer shared by the event pages. A page hands it a list of {@link Card}s (and an
 * optional hero block drawn above them) and gets a packed, scrollable grid with a scrollbar,
 * mouse-wheel and key scrolling. Rows inside a card can be clickable and carry hover tooltips.
 */
final class EventsCards {

	static final int PAD = 5;
	private static final int HEADER = 14;
	private static final int GAP = 3;
	private static final int BAR_SPACE = 5;
	/**
	 * Pixels moved per wheel notch of 1.0 and per arrow key press.
	 */
	private static final int STEP = 16;
	/**
	 * Content width at or above which layout uses two columns. When a scrollbar takes BAR_SPACE,
	 * the column count is decided again from the narrower width.
	 */
	private static final int TWO_COLUMNS = 270;

	private static final int ROW_HOVER = 0x22_FFFFFF;

	/**
	 * The indent moves the row right and shrinks its width by the same amount. A row with onClick
	 * gets a hover highlight and a hit rectangle. A label colour equal to the muted grey is drawn
	 * without shadow.
	 */
	record Row(
		@Nullable Supplier<ItemStack> icon,
		String label,
		int labelColor,
		String value,
		int valueColor,
		@Nullable List<Component> tooltip,
		@Nullable Runnable onClick,
		int indent
	) {
	}

	/**
	 * Mutable builder: each adding method returns this, so rows can be chained.
	 */
	static final class Card {
		final String title;
		final @Nullable Supplier<ItemStack> icon;
		final List<Row> rows = new ArrayList<>();
		String note = "";
		int noteColor = 0xFFA3ACB9;
		/**
		 * Shown only while the HEADER-tall title strip is hovered.
		 */
		@Nullable List<Component> tooltip;

		Card(String title, @Nullable Supplier<ItemStack> icon) {
			this.title = title;
			this.icon = icon;
		}

		Card row(@Nullable Supplier<ItemStack> icon, String label, String value, int valueColor, @Nullable List<Component> tooltip) {
			rows.add(new Row(icon, label, 0xFFA3ACB9, value, valueColor, tooltip, null, 0));
			return this;
		}

		Card add(Row row) {
			rows.add(row);
			return this;
		}

		Card line(String text, int color) {
			rows.add(new Row(null, text, color, "", color, null, null, 0));
			return this;
		}

		Card note(String text, int color) {
			this.note = text;
			this.noteColor = color;
			return this;
		}

		int height() {
			// Header plus 11 px per row, reserving one row even when empty, plus padding; e.g. 3
			// rows give 14 + 33 + 3 = 50.
			return HEADER + Math.max(1, rows.size()) * 11 + PAD - 2;
		}
	}

	/** A block drawn above the cards. Returns the tooltip to show, or null. */
	interface Hero {
		@Nullable List<Component> draw(GuiGraphicsExtractor extractor, int x, int y, int width, int height, int mouseX, int mouseY, boolean allowed);
	}

	private record Hit(int x, int y, int width, int height, Runnable action) {
	}

	/**
	 * Clickable rectangles from the latest render, cleared each frame so clicks match what was
	 * last drawn.
	 */
	private final List<Hit> hits = new ArrayList<>();
	/**
	 * Scroll position in pixels, kept between 0 and max.
	 */
	private int offset;
	/**
	 * How far the content height exceeds the viewport; 0 means nothing to scroll.
	 */
	private int max;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;

	void render(
		GuiGraphicsExtractor extractor,
		int mouseX,
		int mouseY,
		int x,
		int y,
		int width,
		int height,
		int heroHeight,
		@Nullable Hero hero,
		List<Card> cards
	) {
		viewX = x;
		viewY = y;
		viewWidth = width;
		viewHeight = height;
		hits.clear();

		// Measure at full width first. Only if the content overflows, reserve BAR_SPACE for the
		// scrollbar and measure again, since a narrower width can drop to one column and change
		// the height.
		int probe = layout(cards, width, heroHeight, null, 0, 0);
		int cardWidth = width;
		if (probe > height) {
			cardWidth = width - BAR_SPACE;
			probe = layout(cards, cardWidth, heroHeight, null, 0, 0);
		}
		max = Math.max(0, probe - height);
		// Re-clamped each frame so a shrinking card list cannot leave the offset past the end.
		offset = Math.clamp(offset, 0, max);

		// Hover and tooltips on the hero and rows require the mouse inside the viewport, so
		// content scrolled outside the clip does not react.
		boolean allowed = PvKit.hovered(mouseX, mouseY, x, y, width, height);
		int top = y - offset;

		@Nullable List<Component> tooltip = null;
		extractor.enableScissor(x, y, x + width, y + height);

		if (hero != null && heroHeight > 0) {
			boolean heroHovered = allowed && PvKit.hovered(mouseX, mouseY, x, top, cardWidth, heroHeight);
			PvKit.card(extractor, x, top, cardWidth, heroHeight);
			List<Component> rowTooltip = hero.draw(extractor, x, top, cardWidth, heroHeight, mouseX, mouseY, allowed);
			if (heroHovered && rowTooltip != null) {
				tooltip = rowTooltip;
			}
		}

		// Triplets of x, y and width per card, filled by a second layout pass at the
		// scroll-shifted origin.
		int[] positions = new int[cards.size() * 3];
		layout(cards, cardWidth, heroHeight, positions, x, top);
		for (int i = 0; i < cards.size(); i++) {
			int cx = positions[i * 3];
			int cy = positions[i * 3 + 1];
			int cw = positions[i * 3 + 2];
			Card card = cards.get(i);
			// Cards entirely above or below the viewport are neither drawn nor given hit
			// rectangles.
			if (cy > y + height || cy + card.height() < y) {
				continue;
			}

			@Nullable List<Component> cardTooltip = drawCard(extractor, card, cx, cy, cw, mouseX, mouseY, allowed);
			if (cardTooltip != null) {
				tooltip = cardTooltip;
			}
		}
		// Scissor is disabled first so the scrollbar and tooltip are not clipped to the grid.
		extractor.disableScissor();

		drawBar(extractor);
		if (tooltip != null) {
			PvKit.tooltip(extractor, tooltip, mouseX, mouseY);
		}
	}

	/**
	 * Places each card in the currently shortest column, with ties going to the leftmost, and
	 * returns the content height. With positions null it only measures. Example: width 300 gives
	 * two columns of (300 - 3) / 2 = 148 px.
	 */
	private static int layout(List<Card> cards, int width, int heroHeight, int @Nullable [] positions, int originX, int originY) {
		int start = heroHeight > 0 ? heroHeight + GAP : 0;
		int columns = width >= TWO_COLUMNS ? 2 : 1;
		int cellWidth = (width - (columns - 1) * GAP) / columns;
		int[] heights = new int[columns];
		Arrays.fill(heights, start);
		for (int i = 0; i < cards.size(); i++) {
			int column = 0;
			for (int c = 1; c < columns; c++) {
				if (heights[c] < heights[column]) {
					column = c;
				}
			}
			if (positions != null) {
				positions[i * 3] = originX + column * (cellWidth + GAP);
				positions[i * 3 + 1] = originY + heights[column];
				positions[i * 3 + 2] = cellWidth;
			}
			heights[column] += cards.get(i).height() + GAP;
		}
		// The GAP added after each column's last card is subtracted. With no cards the result is
		// just the hero space.
		int bottom = start;
		for (int h : heights) {
			bottom = Math.max(bottom, h - GAP);
		}
		return bottom;
	}

	private @Nullable List<Component> drawCard(GuiGraphicsExtractor extractor, Card card, int x, int y, int width, int mouseX, int mouseY, boolean allowed) {
		Font font = PvKit.font();
		PvKit.card(extractor, x, y, width, card.height());

		@Nullable List<Component> tooltip = null;
		int tx = x + PAD;
		if (card.icon != null) {
			PvKit.icon(extractor, card.icon.get(), tx, y + PAD - 2, 10);
			tx += 13;
		}
		PvKit.label(extractor, card.title, tx, y + PAD, true);
		int titleEnd = tx + font.width(card.title.toUpperCase(Locale.ROOT));

		if (!card.note.isEmpty()) {
			// The note is fitted into the room between the upper-cased title width plus 6 px and
			// the right padding. It is dropped when only an ellipsis would fit.
			String note = PvKit.fit(card.note, x + width - PAD - titleEnd - 6);
			if (!note.equals("…")) {
				extractor.text(font, note, x + width - PAD - font.width(note), y + PAD, card.noteColor, false);
			}
		}
		if (card.tooltip != null && allowed && PvKit.hovered(mouseX, mouseY, x, y, width, HEADER)) {
			tooltip = card.tooltip;
		}

		int ry = y + HEADER;
		for (Row row : card.rows) {
			// Each row's hover box is 11 px tall, starts 1 px above the text and is inset 1 px
			// from the card edges.
			boolean hovered = allowed && PvKit.hovered(mouseX, mouseY, x + 1, ry - 1, width - 2, 11);
			if (hovered && row.onClick() != null) {
				extractor.fill(x + 2, ry - 1, x + width - 2, ry - 1 + 11, ROW_HOVER);
			}
			drawRow(extractor, row, x + PAD + row.indent(), ry, width - PAD * 2 - row.indent());
			if (hovered && row.tooltip() != null) {
				tooltip = row.tooltip();
			}
			if (row.onClick() != null) {
				hits.add(new Hit(x + 1, ry - 1, width - 2, 11, row.onClick()));
			}
			ry += 11;
		}

		return tooltip;
	}

	private static void drawRow(GuiGraphicsExtractor extractor, Row row, int x, int y, int width) {
		Font font = PvKit.font();
		int label = x;
		if (row.icon() != null) {
			PvKit.icon(extractor, row.icon().get(), x, y - 1, 10);
			label += 13;
		}
		int valueWidth = row.value().isEmpty() ? 0 : font.width(row.value());
		// The label is fitted into the space left of the right-aligned value, keeping a 4 px gap
		// only when a value is present.
		String text = PvKit.fit(row.label(), x + width - label - valueWidth - (valueWidth > 0 ? 4 : 0));
		boolean muted = row.labelColor() == 0xFFA3ACB9;
		extractor.text(font, text, label, y, row.labelColor(), !muted);
		if (valueWidth > 0) {
			extractor.text(font, row.value(), x + width - valueWidth, y, row.valueColor(), true);
		}
	}

	private void drawBar(GuiGraphicsExtractor extractor) {
		if (max <= 0) {
			return;
		}
		int barX = viewX + viewWidth - 3;
		SkyMeUi.roundedFill(extractor, barX, viewY, 3, viewHeight, SkyMeUi.PANEL_BORDER);
		// Thumb length is proportional to viewHeight / (viewHeight + max), at least 12 px. With
		// viewHeight 200, max 200 and offset 100, the thumb is 100 px and sits 50 px down. The
		// long cast keeps the product from overflowing.
		int thumb = Math.max(12, viewHeight * viewHeight / (viewHeight + max));
		int thumbY = viewY + (int) ((long) (viewHeight - thumb) * offset / max);
		SkyMeUi.roundedFill(extractor, barX, thumbY, 3, thumb, SkyMeUi.ACCENT);
	}

	boolean mouseClicked(double mouseX, double mouseY) {
		// A click outside the viewport is ignored, so rows of partly visible cards that lie beyond
		// the clip cannot fire.
		if (!PvKit.hovered((int) mouseX, (int) mouseY, viewX, viewY, viewWidth, viewHeight)) {
			return false;
		}
		// The first rectangle containing the point wins, and only its action runs.
		for (Hit hit : hits) {
			if (PvKit.hovered((int) mouseX, (int) mouseY, hit.x(), hit.y(), hit.width(), hit.height())) {
				hit.action().run();
				return true;
			}
		}
		return false;
	}

	boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount) {
		if (max <= 0 || !PvKit.hovered((int) mouseX, (int) mouseY, viewX, viewY, viewWidth, viewHeight)) {
			return false;
		}
		// A positive amount, from wheel up, decreases the offset; for example, 1.0 moves 16 px
		// toward the top.
		offset = Math.clamp(offset - Math.round(verticalAmount * STEP), 0, max);
		return true;
	}

	boolean keyPressed(int key) {
		if (max <= 0) {
			return false;
		}
		int next = switch (key) {
			case GLFW.GLFW_KEY_DOWN -> offset + STEP;
			case GLFW.GLFW_KEY_UP -> offset - STEP;
			case GLFW.GLFW_KEY_HOME -> 0;
			case GLFW.GLFW_KEY_END -> max;
			// A page moves the viewport height minus 20 px, but never less than one STEP.
			case GLFW.GLFW_KEY_PAGE_UP -> offset - Math.max(STEP, viewHeight - PAD * 4);
			case GLFW.GLFW_KEY_PAGE_DOWN -> offset + Math.max(STEP, viewHeight - PAD * 4);
			// A sentinel for unhandled keys, so the method returns false and the caller can use
			// the key elsewhere.
			default -> Integer.MIN_VALUE;
		};
		if (next == Integer.MIN_VALUE) {
			return false;
		}
		offset = Math.clamp(next, 0, max);
		return true;
	}

	static MutableComponent title(String text, ChatFormatting color) {
		return Component.literal(text).withStyle(color);
	}

	static MutableComponent pair(String label, String value, ChatFormatting valueColor) {
		return Component.literal(label + ": ").withStyle(ChatFormatting.GRAY)
			.append(Component.literal(value).withStyle(valueColor));
	}

	static MutableComponent hint(String text) {
		return Component.literal(text).withStyle(ChatFormatting.DARK_GRAY);
	}

	/**
	 * Zero or negative means no timestamp and gives "Never". Future times clamp to "just now".
	 * Years count as 365 days. Example: 90061 s elapsed gives 1501 min, then 25 h, so "1d 1h ago".
	 */
	static String ago(long epochMillis) {
		if (epochMillis <= 0L) {
			return "Never";
		}
		long seconds = Math.max(0L, (System.currentTimeMillis() - epochMillis) / 1000L);
		if (seconds < 60L) {
			return "just now";
		}
		long minutes = seconds / 60L;
		if (minutes < 60L) {
			return minutes + "m ago";
		}
		long hours = minutes / 60L;
		if (hours < 24L) {
			return hours + "h " + (minutes % 60L) + "m ago";
		}
		long days = hours / 24L;
		if (days < 365L) {
			return days + "d " + (hours % 24L) + "h ago";
		}
		return (days / 365L) + "y " + (days % 365L) + "d ago";
	}

	/**
	 * Splits on runs of underscores, hyphens and whitespace and capitalises each word; e.g.
	 * "GOLDEN_rabbit-egg" becomes "Golden Rabbit Egg". Input that yields no words is returned
	 * unchanged.
	 */
	static String pretty(String key) {
		StringBuilder out = new StringBuilder();
		for (String word : key.toLowerCase(Locale.ROOT).split("[_\\-\\s]+")) {
			if (word.isEmpty()) {
				continue;
			}
			if (!out.isEmpty()) {
				out.append(' ');
			}
			out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return out.isEmpty() ? key : out.toString();
	}
}
