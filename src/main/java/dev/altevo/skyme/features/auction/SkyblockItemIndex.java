package dev.altevo.skyme.features.auction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Dynamic;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.attribute.AttributeShardOverlay;
import dev.altevo.skyme.features.misc.attribute.AttributeShardsData;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/**
 * Display names and icons of SkyBlock items, built from the items resource the price service loads.
 *
 * <p>A material is a legacy Bukkit constant. Its modern item comes from {@code DataFixers} (the Bukkit to
 * legacy table fills the gap). An item's own {@code item_model} is used as the icon's model only when the client
 * actually has that model.
 */
public final class SkyblockItemIndex {

    private static volatile Map<String, String> nameById = Map.of();
    private static volatile Map<String, String> idByName = Map.of();
    private static volatile Map<String, JsonObject> itemById = Map.of();
    private static volatile Set<String> starable = Set.of();

    private static final Map<String, Icon> ICONS = new ConcurrentHashMap<>();
    /**
     * This is not cleared on load: the material and durability to item mapping does not depend on
     * the catalogue.
     */
    private static final Map<String, Item> LEGACY_ITEMS = new ConcurrentHashMap<>();

    /** A model id that surely does not exist, to compare other models against the missing model. */
    private static final Identifier MISSING_MODEL_PROBE = SkyMe.id("search_icon_missing_model_probe");

    /**
     * This is read once at class initialization; a read failure leaves it empty for the life of
     * the process.
     */
    private static final JsonObject BUNDLED = readBundled();

    private static final String[] PET_RARITIES = {
        "COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY", "MYTHIC"
    };

    /** The data version the synthetic legacy stacks are upgraded from. */
    private static final int LEGACY_DATA_VERSION = 99;

