/*
 * Draws the terminal overlays and the task HUD. highlights picks a look by solver type: ranked
 * gradient cells with count pills for OrderTerminal, a mouse-button legend for SameColorTerminal,
 * and one accent cell per target for the rest. slotText colours SameColorTerminal preview labels
 * by sign. hudWidth and hudHeight size the panel that hud then fills row by row. Everything is
 * built from the cell and pill primitives, and nextStratum lifts pills above earlier fills.
 */
package dev.altevo.skyme.features.containers.terminal;

import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SlotText;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.ARGB;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;

final class TerminalStyle {
	private static final int INK = 0xFF0B1220; // near-black for light fills
	private static final int NEXT = 0xFF5BE38A; // click next
	private static final int LEFT_CLICK = 0xFF55CDFC;
	private static final int RIGHT_CLICK = 0xFFF7A8B8;

	// Order terminal: the alpha ramp encodes the required order — step 1 outlines
	// brightest, later steps fade.
	private static final int ORDER_FIRST_ALPHA = 0xE0;
	/**
	 * rank() divides the distance from ORDER_FIRST_ALPHA by this step, rounding to nearest.
	 */
	private static final int ORDER_ALPHA_STEP = 64;
	/**
	 * Fill and outline alphas indexed by rank; RANK_OUTLINE must be at least as long, since rank
	 * clamps to RANK_FILL.length - 1 and indexes both.
	 */
	private static final int[] RANK_FILL = {120, 60, 30};
	private static final int[] RANK_OUTLINE = {0xFF, 176, 104};

	private static final int PILL_HEIGHT = 9;

	/**
	 * HUD layout in pixels: edge padding, row pitch and status-dot size.
	 */
	private static final int HUD_PADDING = 6;
	private static final int HUD_ROW = 11;
	private static final int HUD_DOT = 3;

	private TerminalStyle() {
	}

	static boolean highlights(TerminalSolver solver, GuiGraphicsExtractor stack, Font font, List<Slot> slots,
			List<ColorHighlight> highlights) {
		// Every branch ends by returning true.
		switch (solver) {
			case OrderTerminal ignored -> orderHighlights(stack, font, slots, highlights);
			case SameColorTerminal ignored -> sameColorLegend(stack, font, slots);
			default -> {
				// StartsWith / Colour / Lights On: one accent target cell each.
				for (ColorHighlight highlight : highlights) {
					Slot slot = slot(slots, highlight);
					if (slot == null)
						continue;
					// Fill alpha 120 - 24 = 96 with an opaque outline: a slightly lighter take on
					// the rank-0 order cell.
					cell(stack, slot.x, slot.y, NEXT, RANK_FILL[0] - 24, 0xFF);
				}
			}
		}
		return true;
	}

	private static void orderHighlights(GuiGraphicsExtractor stack, Font font, List<Slot> slots,
			List<ColorHighlight> highlights) {
		// Pass 1 (bottom): gradient cells, later steps painted first so earlier
		// ones stack on top — the brightest outline then rings the lowest number.
		for (int i = highlights.size() - 1; i >= 0; i--) {
			ColorHighlight highlight = highlights.get(i);
			Slot slot = slot(slots, highlight);
			if (slot == null)
				continue;
			// The rank comes from the highlight colour's alpha, not from the list position.
			int rank = rank(highlight);
			cell(stack, slot.x, slot.y, NEXT, RANK_FILL[rank], RANK_OUTLINE[rank]);
		}
		// Pass 2 (top): quantity pills, so no fill ever buries a count.
		stack.nextStratum();
		for (ColorHighlight highlight : highlights) {
			Slot slot = slot(slots, highlight);
			// Empty slots get no pill because there is no count to show.
			if (slot == null || slot.getItem().isEmpty())
				continue;
			int rank = rank(highlight);
			String count = String.valueOf(slot.getItem().getCount());
			int w = pillWidth(font, count);
			// 17 is the 16-pixel cell plus its 1-pixel outline, so the pill's right and bottom
			// edges meet the outline's outer edge.
			int right = slot.x + 17 - w;
			int bottom = slot.y + 17 - PILL_HEIGHT;
			if (rank == 0) // next step keeps the saturated pill
				pill(stack, font, count, right, bottom, NEXT, INK);
			else
				pill(stack, font, count, right, bottom, SkyMeUi.PANEL_RAISED,
						rank == 1 ? SkyMeUi.GOOD : SkyMeUi.TEXT_MUTED);
		}
	}

