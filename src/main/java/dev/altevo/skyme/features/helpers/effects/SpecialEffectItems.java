package dev.altevo.skyme.features.helpers.effects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;

import org.jspecify.annotations.Nullable;

/**
 * Builds item stacks from the bundled special_effect_items.json, caching each created stack.
 */
public final class SpecialEffectItems {
    /**
     * The bundled entries are read once, at class initialisation. If the resource is missing or
     * unreadable, this is an empty object, so getItemStack returns null and findByName returns
     * EMPTY.
     */
    private static final JsonObject ITEMS = readBundled();
    // a local identifier that cannot exist in any loaded resource, so that when it comes
    // back as the item's model it can only be the missing-model fallback
    private static final Identifier MISSING_MODEL_PROBE =
            Identifier.fromNamespaceAndPath("skyme", "helpers_missing_model_probe");
    /**
     * Each key is built once. The model check therefore happens only on first use, and an EMPTY
     * result is cached as well.
     */
    private static final Map<String, ItemStack> CACHE = new HashMap<>();

    private SpecialEffectItems() {
    }

    /**
     * Returns an independent copy of the entry's item stack, or null when the key is unknown.
     */
    public static @Nullable ItemStack getItemStack(String key) {
        // Unknown keys and entries that are not JSON objects both count as unknown.
        if (!(ITEMS.get(key) instanceof JsonObject entry)) {
            return null;
        }
        // Callers get a copy, so changes they make never reach the cached stack.
        return CACHE.computeIfAbsent(key, unused -> create(entry)).copy();
    }

    /**
     * Returns the stack of the first bundled entry whose unformatted display name matches,
     * or EMPTY when none does.
     */
    public static ItemStack findByName(String name) {
        // Gson keeps the file's key order, so "first" means first in the file.
        for (Map.Entry<String, JsonElement> entry : ITEMS.entrySet()) {
            if (!(entry.getValue() instanceof JsonObject item)) {
                continue;
            }
            // Only the bundled name has its formatting stripped, so the caller must pass an
            // unformatted name. Every object entry needs a "displayname" string.
            if (name.equals(ChatFormatting.stripFormatting(item.get("displayname").getAsString()))) {
                ItemStack stack = getItemStack(entry.getKey());
                // A matching entry whose item cannot be resolved returns EMPTY, which ends the
                // search.
                if (stack != null) {
                    return stack;
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * A model override is applied only when the loaded resources provide that model.
     */
    private static ItemStack create(JsonObject item) {
        ItemStack stack;
        // "skull" takes precedence, and "item" is ignored when both are present.
        if (item.has("skull")) {
            stack = MiscItems.skull(item.get("skull").getAsString());
        } else {
            // An unparseable id, or one that resolves to air, makes the whole entry EMPTY, and no
            // name or components are applied.
            Identifier id = Identifier.tryParse(item.get("item").getAsString());
            Item minecraftItem = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
            if (minecraftItem == Items.AIR) {
                return ItemStack.EMPTY;
            }
            stack = new ItemStack(minecraftItem);
        }
        if (item.has("model")) {
            Identifier model = Identifier.tryParse(item.get("model").getAsString());
            // If the model is absent or unparseable, the stack keeps its item's own model.
            if (model != null && modelExists(model)) {
                stack.set(DataComponents.ITEM_MODEL, model);
            }
        }
        if (item.has("color")) {
            stack.set(DataComponents.DYED_COLOR, new DyedItemColor(item.get("color").getAsInt()));
        }
        // Only the presence of "glint" matters; its value is never read.
        if (item.has("glint")) {
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        // The name is set from the raw display name, formatting included, unlike the stripped
        // comparison in findByName.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(item.get("displayname").getAsString()));
        return stack;
    }

    // The model manager hands back its missing-model entry for an identifier the loaded
    // resources do not provide.
    private static boolean modelExists(Identifier model) {
        ModelManager models = Minecraft.getInstance().getModelManager();
        // Both lookups return the same missing-model object when the model is not provided, so an
        // identity comparison is enough.
        return models.getItemModel(model) != models.getItemModel(MISSING_MODEL_PROBE);
    }

    private static JsonObject readBundled() {
        try (InputStream inputStream =
                     SpecialEffectItems.class.getResourceAsStream("/assets/skyme/helpers/special_effect_items.json")) {
            if (inputStream == null) {
                return new JsonObject();
            }
            try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception exception) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the bundled special effect items", exception);
            return new JsonObject();
        }
    }
}
