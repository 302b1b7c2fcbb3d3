/*
 * Turns an open minion menu into a State snapshot and shows a "Ways to Improve" nether star in a
 * spare filler slot, with lore listing tier progress, costs and missing or better parts. init
 * registers callbacks: opening a minion calls read when the feature is enabled, and closing clears
 * everything. displayStack is asked per slot and returns the cached button, rebuilt when older
 * than REFRESH_MILLIS. Shared static state is the volatile state, the button cache with builtAt,
 * the per-type MAX_TIERS cache and the name-to-type map rebuilt per repo generation.
 */
package dev.altevo.skyme.features.misc.minion;

import dev.altevo.skyme.features.items.qol.RomanNumeralParser;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

public final class MinionImprovements {
    /**
     * Indexes into the menu's slot-to-item map: head 4, shipping 28, and two upgrade slots, 37 and
     * 46.
     */
    static final int HEAD_SLOT = 4;
    static final int SHIPPING_SLOT = 28;
    static final int[] UPGRADE_SLOTS = {37, 46};
    public static final int UPGRADE_SLOT_COUNT = UPGRADE_SLOTS.length;
    // candidate slots for the button, tried in order until one holds a filler pane.
    static final int[] BUTTON_SLOTS = {52, 47, 45};

    /**
     * Example: "COBBLESTONE_GENERATOR_11" matches with type COBBLESTONE_GENERATOR and tier 11. The
     * whole id must match, so the type must end in _GENERATOR.
     */
    private static final Pattern MINION_ID = Pattern.compile("(?<type>[A-Z0-9_]+_GENERATOR)_(?<tier>\\d+)");
    /**
     * Example: "Cobblestone Minion XI" gives name "Cobblestone Minion" and tier "XI". A decimal
     * "11" also matches, but only the letters I, V, X, L and C count as roman.
     */
    private static final Pattern MINION_TITLE = Pattern.compile("^(?<name>.+ Minion) (?<tier>[IVXLC]+|\\d+)$");
    private static final long REFRESH_MILLIS = 2_000;

    /**
     * effect is the text shown after the item name in the lore, and power is a rank used only for
     * fuels and hoppers. It is 0 elsewhere.
     */
    private record Part(String id, String effect, int power) {
    }

    // power ranks fuels and hoppers; anything above the installed one counts as better.
    private static final List<Part> FUELS = List.of(
            new Part("ENCHANTED_LAVA_BUCKET", "+25% speed", 25),
            new Part("MAGMA_BUCKET", "+30% speed", 30),
            new Part("PLASMA_BUCKET", "+35% speed", 35),
            new Part("EVERBURNING_FLAME", "+35% speed", 35));

    /**
     * Listed only when no fuel is installed.
     */
    private static final List<Part> BOOSTS = List.of(
            new Part("HAMSTER_WHEEL", "+50% speed, 24h", 0),
            new Part("FOUL_FLESH", "+90% speed, 5h", 0),
            new Part("CATALYST", "3x items, 3h", 0),
            new Part("HYPER_CATALYST", "4x items, 6h", 0));

    private static final List<Part> SHIPPING = List.of(
            new Part("BUDGET_HOPPER", "sells at 50%", 50),
            new Part("ENCHANTED_HOPPER", "sells at 70%", 70));

    /**
     * Lore order follows this list, after any chicken or sheep part.
     */
    private static final List<Part> UPGRADES = List.of(
            new Part("FLYCATCHER_UPGRADE", "+20% speed", 0),
            new Part("MINION_EXPANDER", "+5% speed, +1 radius", 0),
            new Part("SUPER_COMPACTOR_3000", "makes enchanted items", 0),
            new Part("DWARVEN_COMPACTOR", "smelts and enchants", 0),
            new Part("DIAMOND_SPREADING", "extra Diamonds", 0),
            new Part("COMPACTOR", "makes blocks", 0),
            new Part("AUTO_SMELTER", "smelts items", 0));

    /**
     * Offered only when the type is exactly CHICKEN_GENERATOR or SHEEP_GENERATOR.
     */
    private static final Part CHICKEN_UPGRADE = new Part("ENCHANTED_EGG", "every chicken lays", 0);
    private static final Part SHEEP_UPGRADE = new Part("ENCHANTED_SHEARS", "shears sheep", 0);

    // effect holds the custom-data key that marks the modification as applied to the head.
    private static final List<Part> APPLIED = List.of(
            new Part("MITHRIL_INFUSION", "mithril_infusion", 0),
            new Part("FREE_WILL", "free_will", 0));

