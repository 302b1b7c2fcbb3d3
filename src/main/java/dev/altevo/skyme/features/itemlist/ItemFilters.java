/*
 * Turns the item list's raw search text into filter objects and a sort order, then applies them to
 * stacks and list entries. extract walks the query token by token and hands each token to parse.
 * Tokens that parse become Filter records, and all other text is kept as free text. A Filter tests
 * a Subject, which supplies lowercased name, lore and id strings and lazily parsed Facts, under a
 * Context that holds the repo data and a snapshot of the favorite sets. sort and sortSlots order
 * rows by keys read from Facts. tokenState and complete reuse the same parsing to highlight tokens
 * and to complete them. The only shared mutable state is the identity cache behind subject.
 */
package dev.altevo.skyme.features.itemlist;

import dev.altevo.skyme.features.itemlist.data.ItemListRepo;
import dev.altevo.skyme.features.itemlist.data.RepoData;
import dev.altevo.skyme.features.itemlist.data.RepoStacks;
import dev.altevo.skyme.features.itemlist.data.SkyblockId;
import dev.altevo.skyme.mixin.containers.CustomDataAccessor;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/**
 * The item list's search syntax: free words match an item's name and lore, `name:value` tokens
 * (`is:`, `price:`, `rarity:`/`r:`, `type:`/`t:`, `stat:`, `id:`, `ench:`/`e:`, `reforge:`, `stars:`)
 * add structured filters, `$` is shorthand for `price:`, a leading `!` or `-` negates a token, and
 * `sort:` picks an order.
 */
public final class ItemFilters {

    /**
     * The list order is the rarity index stored in Facts.rarity and compared by the Rarity filter,
     * so comparisons follow it. For example "epic" is index 3, so "rarity:>epic" becomes the index
     * range 4 to infinity. Inserting a rarity shifts every later index.
     */
    public static final List<String> RARITIES = List.of("common", "uncommon", "rare", "epic", "legendary",
            "mythic", "divine", "special", "very_special", "ultimate", "admin");
    /**
     * Tested with matches() against the id as stored, not lowercased, so the whole id must be
     * uppercase words ending in _GENERATOR_ and digits.
     */
    private static final Pattern MINION = Pattern.compile("[A-Z0-9_]+_GENERATOR_\\d+");
    /**
     * Group 1 is a name of one letter plus up to 30 letters or spaces, and group 2 is a signed
     * number that may contain commas and decimals. For example "Strength: +120" gives "Strength"
     * and "+120". Lines whose number has no sign do not match.
     */
    private static final Pattern STAT_LINE = Pattern.compile("^\\s*([A-Za-z][A-Za-z ]{0,30}): ([+-]\\d[\\d,]*(?:\\.\\d+)?)");

    /// A predicate over a [Subject], evaluated with a [Context].
    public interface Filter {
        boolean test(Subject subject, Context context);
    }

    /**
     * What a filter can ask about an item: the stack, its lowercased name and lore, its parsed [Facts]
     * and, for file tab rows, the entry.
     */
    public interface Subject {
        ItemStack stack();

        String searchName();

        String searchLore();

        /// The stack's `id` custom-data value, lowercased; empty when absent
        String hypixelId();

        Facts facts();

        /// The file tab entry, or null for a bare stack
        @Nullable
        ItemListEntry entry();
    }

    /**
     * Structured data read from a stack's custom data and lore - `rarity` is -1 and `type` empty when no
     * rarity line is found, and `id` is the skyblock id as stored.
     */
    public static final class Facts {

        /**
         * Index into RARITIES, or -1 when none of the last three non-blank lore lines is a rarity
         * line.
         */
        final int rarity;
        final String type;
        final String id;
        /// The id used for market price lookups; empty when the stack has no id
        final String apiId;
        /// The repo id, or null for stacks without an id and for mob stacks
        final @Nullable SkyblockId skyblockId;
        final int stars;
        final boolean recombobulated;
        final String reforge;
        /// The `enchantments` compound, keys lowercased
        final Map<String, Integer> enchantments;
        final boolean potatoBooks;
        final boolean dyed;
        final boolean skinned;
        /// Any `gems` entry besides `unlocked_slots`
        final boolean gemmed;
        final boolean shiny;
        final boolean etherwarp;
        /// Read from the lowercased lore text
        final boolean soulbound;
        final boolean minion;
        final Map<String, Double> stats;

