package dev.altevo.skyme.features.misc.profileviewer.modern.foraging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Minimal evaluator for the S-expressions in the repo's HOTF trees.
 *  Values are decimals, booleans or strings. Every failure (unknown function, malformed expression,
 *  wrong arity) returns null so one broken node never takes the tab down. */
final class HotfExpr {
	/**
	 * Wraps quoted text so it is never looked up as a variable or parsed as a number, unlike a
	 * bare atom.
	 */
	private record Str(String value) {}

	/** A user-defined function: ({@code defun} NAME (params...) BODY). */
	record Function(List<String> params, Object body) {}

	private HotfExpr() {}

	/** Parse to a nested List/String/Str tree; null when blank or on error. */
	static @Nullable Object parse(@Nullable String source) {
		if (source == null || source.isBlank()) return null;
		try {
			List<Object> tokens = tokenize(source);
			int[] pos = {0};
			Object expr = read(tokens, pos);
			return pos[0] == tokens.size() ? expr : null; // trailing garbage = not one expression
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Register a (defun NAME (params...) BODY) source form. Anything else is ignored. */
	static void define(@Nullable String source, Map<String, Function> functions) {
		// Exactly four elements (defun, name, params, body), so a body of several expressions is
		// ignored.
		if (!(parse(source) instanceof List<?> list) || list.size() != 4 || !"defun".equals(list.get(0))) return;
		if (!(list.get(1) instanceof String name) || !(list.get(2) instanceof List<?> params)) return;
		List<String> paramNames = new ArrayList<>();
		for (Object param : params) paramNames.add(String.valueOf(param));
		functions.put(name, new Function(paramNames, list.get(3)));
	}

	/** Evaluate against {@code bindings} (variables) and {@code functions}.
	 *  Null input returns null. */
	static @Nullable Object eval(@Nullable Object expr, Map<String, Object> bindings, Map<String, Function> functions) {
		if (expr == null) return null;
		try {
			return evalNode(expr, bindings, functions, 0);
		} catch (RuntimeException e) {
			return null;
		}
	}

	// --- parser ---------------------------------------------------------------------------

	/** Token stream: "(" / ")" separators, Str for quotes, bare atoms otherwise. */
	private static List<Object> tokenize(String source) {
		List<Object> tokens = new ArrayList<>();
		int i = 0;
		while (i < source.length()) {
			char c = source.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '(' || c == ')') {
				tokens.add(String.valueOf(c));
				i++;
				continue;
			}
			if (c == '"') {
				StringBuilder text = new StringBuilder();
				i++;
				while (i < source.length() && source.charAt(i) != '"') {
					if (source.charAt(i) == '\\' && i + 1 < source.length()) {
						i++; // escaped char taken literally
					}
					text.append(source.charAt(i++));
				}
				// An unterminated quote takes the rest of the source as its text.
				i++; // closing quote
				tokens.add(new Str(text.toString()));
				continue;
			}
			int start = i;
			while (i < source.length() && !Character.isWhitespace(source.charAt(i))
				&& source.charAt(i) != '(' && source.charAt(i) != ')') {
				i++;
			}
			tokens.add(source.substring(start, i));
		}
		return tokens;
	}

	/** Read one datum starting at pos[0]; a list, a Str, or a bare atom. */
	private static Object read(List<Object> tokens, int[] pos) {
		Object token = tokens.get(pos[0]++);
		if ("(".equals(token)) {
			List<Object> items = new ArrayList<>();
			while (!")".equals(tokens.get(pos[0]))) items.add(read(tokens, pos));
			pos[0]++; // closing paren
			return items;
		}
		if (")".equals(token)) throw new IllegalStateException("unexpected )");
		return token;
	}

	// --- evaluator ------------------------------------------------------------------------

	private static Object evalNode(Object expr, Map<String, Object> bindings, Map<String, Function> functions, int depth) {
		// Depth counts every nested call, not just recursion, so any expression nested past 64
		// levels fails.
		if (depth > 64) throw new IllegalStateException("too deep"); // recursive defuns get cut off, not hung
		if (expr instanceof Str s) return s.value();
		if (expr instanceof String name) return resolveAtom(name, bindings);
		List<?> call = (List<?>) expr;
		// () evaluates to null.
		if (call.isEmpty()) return null;
		String head = String.valueOf(call.getFirst());

		// Lazy special form: only the taken branch is evaluated.
		if (head.equals("if")) {
			return truthy(evalNode(call.get(1), bindings, functions, depth + 1))
				? evalNode(call.get(2), bindings, functions, depth + 1)
				: call.size() > 3 ? evalNode(call.get(3), bindings, functions, depth + 1) : null;
		}

		// Arguments are evaluated before dispatch, so one failing argument fails the whole eval.
		List<Object> args = new ArrayList<>();
		for (int i = 1; i < call.size(); i++) args.add(evalNode(call.get(i), bindings, functions, depth + 1));

		// A defun named like a builtin shadows it, but "if" is handled first and cannot be
		// redefined.
		Function user = functions.get(head);
		if (user != null) {
			Map<String, Object> callScope = new HashMap<>(bindings); // functions inherit caller variables
			// Missing arguments bind to null, and extra ones are dropped.
			for (int i = 0; i < user.params().size(); i++) callScope.put(user.params().get(i), i < args.size() ? args.get(i) : null);
			return evalNode(user.body(), callScope, functions, depth + 1);
		}

		return switch (head) {
			// With no arguments + gives 0.0 and * gives 1.0.
			case "+" -> { double sum = 0; for (Object a : args) sum += num(a); yield sum; }
			case "-" -> args.size() == 1 ? -num(args.getFirst()) : chain(args, (a, b) -> a - b);
			case "*" -> { double product = 1; for (Object a : args) product *= num(a); yield product; }
			// Division is done in doubles, so (/ 1 0) gives Infinity rather than failing.
			case "/" -> chain(args, (a, b) -> a / b);
			case "pow" -> Math.pow(num(args.get(0)), num(args.get(1)));
			case "floor" -> Math.floor(num(args.getFirst()));
			case "ceil" -> Math.ceil(num(args.getFirst()));
			// Half rounds up: (round 2.5) gives 3.0 and (round -2.5) gives -2.0. The result is
			// cast back so every number stays a Double.
			case "round" -> (double) Math.round(num(args.getFirst()));
			case "min" -> Math.min(num(args.get(0)), num(args.get(1)));
			case "max" -> Math.max(num(args.get(0)), num(args.get(1)));
			case "lt" -> num(args.get(0)) < num(args.get(1));
			case "gt" -> num(args.get(0)) > num(args.get(1));
			case "=" -> num(args.get(0)) == num(args.get(1));
			case "not" -> !truthy(args.getFirst());
			case "list.new" -> args;
			// The index is truncated, so (list.at (list.new 5 6) 1.9) gives 6.0. An index out of
			// range throws, and eval returns null.
			case "list.at" -> ((List<?>) args.get(0)).get((int) num(args.get(1)));
			default -> throw new IllegalStateException("unknown function " + head);
		};
	}

	/** An atom is a bound variable, ":keyword", true/false, a number, or a bare string. */
	private static Object resolveAtom(String atom, Map<String, Object> bindings) {
		// Keywords and true/false are checked before bindings, so a variable can never shadow
		// them.
		if (atom.startsWith(":")) return atom.substring(1); // keywords evaluate to their name
		if (atom.equals("true")) return Boolean.TRUE;
		if (atom.equals("false")) return Boolean.FALSE;
		if (bindings.containsKey(atom)) return bindings.get(atom);
		try {
			return Double.parseDouble(atom);
		} catch (NumberFormatException notNumber) {
			// A misspelled variable therefore reaches arithmetic as text and fails there.
			return atom; // unbound, non-numeric atoms are passed on as plain strings
		}
	}

	private static Object chain(List<Object> args, java.util.function.DoubleBinaryOperator op) {
		double result = num(args.getFirst());
		for (int i = 1; i < args.size(); i++) result = op.applyAsDouble(result, num(args.get(i)));
		return result;
	}

	/** Coerce to double: numbers pass, booleans are 1/0, numeric strings parse; else throw. */
	private static double num(@Nullable Object value) {
		if (value instanceof Number n) return n.doubleValue();
		// Booleans count as 1 and 0, so (+ true true) gives 2.0.
		if (value instanceof Boolean b) return b ? 1 : 0;
		if (value instanceof String s) return Double.parseDouble(s);
		throw new IllegalStateException("not a number");
	}

	private static boolean truthy(@Nullable Object value) {
		if (value instanceof Boolean b) return b;
		if (value instanceof Number n) return n.doubleValue() != 0;
		// Only null, false and numeric zero are falsy. Every string, and NaN, counts as true.
		return value != null;
	}
}
