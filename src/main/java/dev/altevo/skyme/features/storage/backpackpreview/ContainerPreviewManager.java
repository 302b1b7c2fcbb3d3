/*
 * Keeps static, screen-wide state that container and screen hooks feed. The menu title sets the
 * menu kind and page, and the opened container is held until close. On close, its slots from the
 * first content row on are packed as compressed NBT into StorageCache under a key built from the
 * profile, kind and page. While the storage menu is open, hovering a page entry reads that key
 * back; elsewhere, contents held by an item come from the stack's own data through ContainerData.
 * onRenderTooltip picks the preview and marks the frame, and drawContainerPreviews then draws it
 * and clears the mark, so the tooltip step must run before drawing in each frame.
 */
package dev.altevo.skyme.features.storage.backpackpreview;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.CrimsonStorageConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * Remembers the contents of every backpack and ender chest page the player opens (per profile, in
 * the storage cache) and previews them when their entry in the storage menu is hovered. Items that
 * hold other items (backpacks, the cake bag, compactors, builder's tools, seed and wart pouches)
 * preview their contents from their own data. The freeze key keeps a preview on screen.
 */
public final class ContainerPreviewManager {
	private static final Pattern STORAGE = Pattern.compile("^Storage$");
	/**
	 * Title of an open backpack page, such as "Backpack (Slot #3)", which gives page 3; any text
	 * may come before "Backpack".
	 */
	private static final Pattern BACKPACK_PAGE = Pattern.compile("^.*Backpack ?\\(Slot #(?<page>\\d+)\\)$");
	/**
	 * "Ender Chest (2/9)" gives page 2; the total after the slash is not used.
	 */
	private static final Pattern ENDER_CHEST_PAGE = Pattern.compile("^Ender Chest \\((?<page>\\d+)/\\d+\\)$");
	/**
	 * Entry names in the storage menu; they map to the same InventoryType and page as the page
	 * titles, so an entry finds the key its page was stored under.
	 */
	private static final Pattern BACKPACK_ENTRY = Pattern.compile("^Backpack Slot (?<page>\\d+)$");
	private static final Pattern ENDER_CHEST_ENTRY = Pattern.compile("^Ender Chest Page (?<page>\\d+)$");
	/** The first row of a backpack or ender chest page holds its buttons. */
	private static final int PAGE_FIRST_SLOT = 9;
	/**
	 * Pixel pitch of a preview slot: a 16-pixel item cell plus a 2-pixel gap.
	 */
	private static final int SLOT = 18;

	/**
	 * Both come from the last title seen; onContainerClose reads them, so they must still describe
	 * the closing page when it runs.
	 */
	private static @Nullable InventoryType inventoryType;
	private static int pageNum = 0;
	private static @Nullable Container openContainer;
	/**
	 * The last chosen preview; it survives frames without a hover only while frozen.
	 */
	private static @Nullable ContainerPreview preview;
	/** Set when the tooltip step chose a preview for this frame. */
	private static boolean previewThisFrame = false;
	private static boolean frozen = false;

	private ContainerPreviewManager() {
	}

	public enum InventoryType {
		STORAGE, STORAGE_BACKPACK, ENDER_CHEST
	}

	public static CrimsonStorageConfig.BackpackPreview config() {
		return SkyMeConfigManager.get().crimsonStorage.backpackPreview;
	}

	/** Reads the kind of storage menu (and its page) from the title; null for any other screen. */
	public static @Nullable InventoryType updateInventoryType(String title) {
		Matcher matcher;
		if (STORAGE.matcher(title).matches()) {
			inventoryType = InventoryType.STORAGE;
			pageNum = 0;
		} else if ((matcher = BACKPACK_PAGE.matcher(title)).matches()) {
			inventoryType = InventoryType.STORAGE_BACKPACK;
			pageNum = Integer.parseInt(matcher.group("page"));
		} else if ((matcher = ENDER_CHEST_PAGE.matcher(title)).matches()) {
			inventoryType = InventoryType.ENDER_CHEST;
			pageNum = Integer.parseInt(matcher.group("page"));
		} else {
			inventoryType = null;
			pageNum = 0;
		}
		return inventoryType;
	}

	public static void clearInventoryType() {
		inventoryType = null;
		pageNum = 0;
	}

	public static @Nullable InventoryType inventoryType() {
		return inventoryType;
	}

	public static int inventoryPageNum() {
		return pageNum;
	}

	public static boolean isFrozen() {
		return frozen;
	}

	public static void onContainerOpen(Container container) {
		openContainer = container;
	}

	/** Stores the page that is closing, so it can be previewed later. */
	public static void onContainerClose() {
		// Closing always unfreezes and drops the preview, even when nothing is stored.
		frozen = false;
		preview = null;
		Container container = openContainer;
		openContainer = null;
		// The storage menu itself is never stored, and neither is a screen whose title matched no
		// pattern.
		if (container == null || inventoryType == null || inventoryType == InventoryType.STORAGE) return;
		List<ItemStack> items = new ArrayList<>();
		// Slots before PAGE_FIRST_SLOT are skipped, so index 0 of the stored list is the first
		// content slot.
		for (int i = PAGE_FIRST_SLOT; i < container.getContainerSize(); i++) items.add(container.getItem(i));
		byte[] bytes = compress(items);
		// If encoding fails, the previously cached bytes for this page stay.
		if (bytes == null) return;
		StorageCache.put(cacheKey(inventoryType, pageNum), bytes);
		StorageCache.save();
	}

	private static String cacheKey(InventoryType type, int page) {
		// A profile id P gives "P:STORAGE_BACKPACK:3", so every profile keeps its own pages.
		return ItemsChatState.profileId() + ":" + type.name() + ":" + page;
	}

	/** The freeze key toggles the freeze while a preview shows. */
	public static void onContainerKeyTyped(int key, int freezeKeyCode) {
		// -1 counts as no key bound; unfreezing still works after the preview was dropped.
		if (key == freezeKeyCode && freezeKeyCode != -1 && (preview != null || frozen)) frozen = !frozen;
	}

	/**
	 * Chooses the preview for the hovered item. True when the preview replaces the vanilla tooltip.
	 */
	public static boolean onRenderTooltip(ItemStack hovered, int mouseX, int mouseY) {
		// While frozen, the old preview is kept and the vanilla tooltip stays hidden.
		if (frozen) {
			previewThisFrame = true;
			return true;
		}
		CrimsonStorageConfig.BackpackPreview config = config();
		boolean shift = Minecraft.getInstance().hasShiftDown();
		// && binds tighter than ||, so the shift-only setting blocks the preview only while shift
		// is not held.
		if (!config.enabled || hovered.isEmpty() || config.showOnlyWhenHoldingShift && !shift) return false;
		ContainerPreview found = previewOf(hovered, config);
		if (found == null) return false;
		// The preview is anchored 8 pixels right of and 16 above the pointer;
		// drawContainerPreviews clamps it to the screen.
		found.setX(mouseX + 8);
		found.setY(mouseY - 16);
		preview = found;
		previewThisFrame = true;
		// False when shiftShowsTooltip is set and shift is held, so the vanilla tooltip is drawn
		// alongside the preview.
		return !(config.shiftShowsTooltip && shift);
	}

	private static @Nullable ContainerPreview previewOf(ItemStack stack, CrimsonStorageConfig.BackpackPreview config) {
		String name = stack.getHoverName().getString().strip();
		// In the storage menu only entry names count; the hovered stack's own data is read only
		// for the colour.
		if (inventoryType == InventoryType.STORAGE) {
			Matcher backpack = BACKPACK_ENTRY.matcher(name);
			Matcher enderChest = ENDER_CHEST_ENTRY.matcher(name);
			InventoryType type = backpack.matches() ? InventoryType.STORAGE_BACKPACK : enderChest.matches() ? InventoryType.ENDER_CHEST : null;
			if (type == null) return null;
			int page = Integer.parseInt((type == InventoryType.STORAGE_BACKPACK ? backpack : enderChest).group("page"));
			byte[] bytes = StorageCache.get(cacheKey(type, page));
			// No bytes means this page was never closed under the current profile.
			if (bytes == null) return null;
			List<@Nullable ItemStack> items = decompressItems(bytes);
			if (items == null) return null;
			BackpackColor color = type == InventoryType.STORAGE_BACKPACK ? getBackpackColor(stack) : BackpackColor.WHITE;
			// Rows are the item count divided by 9, rounded up: 27 stored slots give 3 rows, 28
			// give 4.
			return new ContainerPreview(items, name, color, (items.size() + 8) / 9, 9, ContainerData.ContainerType.BACKPACK);
		}
		String id = ItemsItemUtils.getItemId(stack);
		ContainerData.Entry entry = ContainerData.get(id);
		// Unknown item ids and kinds switched off in the config give no preview.
		if (entry == null || !wanted(entry, config)) return null;
		CompoundTag data = ItemsItemUtils.getCustomData(stack);
		List<@Nullable ItemStack> items = new ArrayList<>();
		// Contents are either one compressed list tag or one string tag per slot holding an item
		// id; an entry with neither gives an empty grid.
		if (entry.compressedItemStacksTag() != null) {
			Optional<byte[]> bytes = data.getByteArray(entry.compressedItemStacksTag());
			if (bytes.isEmpty()) return null;
			List<@Nullable ItemStack> decoded = decompressItems(bytes.get());
			if (decoded == null) return null;
			items.addAll(decoded);
		} else if (entry.itemStackDataTags() != null) {
			for (String tag : entry.itemStackDataTags()) {
				String itemId = data.getStringOr(tag, "");
				// An empty string marks an empty slot; it is kept as null so later slots keep
				// their positions.
				items.add(itemId.isEmpty() ? null : ContainerData.compactorItemStack(itemId));
			}
		}
		while (items.size() > Math.max(entry.size(), entry.numRows() * entry.numCols())) items.removeLast();
		return new ContainerPreview(items, stack.getHoverName().getString(), getBackpackColor(stack),
				entry.numRows(), entry.numCols(), entry.type());
	}

	private static boolean wanted(ContainerData.Entry entry, CrimsonStorageConfig.BackpackPreview config) {
		// The switch names every kind, so a new kind needs a case here.
		return switch (entry.type()) {
			case BACKPACK -> true;
			case NEW_YEARS_CAKE -> config.cakeBagPreview;
			case PERSONAL_COMPACTOR, PERSONAL_DELETOR -> config.personalCompactorPreview;
			case BUILDERS_WAND, BUILDERS_RULER -> config.buildersToolPreview;
			case BASKET_OF_SEEDS, NETHER_WART_POUCH -> config.farmingToolsPreview;
		};
	}

	/** Draws the chosen preview over the screen, and the tooltip of the item hovered in a frozen one. */
	public static void drawContainerPreviews(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen, int mouseX, int mouseY) {
		ContainerPreview shown = preview;
		// The mark is consumed here, so the next frame needs a fresh tooltip step.
		boolean draw = previewThisFrame || frozen;
		previewThisFrame = false;
		if (shown == null || !draw) {
			// A preview that was not chosen again this frame is dropped unless frozen.
			if (!frozen) preview = null;
			return;
		}
		Font font = Minecraft.getInstance().font;
		// Nine columns and three rows with a name give 9 × 18 + 14 = 176 by 3 × 18 + 14 + 10 = 78
		// pixels.
		int width = shown.getNumCols() * SLOT + 14;
		int height = shown.getNumRows() * SLOT + 14 + (shown.getName() != null ? 10 : 0);
		// The preview is clamped to fit on screen; one wider than the screen is pinned to the left
		// edge.
		int x = Math.max(0, Math.min(shown.getX(), screen.width - width));
		int y = Math.max(0, Math.min(shown.getY(), screen.height - height));
		BackpackColor color = shown.getBackpackColor();
		graphics.nextStratum();
		if (config().backpackStyle == CrimsonStorageConfig.BackpackStyle.BOX) {
			graphics.fill(x, y, x + width, y + height, 0xE0100010);
		} else {
			// An opaque border in the backpack's colour, with a grey panel inset 2 pixels.
			graphics.fill(x, y, x + width, y + height, 0xFF000000 | color.getRgb());
			graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0xFFC6C6C6);
		}
		int top = y + 7;
		if (shown.getName() != null) {
			// The label colour is chosen against the backpack colour so it stays readable.
			graphics.text(font, Component.literal(shown.getName()), x + 7, top, color.getInventoryTextColor(), false);
			top += 10;
		}
		List<@Nullable ItemStack> items = shown.getItems();
		ItemStack hovered = null;
		// Stops at the grid size even when the list is longer.
		for (int i = 0; items != null && i < items.size() && i < shown.getNumRows() * shown.getNumCols(); i++) {
			ItemStack stack = items.get(i);
			int sx = x + 7 + i % shown.getNumCols() * SLOT;
			int sy = top + i / shown.getNumCols() * SLOT;
			// Slot shading is drawn for empty slots too, so the grid shape stays visible.
			graphics.fill(sx, sy, sx + 16, sy + 16, 0x40000000);
			if (stack == null || stack.isEmpty()) continue;
			graphics.item(stack, sx, sy);
			graphics.itemDecorations(font, stack, sx, sy);
			// The last slot under the pointer wins.
			if (mouseX >= sx && mouseX < sx + 16 && mouseY >= sy && mouseY < sy + 16) hovered = stack;
		}
		// Inner items get a tooltip only while frozen.
		if (frozen && hovered != null) {
			graphics.setTooltipForNextFrame(font, Screen.getTooltipFromItem(Minecraft.getInstance(), hovered), Optional.empty(), mouseX, mouseY);
		}
	}

	/** The colour of a backpack, from its {@code backpack_color} data; white when undyed. */
	public static BackpackColor getBackpackColor(ItemStack stack) {
		String name = ItemsItemUtils.getCustomData(stack).getStringOr("backpack_color", "");
		// A missing or empty colour reads as white.
		return name.isEmpty() ? BackpackColor.WHITE : BackpackColor.fromName(name);
	}

	/** The backpack slot a storage menu entry stands for ("Backpack Slot 3"), or 0. */
	public static int getBackpackSlot(ItemStack stack) {
		Matcher matcher = BACKPACK_ENTRY.matcher(stack.getHoverName().getString().strip());
		// "Backpack Slot 3" gives 3; any other name gives 0.
		return matcher.matches() ? Integer.parseInt(matcher.group("page")) : 0;
	}

	/**
	 * One stack as a tag: {@code id} (the game item), {@code Count}, and under {@code tag} its
	 * display name and lore ({@code display}) and SkyBlock data ({@code ExtraAttributes}).
	 */
	public static CompoundTag encodeItemStack(ItemStack stack) {
		CompoundTag tag = new CompoundTag();
		tag.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
		tag.putInt("Count", stack.getCount());
		CompoundTag inner = new CompoundTag();
		CompoundTag display = new CompoundTag();
		// Name and lore are stored as plain text through getString, so their styling is not kept.
		display.putString("Name", stack.getHoverName().getString());
		ListTag lore = new ListTag();
		for (Component line : ItemsItemUtils.getLore(stack)) lore.add(StringTag.valueOf(line.getString()));
		display.put("Lore", lore);
		inner.put("display", display);
		// Copied so the tag does not share the stack's data.
		inner.put("ExtraAttributes", ItemsItemUtils.getCustomData(stack).copy());
		tag.put("tag", inner);
		return tag;
	}

	/** Stacks from {@link #encodeItemStack} tags (and item-held contents of the same form); empty tags are empty slots. */
	public static @Nullable List<@Nullable ItemStack> decompressItems(byte[] bytes) {
		try {
			// readCompressed reads gzip-compressed NBT, and the unlimited accounter puts no size
			// cap on it.
			CompoundTag root = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
			List<@Nullable ItemStack> items = new ArrayList<>();
			for (Tag element : root.getListOrEmpty("i")) {
				// Elements that are not compounds become null slots, as do empty compounds through
				// decode.
				items.add(element.asCompound().map(ContainerPreviewManager::decode).orElse(null));
			}
			return items;
		} catch (Exception exception) {
			// Any failure is logged, and callers treat the null as "no preview".
			SkyMe.LOGGER.warn("[SkyMe] Could not read stored container contents", exception);
			return null;
		}
	}

	private static @Nullable ItemStack decode(CompoundTag tag) {
		if (tag.isEmpty()) return null;
		// A missing count, or one below 1, reads as 1.
		int count = Math.max(1, tag.getIntOr("Count", 1));
		CompoundTag inner = tag.getCompoundOrEmpty("tag");
		CompoundTag extra = inner.getCompoundOrEmpty("ExtraAttributes");
		String skyblockId = extra.getStringOr("id", "");
		ItemStack stack;
		Optional<String> itemId = tag.getString("id");
		var item = itemId.flatMap(id -> BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)));
		// A registered item other than air wins; otherwise the SkyBlock id is used, and failing
		// that legacyItemStack gets the raw id, which may be empty.
		if (item.isPresent() && item.get() != Items.AIR) {
			stack = new ItemStack(item.get(), count);
		} else if (!skyblockId.isEmpty()) {
			// The count is set on a copy, leaving the returned stack as it was.
			stack = ContainerData.compactorItemStack(skyblockId).copy();
			stack.setCount(count);
		} else {
			stack = ContainerData.legacyItemStack(itemId.orElse(""), count);
		}
		CompoundTag display = inner.getCompoundOrEmpty("display");
		// The name, lore and data are laid over whichever item was built above.
		display.getString("Name").ifPresent(name -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(name)));
		List<Component> lore = new ArrayList<>();
		for (Tag line : display.getListOrEmpty("Lore")) line.asString().ifPresent(text -> lore.add(Component.literal(text)));
		if (!lore.isEmpty()) stack.set(DataComponents.LORE, new ItemLore(lore));
		if (!extra.isEmpty()) stack.set(DataComponents.CUSTOM_DATA, CustomData.of(extra));
		return stack;
	}

	private static byte @Nullable [] compress(List<ItemStack> items) {
		ListTag list = new ListTag();
		// Empty stacks become empty compounds so the slot positions survive; decode reads them
		// back as null.
		for (ItemStack stack : items) list.add(stack.isEmpty() ? new CompoundTag() : encodeItemStack(stack));
		CompoundTag root = new CompoundTag();
		root.put("i", list);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			NbtIo.writeCompressed(root, out);
		} catch (Exception exception) {
			SkyMe.LOGGER.warn("[SkyMe] Could not store container contents", exception);
			// Null tells onContainerClose to keep the old cache entry.
			return null;
		}
		return out.toByteArray();
	}
}