        /**
         * Everything is computed once, so a Facts reflects the stack as it was when built. With no
         * custom data, every tag read falls back to its default.
         */
        private Facts(ItemStack stack, String lowercasedLoreText) {
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            // An empty tag stands in for missing custom data, so every getOr call below returns
            // its default and needs no null checks.
            CompoundTag tag = data == null ? new CompoundTag() : ((CustomDataAccessor) data).skyme$getTag();
            id = tag.getStringOr("id", "");
            String api = "";
            if(!id.isEmpty()) {
                try {
                    // If the API id lookup throws, the raw id is used for price lookups instead,
                    // so one odd stack cannot break filtering.
                    api = ItemsItemUtils.getSkyblockApiId(stack);
                } catch(RuntimeException ignored) {
                    api = id;
                }
            }
            apiId = api;
            // Mob stacks get no repo id, which keeps them out of item favorites and recipe
            // lookups.
            skyblockId = id.isEmpty() || RepoStacks.mobKey(stack) != null ? null : SkyblockId.of(stack);
            // Takes the larger of the two level keys. For example upgrade_level 5 with
            // dungeon_item_level 3 gives 5 stars, and a stack with neither gives 0.
            stars = Math.max(tag.getIntOr("upgrade_level", 0), tag.getIntOr("dungeon_item_level", 0));
            recombobulated = tag.getIntOr("rarity_upgrades", 0) > 0;
            reforge = tag.getStringOr("modifier", "").toLowerCase(Locale.ROOT);
            CompoundTag enchantTags = tag.getCompoundOrEmpty("enchantments");
            if(enchantTags.isEmpty()) {
                enchantments = Map.of();
            } else {
                Map<String, Integer> ench = new LinkedHashMap<>();
                for(String key : enchantTags.keySet()) {
                    // Keys are lowercased so the Enchant filter and the "ultimate" keyword can
                    // match lowercase input. A value that is not an int is read as level 0.
                    ench.put(key.toLowerCase(Locale.ROOT), enchantTags.getIntOr(key, 0));
                }
                enchantments = ench;
            }
            potatoBooks = tag.getIntOr("hot_potato_count", 0) > 0;
            dyed = !tag.getStringOr("dye_item", "").isEmpty();
            skinned = !tag.getStringOr("skin", "").isEmpty();
            boolean anyGem = false;
            // A gems compound holding only unlocked_slots does not count as gemmed.
            for(String gemKey : tag.getCompoundOrEmpty("gems").keySet()) {
                if(!gemKey.equals("unlocked_slots")) {
                    anyGem = true;
                    break;
                }
            }
            gemmed = anyGem;
            // Only the presence of the key counts; its value is ignored.
            shiny = tag.contains("is_shiny");
            etherwarp = tag.getIntOr("ethermerge", 0) > 0;
            soulbound = lowercasedLoreText.contains("soulbound");
            minion = MINION.matcher(id).matches();
            int foundRarity = -1;
            String foundType = "";
            List<Component> loreLines = stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
            // Created only when the first stat parses, so stackless or statless items share the
            // immutable empty map.
            Map<String, Double> parsedStats = null;
            for(Component line : loreLines) {
                String text = ChatFormatting.stripFormatting(line.getString());
                // Lines without a colon cannot match STAT_LINE, so the regex is skipped for them.
                if(text == null || text.indexOf(':') < 0) continue;
                Matcher stat = STAT_LINE.matcher(text);
                if(!stat.find()) continue;
                try {
                    // Commas are removed before parsing, so "+1,250.5" becomes 1250.5; parseDouble
                    // accepts the leading sign.
                    double value = Double.parseDouble(stat.group(2).replace(",", ""));
                    if(parsedStats == null) parsedStats = new LinkedHashMap<>();
                    // The key is the trimmed, lowercased name with spaces kept, for example "Crit
                    // Damage" becomes "crit damage". A repeated name keeps its first value.
                    // Because keys keep spaces, the stat: filter turns underscores into spaces
                    // before comparing.
                    parsedStats.putIfAbsent(stat.group(1).trim().toLowerCase(Locale.ROOT), value);
                } catch(NumberFormatException ignored) {
                }
            }
            stats = parsedStats == null ? Map.of() : parsedStats;
            int examined = 0;
            // Scans upward from the last lore line. Blank lines are skipped and not counted, at
            // most three non-blank lines are tried, and the first one that parses as a rarity line
            // wins.
            for(int index = loreLines.size() - 1; index >= 0 && examined < 3; index--) {
                String text = ChatFormatting.stripFormatting(loreLines.get(index).getString());
                if(text == null || text.isBlank()) continue;
                examined++;
                // A one-element array serves as the out parameter for the rarity index.
                int[] rarityOut = new int[1];
                String parsedType = rarityLine(text, rarityOut);
                if(parsedType != null) {
                    foundRarity = rarityOut[0];
                    foundType = parsedType;
                    break;
                }
            }
            rarity = foundRarity;
            type = foundType;
        }

        /**
         * The market price by API id, else the NPC price by id, NaN when neither is known.
         */
        public double value() {
            // Prices are looked up again on every call, not cached here. A stack with no id has no
            // price and yields NaN, which the price filter and the price sorts treat as unknown.
            if(apiId.isEmpty()) return Double.NaN;
            OptionalDouble market = PriceService.getItemPrice(apiId);
            if(market.isPresent()) return market.getAsDouble();
            // The NPC price is looked up by the raw stored id, not the API id.
            OptionalDouble shop = PriceService.npcPrice(id);
            return shop.isPresent() ? shop.getAsDouble() : Double.NaN;
        }
    }

    /**
     * Parses a rarity line such as `LEGENDARY SWORD` or `VERY SPECIAL HATCESSORY`: stores the rarity index
     * in `rarityIndexOut[0]` and returns the lowercased type words, or null when the line is not a rarity
     * line. Single lowercase letters are skipped, a word starting with `(` ends the type, and any other
     * word that is not all uppercase rejects the line.
     */
    static @Nullable String rarityLine(String cleaned, int[] rarityIndexOut) {
        // Example: "LEGENDARY DUNGEON SWORD" sets index 4 and returns "dungeon sword". "MYTHIC"
        // alone sets 5 and returns an empty type, not null. "SUPREME SWORD" maps to divine, index
        // 6.
        List<String> words = new ArrayList<>();
        for(String word : cleaned.trim().split("\\s+")) {
            // Single lowercase letters are dropped before the rarity word is picked, so they never
            // count as the rarity or as a type word.
            if(word.length() == 1 && Character.isLowerCase(word.charAt(0))) continue;
            if(!word.isEmpty()) words.add(word);
        }
        if(words.isEmpty()) return null;
        int afterRarity = 1;
        String rarityWord = words.getFirst();
        // VERY SPECIAL spans two words and is joined to match the "very_special" entry, index 8.
        // The type then starts after both words.
        if(rarityWord.equals("VERY") && words.size() > 1 && words.get(1).equals("SPECIAL")) {
            rarityWord = "VERY_SPECIAL";
            afterRarity = 2;
        } else if(rarityWord.equals("SUPREME")) {
            rarityWord = "DIVINE";
        }
        // The rarity word is lowercased before lookup, so its case is not checked. Only the type
        // words must be uppercase.
        int rarityIndex = RARITIES.indexOf(rarityWord.toLowerCase(Locale.ROOT));
        if(rarityIndex < 0) return null;
        StringBuilder type = new StringBuilder();
        for(int index = afterRarity; index < words.size(); index++) {
            String word = words.get(index);
            if(word.startsWith("(")) break;
            for(int letter = 0; letter < word.length(); letter++) {
                // Any character that is not an uppercase letter, including a digit or punctuation,
                // rejects the whole line, and the out slot is left untouched.
                if(!Character.isUpperCase(word.charAt(letter))) return null;
            }
            if(!type.isEmpty()) type.append(' ');
            type.append(word.toLowerCase(Locale.ROOT));
        }
        // The index is written only on success, so callers must read it only after a non-null
        // return.
        rarityIndexOut[0] = rarityIndex;
        return type.toString();
    }

    /**
     * Parses the facts of a stack; `lowercasedLoreText` is checked for the soulbound marker.
     */
    public static Facts facts(ItemStack stack, String lowercasedLoreText) {
        return new Facts(stack, lowercasedLoreText);
    }