    /** The Bukkit materials whose legacy Minecraft id is not simply the lowercased name. */
    private static final Map<String, String> BUKKIT_TO_LEGACY_ID = Map.ofEntries(
        Map.entry("SKULL_ITEM", "skull"),
        Map.entry("INK_SACK", "dye"),
        Map.entry("WOOD_SWORD", "wooden_sword"),
        Map.entry("GOLD_SWORD", "golden_sword"),
        Map.entry("WOOD_AXE", "wooden_axe"),
        Map.entry("GOLD_AXE", "golden_axe"),
        Map.entry("WOOD_PICKAXE", "wooden_pickaxe"),
        Map.entry("GOLD_PICKAXE", "golden_pickaxe"),
        Map.entry("WOOD_SPADE", "wooden_shovel"),
        Map.entry("STONE_SPADE", "stone_shovel"),
        Map.entry("IRON_SPADE", "iron_shovel"),
        Map.entry("GOLD_SPADE", "golden_shovel"),
        Map.entry("DIAMOND_SPADE", "diamond_shovel"),
        Map.entry("WOOD_HOE", "wooden_hoe"),
        Map.entry("GOLD_HOE", "golden_hoe"),
        Map.entry("GOLD_HELMET", "golden_helmet"),
        Map.entry("GOLD_CHESTPLATE", "golden_chestplate"),
        Map.entry("GOLD_LEGGINGS", "golden_leggings"),
        Map.entry("GOLD_BOOTS", "golden_boots"),
        Map.entry("GOLD_BARDING", "golden_horse_armor"),
        Map.entry("IRON_BARDING", "iron_horse_armor"),
        Map.entry("DIAMOND_BARDING", "diamond_horse_armor"),
        Map.entry("SULPHUR", "gunpowder"),
        Map.entry("RAW_FISH", "fish"),
        Map.entry("EXP_BOTTLE", "experience_bottle"),
        Map.entry("FIREWORK", "fireworks"),
        Map.entry("SEEDS", "wheat_seeds"),
        Map.entry("NETHER_STALK", "nether_wart"),
        Map.entry("MONSTER_EGG", "spawn_egg"),
        Map.entry("WATCH", "clock"),
        Map.entry("EYE_OF_ENDER", "ender_eye"),
        Map.entry("EMPTY_MAP", "map"),
        Map.entry("MAP", "filled_map"),
        Map.entry("STAINED_CLAY", "stained_hardened_clay"),
        Map.entry("HARD_CLAY", "hardened_clay"),
        Map.entry("RED_ROSE", "red_flower"),
        Map.entry("LONG_GRASS", "tallgrass"),
        Map.entry("DEAD_BUSH", "deadbush"),
        Map.entry("THIN_GLASS", "glass_pane"),
        Map.entry("CARROT_STICK", "carrot_on_a_stick"),
        Map.entry("CARROT_ITEM", "carrot"),
        Map.entry("POTATO_ITEM", "potato"),
        Map.entry("STEP", "stone_slab"),
        Map.entry("WOOD_STEP", "wooden_slab"),
        Map.entry("WOOD", "planks"),
        Map.entry("LOG_2", "log2"),
        Map.entry("LEAVES_2", "leaves2"),
        Map.entry("ENDER_STONE", "end_stone"),
        Map.entry("WATER_LILY", "waterlily"),
        Map.entry("IRON_PLATE", "heavy_weighted_pressure_plate"),
        Map.entry("GOLD_PLATE", "light_weighted_pressure_plate"),
        Map.entry("STONE_PLATE", "stone_pressure_plate"),
        Map.entry("WOOD_PLATE", "wooden_pressure_plate"),
        Map.entry("GOLD_RECORD", "record_13"),
        Map.entry("GREEN_RECORD", "record_cat"),
        Map.entry("RECORD_3", "record_blocks"),
        Map.entry("RECORD_4", "record_chirp"),
        Map.entry("RECORD_5", "record_far"),
        Map.entry("RECORD_6", "record_mall"),
        Map.entry("RECORD_7", "record_mellohi"),
        Map.entry("RECORD_8", "record_stal"),
        Map.entry("RECORD_9", "record_strad"),
        Map.entry("RECORD_10", "record_ward"),
        Map.entry("RECORD_11", "record_11"),
        Map.entry("RECORD_12", "record_wait"),
        Map.entry("LEASH", "lead"),
        Map.entry("SMOOTH_BRICK", "stonebrick"),
        Map.entry("SMOOTH_STAIRS", "stone_brick_stairs"),
        Map.entry("COBBLESTONE_STAIRS", "stone_stairs"),
        Map.entry("WOOD_STAIRS", "oak_stairs"),
        Map.entry("SPRUCE_WOOD_STAIRS", "spruce_stairs"),
        Map.entry("BIRCH_WOOD_STAIRS", "birch_stairs"),
        Map.entry("JUNGLE_WOOD_STAIRS", "jungle_stairs"),
        Map.entry("REDSTONE_COMPARATOR", "comparator"),
        Map.entry("DIODE", "repeater"),
        Map.entry("REDSTONE_LAMP_OFF", "redstone_lamp"),
        Map.entry("REDSTONE_TORCH_ON", "redstone_torch"),
        Map.entry("MUSHROOM_SOUP", "mushroom_stew"),
        Map.entry("GRILLED_PORK", "cooked_porkchop"),
        Map.entry("PORK", "porkchop"),
        Map.entry("RAW_CHICKEN", "chicken"),
        Map.entry("RAW_BEEF", "beef"),
        Map.entry("FLOWER_POT_ITEM", "flower_pot"),
        Map.entry("CAULDRON_ITEM", "cauldron"),
        Map.entry("BREWING_STAND_ITEM", "brewing_stand"),
        Map.entry("STORAGE_MINECART", "chest_minecart"),
        Map.entry("POWERED_MINECART", "furnace_minecart"),
        Map.entry("EXPLOSIVE_MINECART", "tnt_minecart"),
        Map.entry("NETHER_FENCE", "nether_brick_fence"),
        Map.entry("IRON_FENCE", "iron_bars"),
        Map.entry("COBBLE_WALL", "cobblestone_wall"),
        Map.entry("HUGE_MUSHROOM_1", "brown_mushroom_block"),
        Map.entry("HUGE_MUSHROOM_2", "red_mushroom_block"),
        Map.entry("MYCEL", "mycelium"),
        Map.entry("NETHER_BRICK_ITEM", "netherbrick"),
        Map.entry("CLAY_BRICK", "brick"),
        Map.entry("BRICK", "brick_block"),
        Map.entry("PISTON_STICKY_BASE", "sticky_piston"),
        Map.entry("PISTON_BASE", "piston"),
        Map.entry("WOOD_DOOR", "wooden_door"),
        Map.entry("SPRUCE_DOOR_ITEM", "spruce_door"),
        Map.entry("BIRCH_DOOR_ITEM", "birch_door"),
        Map.entry("JUNGLE_DOOR_ITEM", "jungle_door"),
        Map.entry("ACACIA_DOOR_ITEM", "acacia_door"),
        Map.entry("DARK_OAK_DOOR_ITEM", "dark_oak_door"),
        Map.entry("WOOD_BUTTON", "wooden_button"),
        Map.entry("JACK_O_LANTERN", "lit_pumpkin"),
        Map.entry("TRAP_DOOR", "trapdoor"),
        Map.entry("COMMAND", "command_block"),
        Map.entry("RAILS", "rail"),
        Map.entry("POWERED_RAIL", "golden_rail"),
        Map.entry("BOOK_AND_QUILL", "writable_book"),
        Map.entry("ENCHANTMENT_TABLE", "enchanting_table"),
        Map.entry("ENDER_PORTAL_FRAME", "end_portal_frame"),
        Map.entry("WORKBENCH", "crafting_table"),
        Map.entry("SNOW_BALL", "snowball"),
        Map.entry("SNOW_BLOCK", "snow"),
        Map.entry("SUGAR_CANE", "reeds"),
        Map.entry("NOTE_BLOCK", "noteblock"),
        Map.entry("SLIME_BLOCK", "slime"),
        Map.entry("WEB", "web"));

