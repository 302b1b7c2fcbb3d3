/*
 * When a reforge menu (blacksmith, anvil or the Hex) fully opens, records whether it is the Hex;
 * the item is then read live from its slot on every call. display builds overlay rows from the
 * candidates that fit the item's category and the menu, each listing its stats at the item's
 * rarity and optionally the change from the current reforge. Clicking a row toggles the shared
 * selection, which onSlotClick and the drawn label use. onClose clears the menu flag and the
 * selection, and an open with an empty item slot also drops the selection.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.hud.HudManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * In the reforge menus, lists the reforges that fit the item with their stats at its rarity (and,
 * if set, the change from its current reforge); clicking one selects it. While a reforge is selected
 * the reforge button stops once the item has it, a stone reforge is never rolled away, and the
 * reforge chat lines can be hidden.
 */
public final class ReforgeHelper {
	/**
	 * The one overlay element, which overlayArea passes to HudManager for its visibility and
	 * bounds.
	 */
	static final Element ELEMENT = new Element();
	private static final Pattern REFORGE_MENU = Pattern.compile("^(?:Reforge Item|Reforge Anvil|The Hex)$");
	private static final Pattern REFORGE_CHAT = Pattern.compile("^You reforged your .+ into a .+!$");
	/** The item slot and the reforge button of the blacksmith menu. */
	private static final int ITEM_SLOT = 13;
	private static final int REFORGE_BUTTON = 22;

	/**
	 * Gates every hook through isEnabled and item(); set on full open and cleared on close.
	 */
	private static boolean inMenu = false;
	private static boolean hex = false;
	private static ReforgeApi.@Nullable Reforge selected;

	private ReforgeHelper() {
	}

	private static ShInvConfig.Reforge config() {
		return ShInventory.config().reforge;
	}

	public static boolean isEnabled() {
		return inMenu && config().enabled;
	}

	static void onFullyOpened(MiscInventory.Inventory inventory) {
		inMenu = REFORGE_MENU.matcher(inventory.title).matches();
		hex = inventory.title.equals("The Hex");
		if (!inMenu) return;
		// An empty item slot at open drops a selection left from an earlier item.
		if (item().isEmpty()) selected = null;
	}

	static void onClose() {
		inMenu = false;
		selected = null;
	}

	/** The item in the menu's item slot, read live so a reforge shows at once. */
	private static ItemStack item() {
		// The Hex keeps its item in chest slot 19 and the other menus in slot 13.
		return inMenu ? MiscInventory.chestSlotItem(hex ? 19 : ITEM_SLOT) : ItemStack.EMPTY;
	}

	/** The item's current reforge, from its data. */
	private static @Nullable String currentReforge() {
		// An empty modifier means the item has no reforge.
		String modifier = MiscItems.customData(item()).getStringOr("modifier", "");
		return modifier.isEmpty() ? null : modifier;
	}

	private static List<ReforgeApi.Reforge> candidates() {
		ItemStack item = item();
		if (item.isEmpty()) return List.of();
		String category = ShInvUtil.category(item);
		List<ReforgeApi.Reforge> list = new ArrayList<>();
		for (ReforgeApi.Reforge reforge : ReforgeApi.reforges()) {
			if (!reforge.fits(category)) continue;
			// Outside the Hex only the blacksmith's reforges apply; in the Hex, stones too (or only).
			if (!hex && !reforge.basic()) continue;
			// In the Hex, with the stones-only setting on, blacksmith reforges are dropped as
			// well.
			if (hex && config().reforgeStonesOnlyHex && reforge.basic()) continue;
			list.add(reforge);
		}
		return list;
	}

	static List<ShOverlay.Row> display() {
		List<ShOverlay.Row> rows = new ArrayList<>();
		ItemStack item = item();
		if (item.isEmpty()) return rows;
		String rarity = MiscItems.rarity(item);
		String current = currentReforge();
		ReforgeApi.Reforge currentReforge = current == null ? null : ReforgeApi.byName(current);
		rows.add(ShOverlay.Row.of(ShOverlay.Cell.text("§6Reforges" + (current == null ? "" : " §7(now: §e" + current + "§7)"))));
		for (ReforgeApi.Reforge reforge : candidates()) {
			// An unknown rarity or a rarity missing from the data gives no stat lines, but the
			// reforge is still listed.
			Map<String, Double> stats = rarity == null ? Map.of() : reforge.stats().getOrDefault(rarity.toUpperCase(Locale.ROOT), Map.of());
			List<String> tooltip = new ArrayList<>();
			Map<String, Double> before = currentReforge == null || rarity == null ? Map.of()
					: currentReforge.stats().getOrDefault(rarity.toUpperCase(Locale.ROOT), Map.of());
			stats.forEach((stat, value) -> {
				String line = "§7" + stat + ": §a+" + trim(value);
				if (config().showDiff) {
					// A stat missing from the current reforge counts as 0: a new value of 20
					// against a current 15 shows "+20 (+5)", against 25 it shows "(-5)" in red,
					// and an equal value adds nothing.
					double diff = value - before.getOrDefault(stat, 0.0);
					line += diff == 0 ? "" : (diff > 0 ? " §a(+" : " §c(") + trim(diff) + ")";
				}
				tooltip.add(line);
			});
			if (reforge.stoneId() != null) tooltip.add("§8Stone: " + reforge.stoneId());
			String label = (reforge == selected ? "§a▶ " : "§f") + reforge.name();
			// Clicking the selected reforge clears the selection; clicking any other one selects
			// it.
			rows.add(ShOverlay.Row.of(ShOverlay.Cell.clickable(label, tooltip, () -> selected = reforge == selected ? null : reforge)));
		}
		return rows;
	}

