// Stand-in for the game's ComponentSerialization (game not available here): reads and writes text components as JSON text (strings, arrays, objects).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

public final class ComponentSerialization {
    /**
     * Only text and translate objects are read; the game also reads contents such as score,
     * selector, keybind and nbt, which throw an exception in this stub.
     */
    public static final Codec<Component> CODEC = Codec.ofJson(ComponentSerialization::read, ComponentSerialization::write);

    private ComponentSerialization() {
    }

    private static Component read(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return Component.literal(json.getAsString());
        }
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.isEmpty()) {
                throw new IllegalArgumentException("Empty text array");
            }
            MutableComponent first = read(array.get(0)).copy();
            for (int i = 1; i < array.size(); i++) {
                first.append(read(array.get(i)));
            }
            return first;
        }
        JsonObject object = json.getAsJsonObject();
        MutableComponent component;
        if (object.has("text")) {
            component = Component.literal(object.get("text").getAsString());
        } else if (object.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (object.has("with")) {
                for (JsonElement arg : object.getAsJsonArray("with")) {
                    // Number and boolean arguments become strings here; the game's codec keeps
                    // them as numbers and booleans.
                    args.add(arg.isJsonPrimitive() && !arg.getAsJsonPrimitive().isString() ? arg.getAsString() : read(arg));
                }
            }
            String fallback = object.has("fallback") ? object.get("fallback").getAsString() : null;
            component = MutableComponent.create(new TranslatableContents(object.get("translate").getAsString(), fallback, args.toArray()));
        } else {
            throw new IllegalArgumentException("No text or translate in " + json);
        }
        component.setStyle(readStyle(object));
        if (object.has("extra")) {
            for (JsonElement extra : object.getAsJsonArray("extra")) {
                component.append(read(extra));
            }
        }
        return component;
    }

    /** A JSON boolean, or a number (0 is false) as booleans read back from NBT are bytes. */
    private static Boolean flag(JsonObject object, String key) {
        if (!object.has(key)) {
            return null;
        }
        JsonPrimitive value = object.getAsJsonPrimitive(key);
        return value.isNumber() ? value.getAsInt() != 0 : value.getAsBoolean();
    }

    private static Style readStyle(JsonObject object) {
        Style style = Style.EMPTY;
        if (object.has("color")) {
            TextColor color = TextColor.parseColor(object.get("color").getAsString());
            if (color == null) {
                throw new IllegalArgumentException("Bad color " + object.get("color"));
            }
            style = style.withColor(color);
        }
        style = style.withBold(flag(object, "bold")).withItalic(flag(object, "italic"))
                .withUnderlined(flag(object, "underlined")).withStrikethrough(flag(object, "strikethrough"))
                .withObfuscated(flag(object, "obfuscated"));
        if (object.has("shadow_color")) {
            style = style.withShadowColor(object.get("shadow_color").getAsInt());
        }
        if (object.has("insertion")) {
            style = style.withInsertion(object.get("insertion").getAsString());
        }
        if (object.has("font")) {
            style = style.withFont(new FontDescription.Resource(Identifier.parse(object.get("font").getAsString())));
        }
        JsonObject click = object.has("click_event") ? object.getAsJsonObject("click_event")
                : object.has("clickEvent") ? object.getAsJsonObject("clickEvent") : null;
        if (click != null) {
            String action = click.get("action").getAsString();
            String value = click.has("value") ? click.get("value").getAsString() : null;
            style = style.withClickEvent(switch (action) {
                case "open_url" -> new ClickEvent.OpenUrl(URI.create(click.has("url") ? click.get("url").getAsString() : value));
                case "run_command" -> new ClickEvent.RunCommand(click.has("command") ? click.get("command").getAsString() : value);
                case "suggest_command" -> new ClickEvent.SuggestCommand(click.has("command") ? click.get("command").getAsString() : value);
                case "copy_to_clipboard" -> new ClickEvent.CopyToClipboard(value);
                // Any other action gives no click event in this stub; the game also reads actions
                // such as change_page and open_file.
                default -> null;
            });
        }
        JsonObject hover = object.has("hover_event") ? object.getAsJsonObject("hover_event")
                : object.has("hoverEvent") ? object.getAsJsonObject("hoverEvent") : null;
        // Only show_text is read here; the game also reads show_item and show_entity hover events.
        if (hover != null && "show_text".equals(hover.get("action").getAsString())) {
            JsonElement value = hover.has("value") ? hover.get("value") : hover.get("contents");
            style = style.withHoverEvent(new HoverEvent.ShowText(read(value)));
        }
        return style;
    }

    private static JsonElement write(Component component) {
        JsonObject object = new JsonObject();
        if (component.getContents() instanceof TranslatableContents translatable) {
            object.addProperty("translate", translatable.getKey());
            if (translatable.getFallback() != null) {
                object.addProperty("fallback", translatable.getFallback());
            }
            if (translatable.getArgs().length > 0) {
                JsonArray with = new JsonArray();
                for (Object arg : translatable.getArgs()) {
                    with.add(arg instanceof Component text ? write(text) : new JsonPrimitive(String.valueOf(arg)));
                }
                object.add("with", with);
            }
        } else if (component.getContents() instanceof PlainTextContents plain) {
            object.addProperty("text", plain.text());
        } else {
            // Contents other than a translation or literal text are written as empty text in this
            // stub; the game writes score, selector, keybind and nbt contents with their own
            // fields.
            object.addProperty("text", "");
        }
        Style style = component.getStyle();
        if (style.getColor() != null) {
            object.addProperty("color", style.getColor().serialize());
        }
        if (style.getShadowColor() != null) {
            object.addProperty("shadow_color", style.getShadowColor());
        }
        writeFlag(object, "bold", style.bold);
        writeFlag(object, "italic", style.italic);
        writeFlag(object, "underlined", style.underlined);
        writeFlag(object, "strikethrough", style.strikethrough);
        writeFlag(object, "obfuscated", style.obfuscated);
        if (style.getInsertion() != null) {
            object.addProperty("insertion", style.getInsertion());
        }
        if (style.getFont() instanceof FontDescription.Resource font && font != FontDescription.DEFAULT) {
            object.addProperty("font", font.id().toString());
        }
        if (style.getClickEvent() != null) {
            JsonObject click = new JsonObject();
            switch (style.getClickEvent()) {
                case ClickEvent.OpenUrl url -> { click.addProperty("action", "open_url"); click.addProperty("url", url.uri().toString()); }
                case ClickEvent.RunCommand run -> { click.addProperty("action", "run_command"); click.addProperty("command", run.command()); }
                case ClickEvent.SuggestCommand suggest -> { click.addProperty("action", "suggest_command"); click.addProperty("command", suggest.command()); }
                case ClickEvent.CopyToClipboard copy -> { click.addProperty("action", "copy_to_clipboard"); click.addProperty("value", copy.value()); }
                default -> click = null;
            }
            if (click != null) {
                object.add("click_event", click);
            }
        }
        if (style.getHoverEvent() instanceof HoverEvent.ShowText text) {
            JsonObject hover = new JsonObject();
            hover.addProperty("action", "show_text");
            hover.add("value", write(text.value()));
            object.add("hover_event", hover);
        }
        if (!component.getSiblings().isEmpty()) {
            JsonArray extra = new JsonArray();
            component.getSiblings().forEach(sibling -> extra.add(write(sibling)));
            object.add("extra", extra);
        }
        return object;
    }

    /** Unset decorations are left out; an explicit true or false is written. */
    private static void writeFlag(JsonObject object, String key, Boolean value) {
        if (value != null) {
            object.addProperty(key, value);
        }
    }
}
