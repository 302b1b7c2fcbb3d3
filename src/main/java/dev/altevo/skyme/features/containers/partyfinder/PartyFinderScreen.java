/*
 * Replaces the party-finder chest screen with a custom list while still driving the server's menu
 * underneath. On every tick, read() scans the menu's slots. Heads above the bottom row become
 * PartyEntry cards, and the slots of the arrow, emerald, redstone and nether-star buttons are
 * recorded. Clicks on cards or header labels become PICKUP clicks on those slots of the live menu.
 * updateHandler swaps in the new menu when another page opens. A page whose title lacks "Party
 * Finder" is handed to the vanilla ContainerScreen through abort, unless updateSign has set a
 * pending sign, which a number field answers with a sign update packet.
 */
package dev.altevo.skyme.features.containers.partyfinder;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.dungeons.core.DungeonClass;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.item.ItemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSignUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.SignBlockEntity;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The dungeon party finder as a searchable list of party cards (leader, floor, note, members with
 * their class and level); clicking a card joins (or de-lists your own) party. The refresh, page and
 * settings buttons click the menu's own. Other finder pages (floor and settings choices) stay the
 * game's menu, and the level sign is answered from a small number field.
 */
public class PartyFinderScreen extends Screen {
	/** The lowercased titles of the dungeon party finder menus. */
	public static final Set<String> possibleInventoryNames = Set.of("party finder", "search settings", "select floor", "select type",
			"class levels", "dungeon level", "sort");
	public static final Identifier SEARCH_ICON_TEXTURE = SkyMe.id("search_icon");
	/** Draws slot numbers on the cards. */
	public static boolean DEBUG = false;
	/** Set on the Kuudra finder's pages, whose screens the Kuudra finder draws instead. */
	public static boolean isInKuudraPartyFinder = false;

	/**
	 * Cards are laid out with a 4-pixel gap, giving a stride of 50 pixels. Rendering, clicking and
	 * scrolling all use that same stride.
	 */
	private static final int CARD_WIDTH = 320;
	private static final int CARD_HEIGHT = 46;

	/**
	 * Every click is sent with handler.containerId, so this must always be the menu that is
	 * currently open. updateHandler replaces it on each new page.
	 */
	private ChestMenu handler;
	private final Inventory inventory;
	private Component name;
	private List<PartyEntry> parties = List.of();
	/**
	 * A value of -1 means the page has no such button. read() resets all five, buttons() skips
	 * them and clickSlot ignores negative slots.
	 */
	private int refreshSlot = -1;
	private int prevPageSlot = -1;
	private int nextPageSlot = -1;
	private int settingsSlot = -1;
	private int createSlot = -1;
	private int scroll = 0;
	/**
	 * Once set, removed() no longer calls handler.removed, because the vanilla screen has taken
	 * over the menu.
	 */
	private boolean aborted = false;
	private @Nullable EditBox searchField;
	private @Nullable EditBox signField;
	/**
	 * A pending sign also stops tick() from aborting on a title that lacks "Party Finder".
	 */
	private @Nullable SignBlockEntity sign;
	private boolean signFront;

	public PartyFinderScreen(ChestMenu handler, Inventory inventory, Component name) {
		super(name);
		this.handler = handler;
		this.inventory = inventory;
		this.name = name;
	}

	@Override
	protected void init() {
		super.init();
		// The search field sits at y 20, between the header band (6–18) and the cards, which start
		// at 40.
		searchField = new EditBox(font, left(), 20, CARD_WIDTH, 14, Component.literal("Search"));
		searchField.setHint(Component.literal("Search..."));
		addRenderableWidget(searchField);
	}

	private int left() {
		return (width - CARD_WIDTH) / 2;
	}

	public void updateHandler(ChestMenu handler, Component name) {
		this.handler = handler;
		this.name = name;
		// A new page drops any pending sign prompt.
		this.sign = null;
		this.signField = null;
	}

