package dev.altevo.skyme.features.inventory.sign;

import dev.altevo.skyme.features.inventory.InvFormatters;
import dev.altevo.skyme.features.inventory.InventoryFeatures;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * All state is static, so only one preview is tracked at a time; call reset() when a new sign
 * opens so stale results aren't shown.
 */
public class SignCalculator {
	private static final Minecraft CLIENT = Minecraft.getInstance();
	private static @Nullable String lastInput;
	private static @Nullable Double output;
	private static @Nullable Component error;

	public static void reset() {
		lastInput = null;
		output = null;
		error = null;
	}

	/**
	 * Renders a centered preview of the current input's value: "expr = result", or an error.
	 * When a leading "=" is required but missing, the cached state is cleared and nothing is drawn.
	 */
	public static void extractCalculator(GuiGraphicsExtractor extractor, String input, int x, int y) {
		if (InventoryFeatures.config().signCalculator.requiresEquals && !input.startsWith("=")) {
			// Clears any earlier result so no stale preview stays behind when the required "=" is
			// removed.
			output = null; error = null; lastInput = null;
			return;
		}
		// Even when "=" is not required, a leading "=" is still dropped before evaluating.
		if (input.startsWith("=")) {
			input = input.substring(1); // Remove "="
		}

		calculate(input);
		extract(extractor, input, x, y);
	}

	@VisibleForTesting
	public static void calculate(String input) {
		// Recalculates only when the text changes; the same input reuses the cached output or
		// error. After reset(), lastInput is null, so the next call always recalculates.
		if (!input.equals(lastInput)) {
			lastInput = input;

			try {
				output = Calculator.calculate(input);
				error = null;
			}
			catch (Calculator.CalculatorException ex) {
				output = null;
				// The exception message is used as a translation key, filled in with its args.
				error = Component.translatable(ex.getMessage(), ex.args).withStyle(ChatFormatting.RED);
			}
		}
	}

	public static String getNewValue(String value, boolean rounded) {
		// When "=" is required, input without a leading "=" is returned unchanged.
		if (InventoryFeatures.config().signCalculator.requiresEquals && !value.startsWith("=")) {
			return value;
		}
		final String expr = value.startsWith("=") ? value.substring(1) : value; // "=expr" (and "expr" when equals is off)

		final Double result = evaluate(expr);
		// On an invalid expression, the text comes back without its leading "=", not as the
		// original value.
		if (result == null) return expr;
		return format(result, rounded);
	}

	/** Evaluates a bare expression, or {@code null} if it isn't a valid equation. */
	@VisibleForTesting
	public static @Nullable Double evaluate(String expr) {
		try {
			return Calculator.calculate(expr);
		}
		catch (Calculator.CalculatorException ignored) {
			return null;
		}
	}

	private static String format(double value, boolean rounded) {
		if (rounded) {
			// Keeps two decimals: 3.14159 becomes 314.159, rounds to 314, then 3.14. A whole
			// result still prints as "12.0".
			return String.valueOf((Math.round(value * 100) / 100.0));
		}
		// Rounds to the nearest whole number with halves going up: 2.5 gives "3", -2.5 gives "-2".
		return Long.toString(Math.round(value));
	}

	private static void extract(GuiGraphicsExtractor extractor, String input, int x, int y) {
		final Component component;
		// Shows the last calculation error, or a generic invalid-equation message when none was
		// recorded.
		if (output == null) component = (error != null) ? error : Component.translatable("skyme.config.inventory.signCalculator.invalidEquation").withStyle(ChatFormatting.RED);
		else {
			component = Component.literal(input + " = " + InvFormatters.DOUBLE_NUMBERS.format(output)).withStyle(ChatFormatting.GREEN);
		}
		extractor.centeredText(CLIENT.font, component, x, y, -1);
	}
}
