package dev.altevo.skyme.features.customization;

import dev.altevo.skyme.config.ArmorCustomizationConfig;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.item.ItemUtils;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/// Reads rune data from the repo item map, where each rune level is an
/// entry named `*_RUNE;level` (e.g. `MINING_FORTUNE_RUNE;2`).
///
/// - `*_RUNE;N` - one entry per level; the first lore line not starting with
///   "Requires " names what the rune applies to (category names possibly
///   separated by commas, "and" or "or", like `AXES and PICKAXES`).
/// - Matching: hoe runes also fit farming tools whose id contains `HOE`,
///   throwing-axe runes fit axes, and weapon runes fit items whose category
///   is one of sword/longsword/bow.
public final class RepoRunes {

    /**
     * The id starts with a capital letter and is at most 32 characters, and only levels 1 to 3
     * match. For example, `MINING_FORTUNE_RUNE;2` gives id MINING_FORTUNE and level 2, while a
     * `;4` entry is skipped.
     */
    private static final Pattern REPO_ID = Pattern.compile("^(?<id>[A-Z][A-Z0-9_]{0,31})_RUNE;(?<level>[1-3])$");
    /**
     * This matches only a trailing " I", " II" or " III", so other numerals are left in place.
     */
    private static final Pattern NUMERAL = Pattern.compile(" (?:I{1,3})$");
    private static final String[] NUMERALS = {"I", "II", "III"};

    /// Categories counted as weapons when a rune says `applies to: WEAPONS`.
    private static final Set<String> WEAPONS = Set.of("SWORD", "LONGSWORD", "BOW");

    /// One rune: the repo entries for every level it comes in.
    public record RepoRune(String id, Map<Integer, ItemStack> levels, String appliesTo) {

        /// The repo item name without the prefix diamond, level numeral or any formatting.
        public String plainName() {
            // This needs at least one level. all() always supplies one, since a group exists only
            // after a put.
            ItemStack any = levels.values().iterator().next();
            String name = ChatFormatting.stripFormatting(any.getHoverName().getString()).strip();
            if (name.startsWith("◆ ")) name = name.substring(2);
            return NUMERAL.matcher(name).replaceAll("");
        }

        public int maxLevel() {
            // An empty map reports level 1.
            return levels.keySet().stream().mapToInt(Integer::intValue).max().orElse(1);
        }
    }

    private static volatile Map<String, RepoRune> runes = Map.of();
    /**
     * -1 forces a build on the first call unless generation() itself returns -1.
     */
    private static volatile int builtFor = -1;

    private RepoRunes() {
    }

    /// Every `*_RUNE` entry of the repo item map, grouped by rune id; rebuilt
    /// when the item map's generation changes.
    public static Map<String, RepoRune> all() {
        int generation = NeuItemStacks.generation();
        if (generation != builtFor) {
            Map<String, Map<Integer, ItemStack>> grouped = new TreeMap<>();
            for (Map.Entry<String, ItemStack> entry : NeuItemStacks.allItems().entrySet()) {
                Matcher matcher = REPO_ID.matcher(entry.getKey());
                if (!matcher.matches()) continue;
                grouped.computeIfAbsent(matcher.group("id"), id -> new TreeMap<>())
                        .put(Integer.parseInt(matcher.group("level")), entry.getValue());
            }
            Map<String, RepoRune> built = new TreeMap<>(); // sorted by id
            grouped.forEach((id, levels) -> built.put(id,
                    new RepoRune(id, Map.copyOf(levels), appliesTo(levels.values().iterator().next()))));
            // The map is published before the generation, so a reader that sees the new builtFor
            // also sees the matching runes through volatile ordering. Two threads may both
            // rebuild, and each publishes a complete map.
            runes = built;
            builtFor = generation;
        }
        return runes;
    }

    @Nullable
    public static RepoRune get(String id) {
        return all().get(id);
    }

    /// The first lore line of a rune entry not starting with "Requires ",
    /// or "" if a blank line comes first.
    private static String appliesTo(ItemStack stack) {
        for (Component line : stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) {
            String text = ChatFormatting.stripFormatting(line.getString()).strip();
            // A blank line ends the search, so anything after it is never read.
            if (text.isEmpty()) break;
            if (text.startsWith("Requires ")) continue;
            return text;
        }
        return "";
    }

    /// The category of an item (`SWORD`, `AXE`, `HOE`, ...), upper-cased,
    /// or null if it has none.
    @Nullable
    public static String category(ItemStack stack) {
        String category = MiscItems.category(stack);
        // An empty category is treated the same as none.
        return category == null || category.isEmpty() ? null : category.toUpperCase(Locale.ROOT);
    }

