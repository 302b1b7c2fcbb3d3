/*
 * Turns one pet's JSON into an immutable record holding its type, experience, rarity tier,
 * optional held item and skin, and candy count. The string overload parses the text into a
 * JsonObject and passes it to the object overload, which reads "type" and "tier" unconditionally
 * and falls back to defaults for the other keys.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.features.inventory.background.SkyblockItemRarity;

import java.util.Locale;
import java.util.Optional;

public record PetInfo(
        String type,
        double exp,
        SkyblockItemRarity tier,
        Optional<String> item,
        Optional<String> skin,
        int candyUsed
) {
    public static PetInfo parse(String petJson) {
        return parse(JsonParser.parseString(petJson).getAsJsonObject());
    }

    public static PetInfo parse(JsonObject apiValue) {
        String type = apiValue.get("type").getAsString();
        // The tier is upper-cased with the English locale before lookup, and an unrecognised tier
        // makes orElseThrow throw NoSuchElementException.
        SkyblockItemRarity rarity = SkyblockItemRarity.byName(apiValue.get("tier").getAsString().toUpperCase(Locale.ENGLISH))
                .orElseThrow();
        double exp = apiValue.has("exp") ? apiValue.get("exp").getAsDouble() : 0;
        // Without the isJsonPrimitive check, a JSON null or object stored under candyUsed would
        // fail getAsInt, so it falls back to 0 like an absent key.
        int candyUsed = apiValue.has("candyUsed") && apiValue.get("candyUsed").isJsonPrimitive()
                ? apiValue.get("candyUsed").getAsInt()
                : 0;

        return new PetInfo(
                type,
                exp,
                rarity,
                getString(apiValue, "heldItem"),
                getString(apiValue, "skin"),
                candyUsed
        );
    }

    private static Optional<String> getString(JsonObject obj, String key) {
        JsonElement element = obj.get(key);
        // An absent key and a non-primitive value, including JSON null, both give an empty
        // Optional rather than an exception.
        if (element == null || !element.isJsonPrimitive()) return Optional.empty();

        return Optional.of(element.getAsString());
    }
}
