package dev.altevo.skyme.features.itemlist;

import dev.altevo.skyme.config.ItemListConfig;
import dev.altevo.skyme.util.SkyblockState;
import dev.altevo.skyme.util.price.PriceService;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

/**
 * The Item List's inline calculator. {@code bz(ID)}, {@code lb(ID)} and
 * {@code npc(ID)} substitute the item's current price into the expression
 * before it is evaluated.
 */
public final class ItemListCalculator {
	/** An 'x' between numbers or brackets, as in {@code 3x4}, meaning multiplication. */
	private static final Pattern X_MULTIPLY = Pattern.compile("(?<=[\\d)])\\s*[xX]\\s*(?=[-+]?\\d|\\.\\d|\\()");

	/**
	 * Matches any name followed by a bracketed argument that contains no brackets. Only bz, lb and npc
	 * are replaced; for other names nothing is appended, so their text stays in place, e.g.
	 * "sqrt(4)".
	 */
	private static final Pattern PRICE_FUNCTION = Pattern.compile("([A-Za-z_]+)\\(([^()]*)\\)");
	/** Matches both "Purse:" and "Piggy:". */
	private static final Pattern PURSE = Pattern.compile("(?:Piggy|Purse): (?<coins>[\\d,.]+)");
	/** A calculator failure; {@code unknownItem} marks a price function naming an unknown item. */
	public static final class CalculatorException extends RuntimeException {
		public final boolean unknownItem;

		CalculatorException(String message, boolean unknownItem) {
			super(message);
			this.unknownItem = unknownItem;
		}

	}

	/**
	 * Suffix multipliers. A number written right before one scales it, e.g. "2st" becomes 128.00
	 * and "1.5m" becomes 1500000.00.
	 */
	private static final Map<String, Double> BUILT_IN = Map.of(
			"st", 64D, "k", 1_000D, "m", 1_000_000D, "b", 1_000_000_000D, "t", 1_000_000_000_000D);

	private static final List<String> FUNCTIONS = List.of(
			"neg", "abs", "sqrt", "cbrt", "exp", "ln", "log10", "log2",
			"sin", "cos", "tan", "asin", "acos", "atan", "ceil", "floor", "round");

	private ItemListCalculator() {
	}

	/** Whether a query should be shown and evaluated as a calculator expression. */
	public static boolean isExpression(String query, ItemListConfig.Calculator config) {
		String text = query.trim();
		if (text.isEmpty()) {
			return false;
		}
		if (text.startsWith("=")) {
			return true;
		}
		// "Require a prefix" mode: without '=', plain search wins.
		if (config.requiresEquals) {
			return false;
		}
		// Any arithmetic that parses counts as an expression while typing, but a
		// price function with an unknown item still shows its error as typed.
		try {
			// Runs with live prices and the scoreboard purse, so whether a query counts as an
			// expression can change as those change.
			evaluate(text, config.customConstants, ItemListCalculator::price, purse());
			return true;
		} catch (CalculatorException exception) {
			return exception.unknownItem;
		} catch (RuntimeException exception) {
			return false;
		}
	}

	/** Evaluates the query; {@code display()} is the overlay line. */
	public static Result calculate(String query, ItemListConfig.Calculator config) {
		String text = query.trim();
		try {
			return new Result(true, evaluate(text, config.customConstants, ItemListCalculator::price, purse()), "", false);
		} catch (CalculatorException exception) {
			// Errors show only for an explicit '=', or when naming a bad item.
			return new Result(false, 0, exception.getMessage(), exception.unknownItem || text.startsWith("="));
		} catch (RuntimeException exception) {
			return new Result(false, 0, String.valueOf(exception.getMessage()), text.startsWith("="));
		}
	}