    /**
     * A subject over a bare stack, cached by identity; the cache is cleared once it holds more than 1024
     * stacks.
     */
    public static Subject subject(ItemStack stack) {
        // The cache is keyed by identity, so two equal but distinct stacks each get their own
        // subject. Cached stacks stay referenced until the next clear.
        StackSubject subject = STACKS.get(stack);
        if(subject == null) {
            // The check runs only on a miss and before inserting. The map can therefore reach 1025
            // entries, and the next new stack empties it and becomes its only entry.
            if(STACKS.size() > 1024) STACKS.clear();
            subject = new StackSubject(stack);
            STACKS.put(stack, subject);
        }
        return subject;
    }

    /**
     * Shared by all callers of subject() and accessed without synchronization.
     */
    private static final Map<ItemStack, StackSubject> STACKS = new IdentityHashMap<>();

    private static final class StackSubject implements Subject {
        private final ItemStack stack;
        private final String name;
        private final String lore;
        private final String id;
        private @Nullable Facts facts;

        /**
         * Name, lore and id are built eagerly because every free-text word tests them. Facts are
         * left until a structured filter asks for them.
         */
        StackSubject(ItemStack stack) {
            this.stack = stack;
            String stripped = ChatFormatting.stripFormatting(stack.getHoverName().getString());
            name = stripped == null ? "" : stripped.toLowerCase(Locale.ROOT);
            StringBuilder text = new StringBuilder();
            // Lore lines are joined with single spaces, so a search word can match across the end
            // of one line and the start of the next.
            for(Component line : stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) {
                if(!text.isEmpty()) text.append(' ');
                String cleaned = ChatFormatting.stripFormatting(line.getString());
                text.append(cleaned == null ? "" : cleaned);
            }
            lore = text.toString().toLowerCase(Locale.ROOT);
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            // Lowercased here for the id: filter and the category keywords, while Facts.id keeps
            // the stored case.
            id = data == null ? "" : ((CustomDataAccessor) data).skyme$getTag().getStringOr("id", "").toLowerCase(Locale.ROOT);
        }

        @Override
        public ItemStack stack() {return stack;}

        @Override
        public String searchName() {return name;}

        @Override
        public String searchLore() {return lore;}

        @Override
        public String hypixelId() {return id;}

        @Override
        public Facts facts() {
            // Parsed on first use and stored. The lore handed over is already lowercased, which
            // the soulbound check in Facts expects.
            Facts parsed = facts;
            if(parsed == null) {
                parsed = new Facts(stack, lore);
                facts = parsed;
            }
            return parsed;
        }

        @Override
        public @Nullable ItemListEntry entry() {return null;}
    }

    /**
     * What a filter may consult besides the item itself: the repo and, when captured, the favorite sets.
     */
    public static final class Context {

        /**
         * No repo and no favorites: recipe keywords find no recipes and "is:favorite" matches
         * nothing.
         */
        static final Context NONE = new Context(null, Set.of(), Set.of());

        final @Nullable RepoData data;
        final Set<String> favoriteItems;
        final Set<String> favoriteMobs;

        Context(@Nullable RepoData data, Set<String> favoriteItems, Set<String> favoriteMobs) {
            this.data = data;
            this.favoriteItems = favoriteItems;
            this.favoriteMobs = favoriteMobs;
        }

        /// Copies the favorite sets only when `favorites` is set
        static Context capture(boolean favorites) {
            // Without favorites the sets stay empty, skipping the copy when no token asks for
            // them.
            if(!favorites) return new Context(ItemListRepo.data(), Set.of(), Set.of());
            // The sets are copied into new HashSets, so later changes to the favorites do not
            // affect a search already in progress.
            return new Context(ItemListRepo.data(), new HashSet<>(ItemListFavorites.items()), new HashSet<>(ItemListFavorites.mobs()));
        }

        /**
         * Checks in order: a file tab NPC row by its sortId among the favorite mobs, then a mob
         * stack by its mob key, then an item by its repo id string among the favorite items.
         */
        boolean isFavorite(Subject subject) {
            ItemListEntry entry = subject.entry();
            if(entry != null && entry.npc != null) return favoriteMobs.contains(entry.sortId);
            String mob = RepoStacks.mobKey(subject.stack());
            if(mob != null) return favoriteMobs.contains(mob);
            SkyblockId key = subject.facts().skyblockId;
            return key != null && favoriteItems.contains(key.toString());
        }

        List<RepoData.Recipe> recipes(Subject subject) {
            SkyblockId key = subject.facts().skyblockId;
            // Empty when the repo is not loaded or the item has no repo id, so every recipe
            // keyword is false then.
            return data == null || key == null ? List.of() : data.recipesFor(key);
        }
    }

    private ItemFilters() {}