	/** The finder asks for a level on a sign: the number field answers it. */
	public void updateSign(SignBlockEntity sign, boolean front) {
		this.sign = sign;
		this.signFront = front;
		// While this field exists it replaces the card list: rendering, mouse clicks, keys and
		// typed characters all go to it.
		signField = new EditBox(font, width / 2 - 40, height / 2, 80, 14, Component.literal("Level"));
		signField.setFocused(true);
	}

	public boolean isAborted() {
		return aborted;
	}

	/** Hands the menu to the game's own chest screen. */
	private void abort() {
		aborted = true;
		// Passes the same menu, inventory and title, so the vanilla screen shows the menu that is
		// already open.
		minecraft.gui.setScreen(new ContainerScreen(handler, inventory, name));
	}

	@Override
	public void tick() {
		super.tick();
		// The menu's items arrive over several packets, so the page is read again every tick.
		try {
			// The check is case-sensitive. A page such as a floor choice aborts to the vanilla
			// screen; a level prompt is kept while its sign is pending.
			if (!name.getString().contains("Party Finder")) {
				if (sign == null) abort();
				return;
			}
			read();
		} catch (Exception exception) {
			// Any exception while reading or checking the page falls back to the vanilla menu
			// rather than leaving a broken screen.
			SkyMe.LOGGER.error("[SkyMe] Party finder failed, falling back to the vanilla menu", exception);
			abort();
		}
	}

	private void read() {
		int rows = handler.getRowCount();
		List<PartyEntry> found = new ArrayList<>();
		refreshSlot = prevPageSlot = nextPageSlot = settingsSlot = createSlot = -1;
		String self = minecraft.getUser().getName();
		// Stops at the container's rows, which leaves out the player-inventory slots that follow
		// them in the slot list.
		for (int i = 0; i < rows * 9 && i < handler.slots.size(); i++) {
			ItemStack stack = handler.slots.get(i).getItem();
			if (stack.isEmpty()) continue;
			String itemName = stack.getHoverName().getString().toLowerCase(Locale.ENGLISH);
			// The bottom row holds the controls. With 6 rows that is slots 45–53, and heads there
			// are not treated as parties.
			boolean bottom = i >= (rows - 1) * 9;
			if (stack.is(Items.PLAYER_HEAD) && !bottom) {
				PartyEntry entry = new PartyEntry(stack.getHoverName(), ItemUtils.getLore(stack), stack, i);
				// The player's own party is recognized by comparing the parsed leader with the
				// account name, and its lore is parsed a second time as YourParty.
				found.add(entry.leader.equals(self) ? new PartyEntry.YourParty(stack.getHoverName(), ItemUtils.getLore(stack), stack, i) : entry);
			} else if (stack.is(Items.ARROW) && itemName.contains("previous")) prevPageSlot = i;
			else if (stack.is(Items.ARROW) && itemName.contains("next")) nextPageSlot = i;
			else if (stack.is(Items.EMERALD_BLOCK)) refreshSlot = i;
			else if (stack.is(Items.REDSTONE_BLOCK)) createSlot = i;
			else if (stack.is(Items.NETHER_STAR)) settingsSlot = i;
		}
		// The comparison puts YourParty first, since false sorts before true. Because the sort is
		// stable, the other parties keep their slot order.
		found.sort((a, b) -> Boolean.compare(!(a instanceof PartyEntry.YourParty), !(b instanceof PartyEntry.YourParty)));
		parties = List.copyOf(found);
	}