	/** What a Result click substitutes into the query. */
	public static String replacement(Result result, boolean focused) {
		// Drops the grouping characters the default-locale NumberFormat may insert (the locale's
		// grouping separator, no-break space, narrow no-break space) and turns its decimal mark
		// into '.', so the clicked value can be typed back in as a number.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		String value = result.display().replace(String.valueOf(symbols.getGroupingSeparator()), "").replace("\u00A0", "").replace("\u202F", "").replace(symbols.getDecimalSeparator(), '.');

		// Without the flag, the leading "= " is dropped.
		return focused ? value : value.substring(2);
	}

	public record Result(boolean success, double value, String error, boolean showError) {
		/** The overlay line shown while typing. */
		public String display() {
			if (success) {
				NumberFormat format = NumberFormat.getNumberInstance();
				// At most three decimals, e.g. 1234.5678 shows as "1,234.568" in an English
				// locale.
				format.setMaximumFractionDigits(3);
				return "= " + format.format(value);
			}
			return showError ? "ERR: " + error : "";
		}

		/** Yellow for a value, red for an error. */
		public int color() {
			// ARGB with full alpha.
			return success ? 0xFFFFFF55 : 0xFFFF5555;
		}
	}

	@FunctionalInterface
	public interface PriceLookup {
		/** A price, or empty when the item has no known value. */
		OptionalDouble price(String kind, String id);
	}

	private static OptionalDouble price(String function, String id) {
		return switch (function) {
			case "bz" -> {
				// The product's buy price.
				PriceService.BazaarProduct product = PriceService.bazaar(id);
				yield product == null ? OptionalDouble.empty() : product.buyPrice();
			}
			case "lb" -> PriceService.lowestBin(id);
			case "npc" -> PriceService.npcPrice(id);
			default -> OptionalDouble.empty();
		};
	}

	/** The coins shown on the scoreboard, or 0. */
	private static double purse() {
		for (String line : SkyblockState.scoreboard()) {
			String stripped = ChatFormatting.stripFormatting(line);
			// stripFormatting can return null, so the raw line is matched instead. The first
			// matching line wins.
			Matcher matcher = PURSE.matcher(stripped == null ? line : stripped);
			if (matcher.find()) {
				try {
					// "Purse: 1,234.5" gives 1234.5. A text such as "1.2.3" fails parsing and
					// counts as 0.
					return Double.parseDouble(matcher.group("coins").replace(",", ""));
				} catch (NumberFormatException exception) {
					return 0;
				}
			}
		}
		return 0;
	}

