// Stand-in for the game's DataComponents (game not available here): the component types items carry, registered under their ids with JSON-capable codecs.
package net.minecraft.core.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {
    private static final Codec<Boolean> BOOL = Codec.ofJson(json -> json.getAsBoolean(), JsonPrimitive::new);
    private static final Codec<Identifier> ID = Codec.ofJson(json -> Identifier.parse(json.getAsString()),
            id -> new JsonPrimitive(id.toString()));

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", Codec.ofJson(
            json -> CustomData.of((CompoundTag) JsonOps.INSTANCE.convertTo(NbtOps.INSTANCE, json)),
            data -> NbtOps.INSTANCE.convertTo(JsonOps.INSTANCE, data.copyTag())));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Identifier> ITEM_MODEL = register("item_model", ID);
    /**
     * No line limit is checked here; the game's lore codec caps the list at 256 lines.
     */
    public static final DataComponentType<ItemLore> LORE = register("lore", Codec.ofJson(json -> {
        List<Component> lines = new ArrayList<>();
        for (var line : json.getAsJsonArray()) {
            lines.add(ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, line).getOrThrow());
        }
        return new ItemLore(lines);
    }, lore -> {
        JsonArray array = new JsonArray();
        lore.lines().forEach(line -> array.add(ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, line).getOrThrow()));
        return array;
    }));
    /**
     * Names match in any letter case here, and an unknown name throws from valueOf; the game's
     * codec accepts only the exact lowercase names.
     */
    public static final DataComponentType<Rarity> RARITY = register("rarity", Codec.ofJson(
            json -> Rarity.valueOf(json.getAsString().toUpperCase(java.util.Locale.ROOT)),
            rarity -> new JsonPrimitive(rarity.name().toLowerCase(java.util.Locale.ROOT))));
    /**
     * This and the other types registered with a null codec cannot be read or written through
     * codec() here, though the game gives each of them a codec.
     */
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", null);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", null);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", null);
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", BOOL);
    public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = register("tooltip_display", null);
    public static final DataComponentType<Identifier> TOOLTIP_STYLE = register("tooltip_style", ID);
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color", Codec.ofJson(
            json -> new DyedItemColor(json.isJsonObject() ? json.getAsJsonObject().get("rgb").getAsInt() : json.getAsInt()),
            color -> new JsonPrimitive(color.rgb())));
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", ResolvableProfile.CODEC);
    public static final DataComponentType<ArmorTrim> TRIM = register("trim", null);
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable", null);
    public static final DataComponentType<MapId> MAP_ID = register("map_id", Codec.ofJson(json -> new MapId(json.getAsInt()),
            id -> new JsonPrimitive(id.id())));

    private DataComponents() {
    }

    /** A component type without a codec cannot be read from or written to data. */
    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        Identifier id = Identifier.withDefaultNamespace(name);
        DataComponentType<T> type = new DataComponentType<>() {
            @Override
            public Codec<T> codec() {
                return codec;
            }

            @Override
            public String toString() {
                return id.toString();
            }
        };
        BuiltInRegistries.DATA_COMPONENT_TYPE.register(id, type);
        return type;
    }
}
