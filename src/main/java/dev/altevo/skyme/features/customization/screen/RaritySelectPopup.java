/*
 * Lets the user choose a display rarity override for one item, and builds the button that opens
 * that choice. When the button is pressed, it reads the item's id and opens the popup. The popup's
 * callback then writes or removes the entry for that id in customRarities before the popup closes.
 * label rebuilds the button text from the saved value.
 */
package dev.altevo.skyme.features.customization.screen;

import dev.altevo.skyme.features.customization.ArmorCustomization;
import dev.altevo.skyme.features.customization.Larper;
import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;
import dev.altevo.skyme.util.render.gui.AbstractPopupScreen;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Popup with a Default button and one button per rarity. A choice reports the rarity, or null for
 * Default, and then closes the popup.
 */
public class RaritySelectPopup extends AbstractPopupScreen {
	/**
	 * Rarity buttons appear in this order, below Default.
	 */
	static final SkyblockItemRarity[] RARITIES = {SkyblockItemRarity.COMMON, SkyblockItemRarity.UNCOMMON,
			SkyblockItemRarity.RARE, SkyblockItemRarity.EPIC, SkyblockItemRarity.LEGENDARY, SkyblockItemRarity.MYTHIC,
			SkyblockItemRarity.DIVINE, SkyblockItemRarity.SPECIAL, SkyblockItemRarity.VERY_SPECIAL,
			SkyblockItemRarity.ULTIMATE, SkyblockItemRarity.ADMIN};

	private final Consumer<@Nullable SkyblockItemRarity> onPick;
	/**
	 * Set in init; extractBackground and repositionElements read these, so init must have run
	 * first.
	 */
	private ScrollableLayout scrollableLayout;
	private StringWidget titleWidget;
	private LinearLayout footer;

	public RaritySelectPopup(Screen parent, Consumer<@Nullable SkyblockItemRarity> onPick) {
		super(Component.translatable("skyme.customization.rarity.pick"), parent);
		this.onPick = onPick;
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
		rows.addChild(Button.builder(Component.translatable("skyme.customization.rarity.default"), button -> pick(null))
				.width(150).build());
		for (SkyblockItemRarity rarity : RARITIES) {
			rows.addChild(Button.builder(name(rarity), button -> pick(rarity)).width(150).build());
		}

		// Wraps the rows so a long list scrolls within the height set in repositionElements.
		scrollableLayout = new ScrollableLayout(minecraft, rows, 0);
		scrollableLayout.visitWidgets(this::addRenderableWidget);

		titleWidget = addRenderableWidget(
				new StringWidget(Component.translatable("skyme.customization.rarity.title"), font));

		footer = LinearLayout.horizontal();
		footer.addChild(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose()).width(75).build());
		footer.visitWidgets(this::addRenderableWidget);

		// Widgets are added before super.init(), and layout runs last so positions use the current
		// width and height.
		super.init();
		repositionElements();
	}

	private void pick(@Nullable SkyblockItemRarity rarity) {
		// The choice is reported first; the popup closes afterwards.
		onPick.accept(rarity);
		onClose();
	}

	@Override
	protected void repositionElements() {
		// The scroll area is at most 270 high or 62 percent of the screen height, whichever is
		// smaller: a 480 high screen gives 297, capped to 270, and a 300 high one gives 186.
		scrollableLayout.setMaxHeight(Math.min(270, (int) (height * 0.62)));
		scrollableLayout.arrangeElements();
		scrollableLayout.setPosition((width - scrollableLayout.getWidth()) / 2,
				(height - scrollableLayout.getHeight()) / 2);

		footer.arrangeElements();
		// Footer is centered 20 below the list; the title is centered 30 above it.
		footer.setPosition((width - footer.getWidth()) / 2, scrollableLayout.getY() + scrollableLayout.getHeight() + 20);

		titleWidget.setPosition((width - titleWidget.getWidth()) / 2, scrollableLayout.getY() - 30);
	}

	static Component name(SkyblockItemRarity rarity) {
		return Component.literal(rarity.toString())
				.withStyle(Larper.formatting(rarity), ChatFormatting.BOLD);
	}

	static Component label(ItemStack stack) {
		String id = ArmorCustomization.uuid(stack);
		String saved = CustomizeScreen.config().customRarities.get(id);
		// No saved entry, or a saved name that byName does not recognize, shows as Default.
		SkyblockItemRarity rarity = saved != null ? SkyblockItemRarity.byName(saved).orElse(null) : null;
		return Component.translatable("skyme.customization.rarity.button",
				rarity != null ? name(rarity) : Component.translatable("skyme.customization.rarity.default"));
	}

	static Button button(Screen parent, Supplier<ItemStack> live, int width) {
		// The button starts with empty text; only a pick made here sets it, through label.
		return Button.builder(Component.empty(), pressed -> {
			ItemStack stack = live.get();
			String id = ArmorCustomization.uuid(stack);
			// An item with an empty id cannot be keyed in the config, so the press does nothing.
			if (id.isEmpty()) {
				return;
			}
			Minecraft.getInstance().gui.setScreen(new RaritySelectPopup(parent, rarity -> {
				// Default deletes the override; a rarity is stored as its enum constant name.
				if (rarity == null) {
					CustomizeScreen.config().customRarities.remove(id);
				} else {
					CustomizeScreen.config().customRarities.put(id, rarity.name());
				}
				// The text is rebuilt from the entry just written, using the stack read at press
				// time.
				pressed.setMessage(label(stack));
			}));
		}).width(width).tooltip(Tooltip.create(Component.translatable("skyme.customization.rarity.@Tooltip"))).build();
	}
}