	private static String trim(double value) {
		// Whole values print without decimals (5.0 gives "5"); others print with one decimal (1.5
		// gives "1.5").
		return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
	}

	/** Highlights nothing in the menu itself; the selection shows in the overlay. */
	static void onBackgroundDrawn(GuiGraphicsExtractor context) {
	}

	/** Names the selected reforge above the item slot. */
	static void onForegroundDrawn(GuiGraphicsExtractor context) {
		if (!isEnabled() || selected == null) return;
		String text = "§eTarget: " + selected.name();
		// Centred horizontally on x = 88 of the container (80 + 8) and drawn at y = 4, the same
		// place itemLabelArea reports.
		context.text(Minecraft.getInstance().font, text, 80 - Minecraft.getInstance().font.width(text) / 2 + 8, 4, 0xFFFFFFFF, true);
	}

	/** Returns true to cancel: the item already has the target reforge, or a stone reforge would be rolled away. */
	static boolean onSlotClick(int slotId, ItemStack stack, int button, boolean middle) {
		// Only the blacksmith's reforge button is guarded; clicks in the Hex always pass.
		if (!isEnabled() || hex || slotId != REFORGE_BUTTON) return false;
		String current = currentReforge();
		// The already-has check runs first, so a matching target gives that message instead of the
		// stone block.
		if (selected != null && current != null && current.equalsIgnoreCase(selected.name())) {
			ShInventory.chat("Your item already has the " + selected.name() + " reforge.");
			return true;
		}
		ReforgeApi.Reforge currentReforge = current == null ? null : ReforgeApi.byName(current);
		// A current reforge that is unknown to the repo resolves to null and is never blocked.
		if (config().blockNonBasicReforge && currentReforge != null && !currentReforge.basic()) {
			ShInventory.chat("Blocked: the " + current + " reforge came from a reforge stone.");
			return true;
		}
		return false;
	}

	/** Returns true to hide a reforge chat line. */
	static boolean onChat(String plain) {
		return inMenu && config().hideChat && REFORGE_CHAT.matcher(plain).matches();
	}

	/** The screen area of the overlay while it shows, or null. */
	public static @Nullable ScreenRectangle overlayArea() {
		if (!isEnabled() || HudManager.hiddenByPlayer(ELEMENT)) return null;
		List<ShOverlay.Row> rows = display();
		// No item in the slot gives no rows and so no area.
		if (rows.isEmpty()) return null;
		HudManager.Bounds bounds = HudManager.bounds(ELEMENT, false);
		// Width and height are scaled by the element's HUD scale.
		return new ScreenRectangle(bounds.x(), bounds.y(), Math.round(ShOverlay.width(rows) * bounds.scale()), Math.round(ShOverlay.height(rows) * bounds.scale()));
	}

	/** The screen area of the target label above the item slot while it shows, or null. */
	public static @Nullable ScreenRectangle itemLabelArea(int guiLeft, int guiTop) {
		if (!isEnabled() || selected == null) return null;
		int width = Minecraft.getInstance().font.width("Target: " + selected.name());
		return new ScreenRectangle(guiLeft + 88 - width / 2, guiTop + 4, width, Minecraft.getInstance().font.lineHeight);
	}

	static final class Element extends ShOverlay.Element {
		Element() {
			super("shinv_reforge_helper", Component.translatable("skyme.config.shInventory.reforge"), 10, 60);
		}

		@Override
		public boolean isEnabled() {
			// Enabled regardless of the menu; current() returns no rows outside a reforge menu.
			return ShInventory.ready() && config().enabled;
		}

		@Override
		protected List<ShOverlay.Row> preview() {
			// Fixed sample rows shown as the preview.
			return List.of(ShOverlay.Row.of(ShOverlay.Cell.text("§6Reforges")), ShOverlay.Row.of(ShOverlay.Cell.text("§fFabled")),
					ShOverlay.Row.of(ShOverlay.Cell.text("§fWithered")));
		}

		@Override
		protected List<ShOverlay.Row> current() {
			return ReforgeHelper.isEnabled() ? display() : List.of();
		}
	}
}
