/*
 * Base for the slot label producers. Each subclass returns labels for one item through getText,
 * and the title pattern held by RegexContainerMatcher decides which screens it applies to. An
 * optional ConfigInformation ties the adder to a per-id toggle read from the slot text config.
 */
package dev.altevo.skyme.features.inventory.slottext;

import dev.altevo.skyme.util.container.RegexContainerMatcher;
import dev.altevo.skyme.util.container.SlotText;

import java.util.List;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

/**
 * Labels item slots with a short text (a level, a tier). An adder built with a title pattern only
 * labels the screens whose title matches; without one it labels every inventory, including the
 * profile viewer's item grids.
 */
public abstract class SlotTextAdder extends RegexContainerMatcher {
	/**
	 * Null means the adder has no toggle and is always on.
	 */
	private final @Nullable ConfigInformation configInformation;

	protected SlotTextAdder(@Nullable ConfigInformation configInformation) {
		super();
		this.configInformation = configInformation;
	}

	protected SlotTextAdder(@Language("RegExp") String titleRegex, @Nullable ConfigInformation configInformation) {
		super(titleRegex);
		this.configInformation = configInformation;
	}

	/** The id and name of this adder's toggle in the config screen, or null for none. */
	public final @Nullable ConfigInformation getConfigInformation() {
		return configInformation;
	}

	/** On unless its toggle was turned off. */
	@Override
	public boolean isEnabled() {
		// An id that is absent from the textEnabled map counts as on, so a newly added adder
		// starts enabled.
		return configInformation == null || SlotTextManager.config().textEnabled.getOrDefault(configInformation.id(), true);
	}

	/** The labels for one slot ({@code slotId} is its index; {@code slot} is null outside a container screen). */
	public abstract List<SlotText> getText(@Nullable Slot slot, ItemStack stack, int slotId);

	/** The adder's config key ({@code id}) and translation key ({@code name}). */
	public record ConfigInformation(String id, String name) {
		public ConfigInformation(String id) {
			// The translation key is built from the id: "petLevel" gives
			// "skyme.config.inventory.slotText.petLevel".
			this(id, "skyme.config.inventory.slotText." + id);
		}
	}
}
