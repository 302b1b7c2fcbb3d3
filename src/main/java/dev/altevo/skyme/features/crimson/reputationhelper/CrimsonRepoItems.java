/*
 * Turns internal item names into display names and menu item stacks using a JSON object read once
 * from a bundled resource when the class loads. Each entry may give a displayname, a skull value
 * or an item id, and an optional model id; itemStack builds a stack from these on the first
 * request for a name and caches it until clearCache. The class also maps color-free display names
 * back to internal names and trims words off the end of text.
 */
package dev.altevo.skyme.features.crimson.reputationhelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The item data of the Crimson Isle reputation helper: display names and item stacks built
 * from the bundled item list.
 */
public final class CrimsonRepoItems {

    /**
     * Stays an empty object when the resource is missing or cannot be parsed, so every lookup then
     * falls back.
     */
    private static final JsonObject ITEMS = readBundled();
    /**
     * modelExists treats any model id whose lookup returns the same model as this id as missing.
     */
    private static final Identifier MISSING_MODEL_PROBE = Identifier.fromNamespaceAndPath(
        "skyme", "crimson_missing_model_probe");
    /**
     * The cached stacks are shared: every caller gets the same instance, so changing a returned
     * stack changes it for later calls too.
     */
    private static final Map<String, ItemStack> CACHE = new HashMap<>();

    private CrimsonRepoItems() {
    }

    public static String displayName(String internalName) {
        // A missing or non-object entry, or one without displayname, falls back to the internal
        // name itself.
        if (ITEMS.get(internalName) instanceof JsonObject item && item.has("displayname")) {
            return item.get("displayname").getAsString();
        }
        return internalName;
    }

    /**
     * The item of the internal name, read from the bundled entry and cached. Falls back to a
     * barrier carrying the internal name in red as name.
     */
    public static ItemStack itemStack(String internalName) {
        ItemStack cached = CACHE.get(internalName);
        if (cached != null) {
            return cached;
        }
        ItemStack stack = create(internalName);
        CACHE.put(internalName, stack);
        return stack;
    }

    private static ItemStack create(String internalName) {
        ItemStack stack;
        if (ITEMS.get(internalName) instanceof JsonObject item) {
            // A skull value takes precedence over the item id.
            if (item.has("skull")) {
                stack = MiscItems.skull(item.get("skull").getAsString());
            } else {
                Identifier itemId = Identifier.tryParse(item.get("item").getAsString());
                // A malformed id gives null and thus a barrier; an unknown id gets the item
                // registry's default, air, which is also turned into a barrier below.
                Item itemType = itemId == null ? Items.BARRIER : BuiltInRegistries.ITEM.getValue(itemId);
                stack = new ItemStack(itemType == Items.AIR ? Items.BARRIER : itemType);
            }
            if (item.has("model")) {
                // only use the custom model when the pack actually has it, else keep the base item model
                Identifier model = Identifier.tryParse(item.get("model").getAsString());
                if (model != null && modelExists(model)) {
                    stack.set(DataComponents.ITEM_MODEL, model);
                }
            }
            // The display name is used as written in the bundled file, so its color codes stay in
            // the name.
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(displayName(internalName)));
            return stack;
        } else {
            stack = new ItemStack(Items.BARRIER);
            // The §c formatting code shows the unknown internal name in red.
            stack.set(DataComponents.CUSTOM_NAME, Component.literal("§c" + internalName));
            return stack;
        }
    }

    private static boolean modelExists(Identifier model) {
        ModelManager models = Minecraft.getInstance().getModelManager();
        // The model manager hands back the same fallback model for ids it does not know, so an
        // identical result means the model is missing.
        return models.getItemModel(model) != models.getItemModel(MISSING_MODEL_PROBE);
    }

    /** Drop the cached stacks. */
    public static void clearCache() {
        // The next itemStack call rebuilds each stack, checking the models again.
        CACHE.clear();
    }

    /**
     * Drop the given number of space separated words from the end of the text.
     */
    public static String removeWordsAtEnd(String input, int numWordsToRemove) {
        // The -1 limit keeps trailing empty strings: "a b " splits into "a", "b", "" and removing
        // one word drops only the empty entry, giving "a b"; "Tier 3 Mage" minus one word gives
        // "Tier 3".
        List<String> words = new ArrayList<>(Arrays.asList(input.split(" ", -1)));

        for (int i = 0; i < numWordsToRemove; i++) {
            if (!words.isEmpty()) {
                words.removeLast();
            } else {
                // Asking to remove more words than there are stops here and returns an empty
                // string.
                break;
            }
        }

        return String.join(" ", words);
    }

    private static JsonObject readBundled() {
        try (InputStream stream = CrimsonRepoItems.class.getResourceAsStream(
            "/assets/skyme/crimson/crimson_rep_items.json")) {
            if (stream == null) {
                return new JsonObject();
            }
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception exception) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the bundled Reputation Helper items", exception);
            return new JsonObject();
        }
    }

    /** Bundled display name (color removed) -&gt; internal name. */
    public static Map<String, String> internalNamesByCleanName() {
        // A new map is built on each call; when two entries share a color-free name, the later one
        // in the bundled file's order wins.
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : ITEMS.entrySet()) {
            if (entry.getValue() instanceof JsonObject item && item.has("displayname")) {
                result.put(MiscText.removeColor(item.get("displayname").getAsString()), entry.getKey());
            }
        }
        return result;
    }
}