    /**
     * Stands in for any token that looks like a filter but fails to parse, so the list shows
     * nothing until the token is fixed.
     */
    private record Nothing() implements Filter {
        public boolean test(Subject subject, Context context) {return false;}
    }
    /**
     * Used for a filter name with no value, such as "price:", so a half-typed token does not empty
     * the list.
     */
    private record Anything() implements Filter {
        public boolean test(Subject subject, Context context) {return true;}
    }
    /// Substring match on the lowercased name or lore
    private record Word(String word) implements Filter {
        /**
         * A plain substring test with no word boundaries, so "ore" also matches "more". The word
         * is compared as given, and the subject side is lowercase.
         */
        public boolean test(Subject subject, Context context) {return subject.searchName().contains(word) || subject.searchLore().contains(word);}
    }
    private record IdPrefix(String prefix) implements Filter {
        /**
         * An item with no id never matches, whatever the prefix.
         */
        public boolean test(Subject subject, Context context) {return !subject.hypixelId().isEmpty() && subject.hypixelId().startsWith(prefix);}
    }
    private record Is(Keyword keyword) implements Filter {
        public boolean test(Subject subject, Context context) {return keyword.check.test(subject, context);}
    }
    private record Value(Range range) implements Filter {
        public boolean test(Subject subject, Context context) {
            double value = subject.facts().value();
            // Items with no known price never match, even for an open-ended range such as
            // "price:<1b".
            return !Double.isNaN(value) && range.contains(value);
        }
    }
    private record Rarity(Range range) implements Filter {
        public boolean test(Subject subject, Context context) {
            int rarity = subject.facts().rarity;
            // Items with no rarity line (-1) are excluded, even by "rarity:<common".
            return rarity >= 0 && range.contains(rarity);
        }
    }
    /// Matches `words` at the start of a word in the type
    private record Type(String words) implements Filter {
        public boolean test(Subject subject, Context context) {
            String type = subject.facts().type;
            // The leading space makes the match start at a word. With type "dungeon sword", "sw"
            // matches via " sw", but "word" does not, because " word" is not contained.
            return !type.isEmpty() && (" " + type).contains(" " + words);
        }
    }
    /// Matches lore stats whose name, or `bonus ` plus the name, starts with `name`, optionally within `range`
    private record Stat(String name, @Nullable Range range) implements Filter {
        public boolean test(Subject subject, Context context) {
            for(Map.Entry<String, Double> stat : subject.facts().stats.entrySet()) {
                String key = stat.getKey();
                // The "bonus " form lets "stat:attack" also match a key such as "bonus attack
                // speed". One entry that fits both name and range is enough.
                if(!(key.startsWith(name) || key.startsWith("bonus " + name))) continue;
                if(range == null || range.contains(stat.getValue())) return true;
            }
            return false;
        }
    }
    /// Matches enchantments whose key, or `ultimate_` plus the key, starts with `name`, optionally at a
    /// level within `range`
    private record Enchant(String name, @Nullable Range range) implements Filter {
        public boolean test(Subject subject, Context context) {
            for(Map.Entry<String, Integer> enchant : subject.facts().enchantments.entrySet()) {
                String key = enchant.getKey();
                // The "ultimate_" form lets a short name match ultimate enchantments, for example
                // "e:wise" matches "ultimate_wise".
                if(!(key.startsWith(name) || key.startsWith("ultimate_" + name))) continue;
                if(range == null || range.contains(enchant.getValue())) return true;
            }
            return false;
        }
    }
    private record Reforge(String name) implements Filter {
        public boolean test(Subject subject, Context context) {
            String reforge = subject.facts().reforge;
            // The name is compared to the lowercased modifier value from custom data.
            return !reforge.isEmpty() && reforge.startsWith(name);
        }
    }
    private record Stars(Range range) implements Filter {
        /**
         * Unstarred items have 0 stars, so "stars:0" matches them and "stars:<1" does too.
         */
        public boolean test(Subject subject, Context context) {return range.contains(subject.facts().stars);}
    }
    /// Inverts another filter
    private record Not(Filter filter) implements Filter {
        /**
         * Negating an invalid token's Nothing yields a filter that matches everything. The token
         * is still reported as invalid.
         */
        public boolean test(Subject subject, Context context) {return !filter.test(subject, context);}
    }

    /// An inclusive numeric interval
    record Range(double from, double to) {

        boolean contains(double value) {
            // A NaN value fails both comparisons, so it is never contained. Infinite bounds make
            // one-sided ranges.
            return value >= from && value <= to;
        }
    }

    @FunctionalInterface
    interface Check {
        boolean test(Subject subject, Context context);
    }

    /**
     * The name is the canonical keyword used by completion and by the favorite check. The aliases
     * only widen what is accepted.
     */
    record Keyword(String name, List<String> aliases, Check check) {}

    private static final Set<String> ARMOR = Set.of("helmet", "chestplate", "leggings", "boots", "hatcessory");
    private static final Set<String> WEAPONS = Set.of("sword", "longsword", "bow", "wand", "weapon");
    private static final Set<String> TOOLS = Set.of("pickaxe", "axe", "shovel", "hoe", "drill", "gauntlet", "shears", "chisel", "vacuum", "lasso", "net", "rod", "tool", "can");
    private static final Set<String> EQUIPMENT = Set.of("necklace", "cloak", "belt", "gloves", "bracelet");

    /**
     * The type's last word, for example "dungeon sword" gives "sword", and a one-word type is
     * returned whole.
     */
    private static String lastWord(String type) {
        int space = type.lastIndexOf(' ');
        return space < 0 ? type : type.substring(space + 1);
    }

    /**
     * True when a file tab row has the given category, or when the subject's lowercased id equals
     * one of the listed ids. A bare stack with id "PET" matches through "pet".
     */
    private static boolean category(Subject subject, ItemListCategoryFilter filter, String... skyblockIds) {
        ItemListEntry entry = subject.entry();
        if(entry != null && entry.category == filter) return true;
        for(String id : skyblockIds) {
            if(subject.hypixelId().equals(id)) return true;
        }
        return false;
    }

    /**
     * True when any repo recipe for the item is an instance of any listed recipe class.
     */
    private static boolean hasRecipe(Subject subject, Context context, Class<?>... kinds) {
        for(RepoData.Recipe recipe : context.recipes(subject)) {
            for(Class<?> kind : kinds) {
                if(kind.isInstance(recipe)) return true;
            }
        }
        return false;
    }