	private List<PartyEntry> shown() {
		// The search text is read on every call, so the filter follows typing with no caching.
		String search = searchField == null ? "" : searchField.getValue().strip();
		return parties.stream().filter(party -> party.matches(search)).toList();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		if (signField != null) {
			graphics.centeredText(font, Component.literal("Enter a level, then Enter"), width / 2, height / 2 - 14, SkyMeUi.TEXT);
			signField.extractRenderState(graphics, mouseX, mouseY, delta);
			return;
		}
		graphics.text(font, name, left(), 8, SkyMeUi.TEXT, false);
		for (MenuButton button : buttons()) {
			graphics.text(font, Component.literal(button.label()), button.x(), 8,
					mouseX >= button.x() && mouseX < button.x() + button.width() && mouseY >= 6 && mouseY < 18 ? SkyMeUi.ACCENT : SkyMeUi.TEXT_MUTED, false);
		}
		List<PartyEntry> shown = shown();
		if (shown.isEmpty()) {
			graphics.centeredText(font, Component.translatable("skyme.containers.partyFinder.noParties"), width / 2, 50, SkyMeUi.TEXT_MUTED);
		}
		// Cards start at y 40 minus the scroll offset. The test y + CARD_HEIGHT > 36 still draws a
		// card that is partly visible below the header.
		int y = 40 - scroll;
		for (PartyEntry party : shown) {
			if (y + CARD_HEIGHT > 36 && y < height) card(graphics, party, left(), y, mouseX, mouseY);
			y += CARD_HEIGHT + 4;
		}
	}

	/** The menu's own buttons that this page has, right-aligned above the cards. */
	private List<MenuButton> buttons() {
		List<MenuButton> buttons = new ArrayList<>();
		int right = left() + CARD_WIDTH;
		// The two arrays run in parallel and are laid out right to left from the card edge: Create
		// is rightmost and "[<]" leftmost, 4 pixels apart. Buttons the page lacks take no space.
		String[] labels = {"[Create]", "[Settings]", "[Refresh]", "[>]", "[<]"};
		int[] slots = {createSlot, settingsSlot, refreshSlot, nextPageSlot, prevPageSlot};
		for (int i = 0; i < labels.length; i++) {
			if (slots[i] < 0) continue;
			int width = font.width(labels[i]);
			right -= width;
			buttons.add(new MenuButton(labels[i], slots[i], right, width));
			right -= 4;
		}
		return buttons;
	}

	private record MenuButton(String label, int slot, int x, int width) {
	}

