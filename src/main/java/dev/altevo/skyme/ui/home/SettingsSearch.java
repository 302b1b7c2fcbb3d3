package dev.altevo.skyme.ui.home;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jspecify.annotations.Nullable;

/**
 * The settings-wide search index — one entry per top-level option across <em>every</em>
 * YACL category, searched from the launcher home.
 * <p>
 * Built once from a {@link YetAnotherConfigLib}; each entry remembers the category index
 * and name it lives under. The index also precomputes case-folded fields per entry plus a
 * human {@linkplain Entry#path() path} (category → group).
 * <p>
 * Ranking is deterministic field priority (lower = better): name-starts (0) beats
 * name-contains (1) beats path-contains (2) beats description-contains (3); equal ranks
 * keep document order. Pinned entries sort ahead at {@value #PINNED}. When two options in
 * one category share a name, a grouped one gets its group name as its query instead.
 */
final class SettingsSearch {

    /** The rank assigned to a pinned entry — ahead of any field priority. */
    static final int PINNED = -1;

    private static final int NAME_STARTS = 0;
    private static final int NAME_CONTAINS = 1;
    private static final int PATH_CONTAINS = 2;
    private static final int DESCRIPTION_CONTAINS = 3;

    /**
     * One top-level option, remembered with the category it lives under.
     *
     * @param categoryIndex  the index of {@link #category} in the library's categories
     * @param category       the category display name
     * @param group          the display name of the option's group,
     *                       or {@code null} when the option sits in a category root
     *                       or is a list option
     * @param name           the option's display name
     * @param description    the option's plain-text description (its tooltip), or {@code ""}
     * @param yaclQuery      {@link #name} case-folded, or the case-folded {@link #group} when
     *                       the name is shared within the category and the option is grouped
     * @param nameLower      {@link #name} case-folded, precomputed for matching
     * @param pathLower      category and group case-folded, precomputed for matching
     * @param descriptionLower {@link #description} case-folded, precomputed for matching
     * @param key            the option's {@code skyme.*} translation key, or {@code ""} when its
     *                       name carries none
     * @param groupKey       the translation key of {@link #group}, or {@code ""} when ungrouped
     */
    record Entry(
            int categoryIndex,
            String category,
            @Nullable String group,
            String name,
            String description,
            String yaclQuery,
            String nameLower,
            String pathLower,
            String descriptionLower,
            String key,
            String groupKey
    ) {

        /** The human breadcrumb path — {@code "HUD → Health Bar"}, or {@code "HUD"} when ungrouped. */
        String path() {
            return this.group == null ? this.category : this.category + " \u2192 " + this.group;
        }
    }

    /**
     * One search hit.
     *
     * @param entry the matched option
     * @param rank  the field priority, or {@link #PINNED}
     */
    record Result(Entry entry, int rank) {
    }

    /** The index entries, in document order. */
    private final List<Entry> entries;

    private SettingsSearch(List<Entry> entries) {
        this.entries = entries;
    }

    /**
     * Builds the index by walking every option of {@code library}, plus its description
     * (tooltip) text.
     *
     * @param library the YACL instance to index
     * @return the built index
     */
    static SettingsSearch build(YetAnotherConfigLib library) {
        List<Raw> raws = new ArrayList<>();
        List<ConfigCategory> categories = library.categories();
        for (int categoryIndex = 0; categoryIndex < categories.size(); categoryIndex++) {
            ConfigCategory category = categories.get(categoryIndex);
            String categoryName = plain(category.name());
            for (OptionGroup group : category.groups()) {
                // Root groups and groups with a blank name both count as ungrouped. Their path
                // then has no arrow, and they score without the grouped bonus in keyForTitle.
                String groupName = group.isRoot() ? null : plain(group.name());
                String groupKey = group.isRoot() ? "" : keyOf(group.name());
                if (groupName != null && groupName.isEmpty()) {
                    groupName = null;
                }
                // A list option is itself a group. It is indexed as one ungrouped entry under its
                // own name, and its elements are not indexed.
                if (group instanceof ListOption<?> list) {
                    raws.add(new Raw(categoryIndex, categoryName, null,
                            plain(list.name()), describe(list.description()),
                            keyOf(list.name()), ""));
                    continue;
                }
                for (Option<?> option : group.options()) {
                    raws.add(new Raw(categoryIndex, categoryName, groupName,
                            plain(option.name()), describe(option.description()),
                            keyOf(option.name()), groupKey));
                }
            }
        }
        // a name shared by sibling options inside one category is queried through the
        // option's group instead
        Map<String, Integer> nameCount = new HashMap<>();
        for (Raw raw : raws) {
            // The NUL separator keeps the category index and name apart. Without it, category 1
            // with name "2x" and category 12 with name "x" would both count as "12x".
            nameCount.merge(raw.categoryIndex() + "\0" + lower(raw.name()), 1, Integer::sum);
        }
        List<Entry> entries = new ArrayList<>(raws.size());
        for (Raw raw : raws) {
            String nameLower = lower(raw.name());
            // Never null, because every raw was counted in the loop above.
            boolean shared = nameCount.get(raw.categoryIndex() + "\0" + nameLower) > 1;
            // Only a grouped option swaps in its group name. Two "Enabled" options under "Health
            // Bar" and "Mana Bar" get the queries "health bar" and "mana bar", while an ungrouped
            // duplicate keeps its own name.
            String key = shared && raw.group() != null ? lower(raw.group()) : nameLower;
            // Category and group are joined with a space rather than the arrow, so a query like
            // "hud health" can match the path.
            String pathLower = lower(raw.group() == null ? raw.category() : raw.category() + " " + raw.group());
            entries.add(new Entry(raw.categoryIndex(), raw.category(), raw.group(), raw.name(), raw.description(),
                    key, nameLower, pathLower, lower(raw.description()), raw.key(), raw.groupKey()));
        }
        return new SettingsSearch(entries);
    }