    /**
     * List order matters: keyword() returns the first name that starts with the input. For example
     * "is:s" resolves to "shard", not "soulbound" or "shop", and "is:e" to "enchant".
     */
    static final List<Keyword> KEYWORDS = List.of(
            new Keyword("pet", List.of("pets"), (subject, context) -> category(subject, ItemListCategoryFilter.PET, "pet")),
            new Keyword("rune", List.of("runes"), (subject, context) -> category(subject, ItemListCategoryFilter.RUNE, "rune", "unique_rune")),
            new Keyword("enchant", List.of("book", "enchantment"), (subject, context) -> category(subject, ItemListCategoryFilter.ENCHANTMENT, "enchanted_book")),
            new Keyword("potion", List.of(), (subject, context) -> category(subject, ItemListCategoryFilter.POTION, "potion")),
            new Keyword("shard", List.of("attribute"), (subject, context) -> category(subject, ItemListCategoryFilter.ATTRIBUTE, "attribute_shard")),
            new Keyword("mob", List.of(), (subject, context) -> subject.entry() != null && subject.entry().category == ItemListCategoryFilter.MOB),
            // item kinds are matched against the last word of the type
            new Keyword("accessory", List.of("talisman", "acc"), (subject, context) -> lastWord(subject.facts().type).equals("accessory")),
            new Keyword("armor", List.of("armour"), (subject, context) -> ARMOR.contains(lastWord(subject.facts().type))),
            new Keyword("weapon", List.of(), (subject, context) -> WEAPONS.contains(lastWord(subject.facts().type))),
            new Keyword("tool", List.of(), (subject, context) -> TOOLS.contains(lastWord(subject.facts().type))),
            new Keyword("equipment", List.of(), (subject, context) -> EQUIPMENT.contains(lastWord(subject.facts().type))),
            new Keyword("minion", List.of(), (subject, context) -> subject.facts().minion),
            new Keyword("cosmetic", List.of(), (subject, context) -> (" " + subject.facts().type + " ").contains(" cosmetic ")),
            new Keyword("dungeon", List.of(), (subject, context) -> (" " + subject.facts().type + " ").contains(" dungeon ")),
            new Keyword("soulbound", List.of(), (subject, context) -> subject.facts().soulbound),
            new Keyword("bazaar", List.of("bz"), (subject, context) -> !subject.facts().apiId.isEmpty() && PriceService.bazaar(subject.facts().apiId) != null),
            new Keyword("ah", List.of("auction", "bin"), (subject, context) -> !subject.facts().apiId.isEmpty() && PriceService.lowestBin(subject.facts().apiId).isPresent()),
            new Keyword("npc", List.of(), (subject, context) -> !subject.facts().id.isEmpty() && PriceService.npcPrice(subject.facts().id).isPresent()
                    || hasRecipe(subject, context, RepoData.Shop.class)),
            new Keyword("shop", List.of(), (subject, context) -> hasRecipe(subject, context, RepoData.Shop.class)),
            new Keyword("craftable", List.of("recipe"), (subject, context) -> hasRecipe(subject, context, RepoData.Crafting.class, RepoData.Forge.class, RepoData.Kat.class)),
            new Keyword("forge", List.of(), (subject, context) -> hasRecipe(subject, context, RepoData.Forge.class)),
            new Keyword("museum", List.of(), (subject, context) -> !subject.facts().id.isEmpty() && PriceService.museumCategory(subject.facts().id).isPresent()),
            new Keyword("favorite", List.of("fav", "favourite"), (subject, context) -> context.isFavorite(subject)),
            new Keyword("vanilla", List.of(), (subject, context) -> subject.entry() != null && subject.entry().vanilla),
            // per-stack upgrade properties
            new Keyword("recomb", List.of("recombobulated"), (subject, context) -> subject.facts().recombobulated),
            new Keyword("starred", List.of(), (subject, context) -> subject.facts().stars > 0),
            new Keyword("reforged", List.of(), (subject, context) -> !subject.facts().reforge.isEmpty()),
            new Keyword("enchanted", List.of(), (subject, context) -> !subject.facts().enchantments.isEmpty() && !subject.facts().id.equals("ENCHANTED_BOOK")),
            new Keyword("ultimate", List.of(), (subject, context) -> {
                // Enchantment keys are already lowercased in Facts, so a lowercase prefix check is
                // enough.
                for(String enchant : subject.facts().enchantments.keySet()) {
                    if(enchant.startsWith("ultimate_")) return true;
                }
                return false;
            }),
            new Keyword("hpb", List.of("potato"), (subject, context) -> subject.facts().potatoBooks),
            new Keyword("dyed", List.of(), (subject, context) -> subject.facts().dyed),
            new Keyword("skinned", List.of("skin"), (subject, context) -> subject.facts().skinned),
            new Keyword("gemmed", List.of("gems", "gemstoned"), (subject, context) -> subject.facts().gemmed),
            new Keyword("shiny", List.of(), (subject, context) -> subject.facts().shiny),
            new Keyword("etherwarp", List.of("ethermerge"), (subject, context) -> subject.facts().etherwarp)
    );

    /// Exact name or alias first, then a name prefix, then an alias prefix
    static @Nullable Keyword keyword(String word) {
        // Example: "fav" is an exact alias of favorite. "rec" resolves to "recomb", not
        // "craftable" with its alias "recipe", because name prefixes are tried before alias
        // prefixes. "talis" only matches through the alias "talisman" of accessory.
        if(word.isEmpty()) return null;
        for(Keyword keyword : KEYWORDS) {
            if(keyword.name.equals(word) || keyword.aliases.contains(word)) return keyword;
        }
        for(Keyword keyword : KEYWORDS) {
            if(keyword.name.startsWith(word)) return keyword;
        }
        for(Keyword keyword : KEYWORDS) {
            for(String alias : keyword.aliases) {
                if(alias.startsWith(word)) return keyword;
            }
        }
        return null;
    }

    /**
     * The first name of each constant is its canonical form, which complete() offers. The others
     * are accepted aliases.
     */
    public enum Sort {
        PRICE("price", "value", "high"),
        CHEAP("cheap", "low"),
        RARITY("rarity"),
        NAME("name", "az");

        final List<String> names;

        Sort(String... names) {
            this.names = List.of(names);
        }

        /**
         * An exact name is tried first, then a prefix in declaration order. For example "h"
         * matches PRICE through "high", and "a" matches NAME through "az".
         */
        static @Nullable Sort byName(String word) {
            if(word.isEmpty()) return null;
            for(Sort sort : values()) {
                if(sort.names.contains(word)) return sort;
            }
            for(Sort sort : values()) {
                for(String name : sort.names) {
                    if(name.startsWith(word)) return sort;
                }
            }
            return null;
        }
    }

    /**
     * Stat names offered when completing `stat:`.
     */
    static final List<String> STATS = List.of(
            "strength", "damage", "defense", "health", "intelligence", "crit_damage", "crit_chance", "speed",
            "ferocity", "attack_speed", "magic_find", "true_defense", "ability_damage", "mining_speed",
            "mining_fortune", "farming_fortune", "foraging_fortune", "fishing_speed", "sea_creature_chance",
            "pet_luck", "health_regen", "vitality", "mending", "swing_range", "gear_score"
    );

    /**
     * Type names offered when completing `type:`.
     */
    static final List<String> TYPES = List.of(
            "sword", "bow", "helmet", "chestplate", "leggings", "boots", "accessory", "necklace", "cloak",
            "belt", "gloves", "bracelet", "pickaxe", "axe", "drill", "hoe", "shovel", "wand", "longsword",
            "fishing_rod", "dungeon", "cosmetic", "reforge_stone", "pet_item", "gemstone", "hatcessory",
            "deployable", "power_stone", "sack", "travel_scroll", "trophy", "memento", "bait", "arrow", "dye"
    );

    /**
     * "rest" is the free text left after filter tokens are removed. "favorites" is set when an
     * "is:favorite" token is present, which is the case where Context.capture needs to copy the
     * favorite sets.
     */
    public record Extracted(String rest, List<Filter> filters, @Nullable Sort sort, boolean favorites) {}

