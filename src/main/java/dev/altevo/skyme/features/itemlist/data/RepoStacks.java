package dev.altevo.skyme.features.itemlist.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Builds display [ItemStack]s from item-list repo templates. A template is a
/// `{"id": ..., "count": ..., "components": {"<component-id>": ..., ...}}` object; names, lore and
/// profiles are read here, every other component decodes through the vanilla component codecs.
/// Also builds currency, mob, recipe ingredient and drop stacks from repo data.
public final class RepoStacks {
    /// Custom-data key marking a mob entry; its value is the mob's key.
    public static final String MOB_KEY = "skyme_item_list_mob";

    private RepoStacks() {
    }

    /**
     * With a connection, the ops can resolve registry references inside component values. Without
     * one, plain JsonOps are used, and components whose codecs need registry lookups may not
     * decode. Those components are then left out.
     */
    private static DynamicOps<JsonElement> ops() {
        var connection = Minecraft.getInstance().getConnection();
        return connection != null ? connection.registryAccess().createSerializationContext(JsonOps.INSTANCE)
                : JsonOps.INSTANCE;
    }

    public static ItemStack fromTemplate(JsonObject template) {
        return fromTemplate(template, java.util.Map.of());
    }

    /// {@link #fromTemplate(JsonObject)} with `{NAME}`-style placeholders in names and lore filled
    /// from `vars` before legacy codes are converted.
    public static ItemStack fromTemplate(JsonObject template, java.util.Map<String, String> vars) {
        // A missing id, an unparseable id or an id not in the item registry all give a barrier.
        Identifier itemId = Identifier.tryParse(template.has("id") ? template.get("id").getAsString()
                : "minecraft:barrier");
        Item item = itemId == null ? Items.BARRIER
                : BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.BARRIER);
        // A count below 1 is raised to 1. This line is outside the try, so a non-numeric count
        // throws out of the whole call.
        int count = template.has("count") ? Math.max(1, template.get("count").getAsInt()) : 1;
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        // This check also covers an absent `components` key or one that is not an object; the
        // stack then has no patch.
        if (template.get("components") instanceof JsonObject components) {
            DynamicOps<JsonElement> ops = ops();
            for (Map.Entry<String, JsonElement> entry : components.entrySet()) {
                // Wrong-typed values (for example getAsString on an object) and codec exceptions
                // land here. They drop only that one component.
                try {
                    switch (entry.getKey()) {
                        // Names and lore are read as plain text with placeholders filled and
                        // legacy formatting codes converted.
                        case "minecraft:custom_name" -> builder.set(DataComponents.CUSTOM_NAME,
                                text(entry.getValue(), vars));
                        case "minecraft:lore" -> builder.set(DataComponents.LORE, lore(entry.getValue(), vars));
                        // Profiles are rebuilt from their textures property; an item model is only
                        // applied when a model for it is actually loaded.
                        case "minecraft:profile" -> {
                            ResolvableProfile profile = profile(entry.getValue());
                            if (profile != null) {
                                builder.set(DataComponents.PROFILE, profile);
                            }
                        }
                        case "minecraft:item_model" -> {
                            if (hasItemModel(entry.getValue().getAsString())) {
                                decode(entry.getKey(), entry.getValue(), ops, builder);
                            }
                        }
                        default -> decode(entry.getKey(), entry.getValue(), ops, builder);
                    }
                } catch (RuntimeException ignored) {
                    // a malformed component is skipped; the rest of the stack still builds
                }
            }
        }
        return new ItemStack(item.builtInRegistryHolder(), count, builder.build());
    }

    /// An id with no item model, used to fetch the missing-model fallback for comparison.
    private static final Identifier MISSING_MODEL = Identifier.fromNamespaceAndPath("skyme", "item_list_missing_model");

    private static boolean hasItemModel(String id) {
        Identifier key = Identifier.tryParse(id);
        if (key == null) {
            return false;
        }
        ModelManager models = Minecraft.getInstance().getModelManager();
        // An unknown id yields the missing-model fallback, so an identity comparison with that
        // fallback tells whether a real model is loaded.
        return models.getItemModel(key) != models.getItemModel(MISSING_MODEL);
    }

    private static <T> void decode(String key, JsonElement value, DynamicOps<JsonElement> ops,
            DataComponentPatch.Builder builder) {
        Identifier type = Identifier.tryParse(key);
        if (type == null) {
            return;
        }
        DataComponentType<T> component = (DataComponentType<T>) BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(type);
        // Types without a codec cannot be read from JSON and are skipped.
        if (component == null || component.codec() == null) {
            return;
        }
        // A parse error yields an empty result, so the component is silently not set.
        component.codec().parse(ops, value).result().ifPresent(data -> builder.set(component, data));
    }

    /// Reads a text element as a plain string: a lone `text` object or a primitive as-is, any other
    /// element through the vanilla component codec flattened to its string (empty if it fails).
    /// Placeholders are then filled and legacy formatting codes converted.
    private static Component text(JsonElement element, java.util.Map<String, String> vars) {
        String raw;
        // Only an object holding nothing but `text` takes this path. A `text` object with styling
        // goes through the codec and keeps only its string.
        if (element instanceof JsonObject object && object.has("text") && object.size() == 1) {
            raw = object.get("text").getAsString();
        } else if (element instanceof JsonPrimitive primitive) {
            raw = primitive.getAsString();
        } else {
            // A failed parse leaves an empty line in place rather than dropping it.
            raw = ComponentSerialization.CODEC.parse(ops(), element).result().map(Component::getString).orElse("");
        }
        // Placeholders are filled before legacy conversion, so formatting codes inside variable
        // values are converted too.
        return NeuItemStacks.fromLegacy(fill(raw, vars));
    }

    /**
     * A non-array element yields empty lore, which still replaces the item's default lore.
     */
    private static net.minecraft.world.item.component.ItemLore lore(JsonElement element,
            java.util.Map<String, String> vars) {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        if (element instanceof JsonArray array) {
            for (JsonElement line : array) {
                lines.add(text(line, vars));
            }
        }
        return new net.minecraft.world.item.component.ItemLore(lines);
    }

    private static String fill(String raw, java.util.Map<String, String> vars) {
        if (vars.isEmpty() || raw.indexOf('{') < 0) {
            return raw;
        }
        String filled = raw;
        for (java.util.Map.Entry<String, String> var : vars.entrySet()) {
            // Replacement follows the map's iteration order, which is unspecified for a HashMap. A
            // value that itself contains `{X}` is only filled if X comes later. Example: "Level
            // {LVL}" with LVL = "1➡100" gives "Level 1➡100".
            filled = filled.replace("{" + var.getKey() + "}", var.getValue());
        }
        return filled;
    }

    /// The profile built from the first `textures` property of a profile object, or null when
    /// there is none.
    private static @Nullable ResolvableProfile profile(JsonElement element) {
        // Without a profile object or a `properties` array, the caller sets no profile.
        if (!(element instanceof JsonObject profile) || !(profile.get("properties") instanceof JsonArray properties)) {
            return null;
        }
        for (JsonElement property : properties) {
            if (!(property instanceof JsonObject prop)
                    || !"textures".equals(RepoData.string(prop, "name", ""))
                    || !prop.has("value")) {
                continue;
            }
            // The first `textures` property wins, and later ones are ignored.
            return skinProfile(prop.get("value").getAsString());
        }
        return null;
    }

    /// A resolved profile carrying the given base64 `textures` value, with a UUID derived from it.
    public static ResolvableProfile skinProfile(String base64) {
        // nameUUIDFromBytes is deterministic, so identical texture values always produce the same
        // profile UUID.
        return ResolvableProfile.createResolved(new GameProfile(
                UUID.nameUUIDFromBytes(base64.getBytes(StandardCharsets.UTF_8)), "a",
                ItemUtils.propertyMapWithTexture(base64)));
    }

    /// A player head showing the skin with the given texture hash.
    public static ItemStack head(String hash) {
        // textures property JSON pointing at the skin URL, base64-encoded below
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + hash + "\"}}}";
        ItemStack stack = new ItemStack(Items.PLAYER_HEAD);
        stack.set(DataComponents.PROFILE, skinProfile(
                java.util.Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8))));
        return stack;
    }

    /// The tier's display stack with `{LVL}` filled as `1➡maxLevel` and each stat variable as its
    /// value at level 1 and at the max level.
    public static ItemStack pet(RepoData.PetTier tier) {
        int max = tier.maxLevel();
        java.util.Map<String, String> vars = new java.util.HashMap<>();
        // For a max level of 100 this is "1➡100".
        vars.put("LVL", "1➡" + max);
        for (java.util.Map.Entry<String, double[]> var : tier.variables().entrySet()) {
            // Each stat shows as "<value at level 1>➡<value at max>", with the tier's offset
            // applied to both.
            vars.put(var.getKey(), formatStat(petStat(var.getValue(), 1, tier.variablesOffset()))
                    + "➡" + formatStat(petStat(var.getValue(), max, tier.variablesOffset())));
        }
        return fromTemplate(tier.template(), vars);
    }

    /// A variable's value at a level: linear between (min, max) over clamp(level-1-offset, 0, 99),
    /// floored to four decimals.
    public static double petStat(double[] variable, int level, int offset) {
        // Example: variable {10, 50}, offset 0. Level 1 gives t = 0 and 10; level 100 gives t = 1
        // and 50; level 50 gives t = 49/99 and 29.7979 after flooring. Levels at or below 1 +
        // offset all give the minimum. The array needs at least two entries.
        double t = Math.clamp(level - 1 - offset, 0, 99) / 99.0;
        // This floors rather than rounds, so negative values move away from zero: -1.23456 becomes
        // -1.2346.
        return Math.floor((variable[0] + t * (variable[1] - variable[0])) * 10000.0) / 10000.0;
    }

    /**
     * DecimalFormat is not thread-safe, so each thread gets its own. US symbols keep the decimal
     * point a '.' in every locale. "0.####" drops trailing zeros, so 10.0 formats as "10" and
     * 29.7979 stays as "29.7979".
     */
    private static final ThreadLocal<java.text.DecimalFormat> STAT_FORMAT =
            ThreadLocal.withInitial(() -> new java.text.DecimalFormat("0.####",
                    java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US)));

    private static String formatStat(double value) {
        return STAT_FORMAT.get().format(value);
    }

    private record Currency(String name, ChatFormatting color, @Nullable String headHash, @Nullable Item item) {
    }

    /// Known currencies: display name, colour, and either a skin head hash or an item. Entries with
    /// neither fall back to the repo item of the same key, else a plain player head.
    private static final java.util.Map<String, Currency> CURRENCIES = java.util.Map.ofEntries(
            java.util.Map.entry("coin", new Currency("Coin", ChatFormatting.GOLD,
                    "dfa087eb76e7687a81e4ef81a7e6772649990f6167ceb0f750a4c5deb6c4fbad", null)),
            java.util.Map.entry("bit", new Currency("Bit", ChatFormatting.AQUA,
                    "da1484f5c5458a3ada594a528b65bf9a9d577e25b2717da786461c9b6588b48", null)),
            java.util.Map.entry("pelt", new Currency("Pelt", ChatFormatting.GREEN, null, Items.LEATHER)),
            java.util.Map.entry("north_star", new Currency("North Star", ChatFormatting.LIGHT_PURPLE, null, Items.NETHER_STAR)),
            java.util.Map.entry("bingo_point", new Currency("Bingo Point", ChatFormatting.GREEN,
                    null, Items.DYE.pick(net.minecraft.world.item.DyeColor.WHITE))),
            java.util.Map.entry("fossil_dust", new Currency("Fossil Dust", ChatFormatting.WHITE, null, null)),
            java.util.Map.entry("carnival_token", new Currency("Carnival Token", ChatFormatting.GREEN,
                    "6d7f5e2e5235b679f8db9c42e859c88aa7827b1fb5182c07703c456e9125cf5f", null)),
            java.util.Map.entry("gem", new Currency("Gem", ChatFormatting.GREEN,
                    "bc0e6d9e242735481918c5fd14498bd760bb9f4ff6430ad4696b38e8a883da97", null)),
            java.util.Map.entry("copper", new Currency("Copper", ChatFormatting.RED,
                    "1c265803d1cc2e31f7951ffecbef50e078c36629d5d09078b91ba4dcd44ca29c", null)),
            java.util.Map.entry("kernel", new Currency("Kernel", ChatFormatting.YELLOW, null, Items.PUMPKIN_SEEDS)),
            java.util.Map.entry("bronze_medal", new Currency("Bronze Medal", ChatFormatting.GREEN, null, null)),
            java.util.Map.entry("silver_medal", new Currency("Silver Medal", ChatFormatting.GREEN, null, null)),
            java.util.Map.entry("gold_medal", new Currency("Gold Medal", ChatFormatting.GOLD, null, null)),
            java.util.Map.entry("pest", new Currency("Pest", ChatFormatting.DARK_AQUA, null, null)),
            java.util.Map.entry("mote", new Currency("Mote", ChatFormatting.GREEN, null, Items.LILAC)),
            java.util.Map.entry("spider", new Currency("Spider", ChatFormatting.LIGHT_PURPLE, null, null)),
            java.util.Map.entry("fly", new Currency("Fly", ChatFormatting.LIGHT_PURPLE,
                    "e30ac1f9c649c99cd60e4bfa5336cc1850f273eab9f5b0b7940d4d4d7dc825dc", null)),
            java.util.Map.entry("silverfish", new Currency("Silverfish", ChatFormatting.LIGHT_PURPLE,
                    "da91dab8391af5fda54acd2c0b18fbd819b865e1a8f1d623813fa761e924540", null)),
            java.util.Map.entry("mithril", new Currency("Mithril", ChatFormatting.GREEN,
                    null, Items.DYE.pick(net.minecraft.world.item.DyeColor.LIME))),
            java.util.Map.entry("gemstone", new Currency("Gemstone", ChatFormatting.LIGHT_PURPLE,
                    null, Items.DYE.pick(net.minecraft.world.item.DyeColor.MAGENTA))),
            java.util.Map.entry("glacite", new Currency("Glacite", ChatFormatting.AQUA,
                    null, Items.DYE.pick(net.minecraft.world.item.DyeColor.LIGHT_BLUE))),
            java.util.Map.entry("forest", new Currency("Forest", ChatFormatting.DARK_GREEN,
                    null, Items.DYE.pick(net.minecraft.world.item.DyeColor.CYAN))));

    // Alternative spellings mapped to their currency key.
    private static final java.util.Map<String, String> CURRENCY_ALIASES = java.util.Map.of(
            "carnival_point", "carnival_token", "coins", "coin", "bits", "bit",
            "mithril_powder", "mithril", "powder_mithril", "mithril",
            "gemstone_powder", "gemstone", "powder_gemstone", "gemstone",
            "glacite_powder", "glacite", "powder_glacite", "glacite");

    /// `data` supplies the repo item for currencies that have neither a head nor an item; the lore
    /// shows `amount` when it is positive.
    public static ItemStack currency(String id, long amount, @Nullable RepoData data) {
        String key = id.toLowerCase(java.util.Locale.ROOT);
        // These two spellings are mapped before the alias lookup.
        if (key.equals("forest_whispers") || key.equals("whispers_forest")) {
            key = "forest";
        }
        // CURRENCY_ALIASES is built with Map.of, which takes at most ten pairs and currently holds
        // nine. Both maps throw at class load on a duplicate key.
        String canonical = CURRENCY_ALIASES.getOrDefault(key, key);
        Currency currency = CURRENCIES.get(canonical);
        if (currency == null) {
            ItemStack unknown = new ItemStack(Items.BARRIER);
            // The name shows the id as passed, not the lowercased key.
            unknown.set(DataComponents.CUSTOM_NAME, Component.literal("Unknown Currency: " + id)
                    .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.RED)));
            return unknown;
        }
        ItemStack stack;
        // A head hash takes precedence over an item.
        if (currency.headHash() != null) {
            stack = head(currency.headHash());
        } else if (currency.item() != null) {
            stack = new ItemStack(currency.item());
        } else {
            JsonObject template = data == null ? null : data.items.get(ItemListRepo.key(canonical));
            // With no repo data or no matching repo item, this falls back to a plain player head.
            stack = template != null ? fromTemplate(template) : new ItemStack(Items.PLAYER_HEAD);
        }
        // The name and lore set here always replace whatever the template carried.
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(currency.name())
                .withStyle(s -> s.withItalic(false).withColor(currency.color())));
        // Zero or negative amounts clear the lore entirely.
        stack.set(DataComponents.LORE, amount > 0
                ? new net.minecraft.world.item.component.ItemLore(List.of(amountLine(amount))) : net.minecraft.world.item.component.ItemLore.EMPTY);
        return stack;
    }

    public static Component amountLine(long amount) {
        // Uses the default locale's grouping, so 1234567 shows as "1,234,567" in a US locale.
        return Component.literal("Amount: " + java.text.NumberFormat.getIntegerInstance().format(amount))
                .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.GRAY));
    }

    /// A mob entry: its template stack marked with the mob key in custom data (any `id` tag
    /// removed), with the mob's island location appended to the lore.
    public static ItemStack mob(RepoData.Mob mob) {
        ItemStack stack = fromTemplate(mob.template());
        // copyTag lets the tag be edited without touching the stored component, which is then
        // replaced as a whole.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.remove("id");
        tag.putString(MOB_KEY, mob.key());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        java.util.List<Component> lore = new java.util.ArrayList<>(
                stack.getOrDefault(DataComponents.LORE, net.minecraft.world.item.component.ItemLore.EMPTY).lines());
        // Lore made only of blank lines is dropped.
        if (lore.stream().allMatch(line -> line.getString().isBlank())) {
            lore.clear();
        }
        Islands.Island island = Islands.byMode(mob.island());
        // An unknown island adds no location line, but the lore is still rewritten.
        if (island != null) {
            appendLocation(lore, island.displayName(), mob.position());
        }
        stack.set(DataComponents.LORE,
                new net.minecraft.world.item.component.ItemLore(lore));
        return stack;
    }

    /// Appends a separator (when the lore is not empty) and "Located in {island}", followed by
    /// "at x, y, z." on its own line when a position is given, else ending with a period.
    public static void appendLocation(List<Component> lore, String islandName, @Nullable Vec3 position) {
        if (!lore.isEmpty()) {
            lore.add(separator(ChatFormatting.DARK_GRAY));
        }
        MutableComponent located = Component.literal("Located in ")
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY))
                .append(Component.literal(islandName).withStyle(ChatFormatting.GOLD));
        if (position == null) {
            lore.add(located.append(Component.literal(".").withStyle(ChatFormatting.GRAY)));
            return;
        }
        lore.add(located);
        lore.add(Component.literal("at ")
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY))
                .append(Component.literal(((int) Math.floor(position.x)) + ", " + ((int) Math.floor(position.y))
                        + ", " + ((int) Math.floor(position.z))).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(".").withStyle(ChatFormatting.GRAY)));
    }

    /// A struck-through row of spaces in the given colour, used as a lore divider.
    public static Component separator(ChatFormatting tint) {
        return Component.literal("           ")
                .withStyle(style -> style.withItalic(false).withStrikethrough(true).withColor(tint));
    }

    /// The mob key stored by {@link #mob}, else null.
    public static @Nullable String mobKey(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return null;
        }
        // An empty stored key reads as no mob.
        String key = data.copyTag().getStringOr(MOB_KEY, "");
        return key.isEmpty() ? null : key;
    }

    /// A recipe ingredient as a display stack.
    public static ItemStack ingredient(RepoData data, RepoData.Ingredient ingredient) {
        // Non-currency stacks take the ingredient count clamped to 1..99; currency amounts go into
        // the lore instead of the stack size.
        ItemStack stack = what(data, ingredient, ingredient.count());
        if (!ingredient.type().equals("currency")) {
            // A stack count must be at least 1, so 0 shows as 1 and 150 shows as 99. For currency,
            // the count has already become the lore amount.
            stack.setCount(Math.clamp(ingredient.count(), 1, 99));
        }
        return stack;
    }

    /// The display stack for an ingredient or drop; `amount` is shown on currency stacks. Unknown
    /// entries become a named barrier.
    private static ItemStack what(RepoData data, RepoData.Ingredient ingredient, long amount) {
        String key = ItemListRepo.key(ingredient.id());
        ItemStack stack = switch (ingredient.type()) {
            case "item" -> {
                JsonObject template = data.items.get(SkyblockId.ITEM_ALIASES.getOrDefault(key, key));
                yield template == null ? null : fromTemplate(template);
            }
            case "pet" -> {
                RepoData.Pet pet = data.pets.get(key);
                RepoData.PetTier tier = pet == null ? null : pet.tiers()
                        .get(ingredient.tier() == null ? "COMMON" : ItemListRepo.key(ingredient.tier()));
                if (tier == null && pet != null && !pet.tiers().isEmpty()) {
                    // If the requested tier is missing, the first tier in the map's iteration
                    // order is used.
                    tier = pet.tiers().values().iterator().next();
                }
                yield tier == null ? null : pet(tier);
            }
            case "enchantment" -> {
                RepoData.Enchant enchant = data.enchantments.get(key);
                RepoData.Level level = enchant == null ? null : enchant.level(ingredient.level());
                yield level == null ? null : fromTemplate(level.template());
            }
            // Potion keys carry the POTION_ prefix, except the water bottle.
            case "potion" -> {
                RepoData.Potion potion = data.potions.get(key.startsWith("POTION_") || key.equals("WATER_BOTTLE")
                        ? key : "POTION_" + key);
                RepoData.Level level = potion == null ? null : potion.level(ingredient.level());
                yield level == null ? null : fromTemplate(level.template());
            }
            case "rune" -> {
                // The rune whose tier matches the ingredient level, else the last listed one.
                List<RepoData.Rune> tiers = data.runes.get(key);
                RepoData.Rune rune = tiers == null || tiers.isEmpty() ? null : tiers.getLast();
                // A level of 0 or below keeps the last tier. If several tiers match, the last
                // matching one wins.
                if (tiers != null && ingredient.level() > 0) {
                    for (RepoData.Rune t : tiers) {
                        if (t.tier() == ingredient.level()) {
                            rune = t;
                        }
                    }
                }
                yield rune == null ? null : fromTemplate(rune.template());
            }
            case "attribute" -> {
                RepoData.Attribute attribute = data.attribute(ingredient.id());
                yield attribute == null ? null : fromTemplate(attribute.template());
            }
            case "currency" -> currency(ingredient.id(), amount, data);
            default -> {
                ItemStack unknown = new ItemStack(Items.BARRIER);
                unknown.set(DataComponents.CUSTOM_NAME,
                        Component.literal("Unknown Drop (" + ingredient.type() + ")")
                                .withStyle(s -> s.withItalic(false).withColor(ChatFormatting.RED)));
                yield unknown;
            }
        };
        // A known type with no matching repo entry becomes a barrier named with the raw id.
        return stack != null ? stack : fallback(ingredient.id());
    }

    public static ItemStack drop(RepoData data, RepoData.Drop drop) {
        // An amount of 0 keeps currency() from adding its own amount line, since the drop adds one
        // below.
        ItemStack stack = what(data, drop.what(), 0);
        // Drop lore: separator, chance (with condition), amount range, then extra lines.
        java.util.List<Component> lore = new java.util.ArrayList<>(
                stack.getOrDefault(DataComponents.LORE, net.minecraft.world.item.component.ItemLore.EMPTY).lines());
        if (!lore.isEmpty()) {
            lore.add(separator(ChatFormatting.DARK_PURPLE));
        }
        // Allows up to seven fraction digits in the default locale: a chance of 0.00001 shows as
        // "0.001%".
        java.text.NumberFormat five = java.text.NumberFormat.getNumberInstance();
        five.setMaximumFractionDigits(7);
        MutableComponent chance = Component.literal("Chance: " + five.format(drop.chance() * 100) + "%")
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY));
        if (drop.condition() != null) {
            // The condition text inherits the gray style of the chance line.
            chance.append(" " + drop.condition());
        }
        lore.add(chance);
        java.text.NumberFormat integer = java.text.NumberFormat.getIntegerInstance();
        // When min equals max, a single number is shown instead of a range.
        lore.add(Component.literal(drop.minAmount() == drop.maxAmount()
                        ? "Amount: " + integer.format(drop.minAmount())
                        : "Amount: " + integer.format(drop.minAmount()) + " - " + integer.format(drop.maxAmount()))
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.GRAY)));
        // Extra lines may carry legacy formatting codes; uncoloured text is dark gray.
        for (String extra : drop.extraLore()) {
            lore.add(NeuItemStacks.fromLegacy(extra)
                    .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.DARK_GRAY)));
        }
        stack.set(DataComponents.LORE, new net.minecraft.world.item.component.ItemLore(lore));
        return stack;
    }

    private static ItemStack fallback(String id) {
        ItemStack stack = new ItemStack(Items.BARRIER);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(id)
                .withStyle(style -> style.withItalic(false).withColor(ChatFormatting.RED)));
        return stack;
    }
}