    private SkyblockItemIndex() {}

    public static void init() {
        PriceService.onItemsResource(SkyblockItemIndex::load);
    }

    /**
     * Rebuilds the name and item lookups from the items resource and drops the cached icons.
     */
    static void load(JsonArray items) {
        var names = new HashMap<String, String>(items.size());
        var ids = new HashMap<String, String>(items.size());
        var byId = new HashMap<String, JsonObject>(items.size());
        var upgradable = new HashSet<String>();
        for (JsonElement element : items) {
            try {
                JsonObject item = element.getAsJsonObject();
                // Entries without an id or a name are skipped. Any other malformed value throws
                // and is skipped by the catch below.
                if (!item.has("id") || !item.has("name")) continue;
                String id = item.get("id").getAsString();
                String name = ChatFormatting.stripFormatting(item.get("name").getAsString());
                names.put(id, name);
                // For duplicate names or ids, the later entry wins.
                ids.put(name, id);
                byId.put(id, item);
                // The English locale keeps lowercasing the same on every system locale.
                if (hasEssenceUpgrade(item)) upgradable.add(name.toLowerCase(Locale.ENGLISH));
                // This only warms the legacy cache; the result is not needed here.
                if (item.has("material")) legacyItem(item.get("material").getAsString(), durability(item));
            } catch (Exception ignored) {
                // A malformed entry is skipped.
            }
        }

        // Each field is swapped separately with a fresh immutable copy. A concurrent reader sees
        // complete maps, but it may briefly pair new names with the old item lookup.
        nameById = Map.copyOf(names);
        idByName = Map.copyOf(ids);
        itemById = Map.copyOf(byId);
        starable = Set.copyOf(upgradable);
        // The icons are cleared only after the new maps are published, so icons rebuilt from now
        // on use the new names and materials.
        ICONS.clear();
    }

