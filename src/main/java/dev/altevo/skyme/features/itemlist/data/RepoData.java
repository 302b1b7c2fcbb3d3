/*
 * Turns a map of repo JSON roots, keyed by section name such as "items", "pets", "recipes" or
 * "parents", into typed records held in per-section maps, then builds reverse indexes so later
 * lookups are plain map reads. The static parse method is the only way to get an instance: it
 * fills each section on its own, skips entries missing their required objects, and only after all
 * recipes are read indexes them by output and input SkyblockId. Ingredient.skyblockId links repo
 * coordinates to those index keys. The lookup methods only read what parse stored, and the
 * accessors at the end return defaults for absent or non-primitive values.
 */
package dev.altevo.skyme.features.itemlist.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Typed, pre-indexed view of the item-list repo data, built once by {@link #parse(Map)}.
 */
public final class RepoData {
    /** Rarity names, most common first. */
    public static final List<String> RARITIES = List.of("COMMON", "UNCOMMON", "RARE", "EPIC", "LEGENDARY",
            "MYTHIC", "DIVINE", "SPECIAL", "VERY_SPECIAL");

    /**
     * Tiers are keyed by rarity name in RARITIES order, and only rarities whose tier object
     * carries an "item" template appear.
     */
    public record Pet(String id, String name, Map<String, PetTier> tiers) {}

    /**
     * Each variable maps to a two-element array built from the first two values of its JSON array;
     * any further values are dropped.
     */
    public record PetTier(String rarity, Map<String, double[]> variables,
                          int variablesOffset, JsonObject template) {
        /**
         * The offset is added to a fixed base: an offset of 0 gives 100 and an offset of 100 gives
         * 200.
         */
        public int maxLevel() {
            return 100 + variablesOffset;
        }
    }

    public record Enchant(String id, String name, boolean ultimate, List<Level> levels) {
        /** The exact level if listed, otherwise the last listed one. */
        public @Nullable Level level(int wanted) {
            // A linear scan, so with duplicate level numbers the first one listed wins. For levels
            // listed 1 to 5, asking for 7 returns the entry for 5; "last" means last in list
            // order, not highest number. Null only when the list is empty.
            for (Level level : levels) {
                if (level.level() == wanted) {
                    return level;
                }
            }
            return levels.isEmpty() ? null : levels.getLast();
        }
    }

    public record Potion(String id, String name, @Nullable String type, List<Level> levels) {
        /** The exact level if listed, otherwise the last listed one. */
        public @Nullable Level level(int wanted) {
            // Same lookup as Enchant.level, so the two should change together.
            for (Level level : levels) {
                if (level.level() == wanted) {
                    return level;
                }
            }
            return levels.isEmpty() ? null : levels.getLast();
        }
    }

    /** {@link Enchant}/{@link Potion} share {@code "levels": [{ level, item }]}. */
    public record Level(int level, JsonObject template) {}

    /**
     * The runes map holds one of these per tier, sorted by tier ascending.
     */
    public record Rune(String id, int tier, String name, JsonObject template) {}

    /**
     * attributeId and shardId are empty strings when absent; the non-empty ones are also indexed
     * in attributesByOtherId.
     */
    public record Attribute(String id, String name, String attributeId, String shardId,
                            String shardName, JsonObject template) {}

    /** Any repo coordinate: {@code {type,id,...,count}}. */
    public record Ingredient(String type, String id, @Nullable String tier, int level, int count) {
        /**
         * The id is lower-cased, and the third part depends on the type. Pets default their tier
         * to "common". Enchantments, potions and runes clamp the level to at least 1, so
         * {type:"enchantment", id:"SHARPNESS", level:0} gives (ENCHANTMENT, "sharpness", "1").
         */
        public @Nullable SkyblockId skyblockId() {
            String lowerId = id.toLowerCase(Locale.ROOT);
            return switch (type) {
                case "item" -> new SkyblockId(SkyblockId.Type.ITEM, lowerId, null);
                case "pet" -> new SkyblockId(SkyblockId.Type.PET, lowerId,
                        tier == null ? "common" : tier.toLowerCase(Locale.ROOT));
                case "enchantment" -> new SkyblockId(SkyblockId.Type.ENCHANTMENT, lowerId,
                        String.valueOf(Math.max(1, level)));
                case "potion" -> new SkyblockId(SkyblockId.Type.POTION, lowerId,
                        String.valueOf(Math.max(1, level)));
                case "attribute" -> new SkyblockId(SkyblockId.Type.ATTRIBUTE, lowerId, null);
                case "rune" -> new SkyblockId(SkyblockId.Type.RUNE, lowerId,
                        String.valueOf(Math.max(1, level)));
                // currencies and unknown types have no SkyblockId.
                default -> null;
            };
        }

        /**
         * The type defaults to "item" and is lower-cased before dispatch. Pets read their id from
         * "pet" and currencies from "currency", each falling back to "id".
         */
        static Ingredient parse(JsonObject object) {
            String type = string(object, "type", "item").toLowerCase(Locale.ROOT);
            String id = switch (type) {
                case "pet" -> string(object, "pet", string(object, "id", ""));
                case "currency" -> string(object, "currency", string(object, "id", ""));
                default -> string(object, "id", "");
            };
            // "level" falls back to a numeric "tier"; a non-numeric "tier" is kept as a string.
            int level = integer(object, "level", integer(object, "tier", 0));
            String tier = object.has("tier") && !object.get("tier").getAsJsonPrimitive().isNumber()
                    ? string(object, "tier", null) : null;
            // A missing count means one.
            return new Ingredient(type, id, tier, level, integer(object, "count", 1));
        }
    }

    /** A loot-table drop. */
    public record Drop(Ingredient what, int minAmount, int maxAmount, double chance,
                       @Nullable String condition, List<String> extraLore) {}

    public record LootTable(String name, int mobLevel, List<Drop> drops) {}

    /**
     * The key is stored exactly as written in the JSON, not passed through ItemListRepo.key as the
     * other sections are, so callers must look up mobs by the repo spelling.
     */
    public record Mob(String key, String name, String type, @Nullable String island,
                      @Nullable Vec3 position, JsonObject template, List<LootTable> lootTables) {
        /**
         * Case-sensitive suffix test on the raw key.
         */
        public boolean isNpc() {
            return key.endsWith("_NPC");
        }
    }

    /**
     * Stored under "type:key", optionally followed by ";level" or ";tier"; see the id_overlays
     * step in parse.
     */
    public record Overlay(@Nullable String wiki, boolean vanilla, List<String> requirements) {}

    /**
     * A recipe of one of the supported types; {@link #inputs()} lists every ingredient it
     * consumes.
     */
    public sealed interface Recipe permits Crafting, Forge, Kat, Shop {
        JsonObject json();

        Ingredient output();

        /**
         * parse walks this list to build recipesByInput. It may hold the same ingredient more than
         * once, and those repeats are collapsed when indexing.
         */
        List<Ingredient> inputs();
    }

    /** 3x3 pattern; a null slot is empty. */
    public record Crafting(JsonObject json, List<@Nullable Ingredient> slots,
                           Ingredient output) implements Recipe {
        /**
         * Builds a new list on each call, with one entry per filled slot, so an ingredient used in
         * three slots appears three times.
         */
        public List<Ingredient> inputs() {
            List<Ingredient> items = new ArrayList<>();
            for (Ingredient slot : slots) {
                if (slot != null) {
                    items.add(slot);
                }
            }
            return items;
        }
    }

    /**
     * coins and seconds come from the "coins" and "time" members and are 0 when absent.
     */
    public record Forge(JsonObject json, List<Ingredient> inputs, long coins, long seconds,
                        Ingredient output) implements Recipe {}

    public record Kat(JsonObject json, Ingredient pet, List<Ingredient> items, long coins,
                      long seconds, Ingredient output) implements Recipe {
        /**
         * A new list on each call, with the pet always first and then the items in JSON order.
         */
        public List<Ingredient> inputs() {
            List<Ingredient> all = new ArrayList<>();
            all.add(pet);
            all.addAll(items);
            return all;
        }
    }

    public record Shop(JsonObject json, String npc, List<Ingredient> inputs,
                       Ingredient output) implements Recipe {}

    // Item templates, keyed by their custom_data id.
    public final Map<String, JsonObject> items = new LinkedHashMap<>();
    /**
     * Pets, enchantments and potions are keyed by ItemListRepo.key of their JSON key; the linked
     * maps keep repo order for iteration.
     */
    public final Map<String, Pet> pets = new LinkedHashMap<>();
    public final Map<String, Enchant> enchantments = new LinkedHashMap<>();
    public final Map<String, Potion> potions = new LinkedHashMap<>();
    /**
     * Only ids with at least one tier carrying an item template get an entry.
     */
    public final Map<String, List<Rune>> runes = new LinkedHashMap<>();
    public final Map<String, Attribute> attributes = new LinkedHashMap<>();
    /**
     * Lower-cased attribute_id and shard_id values; on a collision the attribute parsed later
     * replaces the earlier one.
     */
    private final Map<String, Attribute> attributesByOtherId = new HashMap<>();
    public final Map<String, Mob> mobs = new LinkedHashMap<>();
    public final List<Recipe> recipes = new ArrayList<>();
    /**
     * Keys have the form type + ":" + key(id), plus a ";level" or ";tier" suffix when one was
     * present.
     */
    private final Map<String, Overlay> overlays = new HashMap<>();
    /**
     * Parent key to its children as listed, with raw, unnormalised strings.
     */
    public final Map<String, List<String>> parents = new HashMap<>();

    // child -> parent.
    private final Map<String, String> parentOf = new HashMap<>();
    // Recipes are indexed at parse time so lookups are plain map reads.
    private final Map<SkyblockId, List<Recipe>> recipesByOutput = new HashMap<>();
    /**
     * Each recipe appears at most once per input id, however many slots that id fills.
     */
    private final Map<SkyblockId, List<Recipe>> recipesByInput = new HashMap<>();

    /**
     * Instances are created only through parse.
     */
    private RepoData() {}

    /**
     * A section that is missing or has the wrong JSON shape is skipped and its map stays empty.
     * The sections don't depend on one another except for the final indexing loop, which must run
     * after recipes is complete.
     */
    static RepoData parse(Map<String, JsonElement> files) {
        RepoData data = new RepoData();

        // The first template seen for an id wins.
        ItemListRepo.forEachObject(files.get("items"), object -> {
            // An item is indexed only when it has components, then minecraft:custom_data, then id;
            // anything else is left out.
            if (object.get("components") instanceof JsonObject components
                    && components.get("minecraft:custom_data") instanceof JsonObject tag
                    && tag.get("id") instanceof JsonElement id) {
                data.items.putIfAbsent(ItemListRepo.key(id.getAsString()), object);
            }
        });

        if (files.get("pets") instanceof JsonObject pets) {
            for (Map.Entry<String, JsonElement> entry : pets.entrySet()) {
                if (!(entry.getValue() instanceof JsonObject petJson)
                        || !(petJson.get("tiers") instanceof JsonObject tiersJson)) {
                    continue;
                }
                Map<String, PetTier> tiers = new LinkedHashMap<>();
                // Iterating RARITIES instead of the JSON keys fixes the order and drops any rarity
                // name not in that list.
                for (String rarity : RARITIES) {
                    if (!(tiersJson.get(rarity) instanceof JsonObject tier)
                            || !(tier.get("item") instanceof JsonObject item)) {
                        continue;
                    }
                    Map<String, double[]> variables = new LinkedHashMap<>();
                    if (tier.get("variables") instanceof JsonObject variablesJson) {
                        for (Map.Entry<String, JsonElement> variable : variablesJson.entrySet()) {
                            // Arrays shorter than two elements are ignored for that variable.
                            if (variable.getValue() instanceof JsonArray values && values.size() >= 2) {
                                variables.put(variable.getKey(), new double[]{
                                        values.get(0).getAsDouble(), values.get(1).getAsDouble()});
                            }
                        }
                    }
                    tiers.put(rarity, new PetTier(
                            rarity, variables, integer(tier, "variablesOffset", 0), item));
                }
                String petId = ItemListRepo.key(entry.getKey());
                // A pet is stored even when no tier qualified, leaving an empty tiers map; its
                // name falls back to its key.
                data.pets.put(petId, new Pet(petId, string(petJson, "name", petId), tiers));
            }
        }

        if (files.get("enchantments") instanceof JsonObject root) {
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                if (!(entry.getValue() instanceof JsonObject enchantJson)) {
                    continue;
                }
                List<Level> levels = new ArrayList<>();
                // Levels keep JSON order, a missing "level" counts as 1, and entries without an
                // "item" object are skipped.
                ItemListRepo.forEachObject(enchantJson.get("levels"), levelJson -> {
                    if (levelJson.get("item") instanceof JsonObject item) {
                        levels.add(new Level(integer(levelJson, "level", 1), item));
                    }
                });
                String enchantId = ItemListRepo.key(entry.getKey());
                // isUltimate is false when absent or not a primitive.
                data.enchantments.put(enchantId, new Enchant(enchantId,
                        string(enchantJson, "name", enchantId), bool(enchantJson, "isUltimate"),
                        levels));
            }
        }

        // Same shape as enchantments, plus an optional "type" that stays null when absent.
        if (files.get("potions") instanceof JsonObject root) {
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                if (!(entry.getValue() instanceof JsonObject potionJson)) {
                    continue;
                }
                List<Level> levels = new ArrayList<>();
                ItemListRepo.forEachObject(potionJson.get("levels"), levelJson -> {
                    if (levelJson.get("item") instanceof JsonObject item) {
                        levels.add(new Level(integer(levelJson, "level", 1), item));
                    }
                });
                String potionId = ItemListRepo.key(entry.getKey());
                data.potions.put(potionId, new Potion(potionId,
                        string(potionJson, "name", potionId), string(potionJson, "type", null), levels));
            }
        }

        if (files.get("runes") instanceof JsonObject root) {
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                String id = ItemListRepo.key(entry.getKey());
                List<Rune> tiers = new ArrayList<>();
                // Each rune's value holds its tier objects; a tier without "tier" counts as 1 and
                // its name falls back to the rune id.
                ItemListRepo.forEachObject(entry.getValue(), tierJson -> {
                    if (tierJson.get("item") instanceof JsonObject item) {
                        tiers.add(new Rune(id, integer(tierJson, "tier", 1),
                                string(tierJson, "name", id), item));
                    }
                });
                // The sort is stable, so duplicate tier numbers keep their JSON order.
                tiers.sort(Comparator.comparingInt(Rune::tier));
                if (!tiers.isEmpty()) {
                    data.runes.put(id, tiers);
                }
            }
        }

        // Attributes are also reachable by their attribute id and shard id.
        ItemListRepo.forEachObject(files.get("attributes"), object -> {
            if (!(object.get("itemStack") instanceof JsonObject itemStack)) {
                return;
            }
            String id = ItemListRepo.key(string(object, "id", ""));
            Attribute attribute = new Attribute(id, string(object, "name", id),
                    string(object, "attribute_id", ""), string(object, "shard_id", ""),
                    string(object, "shard_name", ""), itemStack);
            // Unlike items, a later attribute with the same id replaces the earlier one.
            data.attributes.put(id, attribute);
            // Empty secondary ids are skipped so that attributes lacking them don't all crowd onto
            // one shared key.
            if (!attribute.attributeId().isEmpty()) {
                data.attributesByOtherId.put(attribute.attributeId().toLowerCase(Locale.ROOT), attribute);
            }
            if (!attribute.shardId().isEmpty()) {
                data.attributesByOtherId.put(attribute.shardId().toLowerCase(Locale.ROOT), attribute);
            }
        });

        if (files.get("mobs") instanceof JsonObject root) {
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                if (!(entry.getValue() instanceof JsonObject mobJson)
                        || !(mobJson.get("item") instanceof JsonObject item)) {
                    continue;
                }
                // Stays null without a "position" object; a missing coordinate reads as 0.0.
                Vec3 position = null;
                if (mobJson.get("position") instanceof JsonObject pos) {
                    position = new Vec3(number(pos, "x"), number(pos, "y"), number(pos, "z"));
                }
                List<LootTable> lootTables = new ArrayList<>();
                ItemListRepo.forEachObject(mobJson.get("lootTables"), lootJson -> {
                    List<Drop> drops = new ArrayList<>();
                    ItemListRepo.forEachObject(lootJson.get("drops"), dropJson -> {
                        List<String> extraLore = new ArrayList<>();
                        if (dropJson.get("extraLore") instanceof JsonArray array) {
                            for (JsonElement line : array) {
                                extraLore.add(line.getAsString());
                            }
                        }
                        // maxAmount defaults to minAmount, so {minAmount:2} gives a fixed 2; both
                        // default to 1, and chance defaults to 1.0.
                        int min = integer(dropJson, "minAmount", 1);
                        drops.add(new Drop(Ingredient.parse(dropJson), min,
                                integer(dropJson, "maxAmount", min),
                                dropJson.has("chance") ? dropJson.get("chance").getAsDouble() : 1.0,
                                string(dropJson, "condition", null), extraLore));
                    });
                    lootTables.add(new LootTable(string(lootJson, "name", ""),
                            integer(lootJson, "mobLevel", 0), drops));
                });
                String key = entry.getKey();
                String mobName = string(mobJson, "name", key);
                data.mobs.put(key, new Mob(key, mobName, string(mobJson, "type", ""),
                        string(mobJson, "island", null), position, item, lootTables));
            }
        }

        ItemListRepo.forEachObject(files.get("recipes"), object -> {
            // parseRecipe can throw on badly shaped members, such as a non-numeric pattern entry
            // or coins value, so each recipe is guarded on its own.
            try {
                Recipe recipe = parseRecipe(object);
                if (recipe != null) {
                    data.recipes.add(recipe);
                }
            } catch (RuntimeException _e) {
                // One malformed recipe should not invalidate the whole repo.
            }
        });

        // Keys are built as type (default "item", not lower-cased) + ":" + key(id) + suffix.
        // overlay(type, id) builds no suffix, so it matches only entries that had neither "level"
        // nor "tier".
        ItemListRepo.forEachObject(files.get("id_overlays"), object -> {
            List<String> requirements = new ArrayList<>();
            ItemListRepo.forEachObject(object.get("requirements"), requirement ->
                    requirements.add(requirementText(requirement)));
            // The wiki link is read only from wiki.independent.
            String wiki = object.get("wiki") instanceof JsonObject wikiObject
                    ? string(wikiObject, "independent", null) : null;
            String type = string(object, "type", "item");
            String key = ItemListRepo.key(string(object, "id", ""));
            // Suffixed with the level or tier, when present.
            String tier = object.has("level") ? ";" + object.get("level").getAsString()
                    : object.has("tier") ? ";" + object.get("tier").getAsString() : "";
            // "level" takes precedence over "tier" in the suffix; {type:"pet", id:"X",
            // tier:"legendary"} is stored as "pet:" + key("X") + ";legendary".
            data.overlays.put(type + ":" + key + tier,
                    new Overlay(wiki, bool(object, "vanilla"), requirements));
        });

        // A parent whose value is not an array is stored with an empty child list.
        if (files.get("parents") instanceof JsonObject root) {
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                List<String> children = new ArrayList<>();
                if (entry.getValue() instanceof JsonArray array) {
                    for (JsonElement child : array) {
                        children.add(child.getAsString());
                    }
                }
                data.parents.put(entry.getKey(), children);
                for (String child : children) {
                    // A child listed under several parents keeps the first parent met, in JSON
                    // order.
                    data.parentOf.putIfAbsent(child, entry.getKey());
                }
            }
        }

        // Recipes whose output has no SkyblockId, such as a currency, are left out of
        // recipesByOutput but are still indexed by their inputs.
        for (Recipe recipe : data.recipes) {
            SkyblockId output = recipe.output().skyblockId();
            if (output != null) {
                data.recipesByOutput.computeIfAbsent(output, key -> new ArrayList<>()).add(recipe);
            }
            for (Ingredient input : recipe.inputs()) {
                SkyblockId id = input.skyblockId();
                if (id == null) {
                    continue;
                }
                List<Recipe> bucket = data.recipesByInput.computeIfAbsent(id, key -> new ArrayList<>());
                // A crafting recipe that uses one item in eight slots is added to that item's
                // bucket only once.
                if (!bucket.contains(recipe)) {
                    bucket.add(recipe);
                }
            }
        }
        return data;
    }

    /**
     * Dispatches on "type". Returns null for unknown types or when a required object ("result", or
     * "input" and "output" for kat) is missing, and may throw on malformed members; both callers
     * catch.
     */
    static @Nullable Recipe parseRecipe(JsonObject json) {
        return switch (string(json, "type", "")) {
            case "crafting" -> {
                // The keys list is what the pattern's numbers index into.
                List<Ingredient> keys = new ArrayList<>();
                ItemListRepo.forEachObject(json.get("keys"), object -> keys.add(Ingredient.parse(object)));
                List<Ingredient> slots = new ArrayList<>();
                if (json.get("pattern") instanceof JsonArray pattern) {
                    for (JsonElement element : pattern) {
                        // An index that is negative or out of range leaves the slot empty. Keys
                        // [A,B] with pattern [0,-1,1] give [A,null,B], which the loop below pads
                        // with six nulls to nine slots; a pattern longer than nine is kept as is.
                        int index = element.getAsInt();
                        slots.add(index >= 0 && index < keys.size() ? keys.get(index) : null);
                    }
                }
                while (slots.size() < 9) {
                    slots.add(null);
                }
                yield json.get("result") instanceof JsonObject result
                        ? new Crafting(json, slots, Ingredient.parse(result)) : null;
            }
            case "forge" -> json.get("result") instanceof JsonObject result
                    ? new Forge(json, ingredients(json.get("inputs")), longValue(json, "coins"),
                    longValue(json, "time"), Ingredient.parse(result)) : null;
            // Kat recipes use "input" and "output", not "result", and read their extra ingredients
            // from "items".
            case "kat" -> json.get("input") instanceof JsonObject input
                    && json.get("output") instanceof JsonObject result
                    ? new Kat(json, Ingredient.parse(input), ingredients(json.get("items")),
                    longValue(json, "coins"), longValue(json, "time"),
                    Ingredient.parse(result)) : null;
            case "shop" -> json.get("result") instanceof JsonObject result
                    ? new Shop(json, string(json, "npc", ""), ingredients(json.get("inputs")),
                    Ingredient.parse(result)) : null;
            // unknown types are ignored
            default -> null;
        };
    }

    /**
     * Wraps parseRecipe so that any RuntimeException also becomes null, which means callers can't
     * tell malformed JSON from an unsupported type.
     */
    public static @Nullable Recipe parseRecipeForFavorites(JsonObject json) {
        try {
            return parseRecipe(json);
        } catch (RuntimeException _e) {
            return null;
        }
    }

    /**
     * One Ingredient for each object forEachObject yields, in order.
     */
    private static List<Ingredient> ingredients(@Nullable JsonElement json) {
        List<Ingredient> result = new ArrayList<>();
        ItemListRepo.forEachObject(json, object -> result.add(Ingredient.parse(object)));
        return result;
    }

    /**
     * "rawString" wins outright. Otherwise the text depends on type: {type:"slayer",
     * name:"Zombie", level:4} gives "Zombie Slayer 4", and unknown types give name and level
     * joined, trimmed when the name is empty.
     */
    private static String requirementText(JsonObject json) {
        String raw = string(json, "rawString", null);
        if (raw != null) {
            return raw;
        }
        String name = string(json, "name", "");
        int level = integer(json, "level", 0);
        return switch (string(json, "type", "")) {
            case "slayer" -> name + " Slayer " + level;
            case "hotm" -> "Heart of the Mountain " + level;
            case "hotf" -> "Heart of the Forest " + level;
            case "collection" -> name + " Collection " + level;
            default -> (name + " " + level).trim();
        };
    }

    // --- lookups ---------------------------------------------------------------------------

    public @Nullable Overlay overlay(String type, String id) {
        // type is used as given, so it must match the overlay JSON's type spelling exactly.
        return overlays.get(type + ":" + ItemListRepo.key(id));
    }

    public @Nullable Attribute attribute(String id) {
        // Tries the primary id first, then the lower-cased attribute or shard id.
        Attribute attribute = attributes.get(ItemListRepo.key(id));
        return attribute != null ? attribute : attributesByOtherId.get(id.toLowerCase(Locale.ROOT));
    }

    public List<Recipe> recipesFor(SkyblockId id) {
        // Returns the index's own list, so a caller's changes would alter later lookups; unknown
        // ids get an immutable empty list.
        return recipesByOutput.getOrDefault(id, List.of());
    }

    public List<Recipe> usagesOf(SkyblockId id) {
        return recipesByInput.getOrDefault(id, List.of());
    }

    /**
     * The full line {@code key} belongs to (including itself), in breadth-first order from the
     * root. The root is found by walking {@code parentOf} upward first (at most 32 hops); the
     * result holds at most about 512 entries.
     */
    public List<String> family(String key) {
        String root = key;
        // The hop cap bounds the walk when parentOf forms a cycle: with a to b and b to a it stops
        // after 32 hops.
        for (int hops = 0; hops < 32 && parentOf.containsKey(root); hops++) {
            root = parentOf.get(root);
        }
        // A key that is neither a known parent nor under one is its own family.
        if (!parents.containsKey(root)) {
            return List.of(key);
        }
        List<String> family = new ArrayList<>();
        family.add(root);
        // The family list doubles as the breadth-first queue, and contains prevents repeats. The
        // 512 cap is checked only before each node is expanded, so one node's children can push
        // the list slightly past it.
        for (int i = 0; i < family.size() && family.size() < 512; i++) {
            for (String child : parents.getOrDefault(family.get(i), List.of())) {
                if (!family.contains(child)) {
                    family.add(child);
                }
            }
        }
        return Collections.unmodifiableList(family);
    }

    // --- defensive JSON accessors ----------------------------------------------------------

    static String string(JsonObject json, String key, @Nullable String fallback) {
        // Objects, arrays and JSON null fall back; numbers and booleans come back in their string
        // form.
        return json.get(key) instanceof JsonElement element && !element.isJsonNull()
                && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    /**
     * A non-numeric string primitive makes getAsInt throw NumberFormatException, which returns the
     * fallback instead.
     */
    static int integer(JsonObject json, String key, int fallback) {
        try {
            return json.get(key) instanceof JsonElement element && element.isJsonPrimitive()
                    ? element.getAsInt() : fallback;
        } catch (NumberFormatException _e) {
            return fallback;
        }
    }

    /**
     * Unlike integer, nothing is caught here, so a non-numeric value throws up to the caller of
     * parseRecipe.
     */
    private static long longValue(JsonObject json, String key) {
        return json.get(key) instanceof JsonElement element && element.isJsonPrimitive()
                ? element.getAsLong() : 0L;
    }

    /**
     * Absent or non-primitive values read as 0.0.
     */
    private static double number(JsonObject json, String key) {
        return json.get(key) instanceof JsonElement element && element.isJsonPrimitive()
                ? element.getAsDouble() : 0.0;
    }

    /**
     * Absent or non-primitive values read as false.
     */
    private static boolean bool(JsonObject json, String key) {
        return json.get(key) instanceof JsonElement element && element.isJsonPrimitive()
                && element.getAsBoolean();
    }
}