    /**
     * An empty fuel or shipping string means none is installed. upgrades holds only occupied
     * upgrade slots. buttonSlot is -1 when none of BUTTON_SLOTS held a filler.
     */
    public record State(String type, int tier, String fuel, String shipping,
                        List<String> upgrades, int buttonSlot, ItemStack head) {
        public int maxTier() {
            return MinionImprovements.maxTier(type);
        }

        public boolean hasFuel() {
            return !fuel.isEmpty();
        }

        public boolean hasShipping() {
            return !shipping.isEmpty();
        }

        /**
         * Example: one upgrade installed gives 2 - 1 = 1 free slot.
         */
        public int emptyUpgrades() {
            return UPGRADE_SLOTS.length - upgrades.size();
        }
    }

    /**
     * Readers copy it into a local first, so a reset between two reads cannot null it halfway
     * through.
     */
    private static volatile @Nullable State state;
    /**
     * Cached button and its build time. Both are cleared with state, so the next render builds
     * fresh lore.
     */
    private static @Nullable ItemStack button;
    private static long builtAt;

    /**
     * Type to max tier, computed once per type on first use while the repo is loaded.
     */
    private static final Map<String, Integer> MAX_TIERS = new ConcurrentHashMap<>();
    // display name -> generator type, rebuilt from the repo's minion items whenever the repo
    // generation changes.
    private static Map<String, String> typesByName = Map.of();
    /**
     * Repo generation that typesByName was built from. A mismatch while the repo is loaded
     * triggers a rebuild.
     */
    private static int typesGeneration = -1;
    // replaces the repo's max-tier lookup in tests.
    private static @Nullable Map<String, Integer> maxTiersForTesting;

    private MinionImprovements() {
    }

    /**
     * Both the minion-close and generic inventory-close callbacks reset, so a stale state cannot
     * decorate a later screen.
     */
    static void init() {
        MinionFeatures.onMinionOpen(MinionImprovements::onMinionOpen);
        MinionFeatures.onMinionClose(MinionImprovements::reset);
        MinionFeatures.onInventoryClose(inventory -> reset());
    }

    static boolean enabled() {
        return Minions.config().waysToImprove;
    }

    /**
     * When disabled, state becomes null, so displayStack and stateOfHead return null. The button
     * is dropped so the previous minion's lore is never reused.
     */
    private static void onMinionOpen(String title, Map<Integer, ItemStack> items) {
        state = enabled() ? read(title, items) : null;
        button = null;
    }

    static void reset() {
        state = null;
        button = null;
    }

    /**
     * Returns null when neither the head's id nor the title yields a minion, or when the tier is
     * not positive. Missing slots read as empty.
     */
    static @Nullable State read(String title, Map<Integer, ItemStack> items) {
        ItemStack head = items.getOrDefault(HEAD_SLOT, ItemStack.EMPTY);
        String type = null;
        int tier = 0;
        // the head's item id carries both the generator type and the tier.
        Matcher matcher = MINION_ID.matcher(ItemsItemUtils.getItemId(head));
        if (matcher.matches()) {
            type = matcher.group("type");
            tier = Integer.parseInt(matcher.group("tier"));
        } else {
            // otherwise the title reads "<Name> Minion <roman or decimal tier>".
            Matcher titled = MINION_TITLE.matcher(title.trim());
            if (!titled.matches()) return null;
            String roman = titled.group("tier");
            type = typeOfName(titled.group("name"));
            // Example: "11" is all digits and parses directly, while "XI" goes through
            // romanToDecimal.
            tier = roman.chars().allMatch(Character::isDigit)
                    ? Integer.parseInt(roman) : MiscText.romanToDecimal(roman);
        }
        // tier 0 is never a real minion.
        if (tier <= 0) return null;
        List<String> upgrades = new ArrayList<>();
        // Empty upgrade slots are skipped, so the list holds zero to two ids.
        for (int slot : UPGRADE_SLOTS) {
            String id = installed(items.get(slot));
            if (!id.isEmpty()) upgrades.add(id);
        }
        int buttonSlot = -1;
        // The first of 52, 47, 45 that is empty or a glass pane wins.
        for (int pane : BUTTON_SLOTS) {
            if (isFiller(items.getOrDefault(pane, ItemStack.EMPTY))) {
                buttonSlot = pane;
                break;
            }
        }
        // Slot 19 is read as the fuel slot.
        return new State(type, tier,
                installed(items.get(19)), installed(items.get(SHIPPING_SLOT)),
                List.copyOf(upgrades), buttonSlot, head);
    }

