/*
 * Adds three things to reforging menus: a label under the item naming its current reforge, a
 * filter panel with include and exclude text boxes, and a click blocker that stops another reforge
 * once the item's reforge matches the filter. Everything lives in static state: the two filter
 * lists, the two edit boxes and the last panel layout. The filter lists persist across screens.
 * onInit creates the boxes, and the render, key, char and click handlers do nothing until it has
 * run, because filterShown needs both boxes. renderFilter calls place and then apply on every
 * frame, so the panel moves out of the way of the reforge label, the item label and the reforge
 * helper overlay.
 */
package dev.altevo.skyme.features.misc.menus;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.shinventory.ReforgeHelper;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSound;
import dev.altevo.skyme.features.sounds.skyme.SkyMeSounds;
import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.render.state.GuiFloatTextRenderState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.TooltipRenderUtil;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

public final class MenuReforging {

	/**
	 * Height used only to find the container's vertical centre: guiTop + 102.
	 */
	private static final int REFORGE_MENU_HEIGHT = 204;
	private static final int DEFAULT_BLUE = ARGB.color(255, 160, 225, 229);
	private static final int RED = 0xFFFF5555;
	private static final int YELLOW = 0xFFFFFF55;
	private static final int DARK_GRAY = 0xFF555555;

	/**
	 * Rebuilt from the box text on every key and character event by splitting on commas, so
	 * entries can hold spaces or be empty. onInit joins them back with commas to refill the boxes
	 * when a menu is opened again.
	 */
	private static List<String> reforgeMatches = new LinkedList<>();
	private static List<String> reforgeExclusions = new LinkedList<>();

	private static final int TEXT_FIELD_HEIGHT = 20;
	private static final int TEXT_FIELD_SPACING = 30;
	private static final int MIN_TEXT_FIELD_WIDTH = 80;
	private static final int GAP = 4;

	/**
	 * Null until onInit runs. filterShown treats a null box as a hidden panel, which turns off
	 * every input handler.
	 */
	private static @Nullable EditBox textFieldMatches = null;
	private static @Nullable EditBox textFieldExclusions = null;
	/** Geometry from the last placement of the filter panel. */
	private static @Nullable Layout layout = null;

	private MenuReforging() {
	}

	private static Minecraft mc() {
		return Minecraft.getInstance();
	}

	private static boolean overlayEnabled() {
		return SkyMeConfigManager.get().misc.menus.showReforgeOverlay;
	}

	private static boolean filterEnabled() {
		return SkyMeConfigManager.get().misc.menus.reforgeFilter;
	}

	private static String typeToMatch() {
		return Component.translatable("skyme.misc.menus.reforgeFilter.reforges").getString();
	}

	private static String typeEnchantments() {
		return Component.translatable("skyme.misc.menus.reforgeFilter.typeHere", typeToMatch()).getString();
	}

	private static String separateMultiple() {
		return Component.translatable("skyme.misc.menus.reforgeFilter.separate").getString();
	}

	private static String enchantsToInclude() {
		return Component.translatable("skyme.misc.menus.reforgeFilter.include", typeToMatch()).getString();
	}

	private static String enchantsToExclude() {
		return Component.translatable("skyme.misc.menus.reforgeFilter.exclude", typeToMatch()).getString();
	}

	@Nullable
	public static String getReforge(ItemStack stack) {
		if (stack.isEmpty()) return null;
		var reforge = ItemUtils.getCustomData(stack).getString("modifier");
		if (reforge.isEmpty()) return null;

		String toReturn = capitalizeFully(reforge.get());
		toReturn = toReturn.replace("_sword", "");
		toReturn = toReturn.replace("_bow", "");
		toReturn = toReturn.replace("Warped", "Hyper");

		return toReturn;
	}

