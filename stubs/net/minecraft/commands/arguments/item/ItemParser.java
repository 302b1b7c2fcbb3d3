// Stand-in for Minecraft's ItemParser (game not available here): parses an item id followed by an optional component list such as [minecraft:dyed_color=8991416].
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public class ItemParser {
    private static final SimpleCommandExceptionType ERROR_UNKNOWN_ITEM = new SimpleCommandExceptionType(new LiteralMessage("Unknown item"));
    private static final SimpleCommandExceptionType ERROR_UNKNOWN_COMPONENT = new SimpleCommandExceptionType(new LiteralMessage("Unknown item component"));
    private static final SimpleCommandExceptionType ERROR_MALFORMED_COMPONENT = new SimpleCommandExceptionType(new LiteralMessage("Malformed item component"));

    private final HolderLookup.Provider registries;

    public ItemParser(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Identifier id = IdentifierArgument.id().parse(reader);
        Item item = BuiltInRegistries.ITEM.getValue(id);
        if (item == null) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_ITEM.createWithContext(reader);
        }
        DataComponentPatch.Builder components = DataComponentPatch.builder();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            // No form removes a component, where the game also accepts !id inside the brackets;
            // here that fails as an id. A repeated component is not reported, unlike the game.
            while (reader.canRead() && reader.peek() != ']') {
                int componentStart = reader.getCursor();
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(IdentifierArgument.id().parse(reader));
                if (type == null || type.codec() == null) {
                    reader.setCursor(componentStart);
                    throw ERROR_UNKNOWN_COMPONENT.createWithContext(reader);
                }
                reader.skipWhitespace();
                expect(reader, '=');
                reader.skipWhitespace();
                readComponent(reader, type, components);
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            expect(reader, ']');
        }
        return new ItemInput(item, components.build());
    }

    /** Reads one SNBT value (up to the next top-level comma or closing bracket) and decodes it with the component's codec. */
    private <T> void readComponent(StringReader reader, DataComponentType<T> type, DataComponentPatch.Builder components)
            throws CommandSyntaxException {
        int valueStart = reader.getCursor();
        int depth = 0;
        boolean quoted = false;
        char quote = 0;
        while (reader.canRead()) {
            char c = reader.peek();
            if (quoted) {
                if (c == '\\') {
                    reader.skip();
                } else if (c == quote) {
                    quoted = false;
                }
            } else if (c == '"' || c == '\'') {
                quoted = true;
                quote = c;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth == 0) break;
                depth--;
            } else if (c == ',' && depth == 0) {
                break;
            }
            reader.skip();
        }
        String value = reader.getString().substring(valueStart, reader.getCursor());
        try {
            // The value's end is found by scanning characters and then it is parsed on its own,
            // where the game reads it with its tag parser straight from the command text and stops
            // where the value ends.
            Tag tag = TagParser.parseCompoundFully("{value:" + value + "}").get("value");
            components.set(type, type.codec().parse(NbtOps.INSTANCE, tag).getOrThrow());
        } catch (RuntimeException e) {
            reader.setCursor(valueStart);
            throw ERROR_MALFORMED_COMPONENT.createWithContext(reader);
        }
    }

    private static void expect(StringReader reader, char expected) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != expected) {
            throw ERROR_MALFORMED_COMPONENT.createWithContext(reader);
        }
        reader.skip();
    }
}
