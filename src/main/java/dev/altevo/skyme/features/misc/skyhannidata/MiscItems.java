/*
 * Reads identifying data from item stacks and builds textured player heads. The internal name
 * comes from the custom data "id", except that attribute shards are keyed by their single
 * attribute and level. Inside certain menus, a stack without an id falls back to its lore or
 * display name. Category and rarity come from scanning the lore, from the last line upward,
 * against a rarity pattern. Lore is turned into formatted and color-stripped strings once per
 * ItemLore instance and cached, and the cache is cleared whenever the active Language instance
 * changes.
 */
package dev.altevo.skyme.features.misc.skyhannidata;

import com.google.common.collect.MapMaker;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.serialization.JsonOps;

import dev.altevo.skyme.mixin.misc.skyhannidata.MiscCustomDataAccessor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jspecify.annotations.Nullable;

public final class MiscItems {
    private static final String RARITIES = "COMMON|UNCOMMON|RARE|EPIC|LEGENDARY|MYTHIC|DIVINE|SPECIAL|VERY SPECIAL|ULTIMATE";
    /**
     * Matches an optional "Rarity: ", "a " or "SHINY " prefix, then the rarity word and an
     * optional DUNGEON or SLAYER tag. The category is a lazy run starting with an uppercase
     * letter, or empty, and an optional " a" or "(ID …)" suffix may follow. For example,
     * "LEGENDARY DUNGEON SWORD" gives rarity LEGENDARY and category SWORD.
     */
    private static final Pattern RARITY_LORE_LINE = Pattern.compile("^(?:Rarity: )?(?:a )?(?:SHINY )?(?<rarity>" + RARITIES + ")(?: (?:DUNGEON|SLAYER))? ?(?<itemCategory>[A-Z].*?|)(?: a)?(?: \\(ID \\w\\d+\\))?$");
    /**
     * Lines such as "RARE CROP" would otherwise match as rarity RARE with category CROP, so they
     * are skipped explicitly.
     */
    private static final Pattern NOT_RARITY_LORE_LINE = Pattern.compile("^RARE CROPS?$");
    private static final Pattern ATTRIBUTE_SOURCE = Pattern.compile("§7Source: §.(?<source>.+) Shard §8\\(\\w\\d+\\)");
    private static final Pattern SHARD = Pattern.compile("(?<name>§.[^§]+)(?: §d§lNEW SHARD)?");
    /**
     * Guava weak keys compare by identity, so a hit needs the very same ItemLore instance. An
     * entry goes away once that lore is garbage collected.
     */
    private static final Map<ItemLore, LoreStrings> LORE_CACHE = new MapMaker().weakKeys().makeMap();
    private static volatile @Nullable Language loreLanguage;

    private MiscItems() {
    }

