package dev.altevo.skyme.features.itemlist;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The search query language:
 *
 * <ul>
 *   <li><code>@category search terms</code> &mdash; a category filter,</li>
 *   <li><code>term1 | term2</code> &mdash; alternatives (OR): an entry matches when
 *       <em>all</em> terms of <em>any</em> alternative match,</li>
 *   <li><code>term1 & term2</code> &mdash; all terms (AND) of one alternative must match the
 *       same text,</li>
 *   <li><code>#prefix</code> &mdash; match the start of the Hypixel id,</li>
 *   <li><code>?</code> &mdash; the help trigger; it is parsed as an empty query,</li>
 *   <li>filters: an alternative containing filters only matches an entry that is
 *       <em>also</em> accepted by all of them. A sort key is not a filter: the last one
 *       found in the query sorts the filtered result.</li>
 * </ul>
 */
public final class ItemSearch {

    private sealed interface Alternative permits Text, And, Id, Filtered {

    }

    private record Text(String term) implements Alternative {}

    private record And(List<String> terms) implements Alternative {}

    private record Id(String prefix) implements Alternative {}

    /** An alternative that has filters after it: all filters must accept the entry. */
    private record Filtered(Alternative base, List<ItemFilters.Filter> filters) implements Alternative {}

    public record Query(@Nullable ItemListCategoryFilter category, List<?> alternatives, boolean empty, ItemFilters.@Nullable Sort sort, boolean filtered, ItemFilters.Context context) {}

    private ItemSearch() {
    }

    /** Parse a repo search query (<code>@category</code> prefix, filters, sort). */
    public static Query parse(String query) {
        return parse(query, true);
    }

    /** Parse the inventory search: the whole input is the query, no category prefix. */
    public static Query parseInventory(String query) {
        return parse(query, false);
    }

    /** Whether the query is the "show the help" trigger. */
    public static boolean isHelp(String input) {
        return input.trim().equals("?");
    }

    private static Query parse(String query, boolean allowCategory) {
        // A lone "?" (surrounding spaces allowed) is the help trigger and parses like an empty
        // query, so it matches everything.
        String rest = isHelp(query) ? "" : query;
        ItemListCategoryFilter category = null;
        // The category prefix counts only when a space follows it: "@tools" alone stays plain
        // text, "@tools pick" filters by "tools" and searches "pick".
        if (allowCategory && rest.startsWith("@")) {
            int space = rest.indexOf(' ');
            if (space > 0) {
                category = ItemListCategoryFilter.bySearchName(rest.substring(1, space).toLowerCase(Locale.ROOT));
                rest = rest.substring(space + 1);
            }
        }

        // Lowercased only after the category has been cut off, so the category name keeps its own
        // lowercasing and lookup.
        rest = rest.toLowerCase(Locale.ROOT);
        List<Object> alternatives = new ArrayList<>();
        ItemFilters.Sort sort = null;
        boolean filterless = false;
        boolean favorites = false;
        // The -1 limit keeps empty parts: "a|" gives the alternatives "a" and "", and the empty
        // term is accepted by contains() for every entry.
        for (String part : rest.split("\\|", -1)) {
            ItemFilters.Extracted extracted = ItemFilters.extract(part);
            // When several alternatives carry a sort key, the last one wins.
            if (extracted.sort() != null) {
                sort = extracted.sort();
            }
            favorites |= extracted.favorites();
            filterless |= extracted.sort() != null || !extracted.filters().isEmpty();

            String trimmed = extracted.rest().trim();
            Alternative alternative;
            if (trimmed.startsWith("#")) {
                // A bare "#" gives an empty prefix, which matches every entry that has a Hypixel
                // id.
                alternative = new Id(trimmed.substring(1).trim());
            } else {
                List<String> terms = new ArrayList<>();
                for (String term : trimmed.split("&", -1)) {
                    terms.add(term.trim());
                }
                // A single term stays Text; "a & b" becomes And with the trimmed terms "a" and
                // "b".
                alternative = terms.size() == 1 ? new Text(terms.getFirst()) : new And(terms);
            }
            alternatives.add(extracted.filters().isEmpty() ? alternative : new Filtered(alternative, extracted.filters()));
        }
        // Reference data is only captured when the query has filters or a sort, once per
        // query rather than once per entry.
        ItemFilters.Context context = filterless ? ItemFilters.Context.capture(favorites) : ItemFilters.Context.NONE;
        // Blank means search() skips matching and returns the entry list as given.
        return new Query(category, alternatives, rest.isBlank(), sort, filterless, context);
    }