	public static double evaluate(String expression, Map<String, Double> customConstants, PriceLookup prices, double purse) {
		String expr = expression;
		if (expr.startsWith("=")) {
			expr = expr.substring(1);
		}
		// Runs before price substitution so "3x4" is already "3*4". It runs again later for
		// multiplications that only appear after constants are replaced.
		expr = X_MULTIPLY.matcher(expr).replaceAll("*");
		// bz()/lb()/npc() substitution, before anything else parses the text.
		Matcher matcher = PRICE_FUNCTION.matcher(expr);
		StringBuilder prepared = new StringBuilder();
		while (matcher.find()) {
			// The function name is case-insensitive and the id is trimmed and upper-cased, so "BZ(
			// enchanted_diamond )" looks up ENCHANTED_DIAMOND.
			String function = matcher.group(1).toLowerCase(java.util.Locale.ROOT);
			if (function.equals("bz") || function.equals("lb") || function.equals("npc")) {
				String id = matcher.group(2).trim().toUpperCase(java.util.Locale.ROOT);
				OptionalDouble price = prices.price(function, id);
				if (price.isEmpty()) {
					throw new CalculatorException("Unknown item " + id, true);
				}
				// Written with two decimals in the ROOT locale so the decimal mark is always '.',
				// which primary() reads. Prices are therefore rounded to hundredths.
				matcher.appendReplacement(prepared, Matcher.quoteReplacement("(" + String.format(java.util.Locale.ROOT, "%.2f", price.getAsDouble()) + ")"));
			}
		}
		matcher.appendTail(prepared);
		expr = prepared.toString();
		// Custom constants are put last and lower-cased, so they override the built-ins and
		// "purse" on equal names.
		Map<String, Double> constants = new HashMap<>(BUILT_IN);
		constants.put("purse", purse);
		customConstants.forEach((name, constant) -> constants.put(name.toLowerCase(java.util.Locale.ROOT), constant));
		// Constants are replaced in the text, longest name first and only as whole
		// words. A number right before a constant scales it: "3k" becomes 3000.
		List<String> names = new ArrayList<>(constants.keySet());
		names.sort((first, second) -> Integer.compare(second.length(), first.length()));
		for (String name : names) {
			if (name.isBlank()) {
				continue;
			}
			// An optional number prefix, not preceded by a letter or '_', then the name. After it
			// comes the end, a non-word character, or an 'x' that begins an implicit
			// multiplication, e.g. "2kx3" becomes "2000.00x3", then "2000.00*3".
			Pattern pattern = Pattern.compile(
					"(?<![A-Za-z_])(\\d*\\.?\\d+)?" + Pattern.quote(name) + "(?=$|[^A-Za-z0-9_]|[xX](?=\\s*[-+(.\\d]))",
					Pattern.CASE_INSENSITIVE);
			double constant = constants.get(name);
			expr = pattern.matcher(expr).replaceAll(found -> {
				// Without a preceding number the factor is 1.
				double factor = found.group(1) == null ? 1 : Double.parseDouble(found.group(1));
				// Two decimals again, so constants are rounded: 0.125 becomes "0.13" and "3k"
				// becomes "3000.00".
				return Matcher.quoteReplacement(String.format(java.util.Locale.ROOT, "%.2f", factor * constant));
			});
		}
		// The replacement above can create new implicit multiplications.
		expr = X_MULTIPLY.matcher(expr).replaceAll("*");
		return new Parser(expr, constants).parse();
	}

	/** Recursive descent over + - * / %, ^, ! and functions. */
	private static final class Parser {
		private final String text;
		private final Map<String, Double> constants;
		private int pos;

		Parser(String text, Map<String, Double> constants) {
			this.text = text;
			this.constants = constants;
		}

		double parse() {
			double result = expression();
			skipSpaces();
			if (pos < text.length()) {
				// Anything left over after a complete expression, e.g. the ')' in "2)", is an
				// error instead of being ignored.
				throw new CalculatorException("Unexpected '" + text.charAt(pos) + "'", false);
			}
			return result;
		}

		private double expression() {
			double result = term();
			while (true) {
				if (eat('+')) {
					result += term();
				} else if (eat('-')) {
					result -= term();
				} else {
					return result;
				}
			}
		}

		private double term() {
			double result = unary();
			while (true) {
				if (eat('*')) {
					result *= unary();
				} else if (eat('/')) {
					double divisor = unary();
					// A zero divisor throws, so the result is never infinite or NaN from / or %.
					if (divisor == 0) {
						throw new CalculatorException("Division by zero", false);
					}
					result /= divisor;
				} else if (eat('%')) {
					double divisor = unary();
					if (divisor == 0) {
						throw new CalculatorException("Division by zero", false);
					}
					// Java's % keeps the dividend's sign: -7 % 3 is -1.
					result %= divisor;
				} else if (startsOperand()) {
					// Implicit multiplication: "5(2)" or "2 wood".
					result *= unary();
				} else {
					return result;
				}
			}
		}

		private double unary() {
			if (eat('+')) {
				return unary();
			}
			if (eat('-')) {
				return -unary();
			}
			return power();
		}

		/** Right-associative, binds tighter than unary minus: -2^2 is -4. */
		private double power() {
			double result = postfix();
			if (eat('^')) {
				// The exponent is parsed by unary(), which makes ^ right-associative and allows
				// signs: 2^3^2 is 512 and 2^-1 is 0.5.
				return Math.pow(result, unary());
			}
			return result;
		}

