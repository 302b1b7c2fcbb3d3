/*
 * Reads an item's custom-data tag, its lore and its skin texture data. The custom-data tag comes
 * through a mixin accessor, and the id and uuid getters read string keys from it, each in an
 * Optional form and in a form with a fallback. Lore is taken from the lore component as styled
 * lines and flattened to plain strings. Those strings are then searched for the first matching
 * line or joined into one string. A profile property map carrying a texture value is built by
 * parsing JSON through the game's codec.
 */
package dev.altevo.skyme.util.item;

import com.google.gson.JsonParser;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.serialization.JsonOps;

import dev.altevo.skyme.mixin.containers.CustomDataAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

public final class ItemUtils {
    private ItemUtils() {
    }

    public static final String ID = "id";
    public static final String UUID = "uuid";

    public static CompoundTag getCustomData(DataComponentGetter cs) {
        // Items without custom data fall back to the shared empty instance, so a tag is still
        // returned instead of null.
        return ((CustomDataAccessor) cs.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).skyme$getTag();
    }

    public static Optional<String> getItemIdOptional(DataComponentGetter cs) {
        CompoundTag tag = getCustomData(cs);
        return tag.getString(ID);
    }

    public static String getItemId(DataComponentGetter cs) {
        CompoundTag tag = getCustomData(cs);
        // Yields the default when the key is absent, whereas the Optional variant returns empty.
        return tag.getStringOr(ID, "");
    }

    public static Optional<String> getItemUuidOptional(DataComponentGetter cs) {
        CompoundTag tag = getCustomData(cs);
        return tag.getString(UUID);
    }

    public static String getItemUuid(DataComponentGetter cs) {
        CompoundTag tag = getCustomData(cs);
        return tag.getStringOr(UUID, "");
    }

    public static List<Component> getLore(DataComponentGetter cs) {
        return cs.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).styledLines();
    }

    public static List<String> getLoreStrings(DataComponentGetter cs) {
        List<Component> lore = getLore(cs);
        List<String> stringLore = new ArrayList<>(lore.size());
        for (Component line : lore) {
            // getString drops the styling and keeps only the text.
            stringLore.add(line.getString());
        }
        return stringLore;
    }

    /**
     * Returns the first line that holds the substring, or null when no line does.
     */
    public static @Nullable String getLoreLineContains(ItemStack stack, String contains) {
        return getLoreLineIf(stack, str -> str.contains(contains));
    }

    public static @Nullable String getLoreLineIf(ItemStack stack, Predicate<String> pred) {
        List<String> lore = getLoreStrings(stack);
        for (String line : lore) {
            if (pred.test(line)) {
                return line;
            }
        }

        return null;
    }

    public static String getConcatenatedLore(ItemStack stack) {
        return concatenateLore(getLore(stack));
    }

    public static String concatenateLore(List<Component> lore) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lore.size(); i++) {
            Component line = lore.get(i);
            builder.append(line.getString());
            // A space goes between lines but not after the last one, so lines "A" and "B" give "A
            // B".
            if (i != (lore.size() - 1)) {
                builder.append(" ");
            }
        }
        return builder.toString();
    }

    public static PropertyMap propertyMapWithTexture(String texture) {
        // getOrThrow throws if the codec rejects the parsed JSON.
        return ExtraCodecs.PROPERTY_MAP.parse(JsonOps.INSTANCE, JsonParser.parseString(
                "[{\"name\":\"textures\",\"value\":\"" + texture + "\"}]"
        )).getOrThrow();
    }
}