    // the item id, else the clean display name mapped back to an id, else nothing.
    private static String installed(@Nullable ItemStack stack) {
        // An empty string is the "nothing installed" marker that State's has checks test for.
        if (stack == null || stack.isEmpty()) return "";
        String id = ItemsItemUtils.getItemId(stack);
        if (!id.isEmpty()) return id;
        // Stacks without an item id fall back to their cleaned display name, or to "" when the
        // name is unknown.
        String byName = MinionItems.idFromName(MiscItems.cleanName(stack));
        return byName == null ? "" : byName;
    }

    private static boolean isFiller(ItemStack stack) {
        // Any pane colour counts, since only the registry path suffix is checked, for example
        // "gray_stained_glass_pane".
        return stack.isEmpty()
                || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().endsWith("glass_pane");
    }

    /**
     * name always ends in " Minion", because MINION_TITLE requires it. Unknown names are derived
     * from the text, for example "Red Sand Minion" becomes "RED_SAND_GENERATOR".
     */
    private static String typeOfName(String name) {
        int generation = NeuRepoManager.generation();
        // While the repo is not loaded, the old map (initially empty) is kept and lookups fall
        // back to the derived name.
        if (generation != typesGeneration && NeuRepoManager.isLoaded()) {
            Map<String, String> byName = new HashMap<>();
            NeuRepoManager.forEachItem(item -> {
                Matcher id = MINION_ID.matcher(item.getSkyblockItemId());
                Matcher titled = MINION_TITLE.matcher(MiscText.removeColor(item.getDisplayName()));
                if (id.matches() && titled.matches()) {
                    byName.put(titled.group("name"), id.group("type"));
                }
            });
            // Replaced as a whole, immutable map, so a lookup sees either the old or the new
            // mapping, never a half-built one.
            typesByName = Map.copyOf(byName);
            typesGeneration = generation;
        }
        String known = typesByName.get(name);
        return known != null
                ? known
                : name.substring(0, name.length() - " Minion".length())
                .toUpperCase(Locale.ROOT).replace(' ', '_') + "_GENERATOR";
    }

    /**
     * Counts consecutive repo ids type_1, type_2 and so on, stopping at the first missing id or at
     * 30. Example: ids _1 to _11 exist and _12 does not, giving 11. It returns 0 uncached while
     * the repo is unloaded, but a type with no ids at all is cached as 0.
     */
    public static int maxTier(String type) {
        if (maxTiersForTesting != null) {
            return maxTiersForTesting.getOrDefault(type, 0);
        }
        if (!NeuRepoManager.isLoaded()) return 0;
        return MAX_TIERS.computeIfAbsent(type, generator -> {
            int tier = 0;
            while (tier < 30 && NeuRepoManager.getItemByNeuId(generator + "_" + (tier + 1)) != null) {
                tier++;
            }
            return tier;
        });
    }

    // pure (matcher-only, no Minecraft classes), so unit-testable.
    public static String @Nullable [] parseId(String id) {
        Matcher matcher = MINION_ID.matcher(id);
        return matcher.matches() ? new String[]{matcher.group("type"), matcher.group("tier")} : null;
    }

    // the current state when the stack is the open minion's head, else null.
    public static @Nullable State stateOfHead(ItemStack stack) {
        State current = state;
        if (current == null || !enabled() || stack.isEmpty() || current.head().isEmpty()) return null;
        return ItemStack.isSameItemSameComponents(stack, current.head()) ? current : null;
    }

    // shown in place of the filler pane in the button slot; rebuilt at most every REFRESH_MILLIS.
    static @Nullable ItemStack displayStack(int slot, ItemStack actual) {
        State current = state;
        if (current == null || !enabled() || slot != current.buttonSlot() || !isFiller(actual)) return null;
        long now = System.currentTimeMillis();
        // Rebuilt when more than 2000 ms have passed, so the shown prices refresh while the menu
        // stays open.
        if (button == null || now - builtAt > REFRESH_MILLIS) {
            button = createButton(current);
            builtAt = now;
        }
        return button;
    }

    private static ItemStack createButton(State current) {
        ItemStack stack = new ItemStack(Items.NETHER_STAR);
        stack.set(DataComponents.CUSTOM_NAME, text("§aWays to Improve"));
        List<Component> lines = new ArrayList<>();
        for (String line : lore(current)) {
            lines.add(text(line));
        }
        stack.set(DataComponents.LORE, new ItemLore(lines));
        return stack;
    }

