/*
 * Draws a compact replacement for the player list from columns prepared by TabListParser, instead
 * of the game's own list. onExtractTabList gates drawing on the feature state, the config flag,
 * parsed columns existing and the player-list key being held. render first measures everything
 * (widest total width, tallest column, and the filtered header and footer lines), then paints the
 * panel background, the header, each column and the footer in that order. It uses the custom UI
 * helpers or plain fills depending on SkyMeUi.custom().
 */
package dev.altevo.skyme.features.misc.tablist;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.LegacyText;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.render.state.GuiFloatTextRenderState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

public final class TabListRenderer {

	public static final int MAX_LINES = 22;

	/**
	 * Vertical step in pixels for every text row, used both for measuring and for placing lines.
	 */
	private static final int LINE_HEIGHT = 9;
	private static final int PADDING = 3;
	private static final int COLUMN_SPACING = 6;

	private TabListRenderer() {
	}

	/**
	 * Returns true only when it has drawn the list itself; each early exit returns false without
	 * drawing.
	 */
	public static boolean onExtractTabList(final GuiGraphicsExtractor extractor) {
		final Minecraft minecraft = Minecraft.getInstance();

		if (!SkyblockState.skyblockFeaturesActive()) {
			return false;
		}

		if (!SkyMeConfigManager.get().misc.menus.compactTabList) {
			return false;
		}

		// Both conditions share one exit: no parsed columns, or the list key not held.
		if (TabListParser.getRenderColumns() == null || !minecraft.options.keyPlayerList.isDown()) {
			return false;
		}

		render(extractor);
		return true;
	}