    /// Checks the rune's `applies to` value (possibly a list of category
    /// names) against an item's category and id.
    public static boolean fits(String appliesTo, @Nullable String category, String itemId) {
        // An item with no category, or a rune with an empty applies-to, never fits.
        if (category == null || appliesTo.isEmpty()) return false;
        // "AXES and PICKAXES" splits into AXES and PICKAXES. Each token is then matched on its
        // own.
        for (String token : appliesTo.split(", | and | or ")) {
            // Spaces become underscores, so "FISHING RODS" can match FISHING_ROD through the
            // plural check.
            String name = token.strip().toUpperCase(Locale.ROOT).replace(' ', '_');
            if (name.equals("WEAPONS") || name.equals("WEAPON")) {
                if (WEAPONS.contains(category)) return true;
            } else if (name.equals("HOES") || name.equals("HOE")) {
                if (category.equals("HOE") || (category.equals("FARMING_TOOL") && itemId.contains("HOE"))) return true;
            } else if (name.equals("THROWING_AXE") || name.equals("THROWING_AXES")) {
                if (category.equals("AXE")) return true;
            } else if (name.equals(category)) {
                return true;
            } else if (name.endsWith("S") && name.substring(0, name.length() - 1).equals(category)) {
                return true;
            } else if (name.endsWith("ES") && name.substring(0, name.length() - 2).equals(category)) {
                return true;
            }
        }
        return false;
    }

    /// Every rune that fits the item, sorted by name.
    public static List<RepoRune> fitting(ItemStack stack) {
        String category = category(stack);
        String itemId = ItemUtils.getItemId(stack);
        List<RepoRune> fitting = new ArrayList<>();
        for (RepoRune rune : all().values()) {
            if (fits(rune.appliesTo(), category, itemId)) fitting.add(rune);
        }
        // This replaces the id order from all() with a case-insensitive sort by display name.
        fitting.sort(Comparator.comparing(RepoRune::plainName, String.CASE_INSENSITIVE_ORDER));
        return fitting;
    }

    /// Summary line of an installed rune: the repo name for its level, else
    /// another level's name with the numeral swapped, else a plain fallback.
    public static Component line(ArmorCustomizationConfig.Rune rune) {
        // Clamping keeps the NUMERALS index within 0 to 2.
        int level = Math.clamp(rune.level(), 1, 3);
        RepoRune repo = get(rune.id());
        if (repo != null) {
            ItemStack stack = repo.levels().get(level);
            if (stack != null) return name(stack);
            // Map.copyOf keeps no order, so this takes the name of any stored level and swaps in
            // the wanted numeral.
            return withNumeral(name(repo.levels().values().iterator().next()), NUMERALS[level - 1]);
        }
        // For example, id MINING_FORTUNE at level 2 gives "◆ Mining Fortune Rune II".
        return Component.literal("◆ " + pretty(rune.id()) + " Rune " + NUMERALS[level - 1])
                .withStyle(Style.EMPTY.withColor(ChatFormatting.WHITE).withItalic(false));
    }

    /// The item name as rendered, with italics off.
    private static Component name(ItemStack stack) {
        Component custom = stack.get(DataComponents.CUSTOM_NAME);
        // Custom names render italic unless the parent style turns italics off.
        return Component.empty().withStyle(Style.EMPTY.withItalic(false))
                .append(custom != null ? custom : stack.getHoverName());
    }

    /// The name with its trailing " I"/" II"/" III" numeral replaced.
    private static Component withNumeral(Component name, String numeral) {
        List<Component> flattened = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        name.visit((style, text) -> {
            flattened.add(Component.literal(text));
            styles.add(style);
            // Returning empty keeps the visit going through every segment.
            return Optional.empty();
        }, Style.EMPTY);
        MutableComponent out = Component.empty().withStyle(Style.EMPTY.withItalic(false));
        for (int i = 0; i < flattened.size(); i++) {
            String text = flattened.get(i).getString();
            // Only the last styled segment is rewritten. If the numeral is split across segments
            // or sits earlier, the name stays as it was.
            if (i == flattened.size() - 1) text = NUMERAL.matcher(text).replaceAll(" " + numeral);
            out.append(Component.literal(text).setStyle(styles.get(i)));
        }
        return out;
    }

    static String pretty(String id) {
        StringBuilder out = new StringBuilder();
        for (String word : id.split("_")) {
            // Double or edge underscores give empty words, which are skipped.
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    public static String numeral(int level) {
        // Out-of-range levels clamp, so 0 gives "I" and 5 gives "III".
        return NUMERALS[Math.clamp(level, 1, 3) - 1];
    }
}
