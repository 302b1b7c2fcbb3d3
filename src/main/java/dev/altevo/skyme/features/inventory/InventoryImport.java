/*
 * Copies selected inventory settings from a legacy JSON settings file in the Fabric config
 * directory into InventoryConfig, once. runOnce checks and sets the importedFromSkyblocker flag
 * and saves the config, while run walks the JSON tree section by section. The reader helpers
 * return the current config value as fallback whenever a key is absent, of the wrong JSON kind or
 * not a known constant, so only values present in the file change anything.
 */
package dev.altevo.skyme.features.inventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.InventoryConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;

import org.jspecify.annotations.Nullable;

/** One-time import of the inventory-relevant Skyblocker settings. Runs until the config records the import. */
public final class InventoryImport {
    private InventoryImport() {
    }

    public static void runOnce() {
        InventoryConfig config = InventoryFeatures.config();
        // Once the flag is set, the import never runs again, even if the legacy file appears
        // later.
        if (config.importedFromSkyblocker) {
            return;
        }
        run(FabricLoader.getInstance().getConfigDir().resolve("skyblocker.json"), config);
        // Set and saved whatever run did: a missing file or a failed parse still marks the import
        // done, so it is attempted only once.
        config.importedFromSkyblocker = true;
        SkyMeConfigManager.save();
    }

    /** Reads the whole legacy file; a missing file leaves the config untouched. */
    public static void run(Path legacy, InventoryConfig config) {
        try {
            // Files.isRegularFile is false for a missing path or a directory, either of which
            // leaves the config untouched.
            if (!Files.isRegularFile(legacy)) {
                return;
            }
            // getAsJsonObject throws when the top level is not an object, which lands in the catch
            // below before anything was changed.
            JsonObject root = JsonParser.parseString(Files.readString(legacy, StandardCharsets.UTF_8)).getAsJsonObject();
            // Either section may be null; object() passes a null parent through, so a missing
            // section just skips every block under it.
            JsonObject ui = object(root, "uiAndVisuals");
            JsonObject general = object(root, "general");

            JsonObject slotText = object(ui, "slotText");
            if (slotText != null) {
                // enumValue needs the exact constant name, so a differently spelled value leaves
                // the current mode in place.
                config.slotText.mode = enumValue(slotText, "slotTextMode", InventoryConfig.SlotTextMode.class,
                        config.slotText.mode);
                JsonObject textEnabled = object(slotText, "textEnabled");
                if (textEnabled != null) {
                    for (Map.Entry<String, JsonElement> entry : textEnabled.entrySet()) {
                        // Entries are merged into the existing map: keys absent from the file keep
                        // their value and non-primitive values are skipped.
                        if (entry.getValue().isJsonPrimitive()) {
                            config.slotText.textEnabled.put(entry.getKey(), entry.getValue().getAsBoolean());
                        }
                    }
                }
            }

            JsonObject itemInfoDisplay = object(general, "itemInfoDisplay");
            if (itemInfoDisplay != null) {
                config.itemBackgrounds.style = enumValue(itemInfoDisplay, "itemBackgroundStyle",
                        InventoryConfig.BackgroundStyle.class, config.itemBackgrounds.style);
                // instanceof is false for a missing key. A primitive that is not a number makes
                // getAsFloat throw, which jumps to the catch and skips every later section while
                // earlier ones stay applied.
                if (itemInfoDisplay.get("itemBackgroundOpacity") instanceof JsonElement opacity && opacity.isJsonPrimitive()) {
                    config.itemBackgrounds.opacity = opacity.getAsFloat();
                }
                config.itemBackgrounds.rarityLegacyColors = bool(itemInfoDisplay, "itemRarityBackgroundsLegacyColors",
                        config.itemBackgrounds.rarityLegacyColors);
            }

            JsonObject search = object(ui, "inventorySearch");
            if (search != null) {
                config.search.ctrlK = bool(search, "ctrlK", config.search.ctrlK);
                config.search.clickableText = bool(search, "clickableText", config.search.clickableText);
            }

            JsonObject chestValue = object(ui, "chestValue");
            if (chestValue != null) {
                // formatting() upper-cases the name first, so "gold" in the file becomes
                // ChatFormatting.GOLD.
                config.chestValue.color = formatting(chestValue, "color", config.chestValue.color);
                config.chestValue.incompleteColor = formatting(chestValue, "incompleteColor", config.chestValue.incompleteColor);
                config.chestValue.useNpcPriceOnly = bool(chestValue, "useNpcPriceOnly", config.chestValue.useNpcPriceOnly);
            }

            JsonObject inputCalculator = object(ui, "inputCalculator");
            if (inputCalculator != null) {
                config.signCalculator.closeSignsWithEnter = bool(inputCalculator, "closeSignsWithEnter",
                        config.signCalculator.closeSignsWithEnter);
            }

            // Logged only when parsing reached the end without an exception.
            SkyMe.LOGGER.info("[SkyMe] Imported inventory settings from Skyblocker");
        } catch (Exception exception) {
            // Any exception is logged and swallowed, so runOnce still goes on to set the flag;
            // assignments made before the failure remain in the config.
            SkyMe.LOGGER.warn("[SkyMe] Could not import the Skyblocker inventory settings", exception);
        }
    }

    private static @Nullable JsonObject object(@Nullable JsonObject parent, String key) {
        // The pattern-matching instanceof rejects both non-object values and the null returned for
        // a missing key.
        return parent != null && parent.get(key) instanceof JsonObject object ? object : null;
    }

    private static boolean bool(JsonObject parent, String key, boolean fallback) {
        JsonElement element = parent.get(key);
        // Non-primitive values such as arrays or objects give the fallback.
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    private static ChatFormatting formatting(JsonObject parent, String key, ChatFormatting fallback) {
        JsonElement element = parent.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        ChatFormatting formatting = null;
        try {
            // Upper-cased with a fixed locale so the result does not depend on the user's language
            // settings.
            formatting = ChatFormatting.valueOf(element.getAsString().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException ignored) {
            // falls back below
        }
        // formatting is null only when valueOf threw for an unknown name.
        return formatting != null ? formatting : fallback;
    }

    private static <E extends Enum<E>> E enumValue(JsonObject parent, String key, Class<E> type, E fallback) {
        JsonElement element = parent.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            // Case-sensitive, unlike formatting(): a lowercase name does not match an uppercase
            // constant and gives the fallback.
            return Enum.valueOf(type, element.getAsString());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
