/*
 * Models a pet read either from a Hypixel PET item's petInfo JSON or from SkyMe's stored JSON, and
 * writes it back in the same key layout. fromStack checks the item id, parses petInfo, puts the
 * item's display name in place of any stored name, and hands the result to fromJson. fromJson
 * requires type and tier, normalizes the tier to a known rarity and treats the other fields as
 * optional, and parse failures give EMPTY.
 */
package dev.altevo.skyme.features.kuudra.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.util.item.ItemUtils;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** A pet parsed from Hypixel's PET item data or from stored JSON. */
public record KuudraPet(
    Optional<String> name,
    String type,
    double exp,
    String tier,
    Optional<String> uuid,
    Optional<String> item,
    Optional<String> skin
) {
    /**
     * The order in this list defines tierIndex, so inserting or reordering entries changes the
     * index of every rarity after that point.
     */
    private static final List<String> RARITIES = List.of(
        "COMMON",
        "UNCOMMON",
        "RARE",
        "EPIC",
        "LEGENDARY",
        "MYTHIC",
        "DIVINE",
        "SPECIAL",
        "VERY_SPECIAL",
        "ULTIMATE",
        "ADMIN",
        "UNKNOWN"
    );
    private static final Pattern LEVEL_PATTERN = Pattern.compile("\\[Lvl (?<level>\\d+)]");
    public static final KuudraPet EMPTY = new KuudraPet(
        Optional.empty(),
        "",
        0.0,
        "UNKNOWN",
        Optional.empty(),
        Optional.empty(),
        Optional.empty()
    );

    public int tierIndex() {
        int index = RARITIES.indexOf(tier);
        // A tier not in the list gets the index of the last entry, UNKNOWN, which is 11.
        return index >= 0 ? index : RARITIES.size() - 1;
    }

    /** Pet level read from the "[Lvl N]" part of the name, or 0 if absent. */
    public int level() {
        if (name.isEmpty()) {
            return 0;
        }
        Matcher matcher = LEVEL_PATTERN.matcher(name.get());
        // For the name "[Lvl 100] Golden Dragon", find matches the bracketed part and level
        // returns 100.
        return matcher.find() ? Integer.parseInt(matcher.group("level")) : 0;
    }

    public boolean isEmpty() {
        // Record equality compares every component, so a pet counts as empty only if each field
        // matches EMPTY.
        return equals(EMPTY);
    }

    /** Parses only Hypixel's PET item custom data; malformed data intentionally collapses to EMPTY. */
    public static KuudraPet fromStack(final ItemStack stack) {
        CompoundTag customData = ItemUtils.getCustomData(stack);
        if (!customData.getStringOr("id", "").equals("PET")) {
            return EMPTY;
        }
        String rawPetInfo = customData.getStringOr("petInfo", "");
        if (rawPetInfo.isEmpty()) {
            return EMPTY;
        }
        try {
            JsonObject json = JsonParser.parseString(rawPetInfo).getAsJsonObject();
            // The item's display name replaces any name inside petInfo, and that name is where
            // level later reads its "[Lvl N]" value.
            json.addProperty("name", stack.getHoverName().getString());
            return fromJson(json);
        } catch (final Exception e) {
            return EMPTY;
        }
    }

    public static KuudraPet fromJson(final JsonObject json) {
        if (!json.has("type") || !json.has("tier")) {
            return EMPTY;
        }
        // A tier of "legendary" becomes "LEGENDARY"; a value such as "foo" that isn't in RARITIES
        // becomes "UNKNOWN".
        String tier = json.get("tier").getAsString().toUpperCase(Locale.ENGLISH);
        if (!RARITIES.contains(tier)) {
            tier = "UNKNOWN";
        }
        return new KuudraPet(
            optionalString(json, "name"),
            json.get("type").getAsString(),
            json.has("exp") ? json.get("exp").getAsDouble() : 0.0,
            tier,
            optionalString(json, "uuid"),
            optionalString(json, "heldItem"),
            optionalString(json, "skin")
        );
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        name.ifPresent(value -> json.addProperty("name", value));
        json.addProperty("type", type);
        json.addProperty("exp", exp);
        json.addProperty("tier", tier);
        uuid.ifPresent(value -> json.addProperty("uuid", value));
        // The held item goes under "heldItem", the same key fromJson reads, so toJson and fromJson
        // round-trip.
        item.ifPresent(value -> json.addProperty("heldItem", value));
        skin.ifPresent(value -> json.addProperty("skin", value));
        return json;
    }

    private static Optional<String> optionalString(final JsonObject json, final String key) {
        JsonElement value = json.get(key);
        // Objects, arrays and JSON null all give empty, and a numeric primitive comes back as its
        // string form.
        return value == null || !value.isJsonPrimitive() ? Optional.empty() : Optional.of(value.getAsString());
    }
}