	private static void sameColorLegend(GuiGraphicsExtractor stack, Font font, List<Slot> slots) {
		// With no slots there is no grid to anchor the legend to.
		if (slots.isEmpty())
			return;
		int right = 0;
		int bottom = 0;
		// The largest right and bottom edges of the 16-pixel cells give the grid's lower-right
		// corner.
		for (Slot slot : slots) {
			right = Math.max(right, slot.x + 16);
			bottom = Math.max(bottom, slot.y + 16);
		}
		// Left/right mouse button legend, right-aligned below the slot grid.
		String left = Component.translatable("skyme.containers.terminal.leftClick").getString();
		String rightLabel = Component.translatable("skyme.containers.terminal.rightClick").getString();
		int row = bottom + 3;
		// The right-click pill ends at the grid's right edge; the left-click pill sits 3 pixels to
		// its left.
		int leftX = right - pillWidth(font, rightLabel);
		// Draw the legend on a higher stratum.
		stack.nextStratum();
		pill(stack, font, rightLabel, leftX, row, RIGHT_CLICK, INK);
		pill(stack, font, left, leftX - (pillWidth(font, left) + 3), row, LEFT_CLICK, INK);
	}

	/**
	 * Returns false without drawing for other solvers; for SameColorTerminal it returns true even
	 * when the text list is empty.
	 */
	static boolean slotText(TerminalSolver solver, GuiGraphicsExtractor stack, Font font, Slot slot, List<SlotText> text) {
		if (!(solver instanceof SameColorTerminal))
			return false;
		for (SlotText part : text) {
			String label = part.text().getString();
			// Negative previews take the right-click colour, the rest the left-click
			// colour, as a cell fill and a small pill.
			int color = label.startsWith("-") ? RIGHT_CLICK : LEFT_CLICK;
			cell(stack, slot.x, slot.y, color, 0x22, 0xC0);
			// Offset by -1 so the pill starts on the outline's top-left corner.
			pill(stack, font, label, slot.x - 1, slot.y - 1, color, INK);
		}
		return true;
	}

	// ---- HUD panel ----
	private static final Component HUD_TITLE = Component.literal("Goldor Tasks").withStyle(ChatFormatting.BOLD);

	private static int hudContentTop(Font font) {
		// Header height: one text line plus 8 pixels, where hud draws the accent rule, plus a
		// 4-pixel gap before the first row.
		return font.lineHeight + 8 + 4;
	}

	static int hudWidth(Font font, List<TerminalHud.Row> rows) {
		int width = font.width(HUD_TITLE) + 16;
		for (var row : rows) {
			// 7 covers the 3-pixel dot and its 4-pixel gap; with status, 8 more pixels precede the
			// pill. Example: label 40 and status pill 23 give 7 + 40 + 8 + 23 + 12 = 90.
			int w = 7 + font.width(row.label());
			if (row.status() != null)
				w += 8 + pillWidth(font, row.status().getString());
			width = Math.max(width, w + HUD_PADDING * 2);
		}
		return width;
	}

	static int hudHeight(Font font, List<TerminalHud.Row> rows) {
		// At least one row is reserved, so an empty list still yields a non-empty body. With
		// lineHeight 9 and 3 rows: 21 + 33 + 6 - 2 = 58.
		return hudContentTop(font) + Math.max(rows.size(), 1) * HUD_ROW + HUD_PADDING - 2;
	}