    /** The total number of indexed options. */
    int size() {
        return this.entries.size();
    }

    /**
     * Every option whose name, breadcrumb path, or description contains {@code lowerQuery}
     * as a substring, best field first.
     *
     * @param lowerQuery the case-folded query
     * @return the hits in rank order
     */
    List<Result> search(String lowerQuery) {
        return this.search(lowerQuery, null);
    }

    /**
     * Every option whose name, breadcrumb path, or description contains {@code lowerQuery}
     * as a substring, best field first — with the option keyed {@code pinnedKey} always
     * listed first at {@link #PINNED}.
     *
     * @param lowerQuery the case-folded query
     * @param pinnedKey  a tooltip key whose entry is pinned ahead of the results,
     *                   or {@code null} to pin nothing
     * @return the hits in rank order
     */
    List<Result> search(String lowerQuery, @Nullable String pinnedKey) {
        List<Result> hits = new ArrayList<>();
        // An empty query yields no hits rather than every option.
        if (lowerQuery.isEmpty()) {
            return hits;
        }
        // The pinned entry is listed even when it does not match the query. When pinnedKey
        // resolves to nothing, nothing is pinned.
        Entry pinned = pinnedKey == null ? null : find(pinnedKey);
        for (Entry entry : this.entries) {
            int rank;
            if (entry == pinned) {
                rank = PINNED;
            } else if (entry.nameLower().startsWith(lowerQuery)) {
                rank = NAME_STARTS;
            } else if (entry.nameLower().contains(lowerQuery)) {
                rank = NAME_CONTAINS;
            } else if (entry.pathLower().contains(lowerQuery)) {
                rank = PATH_CONTAINS;
            } else if (entry.descriptionLower().contains(lowerQuery)) {
                rank = DESCRIPTION_CONTAINS;
            } else {
                continue;
            }
            hits.add(new Result(entry, rank));
        }
        // stable sort — equal ranks keep document order
        hits.sort(Comparator.comparingInt(Result::rank));
        return hits;
    }