    /**
     * A stack without custom data yields the tag held by CustomData.EMPTY, so callers get a tag
     * and never null.
     */
    public static CompoundTag customData(ItemStack stack) {
        return ((MiscCustomDataAccessor) (Object) stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)).skyme$getTag();
    }

    public static @Nullable String internalName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        CompoundTag customData = customData(stack);
        String id = customData.getStringOr("id", "");
        if (id.isEmpty()) {
            return null;
        }
        // For example, id "foo:bar" becomes "FOO-BAR".
        String internalName = id.toUpperCase(Locale.ROOT).replace(":", "-");
        if (internalName.equals("ATTRIBUTE_SHARD")) {
            CompoundTag attributes = customData.getCompoundOrEmpty("attributes");
            // Only a shard with exactly one attribute gets a name. For example, {"mending": 3}
            // gives "ATTRIBUTE_SHARD_MENDING;3", and a missing level reads as 0.
            if (attributes.keySet().size() != 1) {
                return null;
            }
            String attributeName = attributes.keySet().iterator().next();
            if (attributeName.isEmpty()) {
                return null;
            }
            return "ATTRIBUTE_SHARD_" + attributeName.toUpperCase(Locale.ROOT) + ";" + attributes.getIntOr(attributeName, 0);
        }
        return internalName;
    }

    /**
     * The custom data id always wins. The inventory title is consulted only when that id is
     * absent, and an unrecognised title gives null.
     */
    public static @Nullable String internalNameInInventory(ItemStack stack, String inventoryTitle) {
        String internalName = internalName(stack);
        if (internalName != null) {
            return internalName;
        }
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        if (MiscInventory.ATTRIBUTE_MENU.matcher(inventoryTitle).matches()) {
            // The first lore line that matches the source pattern decides the result. If no line
            // matches, the result is null.
            for (String line : lore(stack)) {
                Matcher sourceMatcher = ATTRIBUTE_SOURCE.matcher(line);
                if (sourceMatcher.matches()) {
                    return MiscRepo.attributeNameToInternalName(sourceMatcher.group("source"));
                }
            }
            return null;
        }
        if (MiscInventory.HUNTING_BOX.matcher(inventoryTitle).matches()
                || MiscInventory.FUSION_BOX.matcher(inventoryTitle).matches()
                || MiscInventory.SHARD_FUSION.matcher(inventoryTitle).matches()) {
            return MiscRepo.attributeNameToInternalName(MiscText.removeColor(stack.getHoverName().getString()));
        }
        // Only the first lore line is checked. Its leading color-coded name, minus any NEW SHARD
        // tag, is mapped to an internal name.
        if (inventoryTitle.equals("Confirm Fusion")) {
            List<String> lore = lore(stack);
            if (lore.isEmpty()) {
                return null;
            }
            Matcher shardMatcher = SHARD.matcher(lore.getFirst());
            return shardMatcher.matches() ? MiscRepo.attributeNameToInternalName(MiscText.removeColor(shardMatcher.group("name"))) : null;
        }
        return null;
    }

    public static List<Component> loreComponents(ItemStack stack) {
        return stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
    }

    /**
     * The result is a fresh mutable list, so callers can edit it without changing the cached
     * immutable copy.
     */
    public static List<String> lore(ItemStack stack) {
        return new ArrayList<>(cachedLore(stack).formatted());
    }

    public static List<String> cleanLore(ItemStack stack) {
        return new ArrayList<>(cachedLore(stack).clean());
    }

    private static LoreStrings cachedLore(ItemStack stack) {
        ItemLore itemLore = stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY);
        Language language = Language.getInstance();
        // Components render differently in another language, so cached strings from the previous
        // language are dropped before they can be reused.
        if (language != loreLanguage) {
            LORE_CACHE.clear();
            loreLanguage = language;
        }
        LoreStrings cached = LORE_CACHE.get(itemLore);
        if (cached != null) {
            return cached;
        }
        List<String> lore = new ArrayList<>();
        List<String> cleanLore = new ArrayList<>();
        for (Component component : itemLore.lines()) {
            lore.add(MiscText.formatted(component, true, false));
            cleanLore.add(MiscText.removeColor(component.getString()));
        }
        // Both lists are made immutable before being cached and shared across calls.
        LoreStrings strings = new LoreStrings(List.copyOf(lore), List.copyOf(cleanLore));
        LORE_CACHE.put(itemLore, strings);
        return strings;
    }

    private record LoreStrings(List<String> formatted, List<String> clean) {
    }

    public static String cleanName(ItemStack stack) {
        return MiscText.removeColor(stack.getHoverName().getString());
    }

    public static @Nullable String category(ItemStack stack) {
        String[] categoryAndRarity = categoryAndRarity(stack);
        return categoryAndRarity == null ? null : categoryAndRarity[0];
    }

    public static @Nullable String rarity(ItemStack stack) {
        String[] categoryAndRarity = categoryAndRarity(stack);
        return categoryAndRarity == null ? null : categoryAndRarity[1];
    }

    /**
     * Returns {category, rarity}, with spaces turned into underscores. The scan runs bottom-up, so
     * the lowest matching line wins: "VERY SPECIAL" gives "VERY_SPECIAL", and a missing category
     * gives "". The result is null if the stack has no internal name or no line matches. Each call
     * to category or rarity repeats the whole lookup.
     */
    private static String @Nullable [] categoryAndRarity(ItemStack stack) {
        if (internalName(stack) == null) {
            return null;
        }
        List<String> lines = cleanLore(stack);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (NOT_RARITY_LORE_LINE.matcher(line).matches()) {
                continue;
            }
            Matcher matcher = RARITY_LORE_LINE.matcher(line);
            if (matcher.matches()) {
                String category = matcher.group("itemCategory") == null
                        ? ""
                        : matcher.group("itemCategory").replace(" ", "_");
                return new String[]{category, matcher.group("rarity").replace(" ", "_")};
            }
        }
        return null;
    }

    /**
     * Expects the underscored form produced by rarity(). COMMON, null and unknown values all fall
     * through to white.
     */
    public static String rarityColor(@Nullable String rarity) {
        if (rarity == null) {
            return "§f";
        }
        return switch (rarity) {
            case "UNCOMMON" -> "§a";
            case "RARE" -> "§9";
            case "EPIC" -> "§5";
            case "LEGENDARY" -> "§6";
            case "MYTHIC" -> "§d";
            case "DIVINE" -> "§b";
            case "SPECIAL", "VERY_SPECIAL" -> "§c";
            case "ULTIMATE" -> "§4";
            default -> "§f";
        };
    }

    public static ItemStack skull(String textureId) {
        // The texture id is placed into a skin URL inside textures JSON. That JSON is
        // Base64-encoded and wrapped as the "textures" property value that the property map codec
        // parses.
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + textureId + "\"}}}";
        String encoded = Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
        JsonElement properties = JsonParser.parseString("[{\"name\":\"textures\",\"value\":\"" + encoded + "\"}]");
        // Throws if the codec rejects the built JSON.
        PropertyMap propertyMap = ExtraCodecs.PROPERTY_MAP.parse(JsonOps.INSTANCE, properties).getOrThrow();
        // A name-based UUID derived from the texture id gives the same profile id for the same
        // texture on every call.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(textureId.getBytes(StandardCharsets.UTF_8)), "a", propertyMap);
        ItemStack stack = new ItemStack(Items.PLAYER_HEAD);
        stack.set(DataComponents.PROFILE, ResolvableProfile.createResolved(profile));
        return stack;
    }
}