	static void hud(GuiGraphicsExtractor stack, Font font, List<TerminalHud.Row> rows) {
		int width = hudWidth(font, rows);
		// HUD panel with the accent rule under its header.
		SkyMeUi.hudPanel(stack, 0, 0, width, hudHeight(font, rows));
		SkyMeUi.accentLine(stack, 1, font.lineHeight + 8, width - 2, LEFT_CLICK);
		stack.centeredText(font, HUD_TITLE, width / 2, 5, 0xFFF0F4FA);

		int top = hudContentTop(font);
		for (var row : rows) {
			int dot = statusColor(row.status());
			// The 3-pixel dot is drawn 3 pixels into the 11-pixel row.
			stack.fill(HUD_PADDING, top + 3, HUD_PADDING + HUD_DOT, top + 3 + HUD_DOT, dot);
			stack.text(font, row.label(), HUD_PADDING + HUD_DOT + 4, top + 1, 0xFFF0F4FA, false);
			if (row.status() != null) {
				String status = row.status().getString();
				// Right-aligned inside the padding; the dot colour is used faintly (alpha 0x38) as
				// background and solid as text.
				pill(stack, font, status, width - HUD_PADDING - pillWidth(font, status), top, SkyMeUi.withAlpha(dot, 0x38),
						dot);
			}
			top += HUD_ROW;
		}
	}

	/**
	 * Status colour taken from the status text's own colour.
	 */
	static int statusColor(@Nullable Component status) {
		// A null status or one without its own colour falls back to grey.
		TextColor color = status == null ? null : status.getStyle().getColor();
		if (color == null)
			return 0xFFA6AFBC;
		if (color.equals(TextColor.fromLegacyFormat(ChatFormatting.GREEN)))
			return NEXT;
		if (color.equals(TextColor.fromLegacyFormat(ChatFormatting.RED)))
			return 0xFFFF5C6C;
		if (color.equals(TextColor.fromLegacyFormat(ChatFormatting.YELLOW)))
			return 0xFFFFC857;
		// ARGB.opaque forces the alpha to 0xFF, since TextColor values carry only RGB.
		return ARGB.opaque(color.getValue()); // any other colour is used as is
	}

	private static @Nullable Slot slot(List<Slot> slots, ColorHighlight highlight) {
		// An out-of-range index yields null, and every caller skips it.
		return highlight.slot() >= 0 && highlight.slot() < slots.size() ? slots.get(highlight.slot()) : null;
	}

	static int rank(ColorHighlight highlight) {
		// Half a step is added before dividing to round to the nearest step. Examples: alpha 0xE0
		// gives (0 + 32) / 64 = 0; 0xA0 gives (64 + 32) / 64 = 1; 0x60 gives 2; fainter alphas
		// clamp to 2 and 0xFF gives 0.
		return Math.clamp((ORDER_FIRST_ALPHA - ARGB.alpha(highlight.color()) + ORDER_ALPHA_STEP / 2)
				/ ORDER_ALPHA_STEP, 0, RANK_FILL.length - 1);
	}

	private static void cell(GuiGraphicsExtractor stack, int x, int y, int color, int fillAlpha, int outlineAlpha) {
		// A 16x16 fill followed by four 1-pixel outline strips that leave the outer corners
		// unpainted.
		stack.fill(x, y, x + 16, y + 16, SkyMeUi.withAlpha(color, fillAlpha));
		int outline = SkyMeUi.withAlpha(color, outlineAlpha);
		stack.fill(x, y - 1, x + 16, y, outline);
		stack.fill(x, y + 16, x + 16, y + 17, outline);
		stack.fill(x - 1, y, x, y + 16, outline);
		stack.fill(x + 16, y, x + 17, y + 16, outline);
	}

	/** Width of a text pill: the text plus 3 pixels of padding. */
	static int pillWidth(Font font, String text) {
		return font.width(text) + 3;
	}

	static void pill(GuiGraphicsExtractor stack, Font font, String text, int left, int top, int bg, int fg) {
		// Height is fixed at PILL_HEIGHT; the text is inset 2 pixels left and 1 pixel down.
		SkyMeUi.roundedFill(stack, left, top, pillWidth(font, text), PILL_HEIGHT, bg);
		stack.text(font, text, left + 2, top + 1, fg, false);
	}
}
