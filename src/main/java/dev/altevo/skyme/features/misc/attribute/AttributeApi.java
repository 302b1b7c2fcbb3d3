/*
 * Reads which attributes an item carries, and at what level, from its custom data, and checks
 * attribute sets against good-roll rules loaded from a repo constant. init registers reload with
 * MiscRepo, so goodRolls is rebuilt on every repo reload. Each reload swaps in a new list and
 * clears AttributeOverlay's text cache, so cached slot texts follow the new rules. attributes,
 * isGoodRoll and isGoodAttribute are read-only lookups that AttributeOverlay combines for each
 * stack.
 */
package dev.altevo.skyme.features.misc.attribute;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscRepo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Item attributes (the Kuudra armour and equipment rolls): which attributes an item carries at
 * which level, read from its custom data, and which pairs count as good rolls for which items,
 * from the repo constant "AttributeGoodRolls".
 */
public final class AttributeApi {
    /** The attribute kinds; UNKNOWN stands for one this build does not know. */
    public enum AttributeType {
        UNKNOWN,
        ARACHNO, ATTACK_SPEED, BLAZING, COMBO, ELITE, ENDER, IGNITION, LIFE_RECOVERY, MANA_STEAL, MIDAS_TOUCH,
        UNDEAD, WARRIOR, DEADEYE, ARACHNO_RESISTANCE, BLAZING_RESISTANCE, BREEZE, DOMINANCE, ENDER_RESISTANCE,
        EXPERIENCE, FORTITUDE, LIFE_REGENERATION, LIFELINE, MAGIC_FIND, MANA_POOL, MANA_REGENERATION, VITALITY,
        SPEED, UNDEAD_RESISTANCE, VETERAN, BLAZING_FORTUNE, FISHING_EXPERIENCE, INFECTION, DOUBLE_HOOK,
        FISHERMAN, FISHING_SPEED, HUNTER, TROPHY_HUNTER;

        /**
         * Upper-cases with the root locale before matching a constant, so "mana_pool" gives
         * MANA_POOL. A name with no matching constant, such as "foo", gives UNKNOWN instead of
         * throwing.
         */
        static AttributeType of(String name) {
            try {
                return valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                return UNKNOWN;
            }
        }
    }

    /** Items (by id pattern) and the attribute pairs that count as a good roll on them. */
    private record GoodRoll(Pattern items, List<Set<AttributeType>> pairs) {}

    /**
     * Only ever replaced as a whole by reload and never changed in place, so a lookup keeps
     * iterating whichever complete list it started with.
     */
    private static List<GoodRoll> goodRolls = List.of();
    private static boolean initialized = false;

    private AttributeApi() {}

    public static void init() {
        // Guards against a second call registering the reload listener twice.
        if (initialized) return;
        initialized = true;
        MiscRepo.init();
        MiscRepo.onReload(AttributeApi::reload);
        reload();
    }

    static void reload() {
        JsonObject constant = MiscRepo.getConstant(MiscRepo.ATTRIBUTE_GOOD_ROLLS);
        List<GoodRoll> rolls = new ArrayList<>();
        // Expected shape: "goodRolls" is an object mapping an item-id regex to an array of
        // attribute-name arrays. A missing constant or missing "goodRolls" leaves the rule list
        // empty, so nothing counts as good.
        if (constant != null && constant.get("goodRolls") instanceof JsonObject map) {
            for (var entry : map.entrySet()) {
                if (!(entry.getValue() instanceof JsonArray pairs)) continue;
                List<Set<AttributeType>> sets = new ArrayList<>();
                for (JsonElement pair : pairs) {
                    // Entries that are not arrays are skipped, while names this build does not
                    // know are kept as UNKNOWN inside the set.
                    if (!(pair instanceof JsonArray names)) continue;
                    Set<AttributeType> set = EnumSet.noneOf(AttributeType.class);
                    for (JsonElement name : names) set.add(AttributeType.of(name.getAsString()));
                    sets.add(set);
                }
                // The key is compiled as a regex, so a malformed key throws PatternSyntaxException
                // out of reload.
                rolls.add(new GoodRoll(Pattern.compile(entry.getKey()), sets));
            }
        }
        // Published only after the list is fully built, so readers never see a half-filled list.
        goodRolls = rolls;
        AttributeOverlay.clearCache();
    }

    /** The item's attributes and their levels, in the order the item lists them. */
    public static Map<AttributeType, Integer> attributes(ItemStack stack) {
        // EnumMap iterates in enum declaration order, whatever order the item's tag keys come in.
        Map<AttributeType, Integer> result = new EnumMap<>(AttributeType.class);
        CompoundTag attributes = MiscItems.customData(stack).getCompoundOrEmpty("attributes");
        for (String key : attributes.keySet()) {
            // Several unrecognised keys all collapse onto one UNKNOWN entry, where the last one
            // read wins; a key that is not an int reads as 0.
            result.put(AttributeType.of(key), attributes.getIntOr(key, 0));
        }
        return result;
    }

    /** Whether the item's attribute pair is a good roll for it. */
    public static boolean isGoodRoll(String itemId, Set<AttributeType> attributes) {
        for (GoodRoll roll : goodRolls) {
            // matches() requires the whole id to fit the pattern, not just a substring of it.
            if (!roll.items().matcher(itemId).matches()) continue;
            for (Set<AttributeType> pair : roll.pairs()) {
                // The item may hold more attributes than the pair does; it only has to contain
                // every member. For example, {MANA_POOL, VITALITY, SPEED} passes a {MANA_POOL,
                // VITALITY} pair.
                if (attributes.containsAll(pair)) return true;
            }
        }
        return false;
    }

    /** Whether one attribute is part of any good roll for the item. */
    public static boolean isGoodAttribute(String itemId, AttributeType attribute) {
        for (GoodRoll roll : goodRolls) {
            if (!roll.items().matcher(itemId).matches()) continue;
            for (Set<AttributeType> pair : roll.pairs()) {
                // A single member of any pair for a matching item is enough here, unlike
                // isGoodRoll, which needs the whole pair.
                if (pair.contains(attribute)) return true;
            }
        }
        return false;
    }
}