	/**
	 * Lowercases the whole string with Locale.ROOT and title-cases only the first character after
	 * whitespace, so "very wise" becomes "Very Wise". Underscores and hyphens do not start a new
	 * word.
	 */
	private static String capitalizeFully(String inputString) {
		StringBuilder sb = new StringBuilder(inputString.length());

		boolean capitalizeNext = true;
		for (char c : inputString.toLowerCase(Locale.ROOT).toCharArray()) {
			if (Character.isWhitespace(c)) {
				capitalizeNext = true;
				sb.append(c);
			} else if (capitalizeNext) {
				sb.append(Character.toTitleCase(c));
				capitalizeNext = false;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @return true if the reforge contains any entry of the include list and none of the exclude list
	 */
	public static boolean enchantReforgeMatches(String reforge) {
		// Matching is a case-insensitive substring test, and entries are trimmed first. Empty
		// entries are skipped, so a box holding only "" or "," never matches. For example, with
		// include ["spi"] and exclude ["sp"], "Spicy" contains "spi" but also "sp", so the result
		// is false. An empty include list always gives false.
		reforge = reforge.trim().toLowerCase(Locale.US);

		for (String entry : reforgeMatches) {
			entry = entry.trim().toLowerCase(Locale.US);
			if (entry.isEmpty() || !reforge.contains(entry)) continue;

			boolean containsExclusion = false;
			for (String entry2 : reforgeExclusions) {
				entry2 = entry2.trim().toLowerCase(Locale.US);
				if (!entry2.isEmpty() && reforge.contains(entry2)) {
					containsExclusion = true;
					break;
				}
			}
			if (containsExclusion) continue;

			return true;
		}

		return false;
	}

	/**
	 * Returns true when a click in a reforging menu should be dropped because the item already has
	 * a wanted reforge. It also plays the filter sound at that point. Clicks in the player's own
	 * inventory and clicks on empty slots always pass.
	 */
	public static boolean shouldCancelClick(AbstractContainerScreen<?> screen, @Nullable Slot slot) {
		var player = mc().player;
		if (player == null || !SkyblockState.isOnSkyblock()) return false;
		// The isEmpty test only stops early before anything has been typed. Once a key is pressed,
		// split returns at least one element, even "" for an empty box, so from then on
		// enchantReforgeMatches has to skip the empty entries.
		if (!filterEnabled() || reforgeMatches.isEmpty()) return false;
		if (slot == null || slot.container == player.getInventory() || !slot.hasItem()) return false;

		var type = SbaMenuType.of(screen);
		var slots = screen.getMenu().slots;

		Slot targetSlot = null;
		// In the basic menu, only a click on slot 22 is checked, and it looks at the item in slot
		// 13. In the hex menu, a click on slot 48, or on a named player head whose name lacks
		// "Page", looks at slot 19.
		if (slot.index == 22 && type == SbaMenuType.BASIC_REFORGING) {
			targetSlot = slots.get(13);
		} else if (type == SbaMenuType.HEX_REFORGING) {
			var item = slot.getItem();
			boolean isPlayerHead = item.getItem().equals(Items.PLAYER_HEAD) && item.getCustomName() != null && !item.getCustomName().getString().contains("Page");
			if (slot.index == 48 || isPlayerHead) {
				// hex UI
				targetSlot = slots.get(19);
			}
		}
		if (targetSlot == null || !targetSlot.hasItem()) return false;

		var item = targetSlot.getItem();
		// Items without a custom name are never blocked, even when they carry a modifier.
		if (item.getCustomName() == null) return false;
		var reforge = getReforge(item);
		if (reforge == null || !enchantReforgeMatches(reforge)) return false;

		SkyMeSounds.play(SkyMeSound.REFORGE_FILTER, () -> player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 0.1f));
		return true;
	}

	/**
	 * Draws the reforge name centred 28 px left of the item slot and 22 px below it, using
	 * slot-relative coordinates. For example, with slot.x = 80 and a text width of 30, xPos = 80 -
	 * 28 - 15 = 37. The text is red (BAD in the custom UI) when the filter matches the reforge,
	 * otherwise yellow (WARN).
	 */
	public static void renderReforgeOverlay(AbstractContainerScreen<?> screen, GuiGraphicsExtractor extractor) {
		if (!SkyblockState.skyblockFeaturesActive() || !overlayEnabled()) return;

		var slots = screen.getMenu().slots;
		if (slots.size() <= 13) return;

		var type = SbaMenuType.of(screen);
		var slot = type == SbaMenuType.HEX_REFORGING ? slots.get(19) : slots.get(13);
		if (!slot.hasItem()) return;

		var item = slot.getItem();
		var reforge = SbaMenuType.isReforging(type) ? getReforge(item) : null;
		if (reforge == null) return;

		// Uses the same test as shouldCancelClick, so a red label means clicks in this menu will
		// be blocked, provided the item has a custom name.
		boolean containsMatchedEnchant = filterEnabled() && !reforgeMatches.isEmpty() && enchantReforgeMatches(reforge);

		var font = mc().font;
		var textWidth = font.width(reforge);
		float xPos = slot.x - 28 - (textWidth / 2f);
		int yPos = slot.y + 22;

		var formattedName = Language.getInstance().getVisualOrder(FormattedText.of(reforge));

		if (SkyMeUi.custom()) {
			int px = Math.round(xPos);
			SkyMeUi.panel(extractor, px - 4, yPos - 3, textWidth + 8, font.lineHeight + 5,
					SkyMeUi.PANEL_RAISED, containsMatchedEnchant ? SkyMeUi.BAD : SkyMeUi.PANEL_BORDER);
			extractor.text(font, formattedName, px, yPos, containsMatchedEnchant ? SkyMeUi.BAD : SkyMeUi.WARN, false);
			return;
		}

		TooltipRenderUtil.extractTooltipBackground(extractor, (int) xPos, yPos, textWidth, 7, null);
		extractor.guiRenderState.addText(new GuiFloatTextRenderState(
			formattedName, new Matrix3x2f(extractor.pose()),
			xPos, yPos, containsMatchedEnchant ? RED : YELLOW, 0, true, false, extractor.scissorStack.peek()
		));
	}

	/**
	 * Geometry for the filter panel: {@code x}/{@code top} are the panel's left/top, the text block
	 * heights span it vertically, and each edit box sits below its label.
	 */
	private record Layout(int x, int top, int textFieldWidth, int typeEnchantmentsHeight,
						  int separateEnchantmentsHeight, int enchantsToIncludeHeight,
						  int enchantsToExcludeHeight, int height) {

		/**
		 * Width used both to wrap the label text and for the panel's inner width. It is five
		 * pixels wider than the edit boxes.
		 */
		int maxStringWidth() {
			return textFieldWidth + 5;
		}

		/** Y of the *include* (matches) edit box. */
		int matchesY() {
			return top + typeEnchantmentsHeight + separateEnchantmentsHeight + enchantsToIncludeHeight;
		}

		/** Y of the *exclude* (exclusions) edit box. */
		int exclusionsY() {
			// The exclude label is drawn inside the 30 px spacing above this box, which is why
			// height counts that spacing and not enchantsToExcludeHeight.
			return matchesY() + TEXT_FIELD_HEIGHT + TEXT_FIELD_SPACING;
		}

		/** Outer bounds of the filter panel, including its padding. */
		ScreenRectangle area() {
			return new ScreenRectangle(x - 6, top - 6, maxStringWidth() + 12, height + 12);
		}

		Layout withTop(int newTop) {
			return new Layout(x, newTop, textFieldWidth, typeEnchantmentsHeight,
					separateEnchantmentsHeight, enchantsToIncludeHeight, enchantsToExcludeHeight, height);
		}
	}

	/** Builds a layout at the given left edge; the block stays vertically centred on {@code containerCenterY}. */
	private static Layout layout(Font font, int x, int textFieldWidth, int containerCenterY) {
		int maxTextWidth = textFieldWidth + 5;
		int typeEnchantmentsHeight = font.wordWrapHeight(FormattedText.of(typeEnchantments()), maxTextWidth);
		int separateEnchantmentsHeight = font.wordWrapHeight(FormattedText.of(separateMultiple()), maxTextWidth) + font.lineHeight;
		int enchantsToIncludeHeight = font.wordWrapHeight(FormattedText.of(enchantsToInclude()), maxTextWidth);
		int enchantsToExcludeHeight = font.wordWrapHeight(FormattedText.of(enchantsToExclude()), maxTextWidth);
		int height = typeEnchantmentsHeight + separateEnchantmentsHeight + enchantsToIncludeHeight + 2 * TEXT_FIELD_HEIGHT + TEXT_FIELD_SPACING;
		int top = containerCenterY - height / 2;
		return new Layout(x, top, textFieldWidth, typeEnchantmentsHeight, separateEnchantmentsHeight,
				enchantsToIncludeHeight, enchantsToExcludeHeight, height);
	}

	/**
	 * Places the filter panel left of the container, clear of the reforge name and item labels. If the
	 * reforge helper overlay is in the way, tries other spots in turn and takes the first that fits on
	 * screen without overlapping anything.
	 */
	private static Layout place(AbstractContainerScreen<?> screen, int guiLeft, int guiTop, int imageWidth) {
		var font = mc().font;
		int centerY = guiTop + REFORGE_MENU_HEIGHT / 2;
		List<ScreenRectangle> blockers = reforgeLabels(screen, guiLeft, guiTop);
		// keep the panel left of any label that sticks out of the container
		int rightLimit = guiLeft - 9;
		for (ScreenRectangle blocker : blockers) {
			if (blocker.left() < guiLeft) {
				rightLimit = Math.min(rightLimit, blocker.left() - GAP);
			}
		}

		int xLeft = guiLeft - 160;
		if (xLeft < 0) {
			xLeft = 20; // still doesn't fit fully on the screen, but should be _mostly_ visible now
		}
		Layout beside = layout(font, xLeft, rightLimit - 11 - xLeft, centerY);

		ScreenRectangle target = ReforgeHelper.overlayArea();
		if (target == null || !target.intersects(beside.area())) {
			return beside;
		}

		List<Layout> candidates = new ArrayList<>();
		// The extra 6 offsets the area's padding, so the padded panel starts GAP pixels past the
		// overlay. The same adjustment is used for the below and above candidates.
		int xRight = target.right() + GAP + 6;
		if (rightLimit - 11 - xRight >= MIN_TEXT_FIELD_WIDTH) { // right of the overlay
			candidates.add(layout(font, xRight, rightLimit - 11 - xRight, centerY));
		}
		candidates.add(beside.withTop(target.bottom() + GAP + 6)); // below the overlay
		candidates.add(beside.withTop(target.top() - GAP - 6 - beside.height())); // above the overlay

		// squeeze in left of the overlay
		int squeeze = Math.min(beside.textFieldWidth(), target.left() - GAP - 11 - 10);
		if (squeeze >= MIN_TEXT_FIELD_WIDTH) {
			// Here x + width + 11 equals target.left() - GAP, so the padded panel ends GAP pixels
			// before the overlay.
			candidates.add(layout(font, target.left() - GAP - 11 - squeeze, squeeze, centerY));
		}

		int containerRight = guiLeft + imageWidth + 15;
		// Gives the panel at least 140 px when the box is narrower than that, capped by the room
		// left between the container and the screen edge.
		int xWide = Math.min(Math.max(beside.textFieldWidth(), 140), screen.width - GAP - 11 - containerRight);
		if (xWide >= MIN_TEXT_FIELD_WIDTH) {
			candidates.add(layout(font, containerRight, xWide, centerY)); // blank area right of the container
		}

		blockers.add(target);
		// A full-height column covers the container, so no candidate can sit above or below it.
		blockers.add(new ScreenRectangle(guiLeft, 0, imageWidth, screen.height)); // full container footprint

		for (Layout candidate : candidates) {
			ScreenRectangle area = candidate.area();
			boolean fitsOnScreen = area.left() >= GAP && area.top() >= GAP
				&& area.right() <= screen.width - GAP && area.bottom() <= screen.height - GAP;
			if (fitsOnScreen && blockers.stream().noneMatch(area::intersects)) {
				return candidate;
			}
		}
		// nowhere fully clear: keep the default spot
		return beside;
	}

	/** Areas the filter panel must not overlap that are independent of where the panel is being placed. */
	private static List<ScreenRectangle> reforgeLabels(AbstractContainerScreen<?> screen, int guiLeft, int guiTop) {
		List<ScreenRectangle> areas = new ArrayList<>();
		ScreenRectangle overlay = reforgeOverlayArea(screen, guiLeft, guiTop);
		if (overlay != null) {
			areas.add(overlay);
		}
		ScreenRectangle itemLabel = ReforgeHelper.itemLabelArea(guiLeft, guiTop);
		if (itemLabel != null) {
			areas.add(itemLabel);
		}
		return areas;
	}

	/** Repositions the two edit boxes to match a fresh layout. */
	private static void apply(Layout l) {
		layout = l; // remember the latest placement
		var matches = textFieldMatches;
		var exclusions = textFieldExclusions;
		if (matches == null || exclusions == null) return;
		for (var box : List.of(matches, exclusions)) {
			if (box.getX() != l.x()) box.setX(l.x());
			if (box.getWidth() != l.textFieldWidth()) box.setWidth(l.textFieldWidth());
		}
		if (matches.getY() != l.matchesY()) matches.setY(l.matchesY());
		if (exclusions.getY() != l.exclusionsY()) exclusions.setY(l.exclusionsY());
	}

	/**
	 * Gives the screen-space bounds of the label drawn by renderReforgeOverlay, with guiLeft and
	 * guiTop added and 4 px of padding. Returns null whenever that label is not drawn, and also
	 * when the menu has 19 slots or fewer.
	 */
	private static @Nullable ScreenRectangle reforgeOverlayArea(AbstractContainerScreen<?> screen, int guiLeft, int guiTop) {
		if (!SkyblockState.skyblockFeaturesActive() || !overlayEnabled()) return null;
		var slots = screen.getMenu().slots;
		if (slots.size() <= 19) return null;
		var type = SbaMenuType.of(screen);
		var slot = type == SbaMenuType.HEX_REFORGING ? slots.get(19) : slots.get(13);
		var reforge = slot.hasItem() && SbaMenuType.isReforging(type) ? getReforge(slot.getItem()) : null;
		if (reforge == null) return null;
		var textWidth = mc().font.width(reforge);
		int xPos = guiLeft + Math.round(slot.x - 28 - (textWidth / 2f));
		int yPos = guiTop + slot.y + 22;
		return new ScreenRectangle(xPos - 4, yPos - 4, textWidth + 8, mc().font.lineHeight + 8);
	}

	/**
	 * Must run when the screen initializes, before the render and input handlers can do anything.
	 * It runs only in reforging menus with the filter enabled, and it replaces any boxes left from
	 * an earlier screen.
	 */
	public static void onInit(AbstractContainerScreen<?> screen, int guiLeft, int guiTop, int imageWidth) {
		if (!SkyblockState.skyblockFeaturesActive() || !filterEnabled() || !SbaMenuType.isReforging(SbaMenuType.of(screen))) return;

		var font = mc().font;
		Layout l = place(screen, guiLeft, guiTop, imageWidth);
		layout = l;

		textFieldMatches = new EditBox(font, l.x(), l.matchesY(), l.textFieldWidth(), TEXT_FIELD_HEIGHT, Component.empty());
		// Each box accepts at most 500 characters.
		textFieldMatches.setMaxLength(500);
		String existingMatches = String.join(",", reforgeMatches);
		if (!existingMatches.isEmpty()) textFieldMatches.setValue(existingMatches);

		textFieldExclusions = new EditBox(font, l.x(), l.exclusionsY(), l.textFieldWidth(), TEXT_FIELD_HEIGHT, Component.empty());
		textFieldExclusions.setMaxLength(500);
		String existingExclusions = String.join(",", reforgeExclusions);
		if (!existingExclusions.isEmpty()) textFieldExclusions.setValue(existingExclusions);
	}

	/** Whether the filter panel is shown right now. */
	private static boolean filterShown(AbstractContainerScreen<?> screen) {
		return SkyblockState.skyblockFeaturesActive() && filterEnabled() && textFieldMatches != null && textFieldExclusions != null
			&& SbaMenuType.isReforging(SbaMenuType.of(screen));
	}

	public static void renderFilter(AbstractContainerScreen<?> screen, GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta,
									int guiLeft, int guiTop, int imageWidth) {
		if (!filterShown(screen)) return;
		// Re-evaluate the placement every frame so the panel keeps clear of the other overlays.
		Layout l = place(screen, guiLeft, guiTop, imageWidth);
		apply(l);
		var matches = textFieldMatches;
		var exclusions = textFieldExclusions;

		var font = mc().font;
		boolean custom = SkyMeUi.custom();
		// Themed colours when the custom UI is on, the default blue otherwise.
		int guiDetailColor = custom ? SkyMeUi.ACCENT : DEFAULT_BLUE;
		int guiLightDetailColor = custom ? SkyMeUi.TEXT_MUTED : DEFAULT_BLUE;
		int guiLightTextDetailColor = custom ? SkyMeUi.TEXT : DEFAULT_BLUE; // extra light for text use

		int x = l.x();
		int top = l.top();
		int maxWidth = l.maxStringWidth();
		int typeH = l.typeEnchantmentsHeight();
		int includeH = l.enchantsToIncludeHeight();
		int excludeH = l.enchantsToExcludeHeight();

		if (custom) {
			// The custom panel's height runs down to the bottom of the exclude box, not
			// layout.height(), plus 6 px of padding on each side.
			SkyMeUi.panel(extractor, x - 6, top - 6, maxWidth + 12, exclusions.getY() + exclusions.getHeight() - top + 12);
			SkyMeUi.accentLine(extractor, x - 3, top + typeH + 1, maxWidth + 6);
		}

		// type-here prompt
		drawSplitString(extractor, font, typeEnchantments(), x, top, maxWidth, guiDetailColor);

		// separator hint
		int separateY = top + typeH;
		drawSplitString(extractor, font, separateMultiple(), x, custom ? separateY + 3 : separateY, maxWidth, guiLightDetailColor);

		int boxTextLeft = matches.getX() + 4;

		// include label
		int includeY = matches.getY() - includeH - 1;
		drawSplitString(extractor, font, enchantsToInclude(), x, includeY, maxWidth, guiLightTextDetailColor);

		// Centres 8 px of text in the box: with a 20 px box, it starts 6 px below the top.
		int matchesTextY = matches.getY() + (matches.getHeight() - 8) / 2;
		matches.extractRenderState(extractor, mouseX, mouseY, delta);
		// Placeholder example text, drawn only while the box is empty and cut to the box's width.
		if (matches.getValue().isEmpty()) {
			extractor.text(font,
				font.plainSubstrByWidth(Component.translatable("skyme.misc.menus.reforgeFilter.includeExample").getString(), matches.getWidth()),
				boxTextLeft, matchesTextY, custom ? 0xFFA6AFBC : DARK_GRAY);
		}

		// exclude label
		int excludeY = exclusions.getY() - excludeH - 1;
		drawSplitString(extractor, font, enchantsToExclude(), x, excludeY, maxWidth, guiLightTextDetailColor);

		int exclusionsTextY = exclusions.getY() + (exclusions.getHeight() - 8) / 2;
		exclusions.extractRenderState(extractor, mouseX, mouseY, delta);
		if (exclusions.getValue().isEmpty()) {
			extractor.text(font,
				font.plainSubstrByWidth(Component.translatable("skyme.misc.menus.reforgeFilter.excludeExample").getString(), exclusions.getWidth()),
				boxTextLeft, exclusionsTextY, custom ? 0xFFA6AFBC : DARK_GRAY);
		}
	}

	/**
	 * Sends every key to both boxes and then rebuilds both lists from their text. Returns true
	 * only for the inventory key while either box has focus, which lets the caller stop that key
	 * from acting while the user types. Unlike mouseClicked, it also requires being on Skyblock.
	 */
	public static boolean keyPressed(AbstractContainerScreen<?> screen, KeyEvent event) {
		if (!SkyblockState.isOnSkyblock() || !filterShown(screen)) return false;

		var tfm = textFieldMatches;
		var tfe = textFieldExclusions;
		tfm.keyPressed(event);
		tfe.keyPressed(event);

		reforgeMatches = new LinkedList<>(Arrays.asList(tfm.getValue().split(",")));
		reforgeExclusions = new LinkedList<>(Arrays.asList(tfe.getValue().split(",")));

		return mc().options.keyInventory.matches(event) && (tfm.isFocused() || tfe.isFocused());
	}

	/**
	 * Works like keyPressed but for typed characters, and returns nothing. MenusFeatures registers
	 * it for every container screen.
	 */
	public static void charTyped(AbstractContainerScreen<?> screen, CharacterEvent event) {
		if (!SkyblockState.isOnSkyblock() || !filterShown(screen)) return;

		var tfm = textFieldMatches;
		var tfe = textFieldExclusions;
		tfm.charTyped(event);
		tfe.charTyped(event);

		reforgeMatches = new LinkedList<>(Arrays.asList(tfm.getValue().split(",")));
		reforgeExclusions = new LinkedList<>(Arrays.asList(tfe.getValue().split(",")));
	}

	public static void mouseClicked(AbstractContainerScreen<?> screen, MouseButtonEvent event, boolean doubleClick) {
		if (!filterShown(screen)) return;

		var tfm = textFieldMatches;
		var tfe = textFieldExclusions;
		tfm.mouseClicked(event, doubleClick);
		// Focus follows hover, so a click outside both boxes unfocuses them both.
		tfm.setFocused(tfm.isHovered());
		tfe.mouseClicked(event, doubleClick);
		tfe.setFocused(tfe.isHovered());
	}

	/**
	 * Wraps the text to maxWidth and steps down a fixed 9 px per line, regardless of
	 * font.lineHeight.
	 */
	private static void drawSplitString(GuiGraphicsExtractor extractor, Font font, String string, int x, int y, int maxWidth, int color) {
		int yOffset = y;
		List<FormattedCharSequence> list = font.split(Component.literal(string), maxWidth);

		FormattedCharSequence formattedCharSequence;
		for(Iterator<FormattedCharSequence> iterator = list.iterator(); iterator.hasNext(); yOffset += 9) {
			formattedCharSequence = iterator.next();
			extractor.text(font, formattedCharSequence, x, yOffset, color, false);
		}
	}

	// region Test seams
	// Accessors for tests.

	/** The include field, or null if it has not been created. */
	public static @Nullable EditBox matchesFieldForTesting() {
		return textFieldMatches;
	}

	/** The areas the filter panel must avoid for {@code screen} placed at {@code guiLeft}/{@code guiTop}. */
	public static List<ScreenRectangle> reforgeLabelsForTesting(AbstractContainerScreen<?> screen, int guiLeft, int guiTop) {
		return reforgeLabels(screen, guiLeft, guiTop);
	}

	/** The last-placed filter panel's bounds, or null if there is no placement or include field. */
	public static @Nullable ScreenRectangle filterAreaForTesting() {
		return layout != null && textFieldMatches != null ? layout.area() : null;
	}

	/**
	 * Clears every static field, so filters typed earlier no longer affect matching, and the
	 * handlers stay inactive until onInit runs again.
	 */
	public static void resetForTesting() {
		reforgeMatches = new LinkedList<>();
		reforgeExclusions = new LinkedList<>();
		textFieldMatches = null;
		textFieldExclusions = null;
		layout = null;
	}
	// endregion
}