    /// An optional comparison operator, a number with an optional `k`/`m`/`b`/`t` suffix, and an optional
    /// `-` upper bound
    private static final Pattern RANGE = Pattern.compile("(>=|<=|>|<|=)?(\\d[\\d,]*(?:\\.\\d+)?[kmbt]?)(?:-(\\d[\\d,]*(?:\\.\\d+)?[kmbt]?))?");
    /// A name, optionally followed by `:level`, a comparison or a range
    private static final Pattern NAME_AND_RANGE = Pattern.compile("([a-z_]*)(?::(\\d+)|((?:>=|<=|>|<|=)[\\d,.]+[kmbt]?|[\\d,.]+[kmbt]?-[\\d,.]+[kmbt]?))?");
    /// An optional comparison operator followed by a (partial) rarity name
    private static final Pattern RARITY_VALUE = Pattern.compile("(>=|<=|>|<|=)?([a-z_]*)");

    /**
     * Every filter form needs a colon, a "$" or a leading "-" or "!". A query without any of them
     * cannot yield a filter, so the token walk can be skipped.
     */
    private static boolean mayHaveFilters(String query) {
        for(int index = 0; index < query.length(); index++) {
            char ch = query.charAt(index);
            if(ch == ':' || ch == '$' || ch == '-' || ch == '!') return true;
        }
        return false;
    }

    /**
     * Splits a raw query into structured filters, a sort and the remaining free text. Tokens that parse as
     * filters, valid or not, are removed from the free text; when no filter or sort is found the query is
     * returned unchanged.
     */
    public static Extracted extract(String query) {
        // Example: "sword price:>1m sharp" keeps "sword " and "sharp" and drops "price:>1m " with
        // its trailing space, giving rest "sword sharp" and one Value filter.
        if(!mayHaveFilters(query)) return new Extracted(query, List.of(), null, false);
        List<Filter> filters = new ArrayList<>();
        Sort sort = null;
        boolean favorites = false;
        StringBuilder rest = new StringBuilder();
        int cursor = 0;
        int queryLength = query.length();
        while(cursor < queryLength) {
            int tokenStart = cursor;
            while(cursor < queryLength && !Character.isWhitespace(query.charAt(cursor))) cursor++;
            // Whitespace after a plain token is appended with it, so the free text keeps the
            // user's own spacing.
            String token = query.substring(tokenStart, cursor);
            int tokenEnd = cursor;
            while(cursor < queryLength && Character.isWhitespace(query.charAt(cursor))) cursor++;
            // An empty token only happens for whitespace at the very start of the query, which is
            // then kept as free text.
            Parsed parsed = token.isEmpty() ? null : parse(token);
            if(parsed == null) {
                rest.append(query, tokenStart, cursor);
                continue;
            }
            // When several sort tokens appear, the last one wins.
            if(parsed.sort != null) sort = parsed.sort;
            if(parsed.filter != null) filters.add(parsed.filter);
            favorites |= parsed.favorites;
            // a filter ending the query leaves no trailing whitespace in the free text
            if(tokenEnd == queryLength && !rest.isEmpty()) {
                // Example: "sword price:1m" first leaves "sword " in rest, and this strips it to
                // "sword".
                int trimmed = rest.length();
                while(trimmed > 0 && Character.isWhitespace(rest.charAt(trimmed - 1))) trimmed--;
                rest.setLength(trimmed);
            }
        }
        // Invalid tokens still add a Nothing filter, so this branch is reached only when no token
        // parsed. The original string is then returned with its spacing intact.
        if(filters.isEmpty() && sort == null) return new Extracted(query, List.of(), null, false);
        return new Extracted(rest.toString(), filters, sort, favorites);
    }

    /**
     * A token's interpretation: its filter (null for `sort:`), a sort to apply, whether it is
     * `is:favorite`, and whether it is valid.
     */
    private record Parsed(@Nullable Filter filter, @Nullable Sort sort, boolean favorites, boolean valid) {}

    /// A leading `-` or `!` negates the token; a negated word that is not a filter excludes that word
    static @Nullable Parsed parse(String token) {
        // A lone "-" or "!" is not treated as negation, because a body of at least one character
        // is required.
        String body = token;
        boolean negated = false;
        if((body.startsWith("-") || body.startsWith("!")) && body.length() > 1) {
            negated = true;
            body = body.substring(1);
        }
        Parsed parsed = parsePlain(body);
        // Example: "-fire" becomes Not(Word("fire")), while "-x" and "-1" return null and remain
        // free text.
        if(parsed == null) {
            // only words of two or more characters starting with a letter are excluded
            if(negated && body.length() >= 2 && Character.isLetter(body.charAt(0))) return new Parsed(new Not(new Word(body)), null, false, true);
            return null;
        }
        // A negated "sort:" token has no filter, so it simply applies the sort. A negated invalid
        // token keeps valid set to false.
        if(negated && parsed.filter != null) return new Parsed(new Not(parsed.filter), parsed.sort, parsed.favorites, parsed.valid);
        return parsed;
    }