    private static Component text(String line) {
        // Italic is switched off because Minecraft renders custom names and lore in italics by
        // default.
        return Component.literal(line).setStyle(Style.EMPTY.withItalic(false));
    }

    // empty lines separate the sections.
    static List<String> lore(State current) {
        List<String> lines = new ArrayList<>();
        lines.add("§8(From SkyMe)");
        tierLines(current, lines);
        int content = lines.size();

        List<Part> fuels = betterFuels(current.fuel());
        // With fuel installed and nothing stronger, the list is empty and the section is skipped.
        // Without fuel, all four fuels appear under "No Fuel".
        section(lines, current.hasFuel() ? "§eBetter Fuel" : "§cNo Fuel", fuels);
        if (!current.hasFuel()) {
            section(lines, "§eShort Boosts", BOOSTS);
        }
        section(lines, current.hasShipping() ? "§eBetter Shipping" : "§cNo Shipping",
                betterShipping(current.shipping()));
        if (current.emptyUpgrades() > 0) {
            // Example: one free slot gives "§c1 Upgrade Slot Free", and two give "§c2 Upgrade
            // Slots Free".
            section(lines, "§c" + current.emptyUpgrades()
                            + (current.emptyUpgrades() == 1 ? " Upgrade Slot" : " Upgrade Slots") + " Free",
                    upgrades(current));
        }
        section(lines, "§eApply to the Minion", applied(current.head()));

        // nothing to suggest and already at max tier.
        if (lines.size() == content && current.tier() >= current.maxTier() && current.maxTier() > 0) {
            lines.add("");
            lines.add("§aThis minion has everything!");
        }
        return lines;
    }

    /**
     * Adds nothing when the maximum tier is unknown.
     */
    private static void tierLines(State current, List<String> lines) {
        int max = current.maxTier();
        if (max <= 0) return;
        lines.add("");
        if (current.tier() >= max) {
            lines.add("§7Tier: §a" + RomanNumeralParser.integerToRoman(current.tier()) + " §8(max)");
            return;
        }
        // Example: tier 9 of 11 leaves 2 and prints "IX → XI (2 levels left)".
        int left = max - current.tier();
        lines.add("§7Tier: §e" + RomanNumeralParser.integerToRoman(current.tier()) + " §7→ §b"
                + RomanNumeralParser.integerToRoman(max) + " §8(§e" + left
                + (left == 1 ? " level" : " levels") + " left§8)");
        Map<String, Integer> next = MinionItems.tierIngredients(current.type(), current.tier() + 1);
        if (!next.isEmpty()) {
            lines.add("§7Next tier:");
        }
        for (Map.Entry<String, Integer> ingredient : next.entrySet()) {
            // Recipe keys use '-' where price and name lookups expect ':'.
            String id = ingredient.getKey().replace('-', ':');
            lines.add(" §a" + MiscText.addSeparators(ingredient.getValue()) + "x §b"
                    + MinionItems.name(id) + priceText(id, ingredient.getValue()));
        }
        // bazaar cost of every remaining tier; a lower bound when a recipe or price is missing.
        double total = 0;
        boolean complete = true;
        // Example: tier 9 of 11 sums the ingredients of tiers 10 and 11.
        for (int tier = current.tier() + 1; tier <= max; tier++) {
            Map<String, Integer> pending = MinionItems.tierIngredients(current.type(), tier);
            // A tier with no known recipe makes the total a lower bound.
            if (pending.isEmpty()) complete = false;
            for (Map.Entry<String, Integer> ingredient : pending.entrySet()) {
                Double price = MinionItems.priceOrNull(ingredient.getKey().replace('-', ':'),
                        MinionsConfig.PriceSource.BAZAAR_INSTANT_BUY);
                if (price == null || price <= 0) {
                    complete = false;
                } else {
                    total += price * ingredient.getValue();
                }
            }
        }
        // A zero total prints nothing, even when prices were missing.
        if (total > 0) {
            lines.add("§7To max tier: §6" + (complete ? "" : "at least ")
                    + MiscText.shortFormat(total) + " coins");
        }
    }

    private static void section(List<String> lines, String heading, List<Part> parts) {
        // Empty sections add neither a blank line nor a heading.
        if (parts.isEmpty()) return;
        lines.add("");
        lines.add(heading);
        for (Part part : parts) {
            lines.add(" §b" + MinionItems.name(part.id()) + " §8" + part.effect()
                    + priceText(part.id(), 1));
        }
    }

