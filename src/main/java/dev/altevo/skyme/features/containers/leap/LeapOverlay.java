/*
 * Replaces an open chest menu with a full screen of teammate cards. The teammate list is rebuilt
 * from the menu's player heads on every frame and every click, so it follows the menu as its
 * contents change. cardPosition gives the same layout for drawing and for hit testing, so both
 * paths must pass it the same count and scale. A card click sends a left pickup click on that
 * head's slot under the chest menu's container id, then optionally sends a party leap message. The
 * optional map is drawn from the DungeonMapTexture pixels and the DungeonMapLabels rooms.
 */
package dev.altevo.skyme.features.containers.leap;

import dev.altevo.skyme.config.ContainersConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.dungeonmap.core.SbaDungeonManager;
import dev.altevo.skyme.features.dungeons.core.DungeonClass;
import dev.altevo.skyme.features.dungeons.map.DungeonMapLabels;
import dev.altevo.skyme.features.dungeons.map.DungeonMapTexture;
import dev.altevo.skyme.features.dungeons.secrets.DungeonManager;
import dev.altevo.skyme.features.dungeons.secrets.DungeonPlayerManager;
import dev.altevo.skyme.features.dungeons.secrets.Room;
import dev.altevo.skyme.util.Scheduler;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.render.GuiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2ic;
import org.jspecify.annotations.Nullable;

/**
 * Replaces the Spirit Leap menu with one card per teammate (head, name, class, and why they can't be
 * leapt to); clicking a card clicks that teammate's head in the menu and, if set, tells the party.
 */
public final class LeapOverlay extends Screen {
	/**
	 * Card size before scaling. GAP is never scaled.
	 */
	private static final int CARD_WIDTH = 130;
	private static final int CARD_HEIGHT = 36;
	private static final int GAP = 8;

	/**
	 * The chest menu behind this screen. Clicks are sent under its container id, and closing this
	 * screen closes it.
	 */
	private final ChestMenu menu;

	public LeapOverlay(ChestMenu menu) {
		super(Component.literal("Spirit Leap"));
		this.menu = menu;
	}

	/**
	 * The config is read on every call, so changes apply on the next frame.
	 */
	private static ContainersConfig.LeapOverlay config() {
		return SkyMeConfigManager.get().containers.leapOverlay;
	}

	/** The teammate heads in the menu, in slot order. */
	private List<Target> targets() {
		List<Target> targets = new ArrayList<>();
		// Only chest slots are scanned, never the player inventory slots that follow them.
		int size = menu.getRowCount() * 9;
		for (int i = 0; i < size && i < menu.slots.size(); i++) {
			Slot slot = menu.slots.get(i);
			ItemStack stack = slot.getItem();
			if (!stack.is(Items.PLAYER_HEAD)) continue;
			String name = ChatFormatting.stripFormatting(stack.getHoverName().getString());
			// Names with spaces or other non-word characters, or longer than 16 characters, are
			// skipped.
			if (name == null || !name.strip().matches("\\w{1,16}")) continue;
			ResolvableProfile profile = stack.get(DataComponents.PROFILE);
			UUID uuid = profile != null ? profile.partialProfile().id() : new UUID(0, 0);
			Component reason = null;
			boolean critical = false;
			for (String line : ItemsItemUtils.getLoreStrings(stack)) {
				String plain = line.strip();
				// Matching is a case-sensitive substring test, and later lore lines win. If one
				// line says dead and a later one says offline, the card shows OFFLINE; either one
				// makes the card critical.
				if (plain.contains("dead")) {
					reason = Component.literal("DEAD");
					critical = true;
				} else if (plain.contains("offline")) {
					reason = Component.literal("OFFLINE");
					critical = true;
				}
			}
			targets.add(new Target(slot, uuid, name.strip(), DungeonPlayerManager.getClassFromPlayer(name.strip()), reason, critical));
		}
		return targets;
	}

