// Stand-in for the game's TagParser (game not available here): reads NBT written as text (SNBT), e.g. {id:"minecraft:stone",count:1b,tags:[1,2]}.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int position;

    private TagParser(String text) {
        this.text = text;
    }

    /** The whole text must be one compound; throws IllegalArgumentException on bad input. */
    public static CompoundTag parseCompoundFully(String text) {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readCompound();
        parser.skipWhitespace();
        if (parser.position != text.length()) {
            throw parser.error("Trailing data");
        }
        return tag;
    }

    /**
     * Errors come as IllegalArgumentException here; the game's parser throws Brigadier's
     * CommandSyntaxException.
     */
    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + position + ": "
                + text.substring(Math.max(0, position - 10), Math.min(text.length(), position + 10)));
    }

    private void skipWhitespace() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
    }

    private char peek() {
        skipWhitespace();
        if (position >= text.length()) {
            throw error("Unexpected end");
        }
        return text.charAt(position);
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error("Expected '" + c + "'");
        }
        position++;
    }

    private Tag readValue() {
        char c = peek();
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            return readList();
        }
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(readQuoted());
        }
        return typed(readUnquoted());
    }

    private CompoundTag readCompound() {
        expect('{');
        CompoundTag compound = new CompoundTag();
        if (peek() == '}') {
            position++;
            return compound;
        }
        while (true) {
            char c = peek();
            String key = c == '"' || c == '\'' ? readQuoted() : readUnquoted();
            if (key.isEmpty()) {
                throw error("Expected key");
            }
            expect(':');
            compound.put(key, readValue());
            if (peek() == ',') {
                position++;
                continue;
            }
            expect('}');
            return compound;
        }
    }

    private Tag readList() {
        expect('[');
        skipWhitespace();
        if (position + 1 < text.length() && text.charAt(position + 1) == ';' && "BIL".indexOf(text.charAt(position)) >= 0) {
            char type = text.charAt(position);
            position += 2;
            List<Number> values = new ArrayList<>();
            if (peek() != ']') {
                while (true) {
                    if (!(typed(readUnquoted()).asNumber().orElse(null) instanceof Number number)) {
                        throw error("Expected a number in array");
                    }
                    values.add(number);
                    if (peek() == ',') {
                        position++;
                        continue;
                    }
                    break;
                }
            }
            expect(']');
            return switch (type) {
                case 'B' -> {
                    byte[] bytes = new byte[values.size()];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = values.get(i).byteValue();
                    }
                    yield new ByteArrayTag(bytes);
                }
                case 'I' -> new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
                default -> new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
            };
        }
        ListTag list = new ListTag();
        if (peek() == ']') {
            position++;
            return list;
        }
        while (true) {
            list.add(readValue());
            if (peek() == ',') {
                position++;
                continue;
            }
            expect(']');
            return list;
        }
    }

    private String readQuoted() {
        char quote = text.charAt(position++);
        StringBuilder builder = new StringBuilder();
        while (position < text.length()) {
            char c = text.charAt(position++);
            // Any character after a backslash is kept as is, so \n reads as n; the game's parser
            // does not treat unknown escapes this way.
            if (c == '\\' && position < text.length()) {
                builder.append(text.charAt(position++));
            } else if (c == quote) {
                return builder.toString();
            } else {
                builder.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        skipWhitespace();
        int start = position;
        while (position < text.length()) {
            char c = text.charAt(position);
            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+') {
                position++;
            } else {
                break;
            }
        }
        return text.substring(start, position);
    }

    /** An unquoted word as a number (with its type suffix), a boolean (as a byte) or else a string. */
    private Tag typed(String word) {
        if (word.isEmpty()) {
            throw error("Expected value");
        }
        try {
            char last = Character.toLowerCase(word.charAt(word.length() - 1));
            String body = word.substring(0, word.length() - 1);
            switch (last) {
                case 'b':
                    if (INTEGER.matcher(body).matches()) {
                        return ByteTag.valueOf(Byte.parseByte(body));
                    }
                    break;
                case 's':
                    if (INTEGER.matcher(body).matches()) {
                        return ShortTag.valueOf(Short.parseShort(body));
                    }
                    break;
                case 'l':
                    if (INTEGER.matcher(body).matches()) {
                        return LongTag.valueOf(Long.parseLong(body));
                    }
                    break;
                case 'f':
                    if (DOUBLE.matcher(body).matches()) {
                        return FloatTag.valueOf(Float.parseFloat(body));
                    }
                    break;
                case 'd':
                    if (DOUBLE.matcher(body).matches()) {
                        return DoubleTag.valueOf(Double.parseDouble(body));
                    }
                    break;
                default:
                    break;
            }
            if (INTEGER.matcher(word).matches()) {
                return IntTag.valueOf(Integer.parseInt(word));
            }
            if (DOUBLE.matcher(word).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(word));
            }
        } catch (NumberFormatException e) {
            // Out of range for its type: kept as text below.
        }
        if (word.equalsIgnoreCase("true")) {
            return ByteTag.valueOf((byte) 1);
        }
        if (word.equalsIgnoreCase("false")) {
            return ByteTag.valueOf((byte) 0);
        }
        return StringTag.valueOf(word);
    }
}