    private static @Nullable Parsed parsePlain(String token) {
        // "$5m" is read like "price:5m", meaning at least 5,000,000. A bare "$" matches
        // everything.
        if(token.startsWith("$")) {
            String price = token.substring(1);
            if(price.isEmpty()) return new Parsed(new Anything(), null, false, true);
            Range range = range(price, true);
            return range == null ? invalid() : new Parsed(new Value(range), null, false, true);
        }
        int colon = token.indexOf(':');
        // A colon at index 0, or no colon at all, means the token is not a filter.
        if(colon <= 0) return null;
        String name = token.substring(0, colon);
        String value = token.substring(colon + 1);
        return switch(name) {
            // Only these names are filters. Any other "name:value", such as "foo:bar", returns
            // null and stays free text.
            case "is", "price", "rarity", "r", "type", "t", "stat", "id", "ench", "e", "reforge", "stars", "sort" -> {
                // This also covers "sort:", which becomes a match-all filter rather than a sort.
                if(value.isEmpty()) yield new Parsed(new Anything(), null, false, true);
                yield switch(name) {
                    case "is" -> {
                        Keyword keyword = keyword(value);
                        // The favorites flag is raised only when the input resolves to the
                        // favorite keyword, whether through "fav", "favourite" or a prefix such as
                        // "favo".
                        yield keyword == null ? invalid() : new Parsed(new Is(keyword), null, keyword.name.equals("favorite"), true);
                    }
                    case "price" -> {
                        Range range = range(value, true);
                        yield range == null ? invalid() : new Parsed(new Value(range), null, false, true);
                    }
                    case "rarity", "r" -> {
                        // Example: "r:>ep" gives operator ">" and prefix "ep", which is epic,
                        // index 3, so the range is 4 to infinity. "r:5" does not match the pattern
                        // and is invalid.
                        Matcher matcher = RARITY_VALUE.matcher(value);
                        if(!matcher.matches() || matcher.group(2).isEmpty()) {
                            // an operator without a name matches everything
                            yield matcher.matches() ? new Parsed(new Anything(), null, false, true) : invalid();
                        }
                        int rarity = -1;
                        for(int i = 0; i < RARITIES.size(); i++) {
                            // The first rarity in list order wins, so "u" means uncommon, not
                            // ultimate, and "s" means special.
                            if(RARITIES.get(i).startsWith(matcher.group(2))) {
                                rarity = i;
                                break;
                            }
                        }
                        if(rarity < 0) yield invalid();
                        String operator = matcher.group(1) == null ? "=" : matcher.group(1);
                        // The step of 1 makes ">" and "<" strict on integer indices. A missing
                        // operator means an exact rarity.
                        yield new Parsed(new Rarity(compare(operator, rarity, 1)), null, false, true);
                    }
                    // Underscores become spaces to match the space-separated type words from the
                    // rarity line, so "t:fishing_rod" looks for "fishing rod".
                    case "type", "t" -> new Parsed(new Type(value.replace('_', ' ')), null, false, true);
                    case "stat" -> {
                        // Example: "stat:crit_damage>=50" gives name "crit damage" and a range of
                        // at least 50. "stat:health:100" means exactly 100, because a bare number
                        // here is not read as a minimum.
                        Matcher matcher = NAME_AND_RANGE.matcher(value);
                        if(!matcher.matches()) yield invalid();
                        String statName = matcher.group(1).replace('_', ' ');
                        // A range with no name, such as "stat:>50", matches everything instead of
                        // being rejected.
                        if(statName.isBlank()) yield new Parsed(new Anything(), null, false, true);
                        Range range = null;
                        if(matcher.group(2) != null) range = range(matcher.group(2), false);
                        else if(matcher.group(3) != null) range = range(matcher.group(3), false);
                        // A stat with no range matches any value. A range that matched the pattern
                        // but not RANGE, such as ">1.2.3", makes the token invalid.
                        yield (matcher.group(2) == null && matcher.group(3) == null) || range != null
                                ? new Parsed(new Stat(statName, range), null, false, true)
                                : invalid();
                    }
                    // Compared against the lowercased id, so a mixed-case value only matches when
                    // the caller passes it lowercased.
                    case "id" -> new Parsed(new IdPrefix(value), null, false, true);
                    case "ench", "e" -> {
                        Matcher matcher = NAME_AND_RANGE.matcher(value);
                        // Unlike stat:, an enchantment needs a name. For example "e:sharpness:5"
                        // means level exactly 5, and "e:sharp>=5" means level 5 or more.
                        if(!matcher.matches() || matcher.group(1).isEmpty()) yield invalid();
                        Range range = null;
                        if(matcher.group(2) != null) range = range(matcher.group(2), false);
                        else if(matcher.group(3) != null) range = range(matcher.group(3), false);
                        yield (matcher.group(2) == null && matcher.group(3) == null) || range != null
                                ? new Parsed(new Enchant(matcher.group(1), range), null, false, true)
                                : invalid();
                    }
                    case "reforge" -> new Parsed(new Reforge(value.replace(' ', '_')), null, false, true);
                    case "stars" -> {
                        // A bare number means exactly that many stars, for example "stars:5".
                        // "stars:>3" means 4 or more.
                        Range range = range(value, false);
                        yield range == null ? invalid() : new Parsed(new Stars(range), null, false, true);
                    }
                    case "sort" -> {
                        Sort sort = Sort.byName(value);
                        yield sort == null ? invalid() : new Parsed(null, sort, false, true);
                    }
                    default -> null;
                };
            }
            default -> null;
        };
    }

    private static Parsed invalid() {
        // Marked invalid for tokenState's state 2, and given a Nothing filter so the list empties
        // rather than ignoring the token.
        return new Parsed(new Nothing(), null, false, false);
    }

    /// Parses a number, an operator and a number, or a `from-to` range; a bare number means `>=` when
    /// `atLeast` is set and `=` otherwise.
    static @Nullable Range range(String text, boolean atLeast) {
        // Example: with atLeast set, "1m" becomes 1e6 to infinity. "5-2" becomes 2 to 5 because
        // the ends are ordered. ">1-2" is rejected because an operator cannot combine with a span.
        Matcher matcher = RANGE.matcher(text);
        if(!matcher.matches()) return null;
        double from = number(matcher.group(2));
        if(Double.isNaN(from)) return null;
        if(matcher.group(3) != null) {
            if(matcher.group(1) != null) return null;
            double to = number(matcher.group(3));
            if(Double.isNaN(to)) return null;
            return new Range(Math.min(from, to), Math.max(from, to));
        }
        String operator = matcher.group(1) != null ? matcher.group(1) : atLeast ? ">=" : "=";
        // The tiny step turns ">" and "<" into strict bounds for prices and levels. For example
        // "price:>100" starts just above 100.
        return compare(operator, from, 1e-9);
    }

    private static Range compare(String operator, double value, double epsilon) {
        return switch(operator) {
            case ">=" -> new Range(value, Double.POSITIVE_INFINITY);
            case ">" -> new Range(value + epsilon, Double.POSITIVE_INFINITY);
            case "<=" -> new Range(Double.NEGATIVE_INFINITY, value);
            case "<" -> new Range(Double.NEGATIVE_INFINITY, value - epsilon);
            // Covers "=" as well as any unlisted operator, giving a single-point range.
            default -> new Range(value, value);
        };
    }

    /// NaN when unparseable
    static double number(String text) {
        // Example: "2,500" gives 2500 and "1.5k" gives 1500. Only a lowercase suffix is
        // recognized.
        String digits = text.replace(",", "");
        if(digits.isEmpty()) return Double.NaN;
        double multiplier = switch(digits.charAt(digits.length() - 1)) {
            case 'k' -> 1e3;
            case 'm' -> 1e6;
            case 'b' -> 1e9;
            case 't' -> 1e12;
            default -> 1.0;
        };
        if(multiplier != 1) digits = digits.substring(0, digits.length() - 1);
        try {
            // Catches text that the patterns still let through, such as a bare "k" whose digits
            // become empty.
            return Double.parseDouble(digits) * multiplier;
        } catch(NumberFormatException exceeded) {
            return Double.NaN;
        }
    }