	private int[] cardPosition(int index, int count, float scale) {
		int width = (int) (CARD_WIDTH * scale);
		int height = (int) (CARD_HEIGHT * scale);
		// Uses at most two columns. For example, 3 cards at scale 1 make 2 columns and 2 rows,
		// with a total width of 2*130+8 = 268 and a height of 80. Index 2 then sits in column 0 of
		// row 1, 44 pixels below the first row.
		int columns = Math.min(2, Math.max(1, count));
		int rows = (count + columns - 1) / columns;
		int totalWidth = columns * width + (columns - 1) * GAP;
		int totalHeight = rows * height + (rows - 1) * GAP;
		int x = (this.width - totalWidth) / 2 + index % columns * (width + GAP);
		int y = (this.height - totalHeight) / 2 + index / columns * (height + GAP);
		return new int[]{x, y, width, height};
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		float scale = config().scale;
		List<Target> targets = targets();
		// Starts at the screen height, so the header goes above the highest card. With no cards it
		// goes at the bottom of the screen.
		int highest = this.height;
		for (int i = 0; i < targets.size(); i++) {
			Target target = targets.get(i);
			int[] card = cardPosition(i, targets.size(), scale);
			highest = Math.min(highest, card[1]);
			boolean hovered = mouseX >= card[0] && mouseX < card[0] + card[2] && mouseY >= card[1] && mouseY < card[1] + card[3];
			LeapStyle.card(graphics, font, card[0], card[1], card[2], card[3], scale, hovered, target.profile(), target.name(),
					target.dungeonClass(), target.reason(), target.critical());
		}
		LeapStyle.header(graphics, font, this.width / 2, highest);
		// The map is drawn only once the texture holds exactly SIZE*SIZE pixels.
		if (config().showMap && DungeonMapTexture.pixels().length == DungeonMapTexture.SIZE * DungeonMapTexture.SIZE) {
			int size = (int) (DungeonMapTexture.SIZE * scale);
			// With no cards, the map is placed from the screen centre instead of the first card's
			// left edge. It never starts closer than GAP to the screen's left edge.
			int cardsLeft = targets.isEmpty() ? this.width / 2 : cardPosition(0, targets.size(), scale)[0];
			drawMap(graphics, Math.max(GAP, cardsLeft - size - GAP * 2), (this.height - size) / 2, size);
		}
	}

