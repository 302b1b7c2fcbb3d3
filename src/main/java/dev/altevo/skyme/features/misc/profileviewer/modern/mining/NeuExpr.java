/*
 * Turns a prefix expression in parentheses into a tree and evaluates it against a variable map.
 * parse splits the text into tokens, then reads one form recursively; eval walks that tree,
 * resolving atoms, handling "if" lazily and evaluating every other call's arguments before
 * dispatching on the head name. Both entry points catch RuntimeException, so unbalanced
 * parentheses, bad argument counts, non-numeric operands or unknown functions all come back as
 * null.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.mining;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** Safe evaluator for the tiny Lisp dialect NEU uses in its item data.
 * Only a fixed set of known functions over supplied variables is supported — NOT arbitrary
 * code — so they are evaluated here without a scripting engine. Any parse/eval error (e.g. an
 * unsupported function) returns null. */
final class NeuExpr {
    /** NEU string literal — carry the content and never collide with symbols/keywords. */
    private record Str(String value) {
    }

    private NeuExpr() {
    }

    /** Parse a NEU expression string; returns a tree of {@code List<Object>} / {@code String} / {@link Str}. */
    @Nullable
    static Object parse(@Nullable String text) {
        if (text == null || text.isBlank()) return null;
        try {
            List<Object> tokens = tokenize(text);
            // One-element array so every recursive read call advances the same cursor.
            int[] pos = {0};
            Object node = read(tokens, pos);
            // Leftover tokens after the first complete form, as in "(+ 1 2) 3", reject the whole
            // parse.
            return pos[0] == tokens.size() ? node : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Evaluate a parsed tree with the given variables; any failure yields null. */
    @Nullable
    static Object eval(@Nullable Object node, Map<String, Object> vars) {
        if (node == null) return null;
        try {
            return evalNode(node, vars);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Unlike num, strings and booleans are not converted here; anything but a Number gives the
     * fallback.
     */
    static double number(@Nullable Object value, double fallback) {
        return value instanceof Number n ? n.doubleValue() : fallback;
    }

    // ---------- tokenizing & reading ----------

    private static List<Object> tokenize(String src) {
        List<Object> out = new ArrayList<>();
        int i = 0;
        while (i < src.length()) {
            char c = src.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')') {
                out.add(String.valueOf(c));
                i++;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < src.length() && src.charAt(i) != '"') {
                    // A backslash keeps the next character as written, so an escaped quote stays
                    // inside the literal.
                    if (src.charAt(i) == '\\' && i + 1 < src.length()) i++;
                    sb.append(src.charAt(i++));
                }
                // An unterminated literal just runs to the end of the text and keeps what it
                // collected.
                i++; // closing quote
                out.add(new Str(sb.toString()));
            } else {
                int start = i;
                while (i < src.length()) {
                    char n = src.charAt(i);
                    if (Character.isWhitespace(n) || n == '(' || n == ')') break;
                    i++;
                }
                // Atoms stay raw strings; numbers, booleans and variables are resolved only at
                // evaluation.
                out.add(src.substring(start, i));
            }
        }
        return out;
    }

    private static Object read(List<Object> toks, int[] pos) {
        Object tok = toks.get(pos[0]++);
        if ("(".equals(tok)) {
            List<Object> seq = new ArrayList<>();
            while (!")".equals(toks.get(pos[0]))) seq.add(read(toks, pos));
            pos[0]++; // consume ')'
            return seq;
        }
        if (")".equals(tok)) throw new IllegalStateException("unexpected )");
        return tok;
    }

    // ---------- evaluation ----------

    private static Object evalNode(Object node, Map<String, Object> vars) {
        if (node instanceof Str s) return s.value();
        if (node instanceof String s) {
            if (s.startsWith(":")) return s.substring(1); // keyword -> bare string
            if (s.equals("true")) return Boolean.TRUE;
            if (s.equals("false")) return Boolean.FALSE;
            // Checked after keywords and booleans, so a variable named "true" is never read.
            if (vars.containsKey(s)) return vars.get(s);
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                // An unknown symbol evaluates to its own text.
                return s;
            }
        }
        @SuppressWarnings("unchecked")
        List<Object> expr = (List<Object>) node;
        if (expr.isEmpty()) return null;
        // A nested list as head becomes its string form and falls to the unknown-function error.
        String fn = String.valueOf(expr.getFirst());

        if (fn.equals("if")) { // lazy — only the taken branch is evaluated
            // With no else branch a false test yields null; fewer than three elements throws and
            // eval returns null.
            return truthy(evalNode(expr.get(1), vars))
                    ? evalNode(expr.get(2), vars)
                    : expr.size() > 3 ? evalNode(expr.get(3), vars) : null;
        }

        List<Object> args = new ArrayList<>();
        for (int i = 1; i < expr.size(); i++) args.add(evalNode(expr.get(i), vars));

        return switch (fn) {
            // With no arguments "+" yields 0.0 and "*" yields 1.0.
            case "+" -> { double r = 0.0; for (Object a : args) r += num(a); yield r; }
            case "*" -> args.stream().mapToDouble(NeuExpr::num).reduce(1.0, (a, b) -> a * b);
            // One argument negates; (- 10 3 2) gives 10 - 3 - 2 = 5.0.
            case "-" -> { if (args.size() == 1) yield -num(args.getFirst());
                          double r = num(args.getFirst()); for (int i = 1; i < args.size(); i++) r -= num(args.get(i)); yield r; }
            // Division by zero is double arithmetic, giving Infinity or NaN rather than an error.
            case "/" -> { double r = num(args.getFirst()); for (int i = 1; i < args.size(); i++) r /= num(args.get(i)); yield r; }
            case "pow" -> Math.pow(num(args.get(0)), num(args.get(1)));
            case "floor" -> Math.floor(num(args.getFirst()));
            case "round" -> (double) Math.round(num(args.getFirst()));
            // (round-decimals 3.14159 2): f = 100, round(314.159) = 314, 314 / 100 = 3.14.
            case "round-decimals" -> { double f = Math.pow(10, num(args.get(1))); yield Math.round(num(args.get(0)) * f) / f; }
            case "min" -> Math.min(num(args.get(0)), num(args.get(1)));
            case "max" -> Math.max(num(args.get(0)), num(args.get(1)));
            // Comparisons yield Boolean, which num maps to 1 or 0 if fed into arithmetic.
            case "lt" -> num(args.get(0)) < num(args.get(1));
            case "gt" -> num(args.get(0)) > num(args.get(1));
            case "=" -> num(args.get(0)) == num(args.get(1));
            case "id" -> args.getFirst();
            case "list.new" -> args;
            // The index is truncated to int: (list.at (list.new 5 6) 1) gives 6.0.
            case "list.at" -> { @SuppressWarnings("unchecked") List<Object> lst = (List<Object>) args.get(0);
                                yield lst.get((int) num(args.get(1))); }
            // item helpers returning an item id for a given level
            case "npi" -> num(args.get(0)) == 0 ? "COAL" : num(args.get(0)) == num(args.get(1)) ? "DIAMOND" : "EMERALD";
            case "api" -> num(args.getFirst()) == 0 ? "COAL_BLOCK" : "EMERALD_BLOCK";
            default -> throw new IllegalStateException("unknown function " + fn);
        };
    }

    private static double num(@Nullable Object o) {
        if (o instanceof Number n) return n.doubleValue();
        if (o instanceof Boolean b) return b ? 1 : 0;
        // A non-numeric string throws NumberFormatException, which eval catches.
        if (o instanceof String s) return Double.parseDouble(s);
        throw new IllegalStateException("not a number");
    }

    private static boolean truthy(@Nullable Object o) {
        if (o instanceof Boolean b) return b;
        if (o instanceof Number n) return n.doubleValue() != 0;
        // Any other non-null value, including an empty string or list, counts as true.
        return o != null;
    }
}