		private double postfix() {
			double result = primary();
			while (eat('!')) {
				// 170! is about 7.26e306, the largest factorial a double holds; 171! would
				// overflow to infinity. 0! and 1! skip the loop and give 1.
				if (result < 0 || result != Math.floor(result) || result > 170) {
					throw new CalculatorException("Factorial needs a whole number", false);
				}
				double factorial = 1;
				for (int i = 2; i <= result; i++) {
					factorial *= i;
				}
				result = factorial;
			}
			return result;
		}

		private double primary() {
			skipSpaces();
			if (eat('(')) {
				double result = expression();
				if (!eat(')')) {
					throw new CalculatorException("Missing ')'", false);
				}
				return result;
			}
			if (pos >= text.length()) {
				throw new CalculatorException("Unexpected end", false);
			}
			char current = text.charAt(pos);
			if (Character.isDigit(current) || current == '.') {
				int start = pos;
				// Digits and dots are read greedily, so "1.2.3" is one token and fails as "Bad
				// number".
				while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
					pos++;
				}
				try {
					return Double.parseDouble(text.substring(start, pos));
				} catch (NumberFormatException exception) {
					throw new CalculatorException("Bad number", false);
				}
			}
			if (Character.isLetter(current) || current == '_') {
				int start = pos;
				while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
					pos++;
				}
				String name = text.substring(start, pos);
				String lower = name.toLowerCase(java.util.Locale.ROOT);
				if (FUNCTIONS.contains(lower)) {
					skipSpaces();
					if (!eat('(')) {
						throw new CalculatorException("'" + name + "' needs brackets", false);
					}
					double argument = expression();
					if (!eat(')')) {
						throw new CalculatorException("Missing ')'", false);
					}
					return function(lower).apply(argument);
				}
				// Constants named pi or e were already replaced in the text, so they take
				// precedence over these. Only lower-case "e" is Euler's number here.
				if (name.equals("PI") || lower.equals("pi")) {
					return Math.PI;
				}
				if (name.equals("e")) {
					return Math.E;
				}
				Double constant = constants.get(lower);
				if (constant != null) {
					return constant;
				}
				throw new CalculatorException("Unknown '" + name + "'", false);
			}
			throw new CalculatorException("Unexpected '" + current + "'", false);
		}

		private static Function<Double, Double> function(String name) {
			return switch (name) {
				case "neg" -> value -> -value;
				case "abs" -> Math::abs;
				case "sqrt" -> Math::sqrt;
				case "cbrt" -> Math::cbrt;
				case "exp" -> Math::exp;
				case "ln" -> Math::log;
				case "log10" -> Math::log10;
				// Change of base: log2(8) is 3.
				case "log2" -> value -> Math.log(value) / Math.log(2);
				case "sin" -> Math::sin;
				case "cos" -> Math::cos;
				case "tan" -> Math::tan;
				case "asin" -> Math::asin;
				case "acos" -> Math::acos;
				case "atan" -> Math::atan;
				case "ceil" -> Math::ceil;
				case "floor" -> Math::floor;
				// round
				default -> value -> (double) Math.round(value);
			};
		}

		private boolean startsOperand() {
			skipSpaces();
			if (pos >= text.length()) {
				return false;
			}
			char current = text.charAt(pos);
			// '+' and '-' are not operands, so "2 -3" is subtraction, not 2 times -3.
			return current == '(' || Character.isDigit(current) || current == '.' || Character.isLetter(current);
		}

		private boolean eat(char expected) {
			skipSpaces();
			if (pos < text.length() && text.charAt(pos) == expected) {
				pos++;
				return true;
			}
			return false;
		}

		private void skipSpaces() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}
	}

	/** The value of the text without custom constants or prices, or null when it doesn't evaluate. */
	static @Nullable Double tryEvaluate(String expression) {
		try {
			// With no prices, any bz, lb or npc call fails, so this returns null for them. The
			// purse is 0.
			return evaluate(expression, Map.of(), (function, id) -> OptionalDouble.empty(), 0);
		} catch (RuntimeException exception) {
			return null;
		}
	}
}