    /**
     * Whether any of the item's upgrade tiers costs essence.
     */
    private static boolean hasEssenceUpgrade(JsonObject item) {
        if (!(item.get("upgrade_costs") instanceof JsonArray tiers)) return false;
        for (JsonElement tier : tiers) {
            if (!(tier instanceof JsonArray costs)) continue;
            for (JsonElement cost : costs) {
                if (cost instanceof JsonObject component
                        && component.has("type")
                        && component.get("type").getAsString().equals("ESSENCE")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static @Nullable String nameOf(String id) {
        return nameById.get(id);
    }

    public static @Nullable String idOf(String displayName) {
        return idByName.get(displayName);
    }

    /**
     * The lowercased display names of every item with an essence upgrade.
     */
    public static Set<String> starableNames() {
        return starable;
    }

    public static boolean isLoaded() {
        // An empty items array leaves this false even after a load.
        return !nameById.isEmpty();
    }

    /**
     * A display name made up from the item id itself.
     */
    public static String fallbackName(String id) {
        if (id.startsWith("LVL_")) {
            // The limit of 4 keeps multi-word mobs whole: LVL_1_EPIC_ENDER_DRAGON splits into LVL,
            // 1, EPIC, ENDER_DRAGON and becomes "Ender Dragon". Fewer parts fall through to the
            // plain title case below.
            String[] parts = id.split("_", 4);
            if (parts.length == 4) return titleCase(parts[3]);
        }
        if (id.startsWith("ENCHANTMENT_")) {
            // Enchantment book names encode both the enchant and the level: ENCHANTMENT_PROTECTION_5 is
            // "Protection V".
            String rest = id.substring("ENCHANTMENT_".length());
            // A position of 0 or -1 means there is no name before a level, so the whole rest is
            // the name.
            int level = rest.lastIndexOf('_');
            if (level > 0) {
                try {
                    int value = Integer.parseInt(rest.substring(level + 1));
                    return titleCase(rest.substring(0, level)) + " " + roman(value);
                } catch (NumberFormatException ignored) {
                    // Not an enchantment level after all: it is a name.
                }
            }
            return titleCase(rest);
        }
        if (id.startsWith("SHARD_")) {
            // A shard the data does not name falls back to its id: SHARD_FOO becomes "Foo Shard".
            String named = AttributeShardsData.shardDisplayName(id);
            String word = named != null ? named : titleCase(id.substring("SHARD_".length()));
            return word + " Shard";
        }
        if (id.startsWith("ESSENCE_")) {
            return titleCase(id.substring("ESSENCE_".length())) + " Essence";
        }
        return titleCase(id);
    }

    /**
     * {@code FOO_BAR} becomes {@code Foo Bar}.
     */
    static String titleCase(String id) {
        var result = new StringBuilder();
        for (String part : id.toLowerCase(Locale.ENGLISH).split("_")) {
            // Leading, doubled or trailing underscores produce empty parts, which are skipped:
            // "__A_" becomes "A".
            if (part.isEmpty()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return result.toString();
    }

    /** Roman numerals for enchantment levels. */
    private static String roman(int value) {
        // The values are taken greedily from the largest: 14 is X then IV, giving XIV. Above 10
        // the X repeats, so 40 is XXXX. Zero or less gives an empty string.
        int[] numbers = {10, 9, 5, 4, 1};
        String[] digits = {"X", "IX", "V", "IV", "I"};
        var result = new StringBuilder();
        for (int i = 0; i < numbers.length && value > 0; i++) {
            while (value >= numbers[i]) {
                result.append(digits[i]);
                value -= numbers[i];
            }
        }
        return result.toString();
    }

    /**
     * The id's icon, or {@code null} when it has none. The stack carries its rarity-colored name.
     */
    public static @Nullable ItemStack icon(String id) {
        if (id.isEmpty()) return null;
        // computeIfAbsent caches every outcome, including the empty icon for an id that has none,
        // so each id is built at most once per load. Only an empty id bypasses the cache.
        Icon icon = ICONS.computeIfAbsent(id, itemId -> {
            try {
                return createIcon(itemId);
            } catch (Exception e) {
                // The empty icon is cached, so the failure is logged once.
                SkyMe.LOGGER.warn("[SkyMe] Could not create the icon of {}", itemId, e);
                return new Icon(ItemStack.EMPTY, null);
            }
        });
        // Without a model override the cached stack itself is returned, so a caller that changes
        // it changes the icon every later caller sees.
        if (icon.stack().isEmpty()) return null;
        // The model override is applied only while the client actually has that model.
        if (icon.model() != null && modelExists(icon.model())) {
            // The override goes on a copy, so the cached stack never carries a model and the check
            // above runs again on every call against the currently loaded models.
            ItemStack stack = icon.stack().copy();
            stack.set(DataComponents.ITEM_MODEL, icon.model());
            return stack;
        }
        return icon.stack();
    }

    /**
     * An item's icon together with the model it asks for.
     *
     * @param model the item's modern model, or {@code null} when it has none and the material's art does the job
     */
    private record Icon(ItemStack stack, @Nullable Identifier model) {}

    private static Icon createIcon(String id) {
        if (id.startsWith("ENCHANTMENT_")) {
            // Enchanted books and pets are built from the id alone and never consult the
            // catalogue.
            return new Icon(named(new ItemStack(Items.ENCHANTED_BOOK), fallbackName(id), null), null);
        }
        if (id.startsWith("LVL_")) return new Icon(petIcon(id), null);
        JsonObject item = itemById.get(id);
        // An id the catalogue lacks, or one without a material, falls back to the bundled textures
        // and the shard overlay.
        if (item == null || !item.has("material")) return new Icon(unlistedIcon(id), null);

        Item material = legacyItem(item.get("material").getAsString(), durability(item));
        ItemStack stack = material == Items.AIR ? ItemStack.EMPTY : new ItemStack(material);
        // A skin texture turns skulls and items without a usable material into player heads.
        JsonObject skin = item.get("skin") instanceof JsonObject s ? s : null;
        String skinValue = skin != null && skin.has("value") ? skin.get("value").getAsString() : null;
        String material0 = item.get("material").getAsString();
        if (skinValue != null
                && (stack.isEmpty() || stack.is(Items.PLAYER_HEAD) || material0.equalsIgnoreCase("SKULL_ITEM"))) {
            stack = head(skinValue);
        } else if (stack.isEmpty()) {
            // With no skin and no usable material there is no icon; the empty result is cached
            // like any other.
            return new Icon(ItemStack.EMPTY, null);
        } else {
            stack = stack.copy();
        }
        if (item.get("color") instanceof JsonElement color && color.isJsonPrimitive()) {
            Integer rgb = parseRgb(color.getAsString());
            if (rgb != null) stack.set(DataComponents.DYED_COLOR, new DyedItemColor(rgb));
        }
        if (item.get("glowing") instanceof JsonElement glowing
                && glowing.isJsonPrimitive()
                && glowing.getAsBoolean()) {
            stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        String tier = item.has("tier") ? item.get("tier").getAsString() : null;
        // An unparsable item_model yields null, so no override is applied.
        Identifier model = item.has("item_model") ? Identifier.tryParse(item.get("item_model").getAsString()) : null;
        return new Icon(named(stack, nameById.getOrDefault(id, id), tier), model);
    }

    /**
     * {@code LVL_100_LEGENDARY_BAT}: a level-100 legendary bat pet. The bundled head texture for the pet's rarity
     * is used when there is one, otherwise the mob's own.
     */
    private static ItemStack petIcon(String id) {
        String[] parts = id.split("_", 4);
        if (parts.length != 4) return ItemStack.EMPTY;
        String rarity = parts[2];
        String mob = parts[3];
        JsonObject pets = BUNDLED.get("pets") instanceof JsonObject p ? p : new JsonObject();
        // The index into PET_RARITIES forms the variant key: a legendary bat looks up "BAT;4". An
        // unknown rarity gives -1 and goes straight to the mob's own texture.
        int rarityIndex = Arrays.asList(PET_RARITIES).indexOf(rarity);
        JsonElement variant = rarityIndex >= 0 ? pets.get(mob + ";" + rarityIndex) : null;
        JsonElement texture = variant != null ? variant : pets.get(mob);
        if (texture == null) return ItemStack.EMPTY;
        return named(head(texture.getAsString()), fallbackName(id), rarity);
    }

    /**
     * Icons for ids the items resource does not list: bundled head textures, then attribute shards.
     */
    private static ItemStack unlistedIcon(String id) {
        JsonObject items = BUNDLED.get("items") instanceof JsonObject o ? o : new JsonObject();
        if (items.get(id) instanceof JsonElement texture && texture.isJsonPrimitive()) {
            return named(head(texture.getAsString()), fallbackName(id), null);
        }
        if (id.startsWith("SHARD_")) {
            // The shard overlay already knows every shard's icon texture.
            String internal = MiscRepo.shardInternalName(id);
            if (internal == null) return ItemStack.EMPTY;
            ItemStack icon = AttributeShardOverlay.shardIcon(internal);
            // A barrier means the overlay has no texture for this shard, which is treated as no
            // icon.
            if (icon.is(Items.BARRIER)) return ItemStack.EMPTY;
            // The copy keeps the overlay's own stack unrenamed.
            return named(icon.copy(), fallbackName(id), null);
        }
        return ItemStack.EMPTY;
    }

    private static int durability(JsonObject item) {
        JsonElement durability = item.get("durability");
        // A missing or non-primitive durability counts as 0. A non-numeric string throws, which
        // the caller's catch handles.
        return durability != null && durability.isJsonPrimitive() ? durability.getAsInt() : 0;
    }

    /**
     * The modern item behind a Bukkit material name and durability value, or {@link Items#AIR} for one that does
     * not exist. Results are cached per material and durability.
     */
    static Item legacyItem(String material, int durability) {
        // The uppercase key lets "wool" and "WOOL" share a cache entry, for example "WOOL:14".
        String key = material.toUpperCase(Locale.ENGLISH);
        String cacheKey = key + ":" + durability;
        Item item = LEGACY_ITEMS.get(cacheKey);
        if (item != null) return item;

        // Two threads may both compute the same key; both get the same item, and the put simply
        // repeats.
        item = fixLegacy(key, durability);
        // A failed upgrade is not cached, so it is tried again next time.
        if (item != null) LEGACY_ITEMS.put(cacheKey, item);
        return item != null ? item : Items.AIR;
    }

    /**
     * Runs a synthetic legacy stack through the same upgrade Minecraft performs on old worlds. When that yields no
     * item, the lowercased material name is tried as a modern id. A {@code null} result means the upgrade failed.
     */
    private static @Nullable Item fixLegacy(String key, int durability) {
        // Unmapped names are lowercased: GOLD_SWORD maps to minecraft:golden_sword, while STONE
        // becomes minecraft:stone.
        String id = "minecraft:" + BUKKIT_TO_LEGACY_ID.getOrDefault(key, key.toLowerCase(Locale.ENGLISH));
        var stack = new CompoundTag();
        stack.putString("id", id);
        // The durability is narrowed to a short, as the old stack format stores Damage.
        stack.putShort("Damage", (short) durability);
        stack.putByte("Count", (byte) 1);
        try {
            Identifier fixed = Identifier.tryParse(DataFixers.getDataFixer()
                    .update(
                            References.ITEM_STACK,
                            new Dynamic<>(NbtOps.INSTANCE, stack),
                            LEGACY_DATA_VERSION,
                            SharedConstants.getCurrentVersion().dataVersion().version())
                    .get("id")
                    .asString(""));
            Item result = fixed == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(fixed);
            // When the upgrade yields AIR, the lowercased material is tried below as a modern id.
            if (result != Items.AIR) return result;
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not upgrade the legacy item {}:{}", key, durability, e);
            return null;
        }
        Identifier plain = Identifier.tryParse(key.toLowerCase(Locale.ENGLISH));
        return plain == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(plain);
    }

    private static ItemStack head(String texture) {
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        head.set(
                DataComponents.PROFILE,
                ResolvableProfile.createResolved(new GameProfile(
                        UUID.nameUUIDFromBytes(texture.getBytes(StandardCharsets.UTF_8)),
                        "a",
                        ItemUtils.propertyMapWithTexture(texture))));
        return head;
    }

    /**
     * items.json hands out colors as {@code "r,g,b"}; a malformed one leaves the item uncolored.
     */
    private static @Nullable Integer parseRgb(String value) {
        String[] channels = value.split(",");
        if (channels.length != 3) return null;
        try {
            // Each channel is masked to its low byte: "255,128,0" gives 0xFF8000, and 256 wraps to
            // 0.
            return ((Integer.parseInt(channels[0].trim()) & 0xFF) << 16)
                    | ((Integer.parseInt(channels[1].trim()) & 0xFF) << 8)
                    | (Integer.parseInt(channels[2].trim()) & 0xFF);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A custom name already carrying the rarity color, so a plain slot draws it in color without a tooltip
     * callback. The tooltip hides the material's attribute modifiers and enchantments.
     */
    private static ItemStack named(ItemStack stack, String name, @Nullable String rarity) {
        stack.set(
                DataComponents.CUSTOM_NAME,
                Component.literal(name)
                        .withStyle(style -> style.withItalic(false).withColor(rarityColor(rarity))));
        stack.set(
                DataComponents.TOOLTIP_DISPLAY,
                stack.getOrDefault(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT)
                        .withHidden(DataComponents.ATTRIBUTE_MODIFIERS, true)
                        .withHidden(DataComponents.ENCHANTMENTS, true));
        return stack;
    }

    private static ChatFormatting rarityColor(@Nullable String rarity) {
        // Null, COMMON and unknown rarities all draw white.
        if (rarity == null) return ChatFormatting.WHITE;
        return switch (rarity) {
            case "UNCOMMON" -> ChatFormatting.GREEN;
            case "RARE" -> ChatFormatting.BLUE;
            case "EPIC" -> ChatFormatting.DARK_PURPLE;
            case "LEGENDARY" -> ChatFormatting.GOLD;
            case "MYTHIC" -> ChatFormatting.LIGHT_PURPLE;
            case "DIVINE" -> ChatFormatting.AQUA;
            case "SPECIAL", "VERY_SPECIAL" -> ChatFormatting.RED;
            case "ULTIMATE", "SUPREME" -> ChatFormatting.DARK_RED;
            default -> ChatFormatting.WHITE;
        };
    }

    /**
     * Whether the client has the model: a missing one resolves to the same model as an id that surely does not
     * exist.
     */
    private static boolean modelExists(Identifier model) {
        try {
            var modelManager = Minecraft.getInstance().getModelManager();
            // The models are compared by identity. An id the client lacks resolves to the same
            // missing-model object as the probe.
            return modelManager.getItemModel(model) != modelManager.getItemModel(MISSING_MODEL_PROBE);
        } catch (RuntimeException e) {
            // A model manager that cannot answer counts as the model being absent, so the plain
            // material icon is shown.
            return false;
        }
    }

    private static JsonObject readBundled() {
        try (var stream = SkyblockItemIndex.class.getResourceAsStream("/assets/skyme/auction/search_icons.json")) {
            // A missing resource gives an empty object, so every pet and item texture lookup finds
            // nothing.
            if (stream == null) return new JsonObject();
            try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception e) {
            SkyMe.LOGGER.warn("[SkyMe] Could not read the bundled search icons", e);
            return new JsonObject();
        }
    }

    /**
     * Feeds it a synthetic catalogue instead of items.json.
     */
    public static void setForTesting(JsonArray items) {
        // This replaces the live index and clears the icon cache exactly as a real load does.
        load(items);
    }

    /**
     * The stack a Bukkit material resolves to, for the test suite to assert on.
     */
    public static ItemStack legacyStackForTesting(String material, int durability) {
        Item item = legacyItem(material, durability);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }
}
