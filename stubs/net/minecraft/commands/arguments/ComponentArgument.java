// Stand-in for Minecraft's ComponentArgument (game not available here): a command argument reading a text component written as JSON (or a plain word).
package net.minecraft.commands.arguments;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.serialization.JsonOps;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public class ComponentArgument implements ArgumentType<Component> {
    private static final SimpleCommandExceptionType ERROR_INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid text component"));

    private final CommandBuildContext context;

    private ComponentArgument(CommandBuildContext context) {
        this.context = context;
    }

    public static ComponentArgument textComponent(CommandBuildContext context) {
        return new ComponentArgument(context);
    }

    /** Reads the rest of the input as one JSON text component. */
    @Override
    public Component parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Takes everything left in the input, so nothing can follow this argument here, where the
        // game's parser stops where the component ends.
        String text = reader.getRemaining();
        try {
            JsonElement json = JsonParser.parseString(text);
            Component component = ComponentSerialization.CODEC.parse(context.createSerializationContext(JsonOps.INSTANCE), json).getOrThrow();
            reader.setCursor(reader.getTotalLength());
            return component;
        } catch (JsonParseException | IllegalStateException e) {
            reader.setCursor(start);
            throw ERROR_INVALID.createWithContext(reader);
        }
    }
}