	private void card(GuiGraphicsExtractor graphics, PartyEntry party, int x, int y, int mouseX, int mouseY) {
		boolean hovered = mouseX >= x && mouseX < x + CARD_WIDTH && mouseY >= y && mouseY < y + CARD_HEIGHT;
		boolean own = party instanceof PartyEntry.YourParty;
		SkyMeUi.panel(graphics, x, y, CARD_WIDTH, CARD_HEIGHT, hovered ? SkyMeUi.HOVER : SkyMeUi.PANEL,
				own ? SkyMeUi.ACCENT : party.isLocked ? SkyMeUi.BAD : SkyMeUi.OUTLINE);
		graphics.item(party.icon, x + 4, y + 4);
		graphics.text(font, Component.literal(party.leader + (party.floor.isEmpty() ? "" : " · " + party.floor)), x + 24, y + 4, SkyMeUi.TEXT, false);
		if (!party.note.isEmpty()) graphics.text(font, Component.literal(font.plainSubstrByWidth(party.note, CARD_WIDTH - 30)), x + 24, y + 14, SkyMeUi.TEXT_MUTED, false);
		int memberX = x + 24;
		for (PartyEntry.Member member : party.members) {
			DungeonClass dungeonClass = DungeonClass.from(member.className());
			// Example: a Mage at level 42 becomes "Name M42", colored by class, or muted when the
			// class is unknown.
			String text = member.name() + " " + member.className().charAt(0) + member.classLevel();
			graphics.text(font, Component.literal(text), memberX, y + 26, dungeonClass == DungeonClass.UNKNOWN ? SkyMeUi.TEXT_MUTED : dungeonClass.color(), false);
			// Members are laid out left to right with 8-pixel gaps and no wrapping.
			memberX += font.width(text) + 8;
		}
		// On the player's own card, the trailing text reads de-list on hover and "your party"
		// otherwise. On other cards, hovering an unlocked card shows join, a locked card shows its
		// lock reason, and anything else shows nothing.
		Component trailing = own ? (hovered ? PartyEntry.YourParty.DE_LIST_TEXT : PartyEntry.YourParty.YOUR_PARTY_TEXT)
				: hovered && !party.isLocked ? PartyEntry.JOIN_TEXT : party.isLocked && party.lockReason != null ? party.lockReason : null;
		if (trailing != null) graphics.text(font, trailing, x + CARD_WIDTH - 4 - font.width(trailing), y + 4, own ? SkyMeUi.ACCENT : SkyMeUi.GOOD, false);
		if (DEBUG) graphics.text(font, Component.literal(String.valueOf(party.slotID)), x + CARD_WIDTH - 20, y + 34, SkyMeUi.TEXT, false);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// While the sign prompt is open it takes every click, so no buttons or cards react.
		if (signField != null) return signField.mouseClicked(event, doubleClick);
		if (event.y() >= 6 && event.y() < 18) {
			for (MenuButton button : buttons()) {
				if (event.x() >= button.x() && event.x() < button.x() + button.width()) {
					clickSlot(button.slot());
					return true;
				}
			}
		}
		int y = 40 - scroll;
		for (PartyEntry party : shown()) {
			// The y >= 36 test ignores clicks on the part of a card scrolled up under the header
			// and search field.
			if (event.y() >= 36 && event.x() >= left() && event.x() < left() + CARD_WIDTH && event.y() >= y && event.y() < y + CARD_HEIGHT) {
				// A locked card that is not the player's own still consumes the click but sends
				// nothing.
				if (!party.isLocked || party instanceof PartyEntry.YourParty) clickSlot(party.slotID);
				return true;
			}
			y += CARD_HEIGHT + 4;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
		// The maximum scroll is content height minus the visible area. Example: 10 cards × 50 =
		// 500 with a height of 300 gives 500 - 250 = 250.
		int max = Math.max(0, shown().size() * (CARD_HEIGHT + 4) - (height - 50));
		// Each wheel notch moves the list by 20 pixels; scrolling up (positive vertical) lowers
		// the offset.
		scroll = Math.clamp(scroll - (int) (vertical * 20), 0, max);
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (signField != null) {
			// Enter on either the main keyboard or the keypad submits the level.
			if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
				sendSign(signField.getValue().strip());
				return true;
			}
			return signField.keyPressed(event);
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean charTyped(net.minecraft.client.input.CharacterEvent event) {
		if (signField != null) return signField.charTyped(event);
		return super.charTyped(event);
	}

	private void sendSign(String value) {
		SignBlockEntity answered = sign;
		// The prompt is cleared before sending, so a second Enter cannot send again, and the field
		// closes even when there is no connection.
		sign = null;
		signField = null;
		if (answered == null || minecraft.getConnection() == null) return;
		// The typed value goes on the first line of the sign and the other three lines are sent
		// empty.
		minecraft.getConnection().send(new ServerboundSignUpdatePacket(answered.getBlockPos(), signFront, value, "", "", ""));
	}

	private void clickSlot(int slot) {
		if (minecraft.gameMode == null || minecraft.player == null || slot < 0) return;
		// Button 0 with PICKUP is a left click on that slot of the live menu.
		minecraft.gameMode.handleContainerInput(handler.containerId, slot, 0, ContainerInput.PICKUP, minecraft.player);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		// Closes the player's container as well, so the server's menu ends together with this
		// screen.
		if (minecraft.player != null) minecraft.player.closeContainer();
		super.onClose();
	}

	@Override
	public void removed() {
		// After abort the vanilla screen owns the menu, so its removal is not repeated here.
		if (minecraft.player == null || aborted) return;
		handler.removed(minecraft.player);
	}
}
