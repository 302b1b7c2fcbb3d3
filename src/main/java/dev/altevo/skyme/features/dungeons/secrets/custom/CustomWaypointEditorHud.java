/*
 * Draws a two-line panel while custom dungeon waypoint editing is active, describing either the
 * waypoint under the crosshair or the one the next placement would create. `lines` decides which:
 * it converts the reach position into the current room's relative coordinates and looks for a
 * stored waypoint at that block. If one is found the panel reads "Viewing" with that waypoint's
 * properties, otherwise "Placing" with the current config settings. `width` and `render` both call
 * `lines`, so the text is rebuilt on every call, and dummy mode supplies fixed sample text for
 * layout previews.
 */
package dev.altevo.skyme.features.dungeons.secrets.custom;

import dev.altevo.skyme.config.DungeonsExtraConfig;
import dev.altevo.skyme.features.dungeons.secrets.Room;
import dev.altevo.skyme.hud.HudElement;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Shows what the next placement will create (and what the crosshair-targeted waypoint is) while
 * waypoint editing is active.
 */
public final class CustomWaypointEditorHud extends HudElement {
	public static final String HUD_ID = "dungeon_waypoint_editor";

	private static final Minecraft CLIENT = Minecraft.getInstance();

	CustomWaypointEditorHud() {
		super(HUD_ID, Component.translatable("skyme.hud.dungeonWaypointEditor"));
	}

	@Override
	public boolean isEnabled() {
		DungeonsExtraConfig.CustomWaypoints custom = CustomDungeonWaypoints.config();
		// The master toggle and the editor-HUD toggle must both be on.
		return custom.enabled && custom.editorHud;
	}

	@Override
	public boolean shouldRender() {
		return SkyblockState.skyblockFeaturesActive()
				&& CustomDungeonWaypoints.allowEdits()
				&& CustomDungeonWaypoints.currentRoom() != null
				&& CustomDungeonWaypoints.reachPosition() != null;
	}

	/**
	 * The two lines of text this HUD draws.
	 */
	static String[] lines(boolean dummy) {
		// Sample text lets the panel be sized and drawn without a room or reach position.
		if (dummy) {
			return new String[] {
					"§fEditing Waypoints §8|§f Placing",
					"§fType: §5Normal§7, §r#FF5555FF§7, §3Outline§7, §cThrough Walls§7, §2Block Size"
			};
		}
		Room room = CustomDungeonWaypoints.currentRoom();
		BlockPos reach = CustomDungeonWaypoints.reachPosition();
		CustomWaypointPacks.Waypoint found = null;
		// This null check is still needed even though `shouldRender` requires both values, because
		// `linesForTesting` calls this path directly.
		if (room != null && reach != null) {
			// Stored waypoints use room-relative positions, so the world block is converted before
			// comparing. If several share the block, the first in list order is shown.
			BlockPos local = room.actualToRelative(reach);
			found = CustomDungeonWaypoints.waypoints(room.getName()).stream()
					.filter(waypoint -> waypoint.pos().equals(local)).findFirst().orElse(null);
		}
		return new String[] {
				"§fEditing Waypoints §8|§f " + (found == null ? "Placing" : "Viewing"),
				found == null ? describeNext() : describe(found)
		};
	}

	/** Placing mode: describes the waypoint the next placement will create. */
	private static String describeNext() {
		DungeonsExtraConfig.CustomWaypoints custom = CustomDungeonWaypoints.config();
		// Explicit sizes are shown only when block size is off, for example 0.5, 1 and 0.5 gives
		// "Size: 0.50x1.00x0.50".
		return "§fType: §5" + custom.waypointType + "§7, §r#" + hex(custom.color) + "§7, "
				+ (custom.filled ? "§2Filled" : "§3Outline") + "§7, "
				+ (custom.depthCheck ? "§2Depth Check" : "§cThrough Walls") + "§7, "
				+ (custom.useBlockSize
						? "§2Block Size"
						: String.format(Locale.ROOT, "§3Size: %.2fx%.2fx%.2f", custom.sizeX, custom.sizeY, custom.sizeZ));
	}

	/** Viewing mode: describes the waypoint the crosshair is on. */
	private static String describe(CustomWaypointPacks.Waypoint waypoint) {
		StringBuilder line = new StringBuilder("§fType: §5")
				.append(waypoint.type() == null ? "None" : waypoint.type().toString());
		line.append("§7, §r#").append(hex(waypoint.color())).append("§7");
		if (waypoint.title() != null) {
			line.append(", §fTitle: §a").append(waypoint.title()).append("§7");
		}
		line.append(", ").append(waypoint.filled() ? "§2Filled" : "§3Outline");
		line.append("§7, ").append(waypoint.depth() ? "§2Depth Check" : "§cThrough Walls");
		// The size is the box's extent on each axis, so the default unit box shows 1.00x1.00x1.00.
		net.minecraft.world.phys.AABB box = waypoint.box();
		line.append(String.format(Locale.ROOT, "§7, §3Size: %.2fx%.2fx%.2f",
				box.maxX - box.minX, box.maxY - box.minY, box.maxZ - box.minZ));
		return line.toString();
	}

	private static String hex(int argb) {
		// Colors are shown in the pack's RGBA order. For example, ARGB 0xFFFF5555 becomes
		// FF5555FF, matching the dummy sample.
		return String.format("%08X", CustomWaypointPacks.argbToRgba(argb));
	}

	@Override
	public int width(boolean dummy) {
		String[] lines = lines(dummy);
		// The panel is as wide as the wider line plus 2 pixels of padding on each side.
		return Math.max(CLIENT.font.width(lines[0]), CLIENT.font.width(lines[1])) + 4;
	}

	@Override
	public int height(boolean dummy) {
		// The fixed height covers text rows drawn at y 2 and y 12.
		return 23;
	}

	@Override
	public void render(GuiGraphicsExtractor graphics, boolean dummy, float tickDelta) {
		String[] lines = lines(dummy);
		int width = width(dummy);
		// The background is black at half alpha.
		graphics.fill(0, 0, width, height(dummy), 0x80000000);
		graphics.centeredText(CLIENT.font, Component.literal(lines[0]), width / 2, 2, 0xFFFFFFFF);
		graphics.text(CLIENT.font, Component.literal(lines[1]), 2, 12, 0xFFFFFFFF);
	}

	@Override
	public int defaultX(int screenWidth, int screenHeight, int elementWidth) {
		// Centered horizontally: a 400-wide screen and a 100-wide panel give x 150.
		return (screenWidth - elementWidth) / 2;
	}

	@Override
	public int defaultY(int screenWidth, int screenHeight, int elementHeight) {
		// Placed 60% down the screen, so a height of 250 gives y 150.
		return Math.round(screenHeight * 0.6f);
	}

	/**
	 * The two lines this HUD draws outside of dummy mode, for tests.
	 */
	public static String @Nullable [] linesForTesting() {
		return lines(false);
	}
}
