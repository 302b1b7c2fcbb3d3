/*
 * Checks a JSON string against fixed size caps before Gson builds a tree from it. parse first
 * streams the text once through a strict JsonReader, counting tokens, scalar values, arrays and
 * objects, nesting depth and the characters in names and strings. Only if every count stays within
 * its cap is the same string handed to JsonParser. Any cap breach or malformed input surfaces as
 * IllegalArgumentException.
 */
package dev.altevo.skyme.features.waypointer.codec;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

public final class BoundedJson {
    public static final int MAX_TOKENS = 500_000;
    public static final int MAX_SCALAR_VALUES = 300_000;
    public static final int MAX_CONTAINERS = 60_000;
    public static final int MAX_STRING_CHARS = 1_048_576;
    public static final int MAX_DEPTH = 512;

    private BoundedJson() {}

    /**
     * The input is read twice, first by the budget pass and then by JsonParser, and the tree is
     * built only if the first pass returns normally.
     */
    public static JsonElement parse(String json) {
        validateBudget(json);
        return JsonParser.parseString(json);
    }

    private static void validateBudget(String json) {
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setStrictness(Strictness.STRICT);
            int depth = 0;
            int tokens = 0;
            int values = 0;
            int containers = 0;
            int totalStringChars = 0;
            JsonToken token;
            while ((token = reader.peek()) != JsonToken.END_DOCUMENT) {
                // Every peeked token counts, closers and names included, so {"a":1} uses four
                // tokens.
                if (++tokens > MAX_TOKENS) {
                    throw new IllegalArgumentException("JSON has too many tokens (max " + MAX_TOKENS + ")");
                }
                switch (token) {
                    // Only openers raise the container count, while closers just lower the depth.
                    case BEGIN_OBJECT -> { reader.beginObject(); containers++; depth++; }
                    case END_OBJECT -> { reader.endObject(); depth--; }
                    case BEGIN_ARRAY -> { reader.beginArray(); containers++; depth++; }
                    case END_ARRAY -> { reader.endArray(); depth--; }
                    // Names count toward the text budget but not toward scalar values.
                    case NAME -> totalStringChars = addStringChars(totalStringChars, reader.nextName().length());
                    case STRING -> { values = addScalarValue(values); totalStringChars = addStringChars(totalStringChars, reader.nextString().length()); }
                    // A number is consumed as its text and does not count toward the text budget.
                    case NUMBER -> { values = addScalarValue(values); reader.nextString(); }
                    case BOOLEAN -> { values = addScalarValue(values); reader.nextBoolean(); }
                    case NULL -> { values = addScalarValue(values); reader.nextNull(); }
                    case END_DOCUMENT -> throw new IllegalStateException("unreachable JSON token");
                }
                // Both limits are checked after each token, so input fails at the first container
                // or level past its cap.
                if (containers > MAX_CONTAINERS) {
                    throw new IllegalArgumentException("JSON has too many arrays or objects (max " + MAX_CONTAINERS + ")");
                }
                if (depth > MAX_DEPTH) {
                    throw new IllegalArgumentException("JSON is nested too deeply (max " + MAX_DEPTH + ")");
                }
            }
        } catch (IOException e) {
            // Malformed input is reported as the same exception type as a budget breach.
            throw new IllegalArgumentException("malformed JSON", e);
        }
    }

    private static int addScalarValue(int values) {
        // Checked before incrementing, so exactly MAX_SCALAR_VALUES values pass and the next one
        // throws.
        if (values == MAX_SCALAR_VALUES) {
            throw new IllegalArgumentException("JSON has too many values (max " + MAX_SCALAR_VALUES + ")");
        }
        return values + 1;
    }

    private static int addStringChars(int total, int length) {
        // The subtraction form keeps the sum from overflowing: with total 1,048,570, a length of
        // 10 exceeds the remaining 6 and throws.
        if (length > MAX_STRING_CHARS - total) {
            throw new IllegalArgumentException("JSON contains too much text (max " + MAX_STRING_CHARS + " chars)");
        }
        return total + length;
    }
}
