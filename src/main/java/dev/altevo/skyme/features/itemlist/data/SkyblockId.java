/*
 * Derives a typed Skyblock id from an item stack's custom data and converts it to and from text.
 * The `of` method reads the tag's `id` string to pick the type. It takes the sub-id from pet JSON,
 * the potion fields, or a one-entry enchantments, attributes or runes compound, and falls back to
 * a plain item id. The `toString` method writes the lowercase `type:id[:extra]` form that `parse`
 * reads back, and `hypixelId` rebuilds the upper-case id.
 */
package dev.altevo.skyme.features.itemlist.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.altevo.skyme.mixin.containers.CustomDataAccessor;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.jspecify.annotations.Nullable;

/**
 * A typed Skyblock item id — {@code type:id} plus a {@code :extra} suffix where the item has a
 * sub-id (pet tier, enchantment level, potion level, rune level), read from the item's custom data.
 */
public record SkyblockId(Type type, String id, @Nullable String extra) {

    /**
     * The constant names are the encoded type prefix: `toString` lowercases them and `parse` looks
     * them up with `valueOf`, so renaming one changes the text form.
     */
    public enum Type {
        ITEM,
        PET,
        ENCHANTMENT,
        POTION,
        ATTRIBUTE,
        RUNE
    }

    @Override
    public String toString() {
        // For example, PET with id `tiger` and extra `legendary` gives `pet:tiger:legendary`.
        return type.name().toLowerCase(Locale.ROOT) + ":" + id + (extra == null ? "" : ":" + extra);
    }

    public static @Nullable SkyblockId parse(String encoded) {
        // The whole string is lowercased before splitting, so parsed ids are lowercase. Parts
        // after the third are ignored. Trailing empty parts are dropped by split, so `item:` has
        // one part and returns null.
        String[] parts = encoded.toLowerCase(Locale.ROOT).split(":");
        if (parts.length < 2) return null;
        Type type;
        try {
            // `valueOf` needs upper-case names, so the lowercased prefix is raised again; an
            // unknown prefix throws and is turned into null.
            type = Type.valueOf(parts[0].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
        return new SkyblockId(type, parts[1], parts.length > 2 ? parts[2] : null);
    }

    /** The upper-case Hypixel id: {@code ENCHANTED_BOOK_<ID>_<LEVEL>} for enchantments, plain {@code id} otherwise. */
    public String hypixelId() {
        var upper = id.toUpperCase(Locale.ROOT);
        return switch (type) {
            // `sharpness` with extra `5` gives `ENCHANTED_BOOK_SHARPNESS_5`; with no extra the
            // level defaults to 1.
            case ENCHANTMENT -> "ENCHANTED_BOOK_" + upper + "_" + (extra == null ? "1" : extra);
            default -> upper;
        };
    }

    /** Builds the id straight from the item's custom data; stacks without a single sub-id fall back to their plain item id. */
    public static @Nullable SkyblockId of(ItemStack stack) {
        var customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return null;
        var tag = ((CustomDataAccessor)(Object) customData).skyme$getTag();
        var item = tag.getStringOr("id", "");
        if (item.isEmpty()) return null;
        return switch (item) {
            case "PET" -> {
                try {
                    // A missing `petInfo` parses as an empty object, so `pet` is null and the
                    // result is null. Malformed or non-object JSON throws and is caught below.
                    var petInfo = JsonParser.parseString(tag.getStringOr("petInfo", "{}")).getAsJsonObject();
                    var pet = petInfo.has("type") ? petInfo.get("type").getAsString() : null;
                    // A pet without a tier is recorded as `common`.
                    var tier = petInfo.has("tier") ? petInfo.get("tier").getAsString() : "COMMON";
                    if (pet == null) yield null;
                    yield new SkyblockId(Type.PET, pet.toLowerCase(Locale.ROOT), tier.toLowerCase(Locale.ROOT));
                } catch (RuntimeException exception) {
                    yield null;
                }
            }
            case "ENCHANTED_BOOK" -> {
                var enchantments = tag.getCompoundOrEmpty("enchantments");
                // only single-enchant books get an enchantment id — others keep the plain item id
                if (enchantments.size() != 1) yield new SkyblockId(Type.ITEM, item.toLowerCase(Locale.ROOT), null);
                // The single key is the enchantment name and its int value the level, so
                // `{sharpness: 5}` becomes `enchantment:sharpness:5`.
                var name = enchantments.keySet().iterator().next();
                yield new SkyblockId(Type.ENCHANTMENT, name.toLowerCase(Locale.ROOT),
                        String.valueOf(enchantments.getIntOr(name, 1)));
            }
            case "POTION" -> {
                var potion = tag.getStringOr("potion", "");
                // The potion name is prefixed, so potion `speed` at level 3 becomes
                // `potion:potion_speed:3`; a missing level counts as 1.
                yield potion.isEmpty() ? new SkyblockId(Type.ITEM, item.toLowerCase(Locale.ROOT), null) : new SkyblockId(Type.POTION,
                        ("potion_" + potion).toLowerCase(Locale.ROOT),
                        String.valueOf(tag.getIntOr("potion_level", 1)));
            }
            case "ATTRIBUTE_SHARD" -> {
                var attributes = tag.getCompoundOrEmpty("attributes");
                // Attribute ids carry no extra, so any level stored under the key is not kept.
                yield attributes.size() != 1 ? new SkyblockId(Type.ITEM, item.toLowerCase(Locale.ROOT), null) : new SkyblockId(Type.ATTRIBUTE,
                        attributes.keySet().iterator().next().toLowerCase(Locale.ROOT), null);
            }
            case "RUNE", "UNIQUE_RUNE" -> {
                var runes = tag.getCompoundOrEmpty("runes");
                // As with books, zero or several runes keep the plain item id, here `rune` or
                // `unique_rune`.
                if (runes.size() != 1) yield new SkyblockId(Type.ITEM, item.toLowerCase(Locale.ROOT), null);
                var name = runes.keySet().iterator().next();
                yield new SkyblockId(Type.RUNE, name.toLowerCase(Locale.ROOT),
                        String.valueOf(runes.getIntOr(name, 1)));
            }
            default -> new SkyblockId(Type.ITEM, item.toLowerCase(Locale.ROOT), null);
        };
    }

    /**
     * Builds a plain item id with the same lowercasing as `of`, so both produce equal records for
     * the same item.
     */
    public static SkyblockId item(String itemId) {
        return new SkyblockId(Type.ITEM, itemId.toLowerCase(Locale.ROOT), null);
    }

    /** Hypixel item ids mapped to the repo key used in their place. */
    static final Map<String, String> ITEM_ALIASES = Map.of(
            "MUSHROOM_COLLECTION", "RED_MUSHROOM"
    );

}
