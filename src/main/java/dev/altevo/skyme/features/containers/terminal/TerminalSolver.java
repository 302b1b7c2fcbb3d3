/*
 * Shared contract for the five permitted terminal solvers: highlight and slot-text drawing is
 * handed to TerminalStyle, which picks a look by the solver's concrete type. The click-blocking
 * choice is read from the terminals section of the current config on every call.
 */
package dev.altevo.skyme.features.containers.terminal;

import dev.altevo.skyme.config.ContainersConfig;
import dev.altevo.skyme.config.SafetySwitch;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SlotText;
import dev.altevo.skyme.util.container.StyledSolver;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.inventory.Slot;

public sealed interface TerminalSolver extends StyledSolver
		permits ColorTerminal, LightsOnTerminal, OrderTerminal, SameColorTerminal, StartsWithTerminal {
	static ContainersConfig.Terminals config() {
		return SkyMeConfigManager.get().containers.terminals;
	}

	default boolean shouldBlockIncorrectClicks() {
		// The config flag is not returned directly; the result of SafetySwitch.allowed decides.
		return SafetySwitch.allowed(config().blockIncorrectClicks);
	}

	@Override
	default boolean extractStyledHighlights(GuiGraphicsExtractor stack, Font font, List<Slot> slots,
			List<ColorHighlight> highlights) {
		return TerminalStyle.highlights(this, stack, font, slots, highlights);
	}

	@Override
	default boolean extractStyledSlotText(GuiGraphicsExtractor stack, Font font, Slot slot, List<SlotText> text) {
		return TerminalStyle.slotText(this, stack, font, slot, text);
	}
}
