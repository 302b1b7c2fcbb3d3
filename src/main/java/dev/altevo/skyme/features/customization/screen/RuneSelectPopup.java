/*
 * Lets the user attach a rune and a level to one item, and builds the button that opens that
 * choice. The popup lists only the repository runes that fit the item, computed once at
 * construction. Each row picks a rune at its highest level or at a level from one to three, and
 * Remove picks nothing. The button's callback writes or removes the entry in customRunes under the
 * item's id, then label rebuilds the button text from that entry.
 */
package dev.altevo.skyme.features.customization.screen;

import dev.altevo.skyme.config.ArmorCustomizationConfig;
import dev.altevo.skyme.features.customization.ArmorCustomization;
import dev.altevo.skyme.features.customization.RepoRunes;
import dev.altevo.skyme.util.render.gui.AbstractPopupScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LayoutSettings;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class RuneSelectPopup extends AbstractPopupScreen {
	private final ItemStack item;
	private final Consumer<ArmorCustomizationConfig.@Nullable Rune> onPick;
	/**
	 * Fetched once, so re-running init and runesForTesting see the same list.
	 */
	private final List<RepoRunes.RepoRune> runes;
	private ScrollableLayout scrollableLayout;
	private StringWidget titleWidget;
	private LinearLayout footer;

	public RuneSelectPopup(Screen parent, ItemStack item, Consumer<ArmorCustomizationConfig.@Nullable Rune> onPick) {
		super(Component.translatable("skyme.customization.rune.pick"), parent);
		this.item = item;
		this.onPick = onPick;
		this.runes = RepoRunes.fitting(item);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
		super.extractBackground(graphics, mouseX, mouseY, a);
		CustomizeStyle.popupBackground(graphics, scrollableLayout.getX(), scrollableLayout.getY(),
				scrollableLayout.getWidth(), scrollableLayout.getHeight());
	}

	@Override
	protected void init() {
		LinearLayout rows = LinearLayout.vertical().spacing(2);
		rows.defaultCellSetting().alignHorizontallyCenter();
		// Same centering as the other rows, plus 4 pixels of space under the heading line.
		LayoutSettings spaced = rows.defaultCellSetting().copy().paddingBottom(4);

		String group = RepoRunes.category(item);
		// With no fitting runes, the message tells an empty repository apart from runes that do
		// not fit this item.
		if (runes.isEmpty()) {
			rows.addChild(new StringWidget(
					Component.translatable(RepoRunes.all().isEmpty() ? "skyme.customization.rune.noRepo"
							: "skyme.customization.rune.nothingFits").withStyle(ChatFormatting.GRAY),
					font), spaced);
		} else {
			rows.addChild(new StringWidget(Component.translatable("skyme.customization.rune.for",
					group == null ? "?" : group.replace('_', ' ')), font), spaced);
			for (RepoRunes.RepoRune rune : runes) {
				rows.addChild(row(rune));
			}
		}

		scrollableLayout = new ScrollableLayout(minecraft, rows, 0);
		scrollableLayout.visitWidgets(this::addRenderableWidget);

		titleWidget = addRenderableWidget(
				new StringWidget(Component.translatable("skyme.customization.rune.title"), font));

		// Remove reports null, which the button callback turns into deleting the saved rune.
		footer = LinearLayout.horizontal().spacing(6);
		footer.addChild(Button.builder(Component.translatable("skyme.customization.rune.remove"), button -> pick(null))
				.width(90).build());
		footer.addChild(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose()).width(75).build());
		footer.visitWidgets(this::addRenderableWidget);

		super.init();
		repositionElements();
	}

	private LinearLayout row(RepoRunes.RepoRune rune) {
		LinearLayout row = LinearLayout.horizontal().spacing(2);
		// The preview is the stack for the highest level, and the name button picks that same
		// level.
		ItemStack preview = rune.levels().get(rune.maxLevel());
		row.addChild(new IconButton(preview, nameOf(preview, rune),
						button -> pick(new ArmorCustomizationConfig.Rune(rune.id(), rune.maxLevel()))))
				.setTooltip(Tooltip.create(
						Component.translatable("skyme.customization.rune.goesOn", rune.appliesTo())));
		for (int level = 1; level <= 3; level++) {
			// Copy of the loop counter, because the lambda can only capture an effectively final
			// value.
			int pickedLevel = level;
			Button chip = row.addChild(Button.builder(Component.literal(RepoRunes.numeral(level)),
					button -> pick(new ArmorCustomizationConfig.Rune(rune.id(), pickedLevel))).width(24).build());
			// Chips for levels one to three are always shown, but each is clickable only when the
			// rune has that level.
			chip.active = rune.levels().containsKey(level);
		}
		return row;
	}

	private static Component nameOf(ItemStack preview, RepoRunes.RepoRune rune) {
		Component name = preview.getHoverName();
		// color of the first non-blank colored part of the name, or -1
		int[] chosen = {-1};
		// The array lets the lambda store the color; returning a present Optional stops the visit
		// at the first non-blank part that has a color.
		name.visit((style, text) -> {
			if (!text.isBlank() && style.getColor() != null) {
				chosen[0] = style.getColor().getValue();
				return Optional.of(Boolean.TRUE);
			}
			return Optional.empty();
		}, Style.EMPTY);
		// With no colored part the name stays uncolored; otherwise the color passes through
		// DyeSelectPopup.readable first.
		return chosen[0] < 0 ? Component.literal("◆ " + rune.plainName()) : Component.literal("◆ " + rune.plainName())
				.withColor(DyeSelectPopup.readable(chosen[0]));
	}

	private void pick(ArmorCustomizationConfig.@Nullable Rune rune) {
		onPick.accept(rune);
		onClose();
	}

	@Override
	protected void repositionElements() {
		// Same layout as the rarity popup but capped at 260: a 400 high screen gives 248, and a
		// 500 high one gives 310, capped to 260.
		scrollableLayout.setMaxHeight(Math.min(260, (int) (height * 0.62)));
		scrollableLayout.arrangeElements();
		scrollableLayout.setPosition((width - scrollableLayout.getWidth()) / 2,
				(height - scrollableLayout.getHeight()) / 2);

		footer.arrangeElements();
		footer.setPosition((width - footer.getWidth()) / 2, scrollableLayout.getY() + scrollableLayout.getHeight() + 20);

		titleWidget.setPosition((width - titleWidget.getWidth()) / 2, scrollableLayout.getY() - 30);
	}

	static Component label(ItemStack live) {
		ArmorCustomizationConfig.Rune rune = CustomizeScreen.config().customRunes
				.get(ArmorCustomization.uuid(live));
		if (rune == null) {
			return Component.translatable("skyme.customization.rune.button",
					Component.translatable("skyme.customization.rune.none"));
		}
		RepoRunes.RepoRune repo = RepoRunes.get(rune.id());
		// Uses the repository name while the id is still known, else the raw id, and drops a
		// trailing " Rune": Foo Rune at level 2 shows as Foo followed by RepoRunes.numeral(2).
		String name = (repo != null ? repo.plainName() : rune.id()).replaceAll(" Rune$", "");
		return Component.translatable("skyme.customization.rune.button",
				name + " " + RepoRunes.numeral(rune.level()));
	}

	static Button button(Screen parent, Supplier<ItemStack> live, int width) {
		return Button.builder(Component.empty(), pressed -> {
			ItemStack stack = live.get();
			String id = ArmorCustomization.uuid(stack);
			// Without an id nothing can be saved, so the press is ignored.
			if (id.isEmpty()) {
				return;
			}
			Minecraft.getInstance().gui
					.setScreen(new RuneSelectPopup(parent, stack, rune -> {
						if (rune == null) {
							CustomizeScreen.config().customRunes.remove(id);
						} else {
							CustomizeScreen.config().customRunes.put(id, rune);
						}
						pressed.setMessage(label(stack));
					}));
		}).width(width).tooltip(Tooltip.create(
				Component.translatable("skyme.customization.rune.@Tooltip"))).build();
	}

	/**
	 * Ids of the fitting runes, in the order the popup lists them.
	 */
	public List<String> runesForTesting() {
		List<String> ids = new ArrayList<>(runes.size());
		for (RepoRunes.RepoRune rune : runes) {
			ids.add(rune.id());
		}
		return ids;
	}

	/**
	 * A 150 by 20 button that draws an item icon to the left of its scrolling text; its narration
	 * supplier gives empty text.
	 */
	private static class IconButton extends Button.Plain {
		private static final int TEXT_OFFSET = 10;
		private final ItemStack icon;

		IconButton(ItemStack icon, Component message, Button.OnPress onPress) {
			super(0, 0, 150, 20, message, onPress, supplier -> Component.empty());
			this.icon = icon;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
			extractDefaultSprite(graphics);
			graphics.item(icon, getX() + TEXT_OFFSET, getY() + 1);
			// The text area starts after the 10 pixel offset, the 16 pixel icon and 2 pixels of
			// padding, and ends 2 pixels inside the right edge.
			graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE)
					.acceptScrollingWithDefaultCenter(getMessage(),
							getX() + 2 + TEXT_OFFSET + 16, getRight() - 2, getY() + 2, getBottom() - 2);
		}
	}
}