    /**
     * How a token should be shown: 0 for plain text, 1 for a valid filter, 2 for an invalid filter.
     */
    public static int tokenState(String token) {
        if(token.isEmpty()) return 0;
        // The token is lowercased first, so highlighting agrees with case-insensitive input. For
        // example "-fire" reports 1 because a negated word is a valid filter.
        Parsed parsed = parse(token.toLowerCase(Locale.ROOT));
        if(parsed == null) return 0;
        return parsed.valid ? 1 : 2;
    }

    /// True when every filter matches
    public static boolean test(List<Filter> filters, Subject subject, Context context) {
        // An empty filter list accepts every subject.
        for(Filter filter : filters) {
            if(!filter.test(subject, context)) return false;
        }
        return true;
    }

    /// A stable sort: entries with equal keys keep their input order
    public static List<ItemListEntry> sort(List<ItemListEntry> entries, Sort sort) {
        List<Keyed<ItemListEntry>> sorted = new ArrayList<>(entries.size());
        // Each key is computed once per entry, so price lookups run once per row rather than once
        // per comparison. List.sort is stable, which keeps equal keys in input order.
        for(ItemListEntry entry : entries) sorted.add(new Keyed<>(entry, key(entry, sort), sort == Sort.NAME ? entry.searchName() : ""));
        sortKeyed(sorted, sort);
        List<ItemListEntry> result = new ArrayList<>(entries.size());
        for(Keyed<ItemListEntry> entry : sorted) result.add(entry.item);
        return result;
    }

    public static List<ItemListEntries.Slot> sortSlots(List<ItemListEntries.Slot> slots, Sort sort) {
        List<Keyed<ItemListEntries.Slot>> sorted = new ArrayList<>(slots.size());
        // Slots are keyed by their main entry's price, rarity or name.
        for(ItemListEntries.Slot slot : slots) sorted.add(new Keyed<>(slot, key(slot.main(), sort), sort == Sort.NAME ? slot.main().searchName() : ""));
        sortKeyed(sorted, sort);
        List<ItemListEntries.Slot> result = new ArrayList<>(slots.size());
        for(Keyed<ItemListEntries.Slot> slot : sorted) result.add(slot.item);
        return result;
    }

    private record Keyed<T>(T item, double key, String name) {}

    /**
     * A missing rarity is -1 rather than NaN, so it sorts last in the descending rarity order
     * simply as the smallest value.
     */
    private static double key(ItemListEntry entry, Sort sort) {
        return switch(sort) {
            case PRICE, CHEAP -> entry.facts().value();
            case RARITY -> entry.facts().rarity;
            case NAME -> 0;
        };
    }

    /// Unknown (NaN) keys sort last in both directions
    private static <T> void sortKeyed(List<Keyed<T>> sorted, Sort sort) {
        switch(sort) {
            // CHEAP sorts ascending. A NaN key compares as true in Boolean.compare and so lands
            // after every known price.
            case CHEAP -> sorted.sort((a, b) -> Double.isNaN(a.key) || Double.isNaN(b.key)
                    ? Boolean.compare(Double.isNaN(a.key), Double.isNaN(b.key))
                    : Double.compare(a.key, b.key));
            // Compares the stored search names with String.compareTo.
            case NAME -> sorted.sort((a, b) -> a.name.compareTo(b.name));
            // PRICE and RARITY sort descending by swapping the arguments, while the NaN check
            // still puts unknown values last.
            default -> sorted.sort((a, b) -> Double.isNaN(a.key) || Double.isNaN(b.key)
                    ? Boolean.compare(Double.isNaN(a.key), Double.isNaN(b.key))
                    : Double.compare(b.key, a.key));
        }
    }

    /**
     * Completes a `name:value` token, optionally prefixed by `-` or `!`: returns the suffix that finishes
     * the first matching value, or null when there is none.
     */
    public static @Nullable String complete(String query) {
        // Example: "is:pe" returns "t", and "rarity:>=le" returns "gendary". Only canonical names
        // are offered, never aliases.
        String lowered = query.toLowerCase(Locale.ROOT);
        // Only one leading negation character is removed before completing.
        if(lowered.startsWith("-") || lowered.startsWith("!")) lowered = lowered.substring(1);
        int colon = lowered.indexOf(':');
        if(colon <= 0) return null;
        String name = lowered.substring(0, colon);
        String value = lowered.substring(colon + 1);
        return switch(name) {
            case "is" -> {
                for(Keyword keyword : KEYWORDS) {
                    // Stops at the first keyword name with this prefix, returning null when that
                    // name is already typed in full, even if a longer name also matches.
                    if(keyword.name.startsWith(value)) yield rest(keyword.name, value);
                }
                yield null;
            }
            case "sort" -> {
                for(Sort sort : Sort.values()) {
                    if(sort.names.getFirst().startsWith(value)) yield rest(sort.names.getFirst(), value);
                }
                yield null;
            }
            case "rarity", "r" -> {
                Matcher matcher = RARITY_VALUE.matcher(value);
                // The operator is kept out of the prefix, so completion works after ">=" and the
                // like.
                if(!matcher.matches()) yield null;
                String prefix = matcher.group(2);
                for(String rarity : RARITIES) {
                    if(rarity.startsWith(prefix)) yield rest(rarity, prefix);
                }
                yield null;
            }
            case "type", "t" -> first(TYPES, value);
            // Stat names are completed only while the value is still a bare name, so
            // "stat:strength>5" gets no suggestion.
            case "stat" -> value.matches("[a-z_]*") ? first(STATS, value) : null;
            case "ench", "e" -> {
                if(!value.matches("[a-z_]*")) yield null;
                RepoData data = ItemListRepo.data();
                if(data == null) yield null;
                List<String> ids = new ArrayList<>();
                // Repo enchantment ids are lowercased and sorted, so the alphabetically first
                // match is offered.
                for(String id : data.enchantments.keySet()) ids.add(id.toLowerCase(Locale.ROOT));
                Collections.sort(ids);
                yield first(ids, value);
            }
            default -> null;
        };
    }

    /// The suffix completing the first value that starts with `prefix`
    private static @Nullable String first(List<String> values, String prefix) {
        // Values are scanned in list order, so the first list entry with the prefix is the one
        // completed.
        for(String value : values) {
            if(value.startsWith(prefix)) return rest(value, prefix);
        }
        return null;
    }

    private static @Nullable String rest(String full, String prefix) {
        // Null when the value is already complete, for example "pet" after "pet", so there is
        // nothing to append.
        return full.length() > prefix.length() ? full.substring(prefix.length()) : null;
    }
}