    /**
     * Prefers the bazaar instant-buy price, then the lowest BIN marked AH, else no text. Example:
     * 64 items at 2 coins each format 128.
     */
    private static String priceText(String id, int amount) {
        OptionalDouble bz = PriceService.instantBuyPrice(id);
        if (bz.isPresent()) return " §6" + MiscText.shortFormat(bz.getAsDouble() * amount) + " §8BZ";
        OptionalDouble bin = PriceService.lowestBin(id);
        if (bin.isPresent()) return " §6" + MiscText.shortFormat(bin.getAsDouble() * amount) + " §8AH";
        return "";
    }

    /**
     * An empty or unlisted fuel has power 0, so all four fuels are offered. With PLASMA_BUCKET
     * (35) nothing is offered, because EVERBURNING_FLAME's equal 35 is not greater.
     */
    private static List<Part> betterFuels(String installed) {
        int power = 0;
        for (Part fuel : FUELS) {
            if (fuel.id().equals(installed)) power = fuel.power();
        }
        List<Part> better = new ArrayList<>();
        for (Part fuel : FUELS) {
            if (fuel.power() > power) better.add(fuel);
        }
        return better;
    }

    /**
     * With BUDGET_HOPPER (50) only ENCHANTED_HOPPER (70) remains. With ENCHANTED_HOPPER the list
     * is empty.
     */
    private static List<Part> betterShipping(String installed) {
        int power = 0;
        for (Part hopper : SHIPPING) {
            if (hopper.id().equals(installed)) power = hopper.power();
        }
        List<Part> better = new ArrayList<>();
        for (Part hopper : SHIPPING) {
            if (hopper.power() > power) better.add(hopper);
        }
        return better;
    }

    private static List<Part> upgrades(State current) {
        List<String> installed = current.upgrades();
        boolean dwarven = installed.contains("DWARVEN_COMPACTOR");
        boolean superComp = installed.contains("SUPER_COMPACTOR_3000");
        List<Part> candidates = new ArrayList<>();
        if (current.type().equals("CHICKEN_GENERATOR")) {
            candidates.add(CHICKEN_UPGRADE);
        }
        if (current.type().equals("SHEEP_GENERATOR")) {
            candidates.add(SHEEP_UPGRADE);
        }
        candidates.addAll(UPGRADES);
        // Already-installed upgrades are never suggested again.
        candidates.removeIf(part -> installed.contains(part.id()));
        // compactors overlapping an installed Dwarven or Super Compactor are dropped.
        if (dwarven) {
            // Example: with a Dwarven Compactor installed, only Flycatcher, Minion Expander,
            // Diamond Spreading and any species part remain.
            candidates.removeIf(part -> List.of("SUPER_COMPACTOR_3000", "COMPACTOR", "AUTO_SMELTER").contains(part.id()));
        }
        if (superComp) {
            candidates.removeIf(part -> List.of("DWARVEN_COMPACTOR", "COMPACTOR").contains(part.id()));
        }
        return candidates;
    }

    // modifications whose custom-data key is missing from the head; a head without custom data
    // lists none.
    private static List<Part> applied(ItemStack head) {
        CompoundTag tags = ItemsItemUtils.getCustomData(head);
        if (tags.isEmpty()) return List.of();
        List<Part> missing = new ArrayList<>();
        for (Part part : APPLIED) {
            if (!tags.contains(part.effect())) {
                missing.add(new Part(part.id(), "", 0));
            }
        }
        return missing;
    }

    // Test access: the live state and the exact lines the button shows.
    public static @Nullable State stateForTesting() {
        return state;
    }

    public static List<String> loreForTesting() {
        State current = state;
        return current == null ? List.of() : lore(current);
    }

    public static @Nullable ItemStack buttonForTesting() {
        State current = state;
        // ItemStack.EMPTY counts as filler, so this builds or returns the cached button for the
        // state's slot. With no button slot (-1), it returns null.
        return current == null ? null : displayStack(current.buttonSlot(), ItemStack.EMPTY);
    }

    /**
     * Null restores the repo-based lookup in maxTier. A map answers 0 for any type it lacks.
     */
    public static void setMaxTiersForTesting(@Nullable Map<String, Integer> maxTiers) {
        maxTiersForTesting = maxTiers;
    }
}