    /**
     * The first candidate that names a real option.
     *
     * @param candidates tooltip keys, best first
     * @return the first key that resolves to an option, or {@code null} when none does
     */
    @Nullable String firstKnown(List<String> candidates) {
        for (String candidate : candidates) {
            if (this.find(candidate) != null) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The first option a tooltip key names. A {@code nameKey|groupKey} key must match both
     * the option's key and its group key; an empty name part matches any option in the group.
     *
     * @param key the tooltip key, bare or {@code name|group}
     * @return the option, or {@code null}
     */
    @Nullable Entry find(String key) {
        int cut = key.indexOf('|');
        String name = cut < 0 ? key : key.substring(0, cut);
        String group = cut < 0 ? null : key.substring(cut + 1);
        for (Entry entry : this.entries) {
            // && binds tighter than ||, so an entry is skipped when its group key differs or when
            // a non-empty name differs from its key. A bare key ignores groups, and only the first
            // '|' splits. An empty group part matches only entries with an empty group key, and
            // the first entry in document order wins.
            if (group != null && !entry.groupKey().equals(group) || !name.isEmpty() && !entry.key().equals(name)) {
                continue;
            }
            return entry;
        }
        return null;
    }

    /**
     * The tooltip key of the option a human button title names. Word-bag matching: an option
     * qualifies when every one of its name words occurs in the title and every leftover title
     * word is part of its breadcrumb path. Among qualifying options the most specific name
     * wins (more name words, grouped over ungrouped); a tie between different options is
     * ambiguous and yields nothing.
     *
     * @param title the human button title
     * @return the option's tooltip key, or {@code null} when the title names none (or is ambiguous)
     */
    @Nullable String keyForTitle(String title) {
        Set<String> titleWords = words(title);
        if (titleWords.isEmpty()) {
            return null;
        }
        String bestKey = null;
        int bestScore = 0;
        boolean ambiguous = false;
        for (Entry entry : this.entries) {
            // Entries without a skyme key cannot be returned, because the key is the result.
            if (entry.key().isEmpty()) {
                continue;
            }
            Set<String> nameWords = words(entry.name());
            if (nameWords.isEmpty() || !titleWords.containsAll(nameWords)) {
                continue;
            }
            Set<String> pathWords = words(entry.path());
            boolean leftoverCovered = true;
            // Every title word must belong to the name or the path. Any stray word disqualifies
            // the entry.
            for (String word : titleWords) {
                if (!nameWords.contains(word) && !pathWords.contains(word)) {
                    leftoverCovered = false;
                    break;
                }
            }
            if (!leftoverCovered) {
                continue;
            }
            // Each name word is worth 10 and grouping adds 1. A grouped two-word name scores 21
            // and beats the ungrouped 20, but grouping never outweighs an extra name word.
            int score = nameWords.size() * 10 + (entry.group() != null ? 1 : 0);
            if (score > bestScore) {
                bestKey = entry.key();
                bestScore = score;
                ambiguous = false;
            } else if (score == bestScore && !entry.key().equals(bestKey)) {
                ambiguous = true;
            }
        }
        // Any qualifying entry scores at least 10, so a starting bestScore of 0 never accepts a
        // non-match.
        return ambiguous ? null : bestKey;
    }

    /** The words carrying no option identity — articles, conjunctions, generic category words. */
    private static final Set<String> FILLER = Set.of("the", "a", "an", "of", "and", "hud", "on", "in");

    /**
     * The case-folded words of {@code text} worth matching on.
     *
     * @param text the raw text
     * @return the filtered word set
     */
    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        // Splits on runs of anything that is not a letter or digit. Tokens under two characters
        // are dropped, including the empty token produced by a leading separator.
        for (String token : lower(text).split("[^\\p{L}\\p{N}]+")) {
            if (token.length() >= 2 && !FILLER.contains(token)) {
                words.add(token);
            }
        }
        return words;
    }

    /** The first {@code skyme.*} translation key in {@code name} or its siblings — "" when absent. */
    static String keyOf(@Nullable Component name) {
        if (name == null) {
            return "";
        }
        // Only keys in the skyme namespace count. The node's own contents are checked before its
        // siblings, depth first.
        if (name.getContents() instanceof TranslatableContents contents && contents.getKey().startsWith("skyme.")) {
            return contents.getKey();
        }
        for (Component sibling : name.getSiblings()) {
            String key = keyOf(sibling);
            if (!key.isEmpty()) {
                return key;
            }
        }
        return "";
    }

    /**
     * The plain text of an option's description, or "" when it is absent or fails.
     *
     * @param description the option's description
     * @return the plain text
     */
    private static String describe(@Nullable OptionDescription description) {
        if (description == null) {
            return "";
        }
        try {
            // Building the description text may throw. One failing tooltip must not stop the whole
            // index from being built.
            return plain(description.text());
        } catch (RuntimeException ignored) {
            // index the option without its description
            return "";
        }
    }

    /** Strips formatting codes and collapses whitespace — tooltips may embed {@code \n} and {@code §}. */
    private static String plain(@Nullable Component component) {
        if (component == null) {
            return "";
        }
        String stripped = ChatFormatting.stripFormatting(component.getString());
        if (stripped == null) {
            stripped = "";
        }
        // Collapses newlines and runs of spaces to single spaces, so a phrase broken across
        // tooltip lines still matches a substring query.
        return stripped.replaceAll("\\s+", " ").trim();
    }

    /**
     * Case-folds {@code text} for matching with a fixed locale, so search results do not
     * depend on the player's system locale.
     *
     * @param text the text to fold
     * @return the folded text
     */
    static String lower(String text) {
        return text.toLowerCase(Locale.ROOT);
    }

    /** The fields gathered for one option before the entries are finalized. */
    private record Raw(
            int categoryIndex,
            String category,
            @Nullable String group,
            String name,
            String description,
            String key,
            String groupKey
    ) {
    }
}