    /** Does the entry match the query? Fuzzy allows small typos per term. */
    public static boolean matches(Query query, ItemListEntry entry, boolean fuzzy) {
        return matchesSubject(query, entry, fuzzy);
    }

    /**
     * Does any alternative of the query match the subject? Id prefixes, text terms and
     * filters are checked the same way for every kind of {@linkplain ItemFilters.Subject subject}.
     */
    @SuppressWarnings("unchecked")
    public static boolean matchesSubject(Query query, ItemFilters.Subject subject, boolean fuzzy) {
        // parse only puts Alternative values into this list; the unchecked cast relies on that.
        for (Alternative alternative : (List<Alternative>) query.alternatives()) {
            if (matches(alternative, subject, fuzzy, query.context())) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Alternative alternative, ItemFilters.Subject subject, boolean fuzzy, ItemFilters.Context context) {
        return switch (alternative) {
            // An entry without a Hypixel id never matches an id prefix, not even an empty one.
            case Id id -> !subject.hypixelId().isEmpty() && subject.hypixelId().startsWith(id.prefix());
            case Text text -> contains(subject.searchName(), text.term(), fuzzy) || contains(subject.searchLore(), text.term(), fuzzy);
            // All terms must hit the same text: "sword & fire" with "sword" only in the name and
            // "fire" only in the lore does not match.
            case And and -> and.terms().stream().allMatch((term) -> contains(subject.searchName(), term, fuzzy))
                    || and.terms().stream().allMatch((term) -> contains(subject.searchLore(), term, fuzzy));
            // The filters are only tested once the base alternative has matched.
            case Filtered filtered -> matches(filtered.base(), subject, fuzzy, context) && ItemFilters.test(filtered.filters(), subject, context);
        };
    }

    /** Direct matching of raw texts (alternatives, AND terms and id prefixes, no filters). */
    public static boolean matchesText(String query, String name, String lore, String id, boolean fuzzy) {
        // Same alternative and AND splitting as parse, but filter syntax is not extracted, so it
        // is matched as plain text.
        for (String part : query.toLowerCase(Locale.ROOT).split("\\|", -1)) {
            String trimmed = part.trim();
            if (trimmed.startsWith("#")) {
                String prefix = trimmed.substring(1).trim();
                if (!id.isEmpty() && id.startsWith(prefix)) {
                    return true;
                }
            } else {
                boolean all = true;
                boolean allLore = true;
                for (String term : trimmed.split("&", -1)) {
                    all &= contains(name, term.trim(), fuzzy);
                    allLore &= contains(lore, term.trim(), fuzzy);
                }
                if (all || allLore) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Run the query: filter, then sort by the query's sort key, or otherwise optionally rank
     * by the plain text terms.
     *
     * @param rankByText rank results starting/containing the plain text terms first
     */
    public static List<ItemListEntry> search(Query query, List<ItemListEntry> entries, boolean fuzzy, boolean rankByText) {
        if (query.empty()) {
            return entries;
        }
        // Stop early when interrupted and deliver the partial result.
        List<ItemListEntry> matched = new ArrayList<>();
        for (ItemListEntry entry : entries) {
            // Checked per entry without clearing the flag; the partial result is returned unsorted
            // and unranked.
            if (Thread.currentThread().isInterrupted()) {
                return matched;
            }
            if (matches(query, entry, fuzzy)) {
                matched.add(entry);
            }
        }

        // A sort key replaces text ranking entirely.
        if (query.sort() != null) {
            return ItemFilters.sort(matched, query.sort());
        }
        if (rankByText) {
            List<String> terms = new ArrayList<>();
            for (Object alternative : query.alternatives()) {
                // Only plain Text alternatives, also inside Filtered, feed the ranking; And and Id
                // terms are ignored.
                Object base = alternative instanceof Filtered filtered ? filtered.base() : alternative;
                if (base instanceof Text text && !text.term().isEmpty()) {
                    terms.add(text.term());
                }
            }
            if (!terms.isEmpty()) {
                // Stable sort: exact hits first (starting with the term, then containing it),
                // everything a fuzzy match only caught keeps its place after them.
                matched.sort(Comparator.comparingInt((entry) -> rank(entry.searchName(), terms)));
            }
        }
        return matched;
    }

    /** 0 = starts with a term, 1 = contains a term, 2 = neither. */
    private static int rank(String name, List<String> terms) {
        // The first term the name starts with ends the scan with 0; otherwise one containing term
        // is enough for 1.
        int rank = 2;
        for (String term : terms) {
            if (name.startsWith(term)) {
                return 0;
            }
            if (name.contains(term)) {
                rank = 1;
            }
        }
        return rank;
    }

    /**
     * Exact substring, or (if fuzzy is enabled) approximate: each word of the text is checked
     * for the term with a substring edit distance, then the whole text against the whole term
     * with spaces stripped (Levenshtein). The allowed distance depends on the term length:
     * up to 2 characters none, up to 5 one, longer terms two.
     */
    static boolean contains(String text, String term, boolean fuzzy) {
        if (term.isEmpty() || text.contains(term)) {
            return true;
        }
        if (!fuzzy) {
            return false;
        }
        // Example: "ab" (2) allows no typo, "sword" (5) one, "diamond" (7) two.
        int max = term.length() <= 2 ? 0 : term.length() <= 5 ? 1 : 2;
        if (max == 0) {
            return false;
        }
        for (String word : text.split(" ")) {
            // A term more than max characters longer than the word cannot be within max edits, so
            // the distance is skipped.
            if (term.length() <= word.length() + max && substringDistance(term, word) <= max) {
                return true;
            }
        }
        // The whole text is also compared with spaces removed, so "aspectof" and "aspect of"
        // compare equal.
        String itemName = term.replace(" ", "");
        String realName = text.replace(" ", "");
        // The length difference is a lower bound of the Levenshtein distance, so larger gaps are
        // rejected before the full computation.
        return Math.abs(itemName.length() - realName.length()) <= max && distance(itemName, realName) <= max;
    }

    /**
     * Smallest edit distance of {@code pattern} against any substring of {@code text}
     * (Sellers' approximate matching).
     */
    static int substringDistance(String pattern, String text) {
        // Row zero stays all zeros, so the pattern may start at any position of the text for free;
        // the minimum of the last row allows it to end anywhere. Example: "swrd" against
        // "longsword" gives 1.
        int[] previous = new int[text.length() + 1];
        int[] current = new int[text.length() + 1];
        for (int i = 1; i <= pattern.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= text.length(); j++) {
                int cost = pattern.charAt(i - 1) == text.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            // After the swap, previous always holds the latest row, which is what is read after
            // the loop.
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        int best = Integer.MAX_VALUE;
        for (int value : previous) {
            best = Math.min(best, value);
        }
        // An empty pattern matches anywhere
        return pattern.isEmpty() ? 0 : best;
    }

    /** Levenshtein distance. */
    static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        // First row: turning an empty prefix of a into the first j characters of b costs j
        // insertions. Example: "kitten" to "sitting" gives 3.
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }

}