	/** The dungeon map left of the cards, with room labels, check marks, outlines and your head as the config says. */
	private void drawMap(GuiGraphicsExtractor graphics, int x, int y, int size) {
		ContainersConfig.LeapDungeonMap map = config().dungeonMap;
		LeapStyle.mapBackground(graphics, x, y, size);
		int[] pixels = DungeonMapTexture.pixels();
		int side = DungeonMapTexture.SIZE;
		for (int row = 0; row < side; row++) {
			// Runs of one colour in a row are filled at once.
			int start = 0;
			// column runs one past the last pixel, so the final run of each row is also filled.
			for (int column = 1; column <= side; column++) {
				if (column < side && pixels[row * side + column] == pixels[row * side + start]) continue;
				int colour = pixels[row * side + start];
				// Pixels with a zero top byte (alpha) are skipped. Multiplying before dividing
				// makes neighbouring runs share edges, without gaps.
				if (colour >>> 24 != 0) graphics.fill(x + start * size / side, y + row * size / side,
						x + column * size / side, y + (row + 1) * size / side, colour);
				start = column;
			}
		}
		Room current = DungeonManager.getCurrentRoom();
		for (Room room : DungeonMapLabels.rooms()) {
			double centerX = 0;
			double centerZ = 0;
			for (Vector2ic tile : room.getSegments()) {
				centerX += tile.x();
				centerZ += tile.y();
				// Segment coordinates are treated as world coordinates of a room tile's corner,
				// and each outline spans 32 blocks in x and z.
				if (map.showOutline) graphics.outline(x + mapPixel(tile.x(), size), y + mapPixel(tile.y(), size),
						mapPixel(tile.x() + 32, size) - mapPixel(tile.x(), size), mapPixel(tile.y() + 32, size) - mapPixel(tile.y(), size), 0xFFFFFFFF);
			}
			// Places the label at the mean of the tile corners plus 16, the middle of the average
			// tile. For example, tiles at x -200 and -168 average -184, and adding 16 gives -168.
			int labelX = x + mapPixel(centerX / room.getSegments().size() + 16, size);
			int labelY = y + mapPixel(centerZ / room.getSegments().size() + 16, size);
			// Secret counts are only known for the room you stand in (the action bar's).
			boolean here = room == current;
			String label = map.showRoomLabels ? DungeonMapLabels.label(room, map.roomLabelType,
					here ? SbaDungeonManager.getSecrets() : 0, here ? SbaDungeonManager.getMaxSecrets() : 0) : "";
			if (!map.hideCheckmarks && room.clearState != Room.ClearState.UNCLEARED) {
				// Green-checked rooms get a green mark and other cleared rooms a white one. strip
				// removes the leading space when there is no room label.
				label = (label + " " + (room.clearState == Room.ClearState.GREEN_CHECKED ? "§a" : "§f") + "✔").strip();
			}
			if (label.isEmpty()) continue;
			Matrix3x2fStack pose = graphics.pose();
			pose.pushMatrix();
			pose.translate(labelX, labelY);
			// Labels are drawn at half size, centred on their map point.
			pose.scale(0.5f, 0.5f);
			graphics.centeredText(font, label, 0, -font.lineHeight / 2, 0xFFFFFFFF);
			pose.popMatrix();
		}
		if (map.showSelfHead && minecraft.player != null) {
			int headX = x + mapPixel(minecraft.player.getX(), size);
			int headY = y + mapPixel(minecraft.player.getZ(), size);
			GuiHelper.playerHead(graphics, headX - 4, headY - 4, 8, minecraft.player.getUUID());
		}
		LeapStyle.mapForeground(graphics, x, y, size);
	}

	/** A world x or z as a pixel on the drawn map: the 6x6 room grid from -200, 32 blocks a room. */
	private static int mapPixel(double world, int size) {
		// For example, world -200 maps to pixel 0 and world -8 maps to size. With size 128, world
		// -136 gives 64/192*128 ≈ 42.67, which rounds to 43.
		return (int) Math.round((world + 200) / 192.0 * size);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		List<Target> targets = targets();
		float scale = config().scale;
		for (int i = 0; i < targets.size(); i++) {
			int[] card = cardPosition(i, targets.size(), scale);
			// This is the same rectangle test used for hovering. A click outside every card falls
			// through to Screen.
			if (event.x() >= card[0] && event.x() < card[0] + card[2] && event.y() >= card[1] && event.y() < card[1] + card[3]) {
				leap(targets.get(i));
				return true;
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	private void leap(Target target) {
		if (minecraft.gameMode == null || minecraft.player == null) return;
		// Button 0 with PICKUP on the head's slot index acts as a left click on that head in the
		// chest menu.
		minecraft.gameMode.handleContainerInput(menu.containerId, target.slot().index, 0, ContainerInput.PICKUP, minecraft.player);
		if (config().enableLeapMessage) {
			// LeapMessage is told the overlay sent the message before the party command is handed
			// to Scheduler.
			LeapMessage.overlaySent();
			Scheduler.sendCommand(LeapMessage.command(target.name()));
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		// Closing the overlay also closes the chest menu held open behind it.
		if (minecraft.player != null) minecraft.player.closeContainer();
		super.onClose();
	}

	/**
	 * critical marks a dead or offline teammate, and reason is null when neither applies.
	 */
	private record Target(Slot slot, UUID profile, String name, DungeonClass dungeonClass, @Nullable Component reason, boolean critical) {
	}
}
