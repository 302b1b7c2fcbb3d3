/*
 * Builds, filters and reports the entries of a searchable picker for an item model or a SkyBlock
 * item look. The list is built once when the popup is created. It holds a no-model entry, then the
 * space helmet entry, then each repository item with a non-blank custom name, then each baked item
 * model the model manager holds. filterWidgets narrows that fixed list for a search query, and a
 * click marks a widget as selected. The Optional the parent passes to the constructor's callback
 * is turned into a Pick for onPick. The testing methods read or drive the same list without the
 * mouse.
 */
package dev.altevo.skyme.features.customization.screen;

import dev.altevo.skyme.features.customization.ArmorCustomization;
import dev.altevo.skyme.mixin.customization.CustomizationModelManagerAccessor;
import dev.altevo.skyme.util.render.gui.AbstractSelectionPopup;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

public class ModelSelectionPopup extends AbstractSelectionPopup<ModelSelectionPopup.Widget> {
	/**
	 * Namespace whose models sort ahead of all others, and the one hasSkyblockModels looks for.
	 */
	static final String SKYBLOCK_NAMESPACE = "hypixel_skyblock";

	/**
	 * A model entry sets model, a repository item sets item, and the no-model entry leaves both
	 * null.
	 */
	public record Pick(@Nullable Identifier model, @Nullable String item) {}

	/**
	 * Built once during construction and only read afterwards, so its order is both the display
	 * order and the first-match order.
	 */
	private final List<Widget> widgets = widgets();
	private final Consumer<Pick> onPick;

	protected ModelSelectionPopup(Screen parent, Consumer<Pick> onPick) {
		// An empty Optional leads to no onPick call; a present widget is forwarded as its Pick.
		super(Component.translatable("skyme.customization.item.selectModel"), parent, picked -> picked
				.ifPresent(widget -> onPick.accept(widget.pick())), 20);
		this.onPick = onPick;
	}

	/**
	 * Order matters for pickForTesting, which takes the first match: the no-model entry matches
	 * only an empty query, so an empty search picks it.
	 */
	private List<Widget> widgets() {
		List<Widget> widgets = new ArrayList<>();
		widgets.add(new Widget(null, null, null));
		widgets.add(new Widget(Identifier.parse("skyme:space_helmet"), null, null));

		List<Map.Entry<String, ItemStack>> items = new ArrayList<>(NeuItemStacks.allItems().entrySet());
		// Items sort by visible name, then by id when names are equal; nameless items sort first
		// but are dropped by the check below.
		items.sort(Comparator.comparing((Map.Entry<String, ItemStack> item) -> plainName(item.getValue()))
				.thenComparing(Map.Entry::getKey));
		for (Map.Entry<String, ItemStack> item : items) {
			if (!plainName(item.getValue()).isEmpty()) {
				widgets.add(new Widget(null, item.getKey(), item.getValue()));
			}
		}

		// SkyBlock models first, then by namespace and path
		((CustomizationModelManagerAccessor) Minecraft.getInstance().getModelManager()).skyme$getBakedItemStackModels()
				.keySet().stream()
				.sorted(Comparator.comparing((Identifier model) -> !model.getNamespace().equals(SKYBLOCK_NAMESPACE))
						.thenComparing(Identifier::getNamespace).thenComparing(Identifier::getPath))
				.forEach(model -> widgets.add(new Widget(model, null, null)));
		return widgets;
	}

	/**
	 * Custom name with formatting codes and outer whitespace removed; an item with no custom name
	 * gives an empty string, never null.
	 */
	private static String plainName(ItemStack stack) {
		Component name = stack.get(DataComponents.CUSTOM_NAME);
		String plain = name != null ? ChatFormatting.stripFormatting(name.getString()) : null;
		return plain != null ? plain.strip() : "";
	}

	@Override
	protected Collection<Widget> filterWidgets(String query) {
		// Two forms of the query: lower for display names, and keyed with spaces turned to
		// underscores for ids, so "Space Helmet " gives "space helmet" and "space_helmet".
		String lower = query.strip().toLowerCase(Locale.ENGLISH);
		String keyed = lower.replace(' ', '_');
		return widgets.stream().filter(widget -> widget.matches(lower, keyed)).toList();
	}

	public boolean hasSkyblockModels() {
		return widgets.stream()
				.anyMatch(widget -> widget.model != null && widget.model.getNamespace().equals(SKYBLOCK_NAMESPACE));
	}

