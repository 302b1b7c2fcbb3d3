package dev.altevo.skyme.features.waypointer.screen;

import dev.altevo.skyme.features.waypointer.dungeon.DungeonWaypointType;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Shared 16x16 icon atlas for the Waypointer GUIs.
 */
public final class Icons {
	/** Rendered icon size in GUI pixels. */
	public static final int SIZE = 16;
	/** Icons per row in the atlas. */
	private static final int COLUMNS = 16;
	private static final Identifier ATLAS = Identifier.fromNamespaceAndPath("waypointer", "textures/gui/icons.png");
	/** Atlas texture width (COLUMNS * SIZE). */
	private static final int ATLAS_WIDTH = COLUMNS * SIZE;

	/**
	 * Atlas entries, laid out row-major in declaration order. To add an icon,
	 * append a constant and redraw {@code icons.png} to match — no coordinates to track by hand.
	 */
	public enum Icon {
		/**
		 * Ordinal is the atlas cell, so the order of these constants decides every icon's
		 * position; inserting or reordering shifts every later icon to a different cell.
		 */
		SUB_SMALL,
		SUB_FILLED,
		SUB_HIDE_AFTER_PARENT,
		SKIP_STAND,
		SKIP_INTERACT,
		SKIP_MINE,
		DEPTH_CHECK,
		// --- Dungeon waypoint types ---
		DUNGEON_SECRET, DUNGEON_ETHERWARP, DUNGEON_BREAKER, DUNGEON_SUPERBOOM,
		DUNGEON_PEARL, DUNGEON_PEARL_TARGET, DUNGEON_ITEM, DUNGEON_BAT,
		TAG,                    // fallback for untyped dungeon waypoints
		FOLDER, FOLDER_OPEN,
		CHECK, EYE, EYE_OFF, PLUS, TRASH, PENCIL, UNDO, REDO,
		INFO, GEAR, GLOBE, UPLOAD, DOWNLOAD, EXPORT,
		PIN, TARGET, RESET, BRUSH, CLOCK, SPARKLE, STAR, SKULL,
		MARKER,
		PREV_NEXT,
		TRACER, BEACON, ROUTE, CHAT, SHARE, MAIL, CLOSE, DOT,
		// --- Badges ---
		BADGE_GEM,
		BADGE_CHECK;

		/** Atlas position of this entry, in pixels. Derived purely from its ordinal. */
		float u() {
			// Column times SIZE. For example, ordinal 17 with 16 columns gives column 1, so u =
			// 16.
			return ((ordinal() % COLUMNS) * SIZE);
		}

		/**
		 * Row times SIZE. For example, ordinal 17 gives row 1, so v = 16. Every row is 16 pixels
		 * tall.
		 */
		float v() {
			return ((ordinal() / COLUMNS) * SIZE);
		}
	}

	/** Atlas height: rows needed for every icon in the enum (ceiling division). */
	private static final int ATLAS_HEIGHT = ((Icon.values().length + COLUMNS - 1) / COLUMNS) * SIZE;

	private Icons() { }

	/**
	 * Draws one icon at its top-left corner, tinted with {@code color}.
	 */
	public static void draw(GuiGraphicsExtractor g, Icon icon, int x, int y, int color) {
		// The texture size passed here grows with the enum, so icons.png must have at least that
		// many rows.
		g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x, y, icon.u(), icon.v(), SIZE, SIZE, ATLAS_WIDTH, ATLAS_HEIGHT, color);
	}

	/** Draws an icon centered on ({@code cx}, {@code cy}). */
	public static void drawAt(GuiGraphicsExtractor g, Icon icon, int cx, int cy, int color) {
		draw(g, icon, cx - SIZE / 2, cy - SIZE / 2, color);
	}

	/** Draws an icon centered inside a w-by-h box at (bx, by). */
	public static void drawCentered(GuiGraphicsExtractor g, Icon icon, int bx, int by, int w, int h, int color) {
		// An odd leftover space rounds toward the top-left. For example, a 19-wide box gives an
		// offset of 1.
		draw(g, icon, bx + (w - SIZE) / 2, by + (h - SIZE) / 2, color);
	}

	/** The glyph for a dungeon waypoint's type (null-safe: untyped waypoints read as a generic tag). */
	public static Icon forDungeonType(DungeonWaypointType type) {
		if (type == null) return Icon.TAG;
		// There is no default, so this switch must name every DungeonWaypointType constant or it
		// will not compile.
		return switch (type) {
			case SECRET -> Icon.DUNGEON_SECRET;
			case ETHERWARP -> Icon.DUNGEON_ETHERWARP;
			case DUNGEONBREAKER -> Icon.DUNGEON_BREAKER;
			case SUPERBOOM -> Icon.DUNGEON_SUPERBOOM;
			case PEARL -> Icon.DUNGEON_PEARL;
			case PEARL_TARGET -> Icon.DUNGEON_PEARL_TARGET;
			case ITEM -> Icon.DUNGEON_ITEM;
			case BAT -> Icon.DUNGEON_BAT;
		};
	}
}
