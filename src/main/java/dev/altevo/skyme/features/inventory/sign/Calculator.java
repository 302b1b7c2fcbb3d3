/*
 * Wraps the item list calculator for sign input, passing no variables and a price lookup for bz,
 * lb and npc. Its failures become an exception that carries a translation key.
 */
package dev.altevo.skyme.features.inventory.sign;

import dev.altevo.skyme.features.itemlist.ItemListCalculator;
import dev.altevo.skyme.util.price.PriceService;

import java.util.Map;
import java.util.OptionalDouble;

/**
 * Evaluates the expression typed on a sign: numbers, + - * / % ^ !, brackets, functions, suffixes
 * such as k and m, and bz(ID), lb(ID) and npc(ID) prices, with the item list calculator's parser.
 */
public final class Calculator {
	private Calculator() {
	}

	public static double calculate(String expression) throws CalculatorException {
		// Blank input fails with the invalid-equation key before it reaches the parser.
		if (expression.isBlank()) throw new CalculatorException("skyme.config.inventory.signCalculator.invalidEquation");
		try {
			return ItemListCalculator.evaluate(expression, Map.of(), Calculator::price, 0);
		} catch (ItemListCalculator.CalculatorException exception) {
			// The parser's message becomes the only argument of the error key.
			throw new CalculatorException("skyme.config.inventory.signCalculator.error", exception.getMessage());
		}
	}

	private static OptionalDouble price(String kind, String id) {
		return switch (kind) {
			case "bz" -> {
				PriceService.BazaarProduct product = PriceService.bazaar(id);
				// bz is the bazaar instant-buy price, empty when the item isn't on the bazaar; an
				// unknown kind also gives empty.
				yield product == null ? OptionalDouble.empty() : product.buyPrice();
			}
			case "lb" -> PriceService.lowestBin(id);
			case "npc" -> PriceService.npcPrice(id);
			default -> OptionalDouble.empty();
		};
	}

	/** An expression that can't be evaluated: the message is a translation key, filled with {@link #args}. */
	public static final class CalculatorException extends Exception {
		public final Object[] args;

		public CalculatorException(String key, Object... args) {
			super(key);
			this.args = args;
		}
	}
}