	/**
	 * Includes skyme:space_helmet along with every baked model id, in list order.
	 */
	public List<Identifier> modelsForTesting() {
		return widgets.stream().map(widget -> widget.model).filter(Objects::nonNull).toList();
	}

	public List<String> itemsForTesting() {
		return widgets.stream().map(widget -> widget.item).filter(Objects::nonNull).toList();
	}

	public List<Pick> searchForTesting(String query) {
		return filterWidgets(query).stream().map(Widget::pick).toList();
	}

	public void pickForTesting(String query) {
		// Takes the first match in list order and throws NoSuchElementException when nothing
		// matches; the popup closes before onPick runs.
		Pick pick = filterWidgets(query).iterator().next().pick();
		onClose();
		onPick.accept(pick);
	}

	/**
	 * One 20 by 20 cell; which of model, item and named are set decides its icon, tooltip and how
	 * it matches a query.
	 */
	protected class Widget extends AbstractWidget {
		private final ItemStack icon;
		private final @Nullable Identifier model;
		private final @Nullable String item;
		/**
		 * Lower-cased plain display name for item entries, empty for the others, which match on id
		 * instead.
		 */
		private final String searchName;

		Widget(@Nullable Identifier model, @Nullable String item, @Nullable ItemStack named) {
			// The message is the model id, else the item id, else the literal none; model entries
			// also use it as their tooltip.
			super(0, 0, 20, 20, Component.literal(model != null ? model.toString() : item != null ? item : "none"));
			this.model = model;
			this.item = item;
			if (named != null) {
				icon = named;
				searchName = ModelSelectionPopup.plainName(named).toLowerCase(Locale.ENGLISH);
				Component custom = named.get(DataComponents.CUSTOM_NAME);
				// Tooltip shows the custom name, or the item id when there is none, above a gray
				// line naming the item id.
				setTooltip(Tooltip.create(Component.empty().append(custom != null ? custom : Component.literal(item))
						.append("\n").append(Component.translatable("skyme.customization.item.skyblockItem", item)
								.withStyle(ChatFormatting.GRAY))));
			} else if (model != null) {
				// Shows the model by setting it as the item model of a spawn egg stack;
				// skyme:space_helmet is swapped for ArmorCustomization.SPACE_HELMET_MODEL.
				icon = new ItemStack(Items.CAT_SPAWN_EGG.builtInRegistryHolder(), 1, DataComponentPatch.builder()
						.set(DataComponents.ITEM_MODEL,
								model.toString().equals("skyme:space_helmet") ? ArmorCustomization.SPACE_HELMET_MODEL
										: model)
						.build());
				searchName = "";
				setTooltip(Tooltip.create(getMessage()));
			} else {
				icon = new ItemStack(Items.BARRIER);
				searchName = "";
				setTooltip(Tooltip.create(Component.translatable("skyme.customization.item.noModel")));
			}
		}

		Pick pick() {
			return new Pick(model, item);
		}

		boolean matches(String lower, String keyed) {
			// An empty query keeps every entry, including the no-model entry, which matches
			// nothing otherwise.
			if (keyed.isEmpty()) {
				return true;
			} else if (model != null) {
				// Model ids match only the underscore form, so typing "space helmet" finds
				// skyme:space_helmet.
				return model.toString().contains(keyed);
			} else if (item != null) {
				// Items match on display name with spaces, or on lower-cased id with underscores:
				// an id ABC_DEF matches the query "abc def".
				return searchName.contains(lower) || item.toLowerCase(Locale.ENGLISH).contains(keyed);
			} else {
				return false;
			}
		}

		@Override
		protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
			// An offset of 2 centers the 16 pixel item in the 20 pixel cell.
			graphics.item(icon, getX() + 2, getY() + 2);
			if (selectedItem == this) {
				graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
						CustomizeStyle.selectedColor());
				CustomizeStyle.selectedOutline(graphics, getX(), getY(), getWidth(), getHeight());
			}
			// The hover tint is drawn after the selection fill, so a hovered selected cell gets
			// both.
			if (isHovered()) {
				graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
						CustomizeStyle.hoveredColor());
			}
		}

		@Override
		public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
			super.onClick(event, isDoubleClick);
			// A click only selects the cell; this widget does not call onPick itself.
			setSelectedItem(this);
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput output) {}
	}
}