	public static void render(final GuiGraphicsExtractor extractor) {
		final Minecraft minecraft = Minecraft.getInstance();
		final TabListParser.RenderColumns renderColumns = TabListParser.getRenderColumns();
		if (renderColumns == null) {
			return;
		}

		final List<RenderColumn> columns = renderColumns.combinedRenderColumns();
		final List<PlayerInfo> players = renderColumns.vanillaPlayerInfos();

		final boolean custom = SkyMeUi.custom();

		int height = 0;
		int width = 0;
		int y = 10;
		final int originalY = y;

		// Height is taken from the tallest column, so shorter columns leave empty space below
		// them.
		for (final RenderColumn column : columns) {
			height = Math.max(height, column.getLines().size());
		}

		// Adding spacing after each column and removing one afterwards gives spacing only between
		// columns. For widths 100 and 80 this gives 100+6+80+6-6 = 186.
		for (final RenderColumn column : columns) {
			width += column.getMaxWidth() + COLUMN_SPACING;
		}
		width -= COLUMN_SPACING;
		height *= LINE_HEIGHT;

		final List<String> header = advertisementLines(TabListParser.header(minecraft));
		// An empty list still counts as present here, so it adds PADDING to the height and draws
		// the accent line even with no lines shown.
		if (header != null) {
			height += header.size() * LINE_HEIGHT + PADDING;
		}

		final List<String> footer = advertisementLines(TabListParser.footer(minecraft));
		if (footer != null) {
			height += footer.size() * LINE_HEIGHT + PADDING;
		}

		final int screenWidth = minecraft.getWindow().getGuiScaledWidth();
		// Centers the block. A 480-wide screen with width 186 gives listX 240-93 = 147, panelLeft
		// 141 and panelRight 240+93+6 = 339.
		int listX = screenWidth / 2 - width / 2;
		final int originalX = listX;

		final int panelLeft = listX - COLUMN_SPACING;
		final int panelTop = y - PADDING;
		final int panelRight = screenWidth / 2 + width / 2 + COLUMN_SPACING;
		final int panelBottom = originalY + height + PADDING;
		if (custom) {
			SkyMeUi.hudPanel(extractor, panelLeft, panelTop, panelRight - panelLeft, panelBottom - panelTop);
		} else {
			extractor.fill(panelLeft, panelTop, panelRight, panelBottom, Integer.MIN_VALUE);
		}

		if (header != null) {
			for (final String line : header) {
				// Float coordinates let an odd-width line sit on a half pixel so it is exactly
				// centered over the whole block.
				text(extractor, line, originalX + (width / 2.0f) - minecraft.font.width(line) / 2.0f, y);

				y += LINE_HEIGHT;
			}

			y += PADDING;
			if (custom) {
				SkyMeUi.accentLine(extractor, panelLeft + 1, y - 1 - 1, panelRight - panelLeft - 2, -11153924);
			}
		}

		for (final RenderColumn column : columns) {
			// Every column starts at the same height below the header
			int listY = y;
			final int bgLeft = listX - PADDING + 1;
			final int bgTop = listY - PADDING + 1;
			final int bgRight = listX + column.getMaxWidth() + PADDING - 2;
			final int bgBottom = listY + column.getLines().size() * LINE_HEIGHT + PADDING - 2;
			if (custom) {
				SkyMeUi.roundedFill(extractor, bgLeft, bgTop, bgRight - bgLeft, bgBottom - bgTop, 680965330);
			} else {
				extractor.fill(bgLeft, bgTop, bgRight, bgBottom, 548055722);
			}

			for (final TabLine line : column.getLines()) {
				final int lineStartX = listX;
				if (line.type() == TabStringType.PLAYER) {
					// An index of -1 marks a line with no player entry; the size check also skips
					// indices past the current player list. Text is still shifted 10 pixels either
					// way, so names stay aligned.
					if (line.vanillaIndex() != -1 && line.vanillaIndex() < players.size()) {
						PlayerFaceExtractor.extractRenderState(extractor, players.get(line.vanillaIndex()).getSkin(), listX, listY, 8);
					}
					listX += 10;
				}

				if (line.type() == TabStringType.TITLE) {
					// Titles are centered within their own column width rather than the whole
					// panel.
					text(extractor, line.text(), listX + (column.getMaxWidth() / 2.0f) - line.getWidth() / 2.0f, listY);
					if (custom) {
						SkyMeUi.accentLine(extractor, bgLeft + 2, listY + LINE_HEIGHT - 1, bgRight - bgLeft - 4, -11153924);
					}
				} else {
					text(extractor, line.text(), listX, listY);
				}

				// Restores the x offset so the face shift of one player line does not carry into
				// the next line.
				listX = lineStartX;
				listY += LINE_HEIGHT;
			}

			listX += column.getMaxWidth() + COLUMN_SPACING;
		}

		if (footer != null) {
			// The footer is anchored to the bottom of the measured height, so it sits in the same
			// place however long each column is.
			y = originalY + height - footer.size() * LINE_HEIGHT;
			if (custom) {
				SkyMeUi.accentLine(extractor, panelLeft + 1, y - 1 - 2, panelRight - panelLeft - 2, -11153924);
			}
			for (final String line : footer) {
				text(extractor, line, originalX + (width / 2.0f) - minecraft.font.width(line) / 2.0f, y);

				y += LINE_HEIGHT;
			}
		}
	}

	// Keeps only the lines of the header or footer that mention the server address
	private static @Nullable List<String> advertisementLines(@Nullable final Component header) {
		if (header == null) {
			return null;
		}

		// Splits the legacy-formatted text on newlines; a copy into ArrayList is needed because
		// the Arrays.asList view cannot remove elements.
		final List<String> lines = new ArrayList<>(Arrays.asList(LegacyText.getFormattedText(header).split("\n")));
		lines.removeIf(candidate -> !candidate.contains("HYPIXEL.NET"));

		return lines;
	}

	private static void text(final GuiGraphicsExtractor extractor, final String s, final float x, final float y) {
		// Reorders the characters for display through the current Language before queuing. The
		// pose is copied into a new matrix, and the current scissor area is attached so later pose
		// changes do not affect this text.
		final FormattedCharSequence visualOrder = Language.getInstance().getVisualOrder(FormattedText.of(s));
		extractor.guiRenderState.addText(new GuiFloatTextRenderState(visualOrder, new Matrix3x2f(extractor.pose()), x, y, -1, 0, true, false,
				extractor.scissorStack.peek()));
	}
}
